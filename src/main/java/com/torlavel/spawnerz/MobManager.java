package com.torlavel.spawnerz;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitRunnable;

public class MobManager implements Listener {
    private final SpawnerZPlugin plugin;
    private final SpawnerStorage storage;
    private final HologramManager holograms;

    private static final String MOB_STACK_META = "spawnerz.mob.stack";
    private static final String ITEM_STACK_META = "spawnerz.item.stack";
    private static final String PROTECT_META = "spawnerz.protectUntil";
    private static final String COMBAT_META = "spawnerz.combatUntil"; // timestamp while mob should not merge
    private static final String DEATH_PROCESSED_META = "spawnerz.deathProcessed"; // marks an entity as already handled on death
    private static final long COMBAT_TAG_MS = 5000L;

    // Throttle map: key = world:x:y:z, value = last apply timestamp
    private final Map<String, Long> spawnerApplyCooldown = new HashMap<>();

    public MobManager(SpawnerZPlugin plugin, SpawnerStorage storage, HologramManager holograms) {
        this.plugin = plugin;
        this.storage = storage;
        this.holograms = holograms;

        // periodic merge scan: run every 10 ticks (~0.5s)
        BukkitRunnable mergeTask = new BukkitRunnable() {
            @Override
            public void run() {
                // any failure is logged instead of breaking the repeating task
                try {
                    int radius = plugin.getMergeRadiusMob();
                    int maxStack = plugin.getMaxMobStack();
                    // A copied snapshot of every living entity in all worlds is iterated, because
                    // merging removes entities while the loop runs.
                    for (LivingEntity ent : new ArrayList<>(entSnapshot())) {
                        if (ent == null || !ent.isValid() || ent.isDead()) continue;
                        // skip if protected or in combat (handle null lists)
                        List<MetadataValue> protectMeta = ent.getMetadata(PROTECT_META);
                        if (protectMeta != null && !protectMeta.isEmpty()) {
                            long until = protectMeta.get(0).asLong();
                            if (System.currentTimeMillis() < until) continue;
                        }
                        List<MetadataValue> combatMeta = ent.getMetadata(COMBAT_META);
                        if (combatMeta != null && !combatMeta.isEmpty()) {
                            long until = combatMeta.get(0).asLong();
                            if (System.currentTimeMillis() < until) continue;
                        }

                        List<MetadataValue> m = ent.getMetadata(MOB_STACK_META);
                        if (m == null || m.isEmpty()) continue;
                        // The metadata list is read at index 0 only; a stack count of zero or less
                        // means "not a stack" and the entity is skipped.
                        int count = m.get(0).asInt();
                        if (count <= 0) continue;

                        // look for nearby same-type entities
                        List<Entity> nearby = ent.getNearbyEntities(radius, radius, radius);
                        for (Entity n : nearby) {
                            // guard nulls
                            if (n == null) continue;
                            if (n.getUniqueId().equals(ent.getUniqueId())) continue;
                            if (!(n instanceof LivingEntity)) continue;
                            if (n.getType() != ent.getType()) continue;
                            // check protection/combat meta safely and skip invalid entries
                            List<MetadataValue> nProtectMeta = n.getMetadata(PROTECT_META);
                            if (nProtectMeta != null && !nProtectMeta.isEmpty()) {
                                long nUntil = nProtectMeta.get(0).asLong();
                                if (System.currentTimeMillis() < nUntil) continue;
                            }
                            List<MetadataValue> nCombatMeta = n.getMetadata(COMBAT_META);
                            if (nCombatMeta != null && !nCombatMeta.isEmpty()) {
                                long nUntil = nCombatMeta.get(0).asLong();
                                if (System.currentTimeMillis() < nUntil) continue;
                            }
                            List<MetadataValue> nm = n.getMetadata(MOB_STACK_META);
                            if (nm == null || nm.isEmpty()) continue;
                            int ncount = nm.get(0).asInt();
                            if (ncount <= 0) continue;

                            // Treat the smaller stack as donor, bigger as the keeper
                            Entity keeper = ent;
                            Entity donor = n;
                            int primaryCount = count;
                            int otherCount = ncount;
                            // The larger count becomes the keeper. On a tie, the entity being
                            // scanned keeps the stack and the nearby one donates.
                            if (ncount > primaryCount) {
                                keeper = n;
                                donor = ent;
                                primaryCount = ncount;
                                otherCount = count;
                            }
                            UUID otherId = donor.getUniqueId();

                            // try to move the donor's count into keeper up to max; cap to keeper's remaining capacity
                            int availableSpace = Math.max(0, maxStack - primaryCount);
                            // A full keeper is skipped, but the inner loop goes on to the next
                            // neighbour, so this entity can still pair with someone else this
                            // tick.
                            if (availableSpace <= 0) continue; // can't merge further without exceeding max
                            int transfer = Math.min(availableSpace, otherCount);
                            int total = primaryCount + transfer;
                            int remainingOther = otherCount - transfer;

                            // apply count and health to keeper and remove/update donor accordingly
                            keeper.setMetadata(MOB_STACK_META, new FixedMetadataValue(plugin, total));
                            if (keeper instanceof LivingEntity le) {
                                try {
                                    List<MetadataValue> baseMeta = le.getMetadata(MOB_STACK_META + ".base");
                                    // The stored ".base" value is the unscaled max health recorded
                                    // when the stack was first tagged. Without it, 20.0 is
                                    // assumed, so rescaling always starts from the base and never
                                    // compounds on an already scaled max.
                                    double base = (baseMeta != null && !baseMeta.isEmpty()) ? baseMeta.get(0).asDouble() : 20.0;
                                    double hm = plugin.getHealthMultiplier();
                                    // When the health multiplier is 1.0 (within 0.0001) max health
                                    // stays at the base; otherwise it scales with the stack and is
                                    // capped at 1024. For example, base 20, total 10 and
                                    // multiplier 1.5 give 300, while total 50 would give 1500 and
                                    // is clamped to 1024.
                                    double newMax = Math.abs(hm - 1.0) < 0.0001 ? base : Math.min(base * total * hm, 1024.0);
                                    AttributeInstance ai = le.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                                    if (ai != null) ai.setBaseValue(newMax);
                                    // Current health is clamped into [1, newMax], so a merge never
                                    // raises health but can lower it when the new max is smaller,
                                    // and it never kills the keeper.
                                    le.setHealth(Math.max(1.0, Math.min(newMax, le.getHealth())));
                                } catch (Exception ignored) {}
                            }
                            // update hologram on keeper
                            updateMobHologram(keeper, total);

                            if (remainingOther <= 0) {
                                // remove donor entirely if none remain
                                holograms.removeByKey("mob-" + donor.getUniqueId());
                                donor.remove();
                                storage.removeMobStack(otherId);
                            } else {
                                // keep donor with reduced stack count
                                donor.setMetadata(MOB_STACK_META, new FixedMetadataValue(plugin, remainingOther));
                                updateMobHologram(donor, remainingOther);
                                // ensure storage reflects reduced donor stack count
                                storage.updateMobStack(otherId, remainingOther);
                            }

                            // after merging this pair, break to reconsider other pairs on next tick for safety
                            break;
                        }
                    }
                } catch (Throwable t) {
                    log("Mob merge task error: " + t.getMessage());
                }
            }
        };
        // The first run is after 20 ticks, then every 10 ticks.
        mergeTask.runTaskTimer(plugin, 20L, 10L);

        // Reconcile storage <-> world for mob stacks (catch anything missed by events)
        BukkitRunnable reconcileTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    boolean restoringFlag = false;
                    boolean startupFlag = false;
                    try { restoringFlag = plugin.isRestoring(); } catch (Throwable ignored) {}
                    try { startupFlag = plugin.isInStartupWindow(); } catch (Throwable ignored) {}
                    // Reconcile and mirror both stand down while restoring or in the startup
                    // window, so half-loaded state is never mistaken for stale entries or written
                    // back.
                    if (restoringFlag || startupFlag) return;

                    List<MobStack> copy = new ArrayList<>(storage.getAllMobStacks());
                    for (MobStack ms : copy) {
                        if (ms == null) continue;
                        Location loc = ms.getLocation();
                        if (loc == null) continue;
                        World world = loc.getWorld();
                        if (world == null) continue;
                        // only reconcile in chunks that are loaded to avoid heavy scans
                        int cx = loc.getBlockX() >> 4;
                        int cz = loc.getBlockZ() >> 4;
                        if (!world.isChunkLoaded(cx, cz)) continue;

                        UUID id = ms.getId();
                        Entity en = null;
                        try { en = Bukkit.getEntity(id); } catch (Throwable ignored) {}

                        boolean stale = false;
                        if (en == null) stale = true;
                        else if (en.isDead() || !en.isValid()) stale = true;
                        else if (!en.hasMetadata(MOB_STACK_META)) stale = true;

                        if (stale) {
                            // If the entity is gone or unusable, remove from storage and hologram
                            holograms.removeByKey("mob-" + id);
                            storage.removeMobStack(id);
                            log("Reconciled and removed stale mob stack from storage: id=" + id + " type=" + ms.getType() + " at " + loc);
                        }
                    }
                } catch (Throwable t) {
                    log("Mob storage reconcile task error: " + t.getMessage());
                }
            }
        };
        // reconcile every 10 seconds (200 ticks)
        reconcileTask.runTaskTimer(plugin, 200L, 200L);

        // Mirror live mob stacks into storage (and force a synchronous flush) every 10 seconds
        BukkitRunnable mirrorTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    boolean restoringFlag = false;
                    boolean startupFlag = false;
                    try { restoringFlag = plugin.isRestoring(); } catch (Throwable ignored) {}
                    try { startupFlag = plugin.isInStartupWindow(); } catch (Throwable ignored) {}
                    if (restoringFlag || startupFlag) return;

                    int mirrored = 0;
                    for (World w : Bukkit.getWorlds()) {
                        for (LivingEntity le : w.getEntitiesByClass(LivingEntity.class)) {
                            if (le == null) continue;
                            if (!le.isValid() || le.isDead()) continue;
                            List<MetadataValue> meta = le.getMetadata(MOB_STACK_META);
                            if (meta == null || meta.isEmpty()) continue;
                            int count = meta.get(0).asInt();
                            if (count <= 0) continue;
                            // upsert into storage (ensures persistence even if events were missed)
                            storage.upsertMobStack(le.getUniqueId(), le.getLocation(), le.getType(), count);
                            mirrored++;
                        }
                    }
                    // force a synchronous flush so values are durable right away
                    storage.saveMobStacksSync();
                    try { log("Mirror saved mob stacks: " + mirrored); } catch (Throwable ignored) {}
                } catch (Throwable t) {
                    log("Mob storage mirror task error: " + t.getMessage());
                }
            }
        };
        // run every 10 seconds (200 ticks)
        mirrorTask.runTaskTimer(plugin, 200L, 200L);
    }

    private Collection<LivingEntity> entSnapshot() {
        List<LivingEntity> all = new ArrayList<>();
        for (var w : Bukkit.getWorlds()) {
            all.addAll(w.getEntitiesByClass(LivingEntity.class));
        }
        return all;
    }

    private void log(String message) {
        logToFile(message);
    }

    private void logToFile(String message) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (FileWriter fw = new FileWriter(plugin.getCurrentLogFile(), true)) {
            fw.write("- [" + timestamp + "] " + message + "\n");
        } catch (IOException ignored) { }
    }

    /**
     * Block-level key "world:x:y:z". Any null world or location yields the shared key "null".
     */
    private String locKey(Location l) {
        if (l == null || l.getWorld() == null) return "null";
        return l.getWorld().getName() + ":" + l.getBlockX() + ":" + l.getBlockY() + ":" + l.getBlockZ();
    }

    private String prettyEntityName(org.bukkit.entity.EntityType type) {
        if (type == null) return "Mob";
        // Enum constant to title case, for example ZOMBIE_VILLAGER becomes "Zombie Villager".
        String name = type.name().toLowerCase().replace('_', ' ');
        String[] parts = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.length() == 0) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    private String prettyItemName(Material mat) {
        if (mat == null) return "Item";
        String name = mat.name().toLowerCase().replace('_', ' ');
        String[] parts = name.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.length() == 0) continue;
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    // Re-check entity position and AI after a few ticks to avoid transient pathing/pop-up
    private void stabilizeSpawn(Entity ent, Location target) {
        if (ent == null || target == null) return;
        // The entity is re-pinned at 2, 6, 12 and 20 ticks after the call. The last pass ends
        // about one second later, and every pass turns AI back on.
        long[] delays = {2L, 6L, 12L, 20L};
        for (long d : delays) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    if (ent == null || !ent.isValid() || ent.isDead()) return;
                    // The safe spot is searched again on every pass, so a block change near the
                    // target can move the entity.
                    Location safe = findSafeSpawnLocation(target);
                    // The teleport assumes a non-null spot, which holds because
                    // findSafeSpawnLocation returns null only for a null target, and that is
                    // rejected above.
                    ent.teleport(safe);
                    try { ent.setVelocity(new org.bukkit.util.Vector(0,0,0)); } catch (Throwable ignored) {}
                    try { ent.setFallDistance(0); } catch (Throwable ignored) {}
                    if (ent instanceof LivingEntity le) {
                        try { le.setAI(true); } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }, d);
        }
    }

    // Helper: check whether location is safe for standing (feet and head passable, ground below solid)
    private boolean isSafeLocation(Location l) {
        if (l == null || l.getWorld() == null) return false;
        Block feet = l.getBlock();
        Block head = feet.getRelative(0, 1, 0);
        Block below = feet.getRelative(0, -1, 0);
        boolean space = isPassable(feet) && isPassable(head);
        // Ground must be solid. Passable space for feet and head alone is not enough, so for
        // example a slab of water over air fails.
        boolean ground = below != null && below.getType().isSolid();
        return space && ground;
    }

    private boolean isPassable(Block b) {
        if (b == null) return false;
        try {
            return b.isPassable();
        } catch (Throwable ignored) {
            // If isPassable is unavailable or throws, the fallback is "not solid", which also
            // counts liquids and plants as passable.
            return !b.getType().isSolid();
        }
    }

    // Find a nearby safe spawn spot around the provided base location; try offsets and vertical nudges
    private Location findSafeSpawnLocation(Location base) {
        if (base == null) return null;
        Location centered = base.clone();
        // The location snaps to the block centre, for example x = 10.8 becomes 10.5 and x = -0.2
        // becomes -0.5.
        centered.setX(Math.floor(centered.getX()) + 0.5);
        centered.setZ(Math.floor(centered.getZ()) + 0.5);

        // small vertical check first
        for (int dy = 0; dy <= 3; dy++) {
            Location test = centered.clone().add(0, dy, 0);
            if (isSafeLocation(test)) return test;
        }
        // horizontal sweep then vertical
        int r = 2;
        // The first search is straight up 0–3 blocks. The second is a 5x5 square at heights 0–2,
        // one layer at a time. If neither finds a spot, the centred base is returned even though
        // it is unsafe.
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    Location test = centered.clone().add(dx, dy, dz);
                    if (isSafeLocation(test)) return test;
                }
            }
        }
        // nothing safe found; return the centered base (best-effort)
        return centered;
    }

    // Helper: find a nearby spawner block within radius of a location
    private Location findNearbySpawnerBlock(Location loc, int radius) {
        if (loc == null || loc.getWorld() == null) return null;
        int cx = loc.getBlockX();
        int cy = loc.getBlockY();
        int cz = loc.getBlockZ();
        // Checks a (2r+1)^3 cube and returns the first SPAWNER found in dx, dy, dz order, not the
        // closest one. Radius 2 means 125 block lookups.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Location l = new Location(loc.getWorld(), cx + dx, cy + dy, cz + dz);
                    Block b = l.getBlock();
                    if (b.getType() == org.bukkit.Material.SPAWNER) return l;
                }
            }
        }
        return null;
    }

    @EventHandler
    public void onSpawnerSpawn(CreatureSpawnEvent event) {
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER) return;
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof LivingEntity)) return;
        Location spawnLoc = entity.getLocation();
        Location blockLoc = findNearbySpawnerBlock(spawnLoc, 2);
        var stackOpt = Optional.<com.torlavel.spawnerz.SpawnerStack>empty();
        if (blockLoc != null) {
            stackOpt = storage.getStackAt(blockLoc);
        }
        // Without a stored stack at the spawner, each spawn counts as 1.
        int stackCount = stackOpt.map(SpawnerStack::getCount).orElse(1);

        // Check if an earlier spawn at this spawner block was already throttled; skip full adding if throttled.
        int addition = stackCount;
        if (blockLoc != null) {
            String key = locKey(blockLoc);
            long now = System.currentTimeMillis();
            long last = spawnerApplyCooldown.getOrDefault(key, 0L);
            // Spawns at the same spawner within 150 ms add nothing, so a burst of mobs from one
            // spawner cycle adds the stack count once. The timestamp is only refreshed by spawns
            // that were not suppressed.
            if (now - last < 150) {
                // Suppressed by cooldown
                addition = 0;
                log("Spawner throttle: suppressed extra addition at " + key + " for type=" + entity.getType());
            } else {
                spawnerApplyCooldown.put(key, now);
            }
        }

        // Scan for nearby existing mob stacks of same type within 2 blocks of spawner
        int existingSum = 0; // sum to avoid double counting if multiple found (safety)
        Entity primary = entity; // tentative primary is the newly spawned entity
        List<Entity> candidates = new ArrayList<>();
        if (blockLoc != null) {
            for (LivingEntity nearby : blockLoc.getWorld().getEntitiesByClass(LivingEntity.class)) {
                if (nearby.getType() != entity.getType()) continue;
                // This scan uses the distance from the spawner block to each mob, not from the new
                // spawn, and iterates every living entity in the world.
                if (nearby.getLocation().distance(blockLoc) > 2.0) continue;
                if (!nearby.hasMetadata(MOB_STACK_META)) continue;
                List<MetadataValue> m = nearby.getMetadata(MOB_STACK_META);
                if (m == null || m.isEmpty()) continue;
                int cur = m.get(0).asInt();
                if (cur <= 0) continue;
                // Every candidate's count is folded into the total before the losers are removed,
                // so no count is lost when several stacks sit by one spawner.
                existingSum += cur;
                candidates.add(nearby);
            }
        }
        // Pick primary: largest existing stack; if none existing, fallback to newly spawned (count handled below)
        if (!candidates.isEmpty()) {
            Entity best = candidates.get(0);
            int bestCount = best.getMetadata(MOB_STACK_META).get(0).asInt();
            for (Entity c : candidates) {
                int cc = c.getMetadata(MOB_STACK_META).get(0).asInt();
                if (cc > bestCount) { best = c; bestCount = cc; }
            }
            primary = best;
        }
        // Remove all candidates except primary
        List<Entity> toRemove = new ArrayList<>();
        // When candidates exist, the fresh entity is never among them because it has no stack
        // metadata yet, so it is removed below.
        for (Entity c : candidates) if (!c.getUniqueId().equals(primary.getUniqueId())) toRemove.add(c);
        for (Entity removed : toRemove) {
            holograms.removeByKey("mob-" + removed.getUniqueId());
            removed.remove();
            try { storage.removeMobStack(removed.getUniqueId()); } catch (Throwable ignored) {}
        }
        // If new spawn not primary, despawn it (avoid spawn lag accumulation)
        if (!primary.getUniqueId().equals(entity.getUniqueId())) {
            entity.remove();
        }
        // Recompute total stack: existing sum + the newly added count (allow 0 to suppress spawn when appropriate)
        int newTotal = existingSum + addition;
        // This happens only when there was no existing stack and the spawn was throttled. The new
        // entity is dropped instead of becoming an untagged mob.
        if (newTotal <= 0) {
            // Remove any hologram/storage leftover and nothing else
            try { holograms.removeByKey("mob-" + entity.getUniqueId()); } catch (Throwable ignored) {}
            try { storage.removeMobStack(entity.getUniqueId()); } catch (Throwable ignored) {}
            try { entity.remove(); } catch (Throwable ignored) {}
            log("Spawner spawn suppressed zero-count entity for type=" + entity.getType() + " at " + spawnLoc);
            return;
        }
        int cap = plugin.getMaxMobStack();
        int primaryCount = Math.min(cap, newTotal);
        // Anything over the cap is split into extra entities below. For example, cap 64 and total
        // 150 give 64 on the primary, then overflow entities of 64 and 22.
        int overflow = Math.max(0, newTotal - primaryCount);

        primary.setMetadata(MOB_STACK_META, new FixedMetadataValue(plugin, primaryCount));
        if (primary instanceof LivingEntity le) {
            AttributeInstance ai = le.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // An existing stack scales from the unscaled base it recorded when first tagged, as the
            // merge task does, so its max health never compounds.
            List<MetadataValue> baseMeta = le.getMetadata(MOB_STACK_META + ".base");
            double baseMax = (baseMeta != null && !baseMeta.isEmpty()) ? baseMeta.get(0).asDouble() : (ai == null ? 20.0 : ai.getBaseValue());
            // record base max health for later rescaling
            primary.setMetadata(MOB_STACK_META + ".base", new FixedMetadataValue(plugin, baseMax));
            double healthMultiplier = plugin.getHealthMultiplier();
            double newMax = Math.abs(healthMultiplier - 1.0) < 0.0001 ? baseMax : Math.min(baseMax * primaryCount * healthMultiplier, 1024.0);
            if (ai != null) ai.setBaseValue(newMax);
            // compute effective max to avoid clamping to old max when increasing maxHealth
            double effectiveMax = (ai != null) ? ai.getValue() : newMax;
            le.setHealth(Math.max(1.0, Math.min(newMax, effectiveMax)));
        }
        updateMobHologram(primary, primaryCount);
        // If overflow chunks exist, store primary (it will be the newly spawned entity only if it was primary)
        try { storage.upsertMobStack(primary.getUniqueId(), primary.getLocation(), primary.getType(), primaryCount); } catch (Throwable ignored) {}
        log("Spawner spawn merge: primary=" + primary.getUniqueId() + " type=" + primary.getType() + " count=" + primaryCount + " at " + primary.getLocation());

        // ensure the primary is standing on a safe block before stabilization
        Location safePrimary = findSafeSpawnLocation(primary.getLocation());
        if (safePrimary != null && safePrimary.getWorld() != null) {
            if (!isSafeLocation(primary.getLocation())) {
                primary.teleport(safePrimary);
            }
            // The one-second protection keeps the merge task from absorbing the fresh stack while
            // it settles.
            primary.setMetadata(PROTECT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + 1000L));
            stabilizeSpawn(primary, safePrimary);
        }

        // Spawn overflow chunks if needed
        while (overflow > 0) {
            int chunk = Math.min(cap, overflow);
            overflow -= chunk;
            org.bukkit.entity.EntityType type = primary.getType();
                        // Every overflow entity is placed at the same safe spot near the original
                        // spawn position, not the primary's position.
                        Location loc = findSafeSpawnLocation(spawnLoc.clone());
                        Entity spawned;
                        try {
                            // The begin/end pair marks this as the plugin's own spawn, so
                            // onCreatureSpawnBlockNearStacks lets it through. The end call sits in
                            // finally so a failed spawn cannot leave the flag set.
                            plugin.beginPluginSpawn();
                            spawned = primary.getWorld().spawnEntity(loc, type);
                        } finally {
                            try { plugin.endPluginSpawn(); } catch (Throwable ignored) {}
                        }

                        // freeze AI and pin the spawned chunk to its target spot
                        try {
                            if (spawned instanceof LivingEntity) {
                                // AI stays off until stabilizeSpawn turns it back on, so the
                                // overflow stack does not wander off before it is pinned.
                                try { ((LivingEntity) spawned).setAI(false); } catch (Throwable ignored) {}
                            }
                            spawned.teleport(loc);
                            spawned.setVelocity(new org.bukkit.util.Vector(0,0,0));
                            spawned.setFallDistance(0);
                        } catch (Throwable ignored) {}

                        // new entity takes chunk size
            spawned.setMetadata(MOB_STACK_META, new FixedMetadataValue(plugin, chunk));
            if (spawned instanceof LivingEntity sle) {
                AttributeInstance ai = sle.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                double chunkBase = ai == null ? 20.0 : ai.getBaseValue();
                // record base max health for later rescaling
                spawned.setMetadata(MOB_STACK_META + ".base", new FixedMetadataValue(plugin, chunkBase));
                double hm = plugin.getHealthMultiplier();
                double chunkMax = Math.abs(hm - 1.0) < 0.0001 ? chunkBase : Math.min(chunkBase * chunk * hm, 1024.0);
                if (ai != null) ai.setBaseValue(chunkMax);
                sle.setHealth(Math.max(1.0, chunkMax));
            }
            // apply temporary protection so the fresh stack is not merged right away
            spawned.setMetadata(PROTECT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + 1000L));

            // small stabilization: repeatedly teleport to target location over the next second
            stabilizeSpawn(spawned, loc);

            updateMobHologram(spawned, chunk);
            try { storage.upsertMobStack(spawned.getUniqueId(), spawned.getLocation(), spawned.getType(), chunk); } catch (Throwable ignored) {}
            log("Spawner overflow spawn: id=" + spawned.getUniqueId() + " type=" + type + " count=" + chunk + " at " + loc);
        }
        // ensure spawner-spawned mobs are persisted immediately
        try { storage.saveMobStacksSync(); } catch (Throwable ignored) {}
    }

    // Cancel vanilla-origin spawns near any stacked mob of the same type
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawnBlockNearStacks(CreatureSpawnEvent event) {
        // allow spawner-driven spawns
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Spawner spawns are handled by onSpawnerSpawn and are never blocked here.
        if (reason == CreatureSpawnEvent.SpawnReason.SPAWNER) return;

        // Never block our own plugin-initiated spawns or repair spawns
        boolean isOurCustom = false;
        try { isOurCustom = (reason == CreatureSpawnEvent.SpawnReason.CUSTOM) && plugin.isPluginSpawning(); } catch (Throwable ignored) {}
        if (isOurCustom) return;

        // During startup window, stop early vanilla-origin spawns that resemble natural spawning.
        boolean isStartup = false;
        try { isStartup = plugin.isInStartupWindow(); } catch (Throwable ignored) {}
        String rname = String.valueOf(reason);
        boolean isNatural = (reason == CreatureSpawnEvent.SpawnReason.NATURAL);
        // The reason is compared by name as well, so chunk-generation reasons that are missing
        // from the enum still match without a compile-time reference.
        boolean isChunkGen = "CHUNK_GEN".equals(rname) || "CHUNK_GENERATION".equals(rname) || "CHUNK".equals(rname);
        boolean isDefault = (reason == CreatureSpawnEvent.SpawnReason.DEFAULT);
        boolean isForeignCustom = (reason == CreatureSpawnEvent.SpawnReason.CUSTOM) && !isOurCustom; // captured minimal CUSTOM
                // Natural and chunk-generation spawns are always candidates. A foreign CUSTOM
                // spawn counts in both phases, and DEFAULT only counts inside the startup window.
                boolean vanillaSource = isNatural
                    || isChunkGen
                    || (isStartup && (isDefault || isForeignCustom))
                    || (!isStartup && isForeignCustom);
                if (!vanillaSource) return;

        // entity must be living
        if (!(event.getEntity() instanceof LivingEntity)) return;
        LivingEntity entity = event.getEntity();
        final int radius = 3;
        final double r2 = radius * radius;
        // While restoring, check only against stored stacks
        boolean isRestoring = false;
        try { isRestoring = plugin.isRestoring(); } catch (Throwable ignored) {}
        // During restore, live stack metadata may not be applied yet, so stored positions are used
        // instead. The live-entity check below is skipped even if no stored stack matches.
        if (isRestoring) {
            try {
                for (MobStack ms : storage.getAllMobStacks()) {
                    if (ms == null || ms.getLocation() == null) continue;
                    if (ms.getType() != entity.getType()) continue;
                    if (ms.getLocation().getWorld() == null || entity.getWorld() == null) continue;
                    // World names must match before distanceSquared, because comparing across
                    // worlds would throw.
                    if (!ms.getLocation().getWorld().getName().equals(entity.getWorld().getName())) continue;
                    double d2 = ms.getLocation().distanceSquared(entity.getLocation());
                    if (d2 <= r2) {
                        event.setCancelled(true);
                        try { log("Cancelled vanilla spawn during restoration (" + rname + ") of " + entity.getType() + " at " + entity.getLocation() + " near stored stack within ~" + String.format(java.util.Locale.US, "%.2f", Math.sqrt(d2)) + " blocks"); } catch (Throwable ignored) {}
                        return;
                    }
                }
                return;
            } catch (Throwable ignored) {
                return;
            }
        }
        // Check nearby living entities; if any entity has our stack meta and same type within radius, cancel
        // getNearbyEntities uses a box, and the squared check narrows it to a sphere of radius 3
        // (r2 = 9).
        for (Entity nearby : entity.getNearbyEntities(radius, radius, radius)) {
            if (!(nearby instanceof LivingEntity)) continue;
            if (nearby.getType() != entity.getType()) continue;
            if (!nearby.hasMetadata(MOB_STACK_META)) continue;
            double d2 = nearby.getLocation().distanceSquared(entity.getLocation());
            if (d2 <= r2) {
                event.setCancelled(true);
                try { log("Cancelled vanilla spawn (" + rname + ") of " + entity.getType() + " at " + entity.getLocation() + " near stacked mob within ~" + String.format(java.util.Locale.US, "%.2f", Math.sqrt(d2)) + " blocks"); } catch (Throwable ignored) {}
                return;
            }
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity victim = event.getEntity();
        if (!(victim instanceof LivingEntity)) return;
        if (event.getFinalDamage() < 0) return;
        // Tag as in combat whenever damaged (prevents merging while fighting)
        try { victim.setMetadata(COMBAT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + COMBAT_TAG_MS)); } catch (Throwable ignored) {}
        int stack = 1;
        try {
            var meta = victim.getMetadata(MOB_STACK_META);
            if (meta != null && !meta.isEmpty()) stack = meta.get(0).asInt();
        } catch (Exception ignored) {}
        if (stack <= 1) return;
        LivingEntity le = (LivingEntity) victim;
        double healthAfter = le.getHealth() - event.getFinalDamage();
        // A hit that is lethal to one mob of a stack is left to the death event, which respawns
        // the remainder.
        if (healthAfter > 0) return; // not lethal on one stack
        // Let death event handle respawn & hologram removal when health <= 0
    }

    private void updateMobHologram(Entity e, int count) {
        String key = "mob-" + e.getUniqueId();
        if (count <= 0) {
            try { holograms.removeByKey(key); } catch (Throwable ignored) {}
            try { storage.removeMobStack(e.getUniqueId()); } catch (Throwable ignored) {}
            return;
        }
        // Use stack translation via hologram formatting helper
        double offset = plugin.getHologramOffsetMob() > 0 ? plugin.getHologramOffsetMob() : 2.5;
        try {
            holograms.createOrUpdateFollowing(key, e, holograms.formatAmountName(count, prettyEntityName(e.getType())), offset);
        } catch (Throwable t) {
            // fallback to simple text if formatting fails
            holograms.createOrUpdateFollowing(key, e, e.getType().name() + " x" + count, offset);
        }
        // only persist live mobs
        if (e.isValid() && !e.isDead() && count > 0) {
            storage.upsertMobStack(e.getUniqueId(), e.getLocation(), e.getType(), count);
            log("Upserted mob stack in storage: id=" + e.getUniqueId() + " type: " + e.getType() + " count: " + count + " at " + e.getLocation());
        }
        // If entity invalid/dead, we already delete in death handler
    }

    @EventHandler
    public void onMobDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof LivingEntity)) return;
        // Prevent duplicate processing of the same death
        try {
            // The marker is set before any work, so a second death event for the same entity does
            // nothing.
            if (entity.hasMetadata(DEATH_PROCESSED_META)) return;
            entity.setMetadata(DEATH_PROCESSED_META, new FixedMetadataValue(plugin, System.currentTimeMillis()));
        } catch (Throwable ignored) {}
        // Capture stack count (default 1)
        int stack = 1;
        try {
            var meta = entity.getMetadata(MOB_STACK_META);
            if (meta != null && !meta.isEmpty()) stack = meta.get(0).asInt();
        } catch (Exception ignored) {}
        // After drops exist, attach holograms & merge
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                int radius = plugin.getMergeRadiusItem();
                Location loc = entity.getLocation();
                // nearby items may exist slightly above/below
                List<Entity> nearby = entity.getNearbyEntities(radius, radius, radius);
                // also scan world items by distance from the death location
                nearby.addAll(loc.getWorld().getEntitiesByClass(Item.class).stream().filter(it -> it.getLocation().distanceSquared(loc) <= radius*radius).collect(Collectors.toList()));
                // Both scans can return the same item, so seen keeps each one from being labelled
                // and merged twice.
                Set<UUID> seen = new HashSet<>();
                for (Entity en : nearby) {
                    if (!(en instanceof Item it)) continue;
                    if (it.isDead() || seen.contains(it.getUniqueId())) continue;
                    seen.add(it.getUniqueId());
                    int amt = it.getItemStack() == null ? 0 : it.getItemStack().getAmount();
                    if (amt <= 0) continue;
                    it.setMetadata(ITEM_STACK_META, new FixedMetadataValue(plugin, amt));
                    String key = "loot-" + it.getUniqueId();
                    String itemName = prettyItemName(it.getItemStack().getType());
                    holograms.createOrUpdateFollowing(key, it, holograms.formatAmountName(amt, itemName), plugin.getHologramOffsetItem());
                    mergeNearbyItems(it);
                    log("Processed dropped item: " + it.getUniqueId() + " type: " + itemName + " amount: " + amt + " at " + it.getLocation());
                }
            } catch (Throwable t) {
                log("Error while processing dropped items for holograms: " + t.getMessage());
            }
        }, 1L);
        // Respawn logic: if stack > 1, spawn remaining (stack-1)
        if (stack > 1) {
            // One mob of the stack dies per death. For example, a stack of 10 leaves one new
            // entity holding 9.
            int remaining = stack - 1;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                org.bukkit.entity.EntityType type = entity.getType();
                    Location respLoc = findSafeSpawnLocation(entity.getLocation().clone());
                respLoc.setYaw(entity.getLocation().getYaw());
                respLoc.setPitch(entity.getLocation().getPitch());
                Entity spawned;
                try {
                    plugin.beginPluginSpawn();
                    spawned = entity.getWorld().spawnEntity(respLoc, type);
                } finally {
                    try { plugin.endPluginSpawn(); } catch (Throwable ignored) {}
                }

                // disable AI until stabilization re-enables it
                try {
                    if (spawned instanceof LivingEntity) {
                        try { ((LivingEntity) spawned).setAI(false); } catch (Throwable ignored) {}
                    }
                    spawned.teleport(respLoc);
                    spawned.setVelocity(new org.bukkit.util.Vector(0,0,0));
                    spawned.setFallDistance(0);
                } catch (Throwable ignored) {}

                spawned.setMetadata(MOB_STACK_META, new FixedMetadataValue(plugin, remaining));
                if (spawned instanceof LivingEntity le2) {
                    AttributeInstance ai = le2.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                    double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                    // record base max health for later rescaling
                    spawned.setMetadata(MOB_STACK_META + ".base", new FixedMetadataValue(plugin, baseMax));
                    double hm = plugin.getHealthMultiplier();
                    double newMax = Math.abs(hm - 1.0) < 0.0001 ? baseMax : Math.min(baseMax * remaining * hm, 1024.0);
                    if (ai != null) ai.setBaseValue(newMax);
                    le2.setHealth(Math.max(1.0, newMax));
                }
                // apply temporary protection so the respawned stack is not merged right away
                spawned.setMetadata(PROTECT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + 1000L));

                // apply combat-tag to respawned stack so it won't immediately merge while settling
                spawned.setMetadata(COMBAT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + COMBAT_TAG_MS));

                // re-teleport and re-enable AI over the next second
                stabilizeSpawn(spawned, respLoc);

                updateMobHologram(spawned, remaining);
                log("Respawned mob stack: " + spawned.getUniqueId() + " type: " + type + " count: " + remaining + " at " + respLoc);
            }, 1L);
            // extra verification task (10 ticks later) in case spawn failed silently
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    Location base = entity.getLocation();
                    if (base == null || base.getWorld() == null) return;
                    // The respawn went to the safe spot near the death spot, which can be more than
                    // 2 blocks away (a death over a hole), so the search is around that spot.
                    Location respawnSpot = findSafeSpawnLocation(base.clone());
                    boolean found = false;
                    for (Entity en : base.getWorld().getEntitiesByClass(LivingEntity.class)) {
                        if (en.getType() != entity.getType()) continue;
                        if (!en.hasMetadata(MOB_STACK_META)) continue;
                        // Any tagged same-type mob within 2 blocks (squared 4.0) of that spot counts
                        // as the respawn. An unrelated nearby stack can therefore stop the fallback
                        // spawn.
                        if (en.getLocation().distanceSquared(respawnSpot) <= 4.0) { found = true; break; }
                    }
                    if (!found) {
                        org.bukkit.entity.EntityType type = entity.getType();
                        Location verifyLoc = findSafeSpawnLocation(base.clone());
                        // mark as a plugin spawn so the spawn blocker lets it through
                        Entity spawnedVerify;
                        try {
                            plugin.beginPluginSpawn();
                            spawnedVerify = base.getWorld().spawnEntity(verifyLoc, type);
                        } finally {
                            try { plugin.endPluginSpawn(); } catch (Throwable ignored) {}
                        }
                        // The count is at least 1 here and uses the same remainder as the first
                        // respawn, so if both spawns exist the remainder is counted twice.
                        int verifyRemaining = Math.max(1, remaining);
                        spawnedVerify.setMetadata(MOB_STACK_META, new FixedMetadataValue(plugin, verifyRemaining));
                        if (spawnedVerify instanceof LivingEntity le3) {
                            AttributeInstance ai2 = le3.getAttribute(Attribute.GENERIC_MAX_HEALTH);
                            double baseMax2 = ai2 == null ? 20.0 : ai2.getBaseValue();
                            spawnedVerify.setMetadata(MOB_STACK_META + ".base", new FixedMetadataValue(plugin, baseMax2));
                            double hm2 = plugin.getHealthMultiplier();
                            double newMax2 = Math.abs(hm2 - 1.0) < 0.0001 ? baseMax2 : Math.min(baseMax2 * verifyRemaining * hm2, 1024.0);
                            if (ai2 != null) ai2.setBaseValue(newMax2);
                            le3.setHealth(Math.max(1.0, newMax2));
                        }
                        spawnedVerify.setMetadata(PROTECT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + 1000L));
                        // apply combat-tag for verify spawn
                        spawnedVerify.setMetadata(COMBAT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + COMBAT_TAG_MS));
                        stabilizeSpawn(spawnedVerify, verifyLoc);
                        updateMobHologram(spawnedVerify, verifyRemaining);
                        log("Verification respawned mob stack: " + spawnedVerify.getUniqueId() + " type: " + type + " count: " + verifyRemaining + " at " + verifyLoc);
                    }
                } catch (Throwable t) {
                    log("Verification respawn error: " + t.getMessage());
                }
            }, 10L);
        }
        // Remove hologram & storage entry
        holograms.removeByKey("mob-" + entity.getUniqueId());
        storage.removeMobStack(entity.getUniqueId());
        log("Removed mob stack from storage: " + entity.getUniqueId() + " type: " + entity.getType() + " at " + entity.getLocation());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        // When combat occurs, refresh combat tags for both attacker and target immediately (ensures protection even on first hit)
        double dm = plugin.getDamageMultiplier();
        // Always register combat state before the damage resolves
        try { event.getEntity().setMetadata(COMBAT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + COMBAT_TAG_MS)); } catch (Throwable ignored) {}
        try {
            Entity rawDamager = event.getDamager();
            LivingEntity directSource = null;
            if (rawDamager instanceof LivingEntity le) {
                directSource = le;
            } else if (rawDamager instanceof org.bukkit.entity.Projectile proj) {
                var shooter = proj.getShooter();
                if (shooter instanceof LivingEntity le2) directSource = le2;
            }
            if (directSource != null) {
                directSource.setMetadata(COMBAT_META, new FixedMetadataValue(plugin, System.currentTimeMillis() + COMBAT_TAG_MS));
            }
        } catch (Throwable ignored) {}
        // Combat tagging has happened by this point. Only damage scaling is skipped when the
        // multiplier is 1.0.
        if (Math.abs(dm - 1.0) < 0.0001) return; // default
        // Determine attacking entity (direct or projectile shooter)
        Entity damager = event.getDamager();
        LivingEntity src = null;
        if (damager instanceof LivingEntity le) {
            src = le;
        } else if (damager instanceof org.bukkit.entity.Projectile proj) {
            var shooter = proj.getShooter();
            if (shooter instanceof LivingEntity le2) src = le2;
        }
        if (src == null) return;
        int stack = 1;
        try {
            var meta = src.getMetadata(MOB_STACK_META);
            if (meta != null && !meta.isEmpty()) stack = meta.get(0).asInt();
        } catch (Exception ignored) {}
        if (stack <= 1) return;
        // Damage scales with the attacker's stack size. For example, base 3, stack 5 and
        // multiplier 0.5 give 7.5.
        double factor = stack * dm;
        // Apply multiplier to vanilla base damage
        double base = event.getDamage();
        double scaled = base * factor;
        event.setDamage(scaled);
    }

    private void mergeNearbyItems(Item base) {
        if (base == null || base.isDead()) return;
        int radius = plugin.getMergeRadiusItem();
        List<Entity> nearby = base.getNearbyEntities(radius, radius, radius);
        for (Entity en : nearby) {
            if (!(en instanceof Item other)) continue;
            if (other.getUniqueId().equals(base.getUniqueId())) continue;
            if (other.getItemStack() == null || base.getItemStack() == null) continue;
            if (!other.getItemStack().getType().equals(base.getItemStack().getType())) continue;
            // Merge amounts only if same material
            int amountA = getItemStackMetaAmount(base);
            int amountB = getItemStackMetaAmount(other);
            // Totals use the tracked metadata amounts, falling back to the real ItemStack amount.
            // Only what fits under the material's max stack size moves, and the rest stays on the
            // other item. For example, 40 + 40 with a max of 64 gives 64 and leaves 16.
            int cap = base.getItemStack().getMaxStackSize();
            int moved = Math.min(amountB, Math.max(0, cap - amountA));
            int total = amountA + moved;
            base.setMetadata(ITEM_STACK_META, new FixedMetadataValue(plugin, total));
            // The real ItemStack amount is set directly to the merged total, so what the player
            // picks up matches the hologram.
            base.getItemStack().setAmount(total);
            String itemName = prettyItemName(base.getItemStack().getType());
            holograms.createOrUpdateFollowing("loot-" + base.getUniqueId(), base, holograms.formatAmountName(total, itemName), plugin.getHologramOffsetItem());
            int rest = amountB - moved;
            if (rest > 0) {
                // The other item keeps its rest, with its amount and hologram
                other.setMetadata(ITEM_STACK_META, new FixedMetadataValue(plugin, rest));
                other.getItemStack().setAmount(rest);
                holograms.createOrUpdateFollowing("loot-" + other.getUniqueId(), other, holograms.formatAmountName(rest, itemName), plugin.getHologramOffsetItem());
                continue;
            }
            // Remove the other entity and its hologram
            holograms.removeByKey("loot-" + other.getUniqueId());
            other.remove();
        }
    }

    /**
     * Metadata wins over the live ItemStack amount, and an item with no ItemStack counts as 0.
     */
    private int getItemStackMetaAmount(Item item) {
        try {
            var m = item.getMetadata(ITEM_STACK_META);
            if (m != null && !m.isEmpty()) return m.get(0).asInt();
        } catch (Exception ignored) {}
        if (item.getItemStack() == null) return 0;
        return item.getItemStack().getAmount();
    }
}
