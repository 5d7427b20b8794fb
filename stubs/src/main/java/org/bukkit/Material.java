// Stand-in for Paper 1.21.1's API: the block and item types that the plug-in and its settings name.
package org.bukkit;

public enum Material {
    AIR, BARRIER, GLASS, STONE, PLAYER_HEAD;

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
