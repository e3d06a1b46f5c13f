// Stand-in for the Bukkit API.
package org.bukkit;

/**
 * A plain class with no color constants, unlike Bukkit's ChatColor enum.
 */
public final class ChatColor {
    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == altColorChar && CODES.indexOf(code) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }
}
