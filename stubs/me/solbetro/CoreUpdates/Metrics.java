// Stand-in for the plug-in statistics class: its stats service is gone, so it sends nothing.
package me.solbetro.CoreUpdates;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    public Metrics(JavaPlugin plugin) throws IOException {
    }

    public void start() {
    }
}
