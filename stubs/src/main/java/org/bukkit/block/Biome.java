// Stand-in for Paper 1.21.1's API: biomes.
package org.bukkit.block;

public enum Biome {
    THE_VOID
}
