/*
 * Keeps two in-memory registries of stack counts, each backed by its own YAML file in the plugin
 * data folder: spawner stacks keyed by a world:x:y:z block string, and mob stacks keyed by UUID.
 * Most mutating methods change a map first, append a timestamped line to the plugin's current log
 * file, and then schedule a save, so the files lag behind the maps. load() rebuilds the maps from
 * disk. save() writes the spawner file and then the mob file, on the calling thread while the
 * plugin is disabling and on a scheduler worker otherwise. Mob stacks with a count of zero or less
 * are rejected, removed or skipped by create, update, load and save.
 */
package com.torlavel.spawnerz;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Handles persistence and lookup of SpawnerStack and MobStack, with merge logic and logging.
 */
public class SpawnerStorage {
    
    private final SpawnerZPlugin plugin;

    /**
     * Opens the current log file in append mode for every message and writes one line prefixed
     * with a local timestamp to the second. A failed write loses only that message and never
     * reaches the caller.
     */
    private void logToFile(String message) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (FileWriter fw = new FileWriter(plugin.getCurrentLogFile(), true)) {
            fw.write("- [" + timestamp + "] " + message + "\n");
        } catch (IOException ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * Keyed by key(loc), so each block holds at most one spawner stack. The map is concurrent
     * because save tasks iterate it on worker threads while callers change it.
     */
    private final Map<String, SpawnerStack> stacks = new ConcurrentHashMap<>();
    private final File file;
    private final File mobFile;
    private final ConcurrentMap<UUID, MobStack> mobStacks = new ConcurrentHashMap<>();

    /**
     * Constructs a SpawnerStorage for the given plugin.
     */
    public SpawnerStorage(SpawnerZPlugin plugin) {
        this.plugin = plugin;
        // The constructor only builds the two file paths and reads nothing, so the maps stay empty
        // until load() runs; the save methods create the data folder if it is absent.
        this.file = new File(plugin.getDataFolder(), "stacks.yml");
        this.mobFile = new File(plugin.getDataFolder(), "mobstacks.yml");
    }

    /**
     * Uses the world name and integer block coordinates, so two locations inside the same block,
     * such as x 10.2 and x 10.9, both produce the same key segment 10.
     */
    private String key(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    public Optional<SpawnerStack> getStackAt(Location loc) {
        return Optional.ofNullable(stacks.get(key(loc)));
    }

    public Optional<MobStack> getMobStackById(UUID id) {
        return Optional.ofNullable(mobStacks.get(id));
    }

    public void createStack(Location loc, EntityType type, int count) {
        // The count previously at this key is read only for the log. put replaces any existing
        // stack rather than adding to it, so creating 5 over an existing 3 leaves 5.
        int before = stacks.containsKey(key(loc)) ? stacks.get(key(loc)).getCount() : 0;
        stacks.put(key(loc), new SpawnerStack(loc, type, count));
        logToFile("[DEBUG] SpawnerStack CREATE at " + loc + " type: " + type + " before: " + before + " after: " + count);
        save();
    }

    /**
     * Merges two MobStacks into one, logs the merge, and removes any stack with zero or negative count.
     */
    public void createOrMergeMobStack(UUID id1, UUID id2, Location loc, EntityType type, int count1, int count2) {
        // Stored counts take precedence over the caller's counts, and the incoming value is used
        // only when the id is not in the map. For example, id1 stored at 4 with count1 of 9 merges
        // as 4.
        int actual1 = mobStacks.containsKey(id1) ? mobStacks.get(id1).getCount() : count1;
        int actual2 = mobStacks.containsKey(id2) ? mobStacks.get(id2).getCount() : count2;
        logToFile("[DEBUG] MobStack MERGE called: id1=" + id1 + " incoming=" + count1 + " actual=" + actual1 + ", id2=" + id2 + " incoming=" + count2 + " actual=" + actual2);
        if (actual1 > 0 && actual2 > 0) {
            mobStacks.remove(id1);
            mobStacks.remove(id2);
            UUID newId = id1 != null ? id1 : UUID.randomUUID();
            // The merged stack is stored under id1 with the summed count, e.g. 4 + 6 stored as 10.
            // Afterwards id2 no longer resolves.
            int after = actual1 + actual2;
            MobStack merged = new MobStack(newId, loc, type, after);
            mobStacks.put(newId, merged);
            logToFile("MobStack MERGE: " + id1 + "(" + actual1 + ") + " + id2 + "(" + actual2 + ") -> " + newId + "(" + after + ") at " + loc + " type: " + type);
            if (after <= 0) {
                mobStacks.remove(newId);
                logToFile("MobStack AUTO-REMOVED: " + newId + " after merge, count was zero or negative.");
            }
            saveMobStacks();
        } else {
            logToFile("ERROR: MobStack MERGE blocked due to non-positive counts: " + id1 + "(" + actual1 + ", " + count1 + ") + " + id2 + "(" + actual2 + ", " + count2 + ")");
            // Remove stale/invalid stacks if their count is now zero or negative
            if (actual1 <= 0) mobStacks.remove(id1);
            // A blocked merge removes only the side whose count is not positive. Unlike the
            // successful path it schedules no save, so the file keeps those entries until a later
            // save.
            if (actual2 <= 0) mobStacks.remove(id2);
        }
    }

    /**
     * Creates a new mobstack at the given location.
     * If an existing mobstack of the same type already exists at this location, it is merged.
     * Any stack with zero or negative count is automatically removed and logged.
     */
    public void createMobStack(Location loc, EntityType type, int count) {
        if (count <= 0) {
            logToFile("ERROR: MobStack CREATE blocked for non-positive count at " + loc + " type: " + type + " count: " + count);
            return;
        }
        // Check for an existing stack of the same type at the same location
        MobStack existing = null;
        // Linear scan that matches block coordinates, world name and entity type. The first match
        // is used, so if several stacks match, the iteration order of the concurrent map decides
        // which one.
        for (MobStack s : mobStacks.values()) {
            if (s.getLocation().getBlockX() == loc.getBlockX()
             && s.getLocation().getBlockY() == loc.getBlockY()
             && s.getLocation().getBlockZ() == loc.getBlockZ()
             && s.getLocation().getWorld().getName().equals(loc.getWorld().getName())
             && s.getType() == type) {
                existing = s;
                break;
            }
        }
        int before = existing != null ? existing.getCount() : 0;
        // after is the existing count plus the incoming one; for example, existing 3 plus incoming
        // 2 writes 5 to that stack. Without a match, before is 0 and after equals count.
        int after = before + count;
        logToFile("[DEBUG] MobStack createMobStack called: location=" + loc + " type=" + type + " incoming=" + count + " existing=" + before + " merged=" + after);
        if (existing != null) {
            existing.setCount(after);
            logToFile("MobStack CREATE (merged): " + existing.getId() + " at " + loc + " type: " + type + " before: " + before + " after: " + after);
        } else {
            MobStack stack = new MobStack(loc, type, count);
            mobStacks.put(stack.getId(), stack);
            logToFile("MobStack CREATE: " + stack.getId() + " at " + loc + " type: " + type + " before: 0 after: " + count);
        }
        // Auto-remove if zero or negative
        if (after <= 0 && existing != null) {
            mobStacks.remove(existing.getId());
            logToFile("MobStack AUTO-REMOVED: " + existing.getId() + " after create, count was zero or negative.");
        }
        saveMobStacks();
    }

    public void removeStack(Location loc) {
        int before = stacks.containsKey(key(loc)) ? stacks.get(key(loc)).getCount() : 0;
        stacks.remove(key(loc));
        logToFile("[DEBUG] SpawnerStack REMOVE at " + loc + " before: " + before);
        save();
    }

    public void removeMobStack(UUID id) {
        // remove returns the old entry, so the presence check and the removal happen in one step.
        // The -1 fallback is never printed, because the missing-entry branch logs its own message.
        // A save is scheduled either way.
        MobStack existed = mobStacks.remove(id);
        int before = existed != null ? existed.getCount() : -1;
        if (existed == null) {
            logToFile("MobStack REMOVE: " + id + " (no existing entry)");
        } else {
            logToFile("MobStack REMOVE: " + id + " before: " + before);
        }
        saveMobStacks();
    }

    public void updateStack(Location loc, int newCount) {
        // Sets the count of an existing spawner stack in place with no range check. A missing
        // stack is only logged; nothing is created or saved.
        SpawnerStack stack = stacks.get(key(loc));
        if (stack != null) {
            int before = stack.getCount();
            stack.setCount(newCount);
            logToFile("[DEBUG] SpawnerStack UPDATE at " + loc + " type: " + stack.getType() + " before: " + before + " after: " + newCount);
            save();
        } else {
            logToFile("[DEBUG] WARNING: Tried to update SpawnerStack at " + loc + " but none found.");
        }
    }

    /**
     * Updates an existing mobstack by UUID.
     * If the new count is zero or negative, the stack is removed and logged.
     */
    public void updateMobStack(UUID id, int newCount) {
        MobStack stack = mobStacks.get(id);
        if (stack != null) {
            int before = stack.getCount();
            // The count is written and logged before the check below, so a stack updated to 0 is
            // logged with after 0 and then removed from the map.
            stack.setCount(newCount);
            logToFile("MobStack UPDATE: " + id + " type: " + stack.getType() + " before: " + before + " after: " + newCount);
            if (newCount <= 0) {
                mobStacks.remove(id);
                logToFile("MobStack AUTO-REMOVED: " + id + " after update, count was zero or negative.");
            }
            saveMobStacks();
        } else {
            logToFile("WARNING: Tried to update MobStack " + id + " but none found.");
        }
    }

    /**
     * Unlike updateMobStack, this creates the entry under the caller's UUID when it is absent. A
     * count of zero or less removes any entry and saves without logging. On update only the count
     * changes: the location and type of an existing stack are kept and appear only in the log.
     */
    public void upsertMobStack(UUID id, Location loc, EntityType type, int count) {
        if (count <= 0) {
            mobStacks.remove(id);
            saveMobStacks();
            return;
        }
        MobStack existing = mobStacks.get(id);
        if (existing == null) {
            mobStacks.put(id, new MobStack(id, loc, type, count));
            logToFile("MobStack UPSERT (create): " + id + " type: " + type + " count: " + count + " at " + loc);
        } else {
            int before = existing.getCount();
            existing.setCount(count);
            logToFile("MobStack UPSERT (update): " + id + " type: " + type + " before: " + before + " after: " + count + " at " + loc);
        }
        saveMobStacks();
    }

    public Collection<SpawnerStack> getAll() {
        // This is a read-only live view of the concurrent map, not a copy. Iterating it while
        // stacks change sees some of the changes and never throws.
        return Collections.unmodifiableCollection(stacks.values());
    }

    /**
     * Copies the values at call time and wraps the copy read-only, so later map changes do not
     * show in the returned collection.
     */
    public Collection<MobStack> getAllMobStacks() {
        return Collections.unmodifiableCollection(new ArrayList<>(mobStacks.values()));
    }

    public void load() {
        // The map is cleared before the file check, so a missing stacks.yml leaves an empty
        // spawner registry.
        stacks.clear();
        if (!file.exists()) return;

        FileConfiguration c = YamlConfiguration.loadConfiguration(file);
        // Each top-level section is one stack; the section name is not used as a key, and the
        // stack is re-keyed by key(loc) from the stored world and coordinates. A missing int field
        // reads as 0. An unknown or missing type name makes valueOf throw, which drops just that
        // entry with a warning.
        for (String k : c.getKeys(false)) {
            String path = k + ".";
            String world = c.getString(path + "world");
            int x = c.getInt(path + "x");
            int y = c.getInt(path + "y");
            int z = c.getInt(path + "z");
            String typeName = c.getString(path + "type");
            int count = c.getInt(path + "count");

            try {
                EntityType type = EntityType.valueOf(typeName);
                Location loc = new Location(Bukkit.getWorld(world), x, y, z);
                stacks.put(key(loc), new SpawnerStack(loc, type, count));
            } catch (Exception ex) {
                logToFile("WARNING: Failed to load spawner stack: " + k + " -> " + ex.getMessage());
            }
        }

        // Load MobStacks
        logToFile("[DEBUG] Starting mob stack restore. File exists: " + mobFile.exists());
        mobStacks.clear();
        if (!mobFile.exists()) return;

        FileConfiguration m = YamlConfiguration.loadConfiguration(mobFile);
        for (String k : m.getKeys(false)) {
            String path = k + ".";
            String idStr = m.getString(path + "id");
            String world = m.getString(path + "world");
            int x = m.getInt(path + "x");
            int y = m.getInt(path + "y");
            int z = m.getInt(path + "z");
            String typeName = m.getString(path + "type");
            int count = m.getInt(path + "count");

            logToFile("[DEBUG] Restore mob stack: id=" + idStr + ", type=" + typeName + ", count=" + count + ", world=" + world + ", x=" + x + ", y=" + y + ", z=" + z);

            // Entries with a count of zero or less are skipped silently, before their type, world
            // or id are checked.
            if (count <= 0) continue;
            try {
                EntityType type = EntityType.valueOf(typeName);
                // As for spawner stacks, an entry whose world is not loaded is skipped with a
                // warning, so no stack without a world reaches later saves and lookups.
                Location loc = new Location(java.util.Objects.requireNonNull(Bukkit.getWorld(world), "world not loaded: " + world), x, y, z);
                // A stored id is reused, so a stack keeps its UUID across reloads. An entry
                // without an id gets a fresh random UUID, and a malformed id makes fromString
                // throw, which drops the entry.
                UUID id = (idStr != null) ? UUID.fromString(idStr) : UUID.randomUUID();
                mobStacks.put(id, new MobStack(id, loc, type, count));
            } catch (Exception ex) {
                logToFile("WARNING: Failed to load mob stack: " + k + " -> " + ex.getMessage());
            }
        }
        logToFile("[DEBUG] Finished mob stack restore. Total stacks: " + mobStacks.size());
    }

    public void save() {
        if (SpawnerZPlugin.isDisabling()) {
            // Synchronous save while the plugin is disabling; one save of the file at a time
            synchronized (file) {
                try {
                    if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
                    FileConfiguration c = new YamlConfiguration();
                    // Section names are regenerated as stack-0, stack-1 and so on, in map
                    // iteration order; load ignores these names. The file is rebuilt entirely from
                    // the map, so stacks removed from the map disappear from disk.
                    int i = 0;
                    for (SpawnerStack s : stacks.values()) {
                        String key = "stack-" + (i++);
                        String path = key + ".";
                        c.set(path + "world", s.getLocation().getWorld().getName());
                        c.set(path + "x", s.getLocation().getBlockX());
                        c.set(path + "y", s.getLocation().getBlockY());
                        c.set(path + "z", s.getLocation().getBlockZ());
                        c.set(path + "type", s.getType().name());
                        c.set(path + "count", s.getCount());
                    }
                    c.save(file);
                } catch (IOException e) {
                    logToFile("SEVERE: Failed to save spawner stacks: " + e.getMessage());
                }
            }
            // While disabling, the mob file is also written on this thread after the spawner file,
            // so both files are written before save() returns.
            saveMobStacksSync();
        } else {
            // Outside shutdown the write runs on a scheduler worker thread, one save of the file at
            // a time, and reads the concurrent map while the main thread may still be modifying
            // it. It also writes the mob file again through saveMobStacksAsync, which queues yet
            // another task.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                synchronized (file) {
                    try {
                        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();

                        FileConfiguration c = new YamlConfiguration();
                        int i = 0;
                        for (SpawnerStack s : stacks.values()) {
                            String key = "stack-" + (i++);
                            String path = key + ".";
                            c.set(path + "world", s.getLocation().getWorld().getName());
                            c.set(path + "x", s.getLocation().getBlockX());
                            c.set(path + "y", s.getLocation().getBlockY());
                            c.set(path + "z", s.getLocation().getBlockZ());
                            c.set(path + "type", s.getType().name());
                            c.set(path + "count", s.getCount());
                        }
                        c.save(file);
                    } catch (IOException e) {
                        logToFile("SEVERE: Failed to save spawner stacks: " + e.getMessage());
                    }
                }
                saveMobStacksAsync();
            });
        }
    }

    /**
     * Saves all MobStacks asynchronously.
     */
    public void saveMobStacks() {
        saveMobStacksAsync();
    }

    /**
     * Saves all MobStacks asynchronously.
     */
    public void saveMobStacksAsync() {
        // Each call queues its own task, so several quick changes queue several writes. The lock
        // on saveMobStacksSync runs them one after another, and each writes the map as it stands
        // when that task runs.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveMobStacksSync);
    }

    /**
     * Saves all MobStacks synchronously, one save of the file at a time.
     */
    public synchronized void saveMobStacksSync() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            FileConfiguration c = new YamlConfiguration();
            int i = 0;
            // The values are copied first, so the logged total and the written entries come from
            // one fixed list while other threads keep changing the map.
            List<MobStack> snapshot = new ArrayList<>(mobStacks.values());
            logToFile("[DEBUG] Starting mob stack save. Total stacks: " + snapshot.size());
            for (MobStack s : snapshot) {
                if (s.getCount() <= 0) continue; // Never save zero/neg stacks
                logToFile("[DEBUG] Save mob stack: id=" + s.getId() + ", type=" + s.getType() + ", count=" + s.getCount() + ", world=" + s.getLocation().getWorld().getName() + ", x=" + s.getLocation().getBlockX() + ", y=" + s.getLocation().getBlockY() + ", z=" + s.getLocation().getBlockZ());
                // The counter i advances only for written stacks, so section names stay
                // consecutive even when entries are skipped.
                String key = "mobstack-" + (i++);
                String path = key + ".";
                c.set(path + "id", s.getId().toString());
                c.set(path + "world", s.getLocation().getWorld().getName());
                c.set(path + "x", s.getLocation().getBlockX());
                c.set(path + "y", s.getLocation().getBlockY());
                c.set(path + "z", s.getLocation().getBlockZ());
                c.set(path + "type", s.getType().name());
                c.set(path + "count", s.getCount());
            }
            logToFile("[DEBUG] Finished mob stack save.");
            // The file is rewritten from the snapshot alone, so stacks no longer in the map
            // disappear from disk. A write failure is only logged as SEVERE.
            c.save(mobFile);
        } catch (IOException e) {
            logToFile("SEVERE: Failed to save mob stacks: " + e.getMessage());
        }
    }
}
