// Stand-in for the Bukkit server API (no Bukkit API is served here): the chat colours that the plug-in uses.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), WHITE('f'), RED('c'), GREEN('a'), GOLD('6'), GRAY('7'), ITALIC('o');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
