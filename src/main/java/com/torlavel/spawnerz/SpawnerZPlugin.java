/*
 * Bukkit plugin entry point that reads its settings from config, builds the shared storage and
 * hologram manager, registers the listeners and the givespawner command, and then rebuilds
 * persisted mob stacks in the world. Each stored stack is reconciled against nearby living
 * entities: untagged mobs of the same type within three blocks are removed, a free tagged mob is
 * reused or a new one is spawned, and counts above the mob cap are split across extra entities. A
 * stacked mob carries its count in the "spawnerz.mob.stack" metadata and its unscaled max health
 * under "spawnerz.mob.stack.base". Several delayed tasks repeat the cleanup after enable, and
 * onDisable writes live metadata counts back into storage before saving. A per-session log file
 * records restore and cleanup activity.
 */
package com.torlavel.spawnerz;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Config values are assigned only in onEnable and exposed through getters; the listeners, the
 * command and the hologram manager each receive this instance in their constructors.
 */
public class SpawnerZPlugin extends JavaPlugin {
    // Logging directory/file
    private java.io.File logsDir;
    /**
     * Set in onEnable; if still null when a line is logged, getCurrentLogFile rebuilds the path,
     * so logToFile can be called even when the early setup failed.
     */
    private java.io.File currentLogFile;

    /**
     * Opens the session file in append mode for every call and closes it at once, writing one "-
     * [timestamp] message" line; an IOException goes to the server logger instead of propagating,
     * so the restore code can log anywhere without its own try blocks.
     */
    private void logToFile(String message) {
        String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        try (java.io.FileWriter fw = new java.io.FileWriter(getCurrentLogFile(), true)) {
            fw.write("- [" + timestamp + "] " + message + "\n");
        } catch (IOException e) {
            getLogger().warning("Failed to write to log file: " + e.getMessage());
        }
    }
    /**
     * Static, so isDisabling can be read without a plugin instance; it is set true as the first
     * step of onDisable.
     */
    private static boolean disabling = false;

    // True while persisted mob stacks are being restored during enable.
    private volatile boolean restoring = false;
    /**
     * Epoch-millisecond deadline read by isInStartupWindow; it stays zero until the restore in
     * onEnable finishes, so the window is closed during the restore itself. Volatile, so reads on
     * other threads see the latest write.
     */
    private volatile long startupUntil = 0L;
    
    // Storage
    private SpawnerStorage storage;
    /**
     * Both are created in onEnable and handed to the listeners; the hologram manager also receives
     * the storage.
     */
    private HologramManager hologramManager;
    
    // Config
    private int maxStack;
    /**
     * Largest count one tagged entity may carry. When max-mob-stack is absent it falls back to
     * max-stack, and restore splits larger stored counts into chunks of at most this size.
     */
    private int maxMobStack;
    private boolean prettyNames;
    /**
     * Passed to the HologramManager constructor at enable.
     */
    private boolean decentHologramsEnabled;
    // Spawn scaling
    private String spawnScalingMode;
    private int spawnMultiplierCap;
    // Mob health scaling
    private double healthMultiplier;
    private double damageMultiplier;
    private int mergeRadiusMob;
    private int mergeRadiusItem;
    /**
     * Offset passed to createOrUpdateFollowing for every mob hologram created during restore.
     */
    private double hologramOffsetMob;
    private double hologramOffsetItem;
    /**
     * Read from config with a default of 10 seconds and exposed through getHologramTtlSeconds.
     */
    private int hologramTtlSeconds;
    // Loot stacking (item-level auto-stack)
    private boolean enableLootStacking;
    /**
     * Defaults to "single" when drop-mode is not set in config.
     */
    private String dropMode;
    // Format for /givespawner custom item display names
    private String givespawnerNameFormat;

    // Set while the plugin itself is spawning mobs on the current thread.
    private final ThreadLocal<Boolean> pluginSpawning = ThreadLocal.withInitial(() -> false);

    /** Marks the current thread as spawning on behalf of the plugin */
    public void beginPluginSpawn() { pluginSpawning.set(true); }
    /**
     * Each spawnEntity call in onEnable is wrapped as begin, spawn, end inside try/finally, so the
     * flag is cleared even when the spawn throws; being thread-local, it only affects code running
     * on the same thread.
     */
    public void endPluginSpawn() { pluginSpawning.set(false); }
    /**
     * Boolean.TRUE.equals yields false for a null value as well as for false.
     */
    public boolean isPluginSpawning() { return Boolean.TRUE.equals(pluginSpawning.get()); }

    /**
     * The order of steps matters: the log file comes first, then config, storage and hologram
     * manager, listeners and command, storage.load, hologram restore, mob restore, an immediate
     * cleanup, the scheduled cleanups, a synchronous save, and finally the restoring flag is
     * cleared and the startup window opened.
     */
    @Override
    public void onEnable() {
        // Prepare per-session log file as early as possible
        try {
            // Every failure while preparing the log file is swallowed, leaving currentLogFile
            // possibly null for getCurrentLogFile to rebuild later.
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            logsDir = new java.io.File(getDataFolder(), "logs");
            if (!logsDir.exists()) logsDir.mkdirs();
            String ts = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date());
            // The file-name pattern separates date and time with underscores and dashes and uses
            // no colons, unlike the per-line timestamp that logToFile writes.
            currentLogFile = new java.io.File(logsDir, "logs-" + ts + ".yml");
            try (java.io.FileWriter fw = new java.io.FileWriter(currentLogFile, true)) {
                fw.write("# SpawnerZ log session started at " + ts + "\n");
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        // Mark the restore phase
        restoring = true;
        
        // Load config
        saveDefaultConfig();
        maxStack = getConfig().getInt("max-stack", 20);
        // maxStack must be read before this line, because its value is the fallback for
        // max-mob-stack.
        maxMobStack = getConfig().getInt("max-mob-stack", maxStack);
        decentHologramsEnabled = getConfig().getBoolean("decent-holograms-enabled", true);
        prettyNames = getConfig().getBoolean("pretty-names", true);

        // Spawn scaling config
        spawnScalingMode = getConfig().getString("spawn-scaling-mode", "multiplier");
    spawnMultiplierCap = getConfig().getInt("spawn-multiplier-cap", 10);

    // Mob health scaling
    healthMultiplier = getConfig().getDouble("health-multiplier", 1.0);
    damageMultiplier = getConfig().getDouble("damage-multiplier", 1.0);

    // Merge + hologram config
    mergeRadiusMob = getConfig().getInt("merge-radius-mob", 2);
    mergeRadiusItem = getConfig().getInt("merge-radius-item", 1);
    hologramOffsetMob = getConfig().getDouble("hologram-offset-mob", 2.2);
    hologramOffsetItem = getConfig().getDouble("hologram-offset-item", 0.5);
    hologramTtlSeconds = getConfig().getInt("hologram-ttl-seconds", 10);
    // Loot stacking config
    enableLootStacking = getConfig().getBoolean("enable-loot-stacking", true);
    dropMode = getConfig().getString("drop-mode", "single");
    // Givespawner display name format
    givespawnerNameFormat = getConfig().getString("givespawner-name-format", "&c%name% Spawner");
        
        // Initialize storage
    storage = new SpawnerStorage(this);
    // Built after storage because it takes the storage instance; the listeners registered below
    // need both objects.
    hologramManager = new HologramManager(this, storage, decentHologramsEnabled);
        
        // Register listeners
        getServer().getPluginManager().registerEvents(new SpawnerListener(this, storage, hologramManager), this);
        // MobManager gets the storage and the hologram manager, while MobListener receives only
        // the hologram manager.
        getServer().getPluginManager().registerEvents(new MobManager(this, storage, hologramManager), this);
        getServer().getPluginManager().registerEvents(new MobListener(this, hologramManager), this);
        // Register /givespawner command and its tab completer
        try {
            com.torlavel.spawnerz.GiveSpawnerCommand gcmd = new com.torlavel.spawnerz.GiveSpawnerCommand(this);
            // getCommand returns null when the command is not declared for the plugin, and wiring
            // is then skipped; any other Throwable is ignored by the surrounding try.
            if (getCommand("givespawner") != null) {
                getCommand("givespawner").setExecutor(gcmd);
                getCommand("givespawner").setTabCompleter(gcmd);
            }
        } catch (Throwable ignored) {}
        
    // Load persistent data
    storage.load();
    
    // Restore holograms
    hologramManager.restoreAll();

        // Restore mob stacks from persistent storage but prevent duplicates by:
        // - skipping duplicate stored entries that share the same stored id
        // - only spawning a new mob if no suitable nearby mob exists already
        java.util.Set<java.util.UUID> restoredUUIDs = new java.util.HashSet<>();
        // Entities already assigned to a record during this pass; the alignment search skips them
        // so that two stored records cannot claim the same live mob.
        java.util.Set<java.util.UUID> usedEntities = new java.util.HashSet<>();
        // Iterate over a snapshot to avoid ConcurrentModification if spawn events alter storage
        var mobStacksCopy = new java.util.ArrayList<>(storage.getAllMobStacks());
        // Each record ends on one of three paths: no tagged mob nearby (fresh spawn), a free
        // tagged mob nearby (aligned), or tagged mobs nearby that are all claimed (fallback
        // spawn). Every path also spawns overflow chunks when the stored count exceeds the cap.
        for (var ms : mobStacksCopy) {
            // avoid trying to restore the same stored record twice
            if (restoredUUIDs.contains(ms.getId())) continue;
            restoredUUIDs.add(ms.getId());
            // An exception for one record is logged and the loop moves on, so a single bad record
            // does not stop the rest.
            try {
                // Records without a world are skipped and left in storage unchanged.
                if (ms.getLocation().getWorld() == null) continue;
                logToFile("Restoring mob stack: " + ms.getType() + " x" + ms.getCount() + " at " + ms.getLocation());
                // Check for any nearby vanilla mobs of the same type (likely naturally spawned duplicates)
                int vanillaCount = 0;
                int taggedCount = 0;
                // Scans every living entity in the world, then keeps only those of the exact
                // stored type within 3.0 blocks of the stored location.
                for (org.bukkit.entity.Entity e : ms.getLocation()
                        .getWorld()
                        .getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                    if (e.getType() != ms.getType()) continue;
                    if (e.getLocation().distance(ms.getLocation()) > 3.0) continue;
                    // Untagged matches are removed while they are counted; tagged matches are only
                    // counted, and that count decides which branch runs below.
                    if (!e.hasMetadata("spawnerz.mob.stack")) {
                        vanillaCount++;
                        // Remove stray vanilla mobs at restore location
                        e.remove();
                    } else {
                        taggedCount++;
                    }
                }
                logToFile("Removed " + vanillaCount + " vanilla mobs, found " + taggedCount + " tagged mobs at restore location.");
                boolean found = (taggedCount > 0);
                // No tagged mob nearby: spawn a fresh one and split the stored count into capped chunks
                int totalToRestore = ms.getCount();
                int cap = getMaxMobStack();
                // This path runs only when no tagged mob of the type was within range.
                if (!found) {
                    org.bukkit.entity.Entity mob;
                    try {
                        beginPluginSpawn();
                        mob = ms.getLocation().getWorld().spawnEntity(ms.getLocation(), ms.getType());
                    } finally {
                        endPluginSpawn();
                    }
            // Worked example: a stored count of 45 with a cap of 20 gives primaryCount 20 here and
            // overflow chunks of 20 and 5 below, so three entities are used in total.
            int primaryCount = Math.min(cap, totalToRestore);
            mob.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(this, primaryCount));
            if (mob instanceof org.bukkit.entity.LivingEntity) {
                var ai = ((org.bukkit.entity.LivingEntity) mob).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                // A missing max-health attribute falls back to 20.0 as the base; that base is
                // saved in its own metadata key so that later scaling can start from the unscaled
                // value.
                double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                mob.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(this, baseMax));
                double hm = getHealthMultiplier();
                // Example: base 20, count 20 and multiplier 2.0 give 800; base 40 with the same
                // count and multiplier gives 1600, which is capped at 1024. A multiplier of 1.0
                // keeps the base whatever the count.
                double newMax = Math.abs(hm - 1.0) < 1e-4 ? baseMax : Math.min(baseMax * primaryCount * hm, 1024.0);
                // The attribute is raised before setHealth on the next line so that the new health
                // fits under the new maximum; Math.max keeps it at 1.0 or more, and the mob starts
                // at full health.
                if (ai != null) ai.setBaseValue(newMax);
                ((org.bukkit.entity.LivingEntity) mob).setHealth(Math.max(1.0, newMax));
            }
            // The hologram key is "mob-" plus the entity UUID, and its label comes from
            // formatAmountName with the prettyName of the type.
            hologramManager.createOrUpdateFollowing("mob-" + mob.getUniqueId().toString(), mob, hologramManager.formatAmountName(primaryCount, hologramManager.prettyName(ms.getType())), getHologramOffsetMob());
            usedEntities.add(mob.getUniqueId());
            // Replace storage entry id -> new entity id
            storage.removeMobStack(ms.getId());
            // The record is re-keyed: the old id is removed, then an entry is stored under the
            // spawned entity's UUID with its actual location and the capped count.
            storage.upsertMobStack(mob.getUniqueId(), mob.getLocation(), ms.getType(), primaryCount);
            logToFile("Spawned restored mob stack: " + ms.getType() + " x" + primaryCount + " at " + ms.getLocation());

                    // Also spawn overflow chunks if total exceeded cap (each chunk <= cap)
                    int overflow = Math.max(0, totalToRestore - primaryCount);
                    // Each overflow chunk gets its own entity, count metadata, health scaling,
                    // hologram and storage entry; no record is removed here because the original
                    // was already replaced above.
                    while (overflow > 0) {
                        int chunk = Math.min(cap, overflow);
                        overflow -= chunk;
                        org.bukkit.entity.Entity extra;
                        try {
                            beginPluginSpawn();
                            extra = ms.getLocation().getWorld().spawnEntity(ms.getLocation(), ms.getType());
                        } finally {
                            endPluginSpawn();
                        }
                        extra.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(this, chunk));
                        if (extra instanceof org.bukkit.entity.LivingEntity) {
                            var ai = ((org.bukkit.entity.LivingEntity) extra).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                            double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                            extra.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(this, baseMax));
                            double hm = getHealthMultiplier();
                            double newMax = Math.abs(hm - 1.0) < 1e-4 ? baseMax : Math.min(baseMax * chunk * hm, 1024.0);
                            if (ai != null) ai.setBaseValue(newMax);
                            ((org.bukkit.entity.LivingEntity) extra).setHealth(Math.max(1.0, newMax));
                        }
                        hologramManager.createOrUpdateFollowing("mob-" + extra.getUniqueId().toString(), extra, hologramManager.formatAmountName(chunk, hologramManager.prettyName(ms.getType())), getHologramOffsetMob());
                        usedEntities.add(extra.getUniqueId());
                        storage.upsertMobStack(extra.getUniqueId(), extra.getLocation(), ms.getType(), chunk);
                        logToFile("Spawned overflow restored mob stack: " + ms.getType() + " x" + chunk + " at " + ms.getLocation());
                    }
                    // Skips the aligned and fallback handling below, which applies only when a
                    // tagged mob was seen.
                    continue;
                }

                // At this point we found a nearby existing mob. Align it to the stored value
                // rather than adding the stored count on top.
                boolean aligned = false;
                // A second scan keeps only tagged mobs of the type within 3.0 blocks that are not
                // yet in usedEntities.
                java.util.List<org.bukkit.entity.Entity> candidates = new java.util.ArrayList<>();
                for (org.bukkit.entity.Entity e : ms.getLocation()
                        .getWorld()
                        .getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                    if (e.getType() != ms.getType()) continue;
                    if (e.getLocation().distance(ms.getLocation()) > 3.0) continue;
                    if (!e.hasMetadata("spawnerz.mob.stack")) continue;
                    if (usedEntities.contains(e.getUniqueId())) continue;
                    candidates.add(e);
                }
                org.bukkit.entity.Entity chosen = null;
                double best = Double.MAX_VALUE;
                for (org.bukkit.entity.Entity c : candidates) {
                    // distanceSquared ranks candidates in the same order as distance without a
                    // square root, so the closest one wins; on a tie the first one found is kept.
                    double d = c.getLocation().distanceSquared(ms.getLocation());
                    if (d < best) { best = d; chosen = c; }
                }
                if (chosen != null) {
                    // Align to first chunk (cap it) then spawn overflow chunks to match total stored count.
                    // The existing mob's count is overwritten with the stored value, not added to.
                    // Its previous count is discarded.
                    int primaryCount = Math.min(cap, totalToRestore);
                    chosen.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(this, primaryCount));
                    if (chosen instanceof org.bukkit.entity.LivingEntity) {
                        var ai = ((org.bukkit.entity.LivingEntity) chosen).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                        double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                        chosen.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(this, baseMax));
                        double hm = getHealthMultiplier();
                        double newMax = Math.abs(hm - 1.0) < 1e-4 ? baseMax : Math.min(baseMax * primaryCount * hm, 1024.0);
                        // Unlike the fresh-spawn paths, current health is kept but clamped to the
                        // new maximum and to at least 1.0, so a damaged mob stays damaged.
                        if (ai != null) ai.setBaseValue(newMax);
                        ((org.bukkit.entity.LivingEntity) chosen).setHealth(Math.max(1.0, Math.min(newMax, ((org.bukkit.entity.LivingEntity) chosen).getHealth())));
                    }
                    hologramManager.createOrUpdateFollowing("mob-" + chosen.getUniqueId().toString(), chosen, hologramManager.formatAmountName(primaryCount, hologramManager.prettyName(ms.getType())), getHologramOffsetMob());
                    // Roll into storage (preserve a single authoritative record)
                    storage.removeMobStack(ms.getId());
                    // The stored record is moved onto the chosen entity's UUID with its current
                    // location and the capped count.
                    storage.upsertMobStack(chosen.getUniqueId(), chosen.getLocation(), ms.getType(), primaryCount);
                    usedEntities.add(chosen.getUniqueId());
                    logToFile("Aligned existing mob stack to stored count: " + ms.getType() + " -> " + primaryCount + " at " + ms.getLocation());
                    aligned = true;
                    // Overflow follows the same rule as the fresh-spawn path: for example, 45
                    // stored with a cap of 20 adds two new entities carrying 20 and 5.
                    int overflow2 = Math.max(0, totalToRestore - primaryCount);
                    while (overflow2 > 0) {
                        int chunk = Math.min(cap, overflow2);
                        overflow2 -= chunk;
                        org.bukkit.entity.Entity extra2;
                        try {
                            beginPluginSpawn();
                            extra2 = ms.getLocation().getWorld().spawnEntity(ms.getLocation(), ms.getType());
                        } finally {
                            endPluginSpawn();
                        }
                        extra2.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(this, chunk));
                        if (extra2 instanceof org.bukkit.entity.LivingEntity) {
                            var ai2 = ((org.bukkit.entity.LivingEntity) extra2).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                            double baseMax2 = ai2 == null ? 20.0 : ai2.getBaseValue();
                            extra2.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(this, baseMax2));
                            double hm2 = getHealthMultiplier();
                            double newMax2 = Math.abs(hm2 - 1.0) < 1e-4 ? baseMax2 : Math.min(baseMax2 * chunk * hm2, 1024.0);
                            if (ai2 != null) ai2.setBaseValue(newMax2);
                            ((org.bukkit.entity.LivingEntity) extra2).setHealth(Math.max(1.0, newMax2));
                        }
                        hologramManager.createOrUpdateFollowing("mob-" + extra2.getUniqueId().toString(), extra2, hologramManager.formatAmountName(chunk, hologramManager.prettyName(ms.getType())), getHologramOffsetMob());
                        usedEntities.add(extra2.getUniqueId());
                        storage.upsertMobStack(extra2.getUniqueId(), extra2.getLocation(), ms.getType(), chunk);
                        logToFile("Spawned overflow aligned mob stack: " + ms.getType() + " x" + chunk + " at " + ms.getLocation());
                    }
                }
                // Reached when tagged mobs were within range but every one was already claimed by
                // an earlier record in this pass; it is then handled like the fresh-spawn path.
                if (!aligned) {
                    // If no suitable nearby mob, spawn and immediately expand into chunks
                    org.bukkit.entity.Entity mob;
                    try {
                        beginPluginSpawn();
                        mob = ms.getLocation().getWorld().spawnEntity(ms.getLocation(), ms.getType());
                    } finally {
                        endPluginSpawn();
                    }
                    // Capped in the same way: the first entity carries at most cap, and the
                    // remainder goes to the overflow loop below.
                    int primaryCount2 = Math.min(cap, totalToRestore);
                    mob.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(this, primaryCount2));
                    if (mob instanceof org.bukkit.entity.LivingEntity) {
                        var ai = ((org.bukkit.entity.LivingEntity) mob).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                        double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                        mob.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(this, baseMax));
                        double hm = getHealthMultiplier();
                        double newMax = Math.abs(hm - 1.0) < 1e-4 ? baseMax : Math.min(baseMax * primaryCount2 * hm, 1024.0);
                        if (ai != null) ai.setBaseValue(newMax);
                        ((org.bukkit.entity.LivingEntity) mob).setHealth(Math.max(1.0, newMax));
                    }
                    hologramManager.createOrUpdateFollowing("mob-" + mob.getUniqueId().toString(), mob, hologramManager.formatAmountName(primaryCount2, hologramManager.prettyName(ms.getType())), getHologramOffsetMob());
                    usedEntities.add(mob.getUniqueId());
                    // Replace the previous storage id with the new entity id and keep the stored count authoritative
                    storage.removeMobStack(ms.getId());
                    storage.upsertMobStack(mob.getUniqueId(), mob.getLocation(), ms.getType(), primaryCount2);
                    logToFile("Fallback-spawned restored mob stack: " + ms.getType() + " x" + primaryCount2 + " at " + ms.getLocation());

                    // Zero when the stored count fits in one entity, in which case the loop below
                    // does not run.
                    int overflow3 = Math.max(0, totalToRestore - primaryCount2);
                    while (overflow3 > 0) {
                        int chunk = Math.min(cap, overflow3);
                        overflow3 -= chunk;
                        org.bukkit.entity.Entity extra3;
                        try {
                            beginPluginSpawn();
                            extra3 = ms.getLocation().getWorld().spawnEntity(ms.getLocation(), ms.getType());
                        } finally {
                            endPluginSpawn();
                        }
                        extra3.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(this, chunk));
                        if (extra3 instanceof org.bukkit.entity.LivingEntity) {
                            var ai = ((org.bukkit.entity.LivingEntity) extra3).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                            double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                            extra3.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(this, baseMax));
                            double hm = getHealthMultiplier();
                            double newMax = Math.abs(hm - 1.0) < 1e-4 ? baseMax : Math.min(baseMax * chunk * hm, 1024.0);
                            if (ai != null) ai.setBaseValue(newMax);
                            ((org.bukkit.entity.LivingEntity) extra3).setHealth(Math.max(1.0, newMax));
                        }
                        hologramManager.createOrUpdateFollowing("mob-" + extra3.getUniqueId().toString(), extra3, hologramManager.formatAmountName(chunk, hologramManager.prettyName(ms.getType())), getHologramOffsetMob());
                        usedEntities.add(extra3.getUniqueId());
                        storage.upsertMobStack(extra3.getUniqueId(), extra3.getLocation(), ms.getType(), chunk);
                        logToFile("Fallback overflow restored mob stack: " + ms.getType() + " x" + chunk + " at " + ms.getLocation());
                    }
                }
            } catch (Throwable t) {
                // Only the message is logged; entities spawned and storage changes made for this
                // record before the failure stay in place.
                logToFile("Failed to restore mob stack: " + t.getMessage());
            }
        }

        // Post-restore cleanup: remove any vanilla mobs of the same type near persisted mob stacks
        // that are NOT tagged with spawnerz metadata. Runs synchronously during enable.
        for (var ms : storage.getAllMobStacks()) {
            // Storage now holds the re-keyed records at the entities' spawn locations, so this
            // pass checks around the positions where restored mobs were placed.
            org.bukkit.Location loc = ms.getLocation();
            org.bukkit.World world = loc.getWorld();
            if (world == null) continue;
            for (org.bukkit.entity.Entity e : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                if (e.getType() != ms.getType()) continue;
                if (e.hasMetadata("spawnerz.mob.stack")) continue;
                // Uses the same 3.0-block radius and same-type rule as the restore scan; tagged
                // mobs are left alone by the check above.
                if (e.getLocation().distance(loc) <= 3.0) {
                    e.remove();
                }
            }
        }
    // Safety: delayed cleanup in case any new mobs appear from plugins/environment right after enable
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Runs 40 ticks later, about two seconds at 20 ticks per second, on the server thread;
            // it repeats the storage-based cleanup and logs a count for each location.
            try {
                for (var ms : storage.getAllMobStacks()) {
                    org.bukkit.Location loc = ms.getLocation();
                    org.bukkit.World world = loc.getWorld();
                    if (world == null) continue;
                    int removed = 0;
                    for (org.bukkit.entity.Entity e : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                        if (e.getType() != ms.getType()) continue;
                        if (e.hasMetadata("spawnerz.mob.stack")) continue;
                        if (e.getLocation().distance(loc) <= 3.0) {
                            e.remove();
                            removed++;
                        }
                    }
                    if (removed > 0) logToFile("Post-enable cleanup removed " + removed + " vanilla mobs near " + loc);
                }
            } catch (Throwable t) {
                logToFile("Post-enable cleanup error: " + t.getMessage());
            }
        }, 40L);

        // Delayed cleanup around tagged entities:
        // For every loaded LivingEntity that HAS our spawnerz metadata, remove vanilla mobs of same type within 3 blocks.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Unlike the storage-based passes, this one centres on each tagged entity's current
            // position, so it also covers tagged mobs that have moved or have no stored record.
            try {
                int removedTotal = 0;
                for (org.bukkit.World w : getServer().getWorlds()) {
                    for (org.bukkit.entity.LivingEntity tagged : w.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                        if (!tagged.hasMetadata("spawnerz.mob.stack")) continue;
                        org.bukkit.entity.EntityType type = tagged.getType();
                        org.bukkit.Location base = tagged.getLocation();
                        int removed = 0;
                        for (org.bukkit.entity.LivingEntity other : w.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                            // Skips the tagged entity itself; other tagged mobs are excluded by
                            // the metadata check two lines below.
                            if (other.getUniqueId().equals(tagged.getUniqueId())) continue;
                            if (other.getType() != type) continue;
                            if (other.hasMetadata("spawnerz.mob.stack")) continue;
                            if (other.getLocation().distance(base) <= 3.0) {
                                other.remove();
                                removed++; removedTotal++;
                            }
                        }
                        if (removed > 0) logToFile("Tagged-entity cleanup removed " + removed + " vanilla mobs near " + base + " type=" + type);
                    }
                }
                if (removedTotal > 0) logToFile("Tagged-entity cleanup total removed: " + removedTotal);
            } catch (Throwable t) {
                logToFile("Tagged-entity cleanup error: " + t.getMessage());
            }
        }, 60L); // ~3s

        // Ensure restoration spawns are persisted immediately (prevents loss if unclean shutdown)
        try {
            // The total is read before saving and only logged; it counts every stored record,
            // including any that were skipped during restore.
            int total = storage.getAllMobStacks().size();
            // Writes the re-keyed records now, before any scheduled cleanup runs, and a failure is
            // logged rather than stopping enable.
            storage.saveMobStacksSync();
            logToFile("Restore summary: persisted mob stacks = " + total);
        } catch (Throwable t) {
            logToFile("Restore save error: " + t.getMessage());
        }
        // End restore mode
        restoring = false;
        // Keep a brief startup window after restore completes
        startupUntil = System.currentTimeMillis() + 8000L; // 8 seconds

        // Staggered follow-up cleanups to catch spawns from other plugins firing over time
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Three further passes at 100, 200 and 300 ticks repeat the storage-based cleanup;
            // unlike the 40-tick pass, their errors are ignored without being logged.
            try {
                for (var ms : storage.getAllMobStacks()) {
                    org.bukkit.Location loc = ms.getLocation();
                    org.bukkit.World world = loc.getWorld();
                    if (world == null) continue;
                    int removed = 0;
                    for (org.bukkit.entity.Entity e : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                        if (e.getType() != ms.getType()) continue;
                        if (e.hasMetadata("spawnerz.mob.stack")) continue;
                        if (e.getLocation().distance(loc) <= 3.0) { e.remove(); removed++; }
                    }
                    if (removed > 0) logToFile("Startup cleanup removed " + removed + " vanilla mobs near " + loc);
                }
            } catch (Throwable ignored) {}
        }, 100L); // ~5s
        // Second of the staggered passes, identical to the one before apart from its delay.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                for (var ms : storage.getAllMobStacks()) {
                    org.bukkit.Location loc = ms.getLocation();
                    org.bukkit.World world = loc.getWorld();
                    if (world == null) continue;
                    int removed = 0;
                    for (org.bukkit.entity.Entity e : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                        if (e.getType() != ms.getType()) continue;
                        if (e.hasMetadata("spawnerz.mob.stack")) continue;
                        if (e.getLocation().distance(loc) <= 3.0) { e.remove(); removed++; }
                    }
                    if (removed > 0) logToFile("Startup cleanup removed " + removed + " vanilla mobs near " + loc);
                }
            } catch (Throwable ignored) {}
        }, 200L); // ~10s
        // Last staggered pass, run 300 ticks after enable.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                for (var ms : storage.getAllMobStacks()) {
                    org.bukkit.Location loc = ms.getLocation();
                    org.bukkit.World world = loc.getWorld();
                    if (world == null) continue;
                    int removed = 0;
                    for (org.bukkit.entity.Entity e : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                        if (e.getType() != ms.getType()) continue;
                        if (e.hasMetadata("spawnerz.mob.stack")) continue;
                        if (e.getLocation().distance(loc) <= 3.0) { e.remove(); removed++; }
                    }
                    if (removed > 0) logToFile("Startup cleanup removed " + removed + " vanilla mobs near " + loc);
                }
            } catch (Throwable ignored) {}
        }, 300L); // ~15s
    }

    /**
     * Order of shutdown: set the flag, remove holograms, copy live tagged counts into storage,
     * save mob stacks synchronously, then call storage.save.
     */
    @Override
    public void onDisable() {
        // Set before any cleanup, so code that checks isDisabling sees it during hologram removal
        // and the saves below.
        disabling = true;
        // Cleanup holograms
        hologramManager.removeAll();

        // Ensure final mob counts are persisted immediately (avoid losing in-memory counts).
        try {
            // Also proactively write any currently loaded mob stacks using metadata
            for (org.bukkit.World w : getServer().getWorlds()) {
                for (org.bukkit.entity.LivingEntity le : w.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                    // Skips null, invalid and dead entities, so only mobs still in the world are
                    // written back.
                    if (le == null || !le.isValid() || le.isDead()) continue;
                    java.util.List<org.bukkit.metadata.MetadataValue> m = le.getMetadata("spawnerz.mob.stack");
                    if (m != null && !m.isEmpty()) {
                        // Only the first metadata value is read; counts of zero or less are not
                        // written, so storage keeps whatever it already holds for such an entity.
                        int cnt = m.get(0).asInt();
                        if (cnt <= 0) continue;
                        // Passes the entity's current location, so a mob that wandered is saved
                        // where it stands now rather than where it was restored.
                        storage.upsertMobStack(le.getUniqueId(), le.getLocation(), le.getType(), cnt);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // A failure in the synchronous mob-stack save is ignored so that storage.save below still
        // runs; that final call sits outside any try.
        try {
            storage.saveMobStacksSync();
        } catch (Throwable ignored) {}
        storage.save();
    }

    /**
     * Reads the static flag, which is set as onDisable begins.
     */
    public static boolean isDisabling() { return disabling; }
    
    public SpawnerStorage getStorage() {
        return storage;
    }
    
    public int getMaxStack() {
        return maxStack;
    }

    /**
     * Per-entity cap used when restoring and splitting stacks; it may differ from getMaxStack when
     * max-mob-stack is configured.
     */
    public int getMaxMobStack() { return maxMobStack; }
    
    public boolean usePrettyNames() {
        return prettyNames;
    }

    public boolean isDecentHologramsEnabled() {
        return decentHologramsEnabled;
    }
    
    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public String getSpawnScalingMode() { return spawnScalingMode; }
    public int getSpawnMultiplierCap() { return spawnMultiplierCap; }

    public double getHealthMultiplier() { return healthMultiplier; }
    public double getDamageMultiplier() { return damageMultiplier; }

    public int getMergeRadiusMob() { return mergeRadiusMob; }
    public int getMergeRadiusItem() { return mergeRadiusItem; }
    public double getHologramOffsetMob() { return hologramOffsetMob; }
    public double getHologramOffsetItem() { return hologramOffsetItem; }
    public int getHologramTtlSeconds() { return hologramTtlSeconds; }

    public boolean isEnableLootStacking() { return enableLootStacking; }
    public String getDropMode() { return dropMode; }
    public String getGivespawnerNameFormat() { return givespawnerNameFormat; }

    // Restoring flag accessors
    public boolean isRestoring() { return restoring; }
    /**
     * Lets other code toggle the flag that onEnable sets around the restore.
     */
    public void setRestoring(boolean restoring) { this.restoring = restoring; }
    /**
     * True for eight seconds after onEnable clears the restoring flag; before then startupUntil is
     * zero, so it returns false.
     */
    public boolean isInStartupWindow() { return System.currentTimeMillis() < startupUntil; }
    public java.io.File getLogsDir() {
        // Builds the path lazily without creating the directory on disk.
        if (logsDir == null) logsDir = new java.io.File(getDataFolder(), "logs");
        return logsDir;
    }
    public java.io.File getCurrentLogFile() {
        // Self-heal in case the log file was not set up before a write
        if (currentLogFile == null) {
            // Re-create a session file so subsequent logs still work
            try {
                // Only the directories and the path are prepared here; the session header from
                // onEnable is not written, and FileWriter creates the file on the first append.
                if (!getDataFolder().exists()) getDataFolder().mkdirs();
                if (logsDir == null) logsDir = new java.io.File(getDataFolder(), "logs");
                if (!logsDir.exists()) logsDir.mkdirs();
                String ts = new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date());
                currentLogFile = new java.io.File(logsDir, "logs-" + ts + ".yml");
            } catch (Throwable ignored) {}
        }
        // Can still be null if building the path above threw.
        return currentLogFile;
    }
}
