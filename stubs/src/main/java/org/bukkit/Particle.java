// Stand-in for the Bukkit API.
package org.bukkit;

public enum Particle {
    REVERSE_PORTAL,
    WITCH,
    END_ROD
}
