/*
 * Supplies a chunk generator for void worlds, where each chunk holds only a one-block-thick floor
 * at y = 64. Every vanilla pass after noise is switched off, and the whole world is reported as
 * the void biome. The floor block is read from configuration once, in the constructor, so a config
 * change affects only generators built afterwards.
 */
package com.dalvidor.sandboxed.utils;

import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class EmptyChunkGenerator extends ChunkGenerator {

    private final Material floorMaterial;

    public EmptyChunkGenerator() {
        // Names are upper-cased before lookup, so "glass" resolves to GLASS. An unknown name makes
        // getMaterial return null, and the floor falls back to BARRIER.
        String matName = ConfigHandler.getString("settings.limbo-floor-block", "BARRIER").toUpperCase();
        Material m = Material.getMaterial(matName);
        this.floorMaterial = (m != null) ? m : Material.BARRIER;
    }

    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Fills all 16 by 16 columns of the chunk at y = 64, which is 256 blocks per chunk, and
        // leaves every other position unset.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                chunkData.setBlock(x, 64, z, floorMaterial);
            }
        }
    }

    /**
     * Returning false here and in the next four overrides stops the server from adding surface,
     * caves, decorations, mobs or structures on top of the floor.
     */
    @Override public boolean shouldGenerateSurface(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) { return false; }
    @Override public boolean shouldGenerateCaves(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) { return false; }
    @Override public boolean shouldGenerateDecorations(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) { return false; }
    @Override public boolean shouldGenerateMobs(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) { return false; }
    @Override public boolean shouldGenerateStructures(@NotNull WorldInfo info, @NotNull Random rnd, int x, int z) { return false; }

    @Override
    public @NotNull BiomeProvider getDefaultBiomeProvider(@NotNull WorldInfo worldInfo) {
        // Every coordinate maps to THE_VOID, and that is the only biome listed for the world.
        return new BiomeProvider() {
            @Override
            public @NotNull Biome getBiome(@NotNull WorldInfo info, int x, int y, int z) {
                return Biome.THE_VOID;
            }

            @Override
            public @NotNull List<Biome> getBiomes(@NotNull WorldInfo info) {
                return List.of(Biome.THE_VOID);
            }
        };
    }
}
