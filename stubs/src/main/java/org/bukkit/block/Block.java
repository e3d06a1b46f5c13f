// Stand-in for the Bukkit API.
package org.bukkit.block;

public class Block {
    private final boolean solid;

    public Block(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
