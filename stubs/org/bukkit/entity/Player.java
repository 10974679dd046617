// Stand-in for the Bukkit server API: a player, as a command sender.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
