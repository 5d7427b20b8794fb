// Stand-in for Paper 1.21.1's API: a block; only air lets a player through.
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;

    public Block(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean isPassable() {
        return type == Material.AIR;
    }
}
