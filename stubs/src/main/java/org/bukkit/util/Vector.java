// Stand-in for the Bukkit API: a velocity.
package org.bukkit.util;

public class Vector {
    public Vector(double x, double y, double z) {
    }
}
