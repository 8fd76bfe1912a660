package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Stand-in for Bukkit's World: a flat world (dirt below y 63, grass at 63, air above) whose set
 * blocks, entities, time and weather the stand-in keeps.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<List<Integer>, Block> blocks = new ConcurrentHashMap<>();
    private long fullTime;
    private boolean storm;
    private boolean thundering;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        // Fixed to NORMAL, as is the difficulty below; Bukkit returns the world's own values.
        return Environment.NORMAL;
    }

    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    public long getTime() {
        return fullTime % 24_000;
    }

    /** Moves the clock forward to the given time of day, as a server does. */
    public void setTime(long time) {
        fullTime += Math.floorMod(time - getTime(), 24_000L);
    }

    public long getFullTime() {
        return fullTime;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public Location getSpawnLocation() {
        // A fixed spot that cannot be changed here, unlike Bukkit's settable spawn.
        return new Location(this, 0, 64, 0);
    }

    public Chunk[] getLoadedChunks() {
        // Only chunks that hold an entity count as loaded, unlike Bukkit, which lists every loaded
        // chunk.
        return entities.stream()
            .map(entity -> new Chunk(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4))
            .distinct()
            .toArray(Chunk[]::new);
    }

    /** The live list: spawning, teleporting and removing change it. */
    public List<Entity> getEntities() {
        // Bukkit returns a fresh copy instead.
        return entities;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(typeAt(x, y, z)));
    }

    /** The material at a position, read without keeping a Block for it. */
    private Material typeAt(int x, int y, int z) {
        Block block = blocks.get(List.of(x, y, z));
        return block != null ? block.getType() : y < 63 ? Material.DIRT : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return getMinHeight();
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type.create(location);
        entities.add(entity);
        return entity;
    }

    public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y && Math.abs(at.getZ() - center.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    public Entity strikeLightning(Location location) {
        return spawnEntity(location, EntityType.LIGHTNING_BOLT);
    }

    public Entity strikeLightningEffect(Location location) {
        return spawnEntity(location, EntityType.LIGHTNING_BOLT);
    }

    /** Breaks the blocks within the power's radius when asked to; fire is not kept. */
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        // setFire is ignored and no entity is harmed, unlike a Bukkit explosion; power is used
        // straight as the block radius.
        if (!breakBlocks) {
            return true;
        }
        int radius = (int) power;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= power * power) {
                        getBlockAt(location.getBlockX() + dx, location.getBlockY() + dy, location.getBlockZ() + dz).setType(Material.AIR, false);
                    }
                }
            }
        }
        return true;
    }

    /** Grows a trunk of five logs with leaves on top, only on dirt or grass. */
    public boolean generateTree(Location location, TreeType type) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        Material ground = typeAt(x, y - 1, z);
        if (ground != Material.DIRT && ground != Material.GRASS_BLOCK) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            getBlockAt(x, y + i, z).setType(Material.OAK_LOG, false);
        }
        getBlockAt(x, y + 5, z).setType(Material.OAK_LEAVES, false);
        return true;
    }
}
