// Stand-in for the Bukkit API: a flat world, solid below GROUND_Y; sounds and particles are printed.
package org.bukkit;

import java.io.PrintStream;

public class World {
    static final int GROUND_Y = 64;
    private final PrintStream out;

    World(PrintStream out) {
        this.out = out;
    }

    Location spawn() {
        return new Location(this, 0.5, GROUND_Y, 0.5, 0.0F, 0.0F);
    }

    /**
     * Fixed limits; a real world reports those of its own dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        out.println("sound " + sound + " volume " + volume + " pitch " + pitch + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        out.println("particle " + particle + " x" + count + " at " + location);
    }
}
