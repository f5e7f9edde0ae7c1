// Stand-in for the Minecraft server (Bukkit API): a flat world (grass at y 63, stone below, air
// above) with its changed blocks, its spawners' types, its loaded entities and the entities of
// unloaded chunks.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<List<Integer>, EntityType> spawnedTypes = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<List<Integer>> unloaded = new HashSet<>();
    private final Map<List<Integer>, List<Entity>> stored = new HashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Chunk getChunkAt(int cx, int cz) { return new Chunk(this, cx, cz); }
    public boolean isChunkLoaded(int cx, int cz) { return !unloaded.contains(List.of(cx, cz)); }

    public Material typeAt(int x, int y, int z) {
        Material m = blocks.get(List.of(x, y, z));
        if (m != null) return m;
        return y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** A new spawner spawns pigs until its type is set. */
    public void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
        if (type == Material.SPAWNER) spawnedTypes.put(List.of(x, y, z), EntityType.PIG);
        else spawnedTypes.remove(List.of(x, y, z));
    }

    public EntityType spawnedTypeAt(int x, int y, int z) { return spawnedTypes.get(List.of(x, y, z)); }
    public void setSpawnedTypeAt(int x, int y, int z, EntityType type) { spawnedTypes.put(List.of(x, y, z), type); }

    public BlockState[] tileEntitiesIn(int cx, int cz) {
        List<BlockState> list = new ArrayList<>();
        for (List<Integer> p : spawnedTypes.keySet()) {
            if (p.get(0) >> 4 == cx && p.get(2) >> 4 == cz) list.add(getBlockAt(p.get(0), p.get(1), p.get(2)).getState());
        }
        return list.toArray(new BlockState[0]);
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }
    public boolean isLoaded(Entity e) { return entities.containsKey(e.getUniqueId()); }
    public Entity entity(UUID id) { return entities.get(id); }
    public void addEntity(Entity e) { entities.put(e.getUniqueId(), e); }

    public void removeEntity(Entity e) {
        entities.remove(e.getUniqueId());
        for (List<Entity> list : stored.values()) list.remove(e);
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities.values()) if (cls.isInstance(e)) list.add(cls.cast(e));
        return list;
    }

    public Entity spawnEntity(Location loc, EntityType type) { return spawn(loc, type, CreatureSpawnEvent.SpawnReason.CUSTOM); }

    /**
     * Makes the entity and, for a living one other than a player, fires CreatureSpawnEvent first;
     * it joins the world unless the event was cancelled or the entity was removed during it.
     */
    public Entity spawn(Location loc, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Location at = loc.clone();
        Entity e;
        // Only armor stands and living non-player types can be made; any other type throws here,
        // though Bukkit can spawn most non-living entity types too.
        if (type == EntityType.ARMOR_STAND) e = new ArmorStand(at);
        else if (type.isAlive() && type != EntityType.PLAYER) e = new LivingEntity(type, at);
        else throw new IllegalArgumentException("Cannot spawn " + type);
        CreatureSpawnEvent ev = new CreatureSpawnEvent((LivingEntity) e, reason);
        Bukkit.getServer().getPluginManager().callEvent(ev);
        if (ev.isCancelled() || e.isDead()) {
            e.remove();
            return e;
        }
        addEntity(e);
        return e;
    }

    public Item dropItemNaturally(Location loc, ItemStack stack) {
        // The item stays exactly at the given location and no ItemSpawnEvent fires, whereas Bukkit
        // moves a natural drop to a random spot within the block and fires that event.
        Item item = new Item(loc, stack.clone());
        addEntity(item);
        return item;
    }

    /**
     * Plays nothing, whereas Bukkit sends the sound to nearby players.
     */
    public void playSound(Location loc, Sound sound, float volume, float pitch) { }

    /** Fires ChunkUnloadEvent, then the chunk's entities (players aside) leave the world. */
    public void unloadChunk(int cx, int cz) {
        Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.world.ChunkUnloadEvent(getChunkAt(cx, cz)));
        List<Entity> leaving = new ArrayList<>();
        for (Entity e : entities.values()) {
            Location l = e.getLocation();
            if (!(e instanceof Player) && l.getBlockX() >> 4 == cx && l.getBlockZ() >> 4 == cz) leaving.add(e);
        }
        for (Entity e : leaving) entities.remove(e.getUniqueId());
        stored.computeIfAbsent(List.of(cx, cz), k -> new ArrayList<>()).addAll(leaving);
        unloaded.add(List.of(cx, cz));
    }

    /** The chunk's entities come back without plugin metadata, then ChunkLoadEvent fires. */
    public void loadChunk(int cx, int cz) {
        unloaded.remove(List.of(cx, cz));
        List<Entity> back = stored.remove(List.of(cx, cz));
        if (back != null) {
            for (Entity e : back) {
                e.clearMetadata();
                addEntity(e);
            }
        }
        Bukkit.getServer().getPluginManager().callEvent(new org.bukkit.event.world.ChunkLoadEvent(getChunkAt(cx, cz)));
    }
}
