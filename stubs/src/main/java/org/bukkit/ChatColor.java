package org.bukkit;

import java.util.regex.Pattern;

/** Stand-in for Bukkit's ChatColor: only the translation of alternate colour codes to section signs. */
public final class ChatColor {
    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
