// Stand-in for Paper 1.21.1's API: a loaded world whose blocks come from its generator, chunk by chunk.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

public class World implements WorldInfo {
    private final String name;
    private final ChunkGenerator generator;
    private final UUID uid;
    private final Map<Long, Map<Long, Material>> chunks = new HashMap<>();
    private long time;
    private boolean storm;
    private boolean thundering;
    private int clearWeatherDuration;

    public World(String name, ChunkGenerator generator, UUID uid) {
        this.name = name;
        this.generator = generator;
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /**
     * Always 0, 64, 0 in this stub, where Paper returns the world's stored spawn point.
     */
    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    public Block getBlockAt(int x, int y, int z) {
        int chunkX = Math.floorDiv(x, 16);
        int chunkZ = Math.floorDiv(z, 16);
        // Only generateNoise fills a chunk here; the surface, cave, decoration and biome hooks
        // that Paper consults are never called.
        Map<Long, Material> chunk = chunks.computeIfAbsent(key(chunkX, 0, chunkZ), k -> generate(chunkX, chunkZ));
        return new Block(chunk.getOrDefault(key(x & 15, y, z & 15), Material.AIR));
    }

    private Map<Long, Material> generate(int chunkX, int chunkZ) {
        Map<Long, Material> blocks = new HashMap<>();
        if (generator != null) {
            generator.generateNoise(this, new Random(name.hashCode()), chunkX, chunkZ,
                    (x, y, z, material) -> blocks.put(key(x, y, z), material));
        }
        return blocks;
    }

    private static long key(int x, int y, int z) {
        return ((long) x << 40) ^ ((long) (y & 0xfffff) << 20) ^ (z & 0xfffff);
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public void setClearWeatherDuration(int ticks) {
        this.clearWeatherDuration = ticks;
    }
}
