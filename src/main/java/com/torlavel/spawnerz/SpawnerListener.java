package com.torlavel.spawnerz;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit listener that keeps stacked spawners and stored mob stacks in step with blocks, chunks
 * and the hologram manager. One spawner block carries a stored count, and each handler writes
 * storage first, then the hologram, then logs.
 */
public class SpawnerListener implements Listener {
    private final SpawnerZPlugin plugin;
    private final SpawnerStorage storage;
    private final HologramManager holograms;

    /**
     * Appends one timestamped line to the plugin's current log file. Write failures are swallowed,
     * so logging never interrupts an event handler.
     */
    private void logToFile(String message) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try (FileWriter fw = new FileWriter(plugin.getCurrentLogFile(), true)) {
            fw.write("- [" + timestamp + "] " + message + "\n");
        } catch (IOException ignored) {}
    }
    public SpawnerListener(SpawnerZPlugin plugin, SpawnerStorage storage, HologramManager holograms) {
        this.plugin = plugin;
        this.storage = storage;
        this.holograms = holograms;
    }

    @org.bukkit.event.EventHandler
    public void onChunkUnload(org.bukkit.event.world.ChunkUnloadEvent event) {
        org.bukkit.Chunk chunk = event.getChunk();
        // Only spawner tile entities that have a stored stack are written back. A spawner with no
        // stored stack is logged and left alone.
        for (org.bukkit.block.BlockState state : chunk.getTileEntities()) {
            if (state instanceof org.bukkit.block.CreatureSpawner) {
                Location loc = state.getLocation();
                Optional<SpawnerStack> stack = storage.getStackAt(loc);
                if (stack.isPresent()) {
                    int before = stack.get().getCount();
                    // write the stack count back to storage
                    storage.updateStack(loc, before);
                    log("ChunkUnload: Persisted spawner stack at " + loc + " type: " + stack.get().getType() + " before: " + before + " after: " + before);
                } else {
                    log("WARNING: ChunkUnload found spawner at " + loc + " but no stack in storage.");
                }
            }
        }
    }

    private void log(String message) {
        logToFile(message);
    }

    @org.bukkit.event.EventHandler
    public void onChunkLoad(org.bukkit.event.world.ChunkLoadEvent event) {
        org.bukkit.Chunk chunk = event.getChunk();
        org.bukkit.World world = chunk.getWorld();
        // mark restoring while stored stacks are restored; previous state is put back afterwards
        boolean prev = plugin.isRestoring();
        plugin.setRestoring(true);
        for (com.torlavel.spawnerz.SpawnerStack stack : storage.getAll()) {
            Location loc = stack.getLocation();
            if (loc.getWorld().getName().equals(world.getName()) && loc.getChunk().equals(chunk)) {
                // Records 1 if a spawner block was already here and 0 if one had to be placed.
                // This is only for the log line.
                int before = loc.getBlock().getType() == org.bukkit.Material.SPAWNER ? 1 : 0;
                if (loc.getBlock().getType() != org.bukkit.Material.SPAWNER) {
                    loc.getBlock().setType(org.bukkit.Material.SPAWNER);
                }
                // The state is fetched after setType, so a freshly placed spawner also gets the
                // stored entity type.
                if (loc.getBlock().getState() instanceof org.bukkit.block.CreatureSpawner) {
                    org.bukkit.block.CreatureSpawner cs = (org.bukkit.block.CreatureSpawner) loc.getBlock().getState();
                    cs.setSpawnedType(stack.getType());
                    cs.update();
                }
                holograms.createOrUpdate(loc, stack.getType(), stack.getCount());
                log("ChunkLoad: Restored spawner stack at " + loc + " type: " + stack.getType() + " before: " + before + " after: " + stack.getCount());
            }
        }
    // Handle stored mob stacks: ensure we do not duplicate mobs on chunk load. If a tagged
    // stored-mob already exists near the stored location after the chunk loads, reuse it and
    // update its count and hologram; otherwise spawn a new entity.
    // Track entities we've already used to avoid assigning the same physical mob to multiple
    // stored entries.
    java.util.Set<java.util.UUID> usedEntities = new java.util.HashSet<>();
    for (com.torlavel.spawnerz.MobStack mobStack : storage.getAllMobStacks()) {
            Location loc = mobStack.getLocation();
            if (loc.getWorld().getName().equals(world.getName()) && loc.getChunk().equals(chunk)) {
                logToFile("[SpawnerZ] ChunkLoad restoring mob stack: " + mobStack.getType() + " x" + mobStack.getCount() + " at " + loc);
                // pre-scan entities near restore location for vanilla/tagged mobs
                int vanillaCount = 0;
                int taggedCount = 0;
                // Untagged mobs of the same type within 3 blocks are removed. Tagged mobs not yet
                // claimed by another stored entry are only counted here and get matched in the
                // second pass.
                for (org.bukkit.entity.Entity entity : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                    if (entity.getType() != mobStack.getType()) continue;
                    if (entity.getLocation().distance(loc) <= 3.0) {
                        if (!entity.hasMetadata("spawnerz.mob.stack")) {
                            vanillaCount++;
                            entity.remove();
                        } else if (!usedEntities.contains(entity.getUniqueId())) {
                            taggedCount++;
                        }
                    }
                }
                logToFile("[SpawnerZ] ChunkLoad removed " + vanillaCount + " vanilla mobs, found " + taggedCount + " tagged mobs at restore location.");
                // Only a tagged mob not already claimed by another stored entry gets used. If
                // every nearby tagged mob is taken, a new mob is spawned for this entry below.
                boolean found = taggedCount > 0; // we'll search again below for a usable tagged entity

                if (found) {
                    // Try to find and update/retag a tagged entity instead of duplicating.
                    for (org.bukkit.entity.Entity entity : world.getEntitiesByClass(org.bukkit.entity.LivingEntity.class)) {
                        if (entity.getType() != mobStack.getType()) continue;
                        if (!(entity.getLocation().distance(loc) <= 3.0)) continue;
                        if (!entity.hasMetadata("spawnerz.mob.stack")) continue;
                        // A physical mob is matched to at most one stored entry during this chunk
                        // load.
                        if (usedEntities.contains(entity.getUniqueId())) continue;
                        int newCount = mobStack.getCount();
                        // update metadata count and visual hologram
                        entity.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(plugin, newCount));
                        // ensure stored base health metadata exists so future multiplier changes work
                        if (entity instanceof org.bukkit.entity.LivingEntity) {
                            org.bukkit.attribute.AttributeInstance ai = ((org.bukkit.entity.LivingEntity) entity).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                            // 20.0 is the assumed base when the entity has no max-health
                            // attribute. The base goes into metadata so later multiplier changes
                            // can start from the unscaled value.
                            double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                            entity.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(plugin, baseMax));
                            double hm = plugin.getHealthMultiplier();
                            // A multiplier within 0.0001 of 1 leaves health unscaled. Otherwise
                            // base × count × multiplier, capped at 1024. For example, 20 × 5 × 2.0
                            // = 200.
                            double newMax = Math.abs(hm - 1.0) < 0.0001 ? baseMax : Math.min(baseMax * newCount * hm, 1024.0);
                            if (ai != null) ai.setBaseValue(newMax);
                            ((org.bukkit.entity.LivingEntity) entity).setHealth(Math.max(1.0, Math.min(newMax, ((org.bukkit.entity.LivingEntity) entity).getHealth())));
                        }
                        holograms.createOrUpdateFollowing("mob-" + entity.getUniqueId().toString(), entity, holograms.formatAmountName(newCount, holograms.prettyName(mobStack.getType())), plugin.getHologramOffsetMob());
                        // The old entry is replaced by one keyed to this entity's UUID, so the
                        // stored id follows the mob actually in the world.
                        plugin.getStorage().removeMobStack(mobStack.getId());
                        // upsert a mob-entry keyed to current entity UUID so storage remains persistent
                        plugin.getStorage().upsertMobStack(entity.getUniqueId(), entity.getLocation(), mobStack.getType(), newCount);
                        usedEntities.add(entity.getUniqueId());
                        logToFile("[SpawnerZ] ChunkLoad aligned existing mob stack to stored count: " + mobStack.getType() + " -> " + newCount + " at " + loc);
                        break;
                    }
                } else {
                    // spawn a new tagged entity and create an entity-bound hologram (follows the mob);
                    // marked as the plugin's own spawn so the spawn blocker lets it through
                    org.bukkit.entity.Entity mob;
                    try {
                        plugin.beginPluginSpawn();
                        mob = world.spawnEntity(loc, mobStack.getType());
                    } finally {
                        plugin.endPluginSpawn();
                    }
                    mob.setMetadata("spawnerz.mob.stack", new org.bukkit.metadata.FixedMetadataValue(plugin, mobStack.getCount()));
                    // set entity max health metadata and maybe scale
                    if (mob instanceof org.bukkit.entity.LivingEntity) {
                        org.bukkit.attribute.AttributeInstance ai = ((org.bukkit.entity.LivingEntity) mob).getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
                        double baseMax = ai == null ? 20.0 : ai.getBaseValue();
                        mob.setMetadata("spawnerz.mob.stack.base", new org.bukkit.metadata.FixedMetadataValue(plugin, baseMax));
                        double hm = plugin.getHealthMultiplier();
                        // Same scaling as the reuse path; the fresh mob starts at its new max
                        // health (at least 1).
                        double newMax = Math.abs(hm - 1.0) < 0.0001 ? baseMax : Math.min(baseMax * mobStack.getCount() * hm, 1024.0);
                        if (ai != null) ai.setBaseValue(newMax);
                        ((org.bukkit.entity.LivingEntity) mob).setHealth(Math.max(1.0, newMax));
                    }
                    // create an entity-follow hologram (will track the spawned mob)
                    holograms.createOrUpdateFollowing("mob-" + mob.getUniqueId().toString(), mob, holograms.formatAmountName(mobStack.getCount(), holograms.prettyName(mobStack.getType())), plugin.getHologramOffsetMob());
                    usedEntities.add(mob.getUniqueId());
                    // Move the storage entry to the new mob, as the aligned path does.
                    plugin.getStorage().removeMobStack(mobStack.getId());
                    plugin.getStorage().upsertMobStack(mob.getUniqueId(), mob.getLocation(), mobStack.getType(), mobStack.getCount());
                    logToFile("[SpawnerZ] ChunkLoad spawned restored mob stack: " + mobStack.getType() + " x" + mobStack.getCount() + " at " + loc);
                }
                // Persist all stored mob stacks.
                try { plugin.getStorage().saveMobStacksSync(); } catch (Throwable ignored) {}
            }
        }
        // Put the previous restoring state back.
        plugin.setRestoring(prev);
    }

    @org.bukkit.event.EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only a right-click on a spawner block while holding a spawner item can stack. Everything
        // else is left to vanilla.
        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block.getType() != Material.SPAWNER) return;
        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.SPAWNER) return;
        // determine spawn type of the item
        EntityType itemType = null;
        try {
            if (item.hasItemMeta() && item.getItemMeta() instanceof org.bukkit.inventory.meta.BlockStateMeta) {
                org.bukkit.inventory.meta.BlockStateMeta meta = (org.bukkit.inventory.meta.BlockStateMeta) item.getItemMeta();
                if (meta.getBlockState() instanceof CreatureSpawner) {
                    CreatureSpawner sp = (CreatureSpawner) meta.getBlockState();
                    itemType = sp.getSpawnedType();
                }
            }
        } catch (Throwable ignored) {}
        // fallback: if item had no block state metadata but the block has a spawner, use block type
        try {
            if (itemType == null) {
                if (block.getState() instanceof CreatureSpawner) {
                    CreatureSpawner bs = (CreatureSpawner) block.getState();
                    itemType = bs.getSpawnedType();
                }
            }
        } catch (Throwable ignored) {}
        if (itemType == null) return; // unknown spawner type on item; let normal place occur

        Optional<SpawnerStack> existing = storage.getStackAt(block.getLocation());
        if (!existing.isPresent()) {
            log("WARNING: Interact event found spawner block at " + block.getLocation() + " but no stack in storage.");
            return; // no tracked stack here
        }
        SpawnerStack stack = existing.get();
        // A different type is left to vanilla, and the onPlace handler deals with it if a block
        // ends up placed.
        if (!stack.getType().equals(itemType)) {
            // different spawner types: don't prevent placement; let vanilla handle
            return;
        }
        // same type: increment storage + hologram instead of placing a new block
        int before = stack.getCount();
        // Capped at the plugin's max stack. At the cap, the item is kept and the event is still
        // cancelled.
        int newCount = Math.min(plugin.getMaxStack(), before + 1);
        storage.updateStack(block.getLocation(), newCount);
        holograms.createOrUpdate(block.getLocation(), itemType, newCount);
        log("Interact: Incremented spawner stack at " + block.getLocation() + " type: " + itemType + " before: " + before + " after: " + newCount);
        // consume one item if the player is not in creative mode
        Player player = event.getPlayer();
        if (player.getGameMode() != GameMode.CREATIVE && newCount > before) {
            // decrement the hand item that was used (raw hand stack)
            try {
                // The item is taken from the hand that fired the event. If reading the hand fails,
                // it falls back to the main hand.
                org.bukkit.inventory.EquipmentSlot handSlot = event.getHand();
                if (handSlot == org.bukkit.inventory.EquipmentSlot.HAND) {
                    ItemStack hand = player.getInventory().getItemInMainHand();
                    if (hand != null && hand.getType() == Material.SPAWNER) {
                        int amount = hand.getAmount();
                        if (amount <= 1) {
                            player.getInventory().setItemInMainHand(null);
                        } else {
                            hand.setAmount(amount - 1);
                        }
                        log("Interact: Incremented spawner stack at " + block.getLocation() + " type: " + itemType + " new count: " + newCount);
                    }
                } else {
                    ItemStack off = player.getInventory().getItemInOffHand();
                    if (off != null && off.getType() == Material.SPAWNER) {
                        int amount = off.getAmount();
                        if (amount <= 1) player.getInventory().setItemInOffHand(null);
                        else off.setAmount(amount - 1);
                    }
                }
            } catch (Throwable ignored) {
                // fallback: best-effort consume from main hand
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand != null && hand.getType() == Material.SPAWNER) {
                    int amount = hand.getAmount();
                    if (amount <= 1) player.getInventory().setItemInMainHand(null);
                    else hand.setAmount(amount - 1);
                }
            }
        }
        // Cancel the vanilla interaction so no additional spawner is placed
        event.setCancelled(true);
    }

    @org.bukkit.event.EventHandler
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        if (block.getType() != Material.SPAWNER) return;
        ItemStack item = event.getItemInHand();
        // PIG is the default when the item carries no spawner state.
        EntityType type = EntityType.PIG;
        if (item != null && item.hasItemMeta() && item.getItemMeta() instanceof org.bukkit.inventory.meta.BlockStateMeta) {
            org.bukkit.inventory.meta.BlockStateMeta meta = (org.bukkit.inventory.meta.BlockStateMeta) item.getItemMeta();
            if (meta.getBlockState() instanceof CreatureSpawner) {
                CreatureSpawner sp = (CreatureSpawner) meta.getBlockState();
                type = sp.getSpawnedType();
            }
        }
        Optional<SpawnerStack> existing = storage.getStackAt(block.getLocation());
        if (existing.isPresent()) {
            SpawnerStack stack = existing.get();
            // For the same type, the placement is cancelled and only the count goes up, capped at
            // max stack.
            if (stack.getType().equals(type)) {
                // Same type: only increment the spawner stack count.
                int before = stack.getCount();
                int newCount = Math.min(plugin.getMaxStack(), before + 1);
                storage.updateStack(block.getLocation(), newCount);
                holograms.createOrUpdate(block.getLocation(), type, newCount);
                log("Place: Incremented spawner stack at " + block.getLocation() + " type: " + type + " before: " + before + " after: " + newCount);
                // Cancel the vanilla placement to avoid duplicate spawner blocks
                event.setCancelled(true);
                return;
            } else {
                // Different type: create new stack
                setSpawnerType(block, type);
                // A stored stack of a different type at this spot is replaced by a new stack of 1.
                storage.createStack(block.getLocation(), type, 1);
                holograms.createOrUpdate(block.getLocation(), type, 1);
                log("Place: Created new spawner stack at " + block.getLocation() + " type: " + type + " before: " + stack.getCount() + " after: 1");
                return;
            }
        }
        // No existing stack: create new stack and allow vanilla placement to proceed
        storage.createStack(block.getLocation(), type, 1);
        setSpawnerType(block, type);
        holograms.createOrUpdate(block.getLocation(), type, 1);
        log("Place: Created new spawner stack at " + block.getLocation() + " type: " + type + " before: 0 after: 1");
    }

    @org.bukkit.event.EventHandler
    public void onBreak(org.bukkit.event.block.BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.SPAWNER) return;
        Optional<SpawnerStack> stackOpt = storage.getStackAt(block.getLocation());
        if (!stackOpt.isPresent()) {
            log("WARNING: Break event found spawner block at " + block.getLocation() + " but no stack in storage.");
            return;
        }
        SpawnerStack stack = stackOpt.get();
        int count = stack.getCount();
        // A player with permission to mine spawners and holding a pickaxe gets one spawner item per break
        org.bukkit.entity.Player player = event.getPlayer();
        boolean allowPickaxeDecrement = false;
        if (player != null) {
            try {
                org.bukkit.inventory.ItemStack held = player.getInventory().getItemInMainHand();
                boolean isPick = held != null && held.getType() != null && held.getType().name().endsWith("_PICKAXE");
                if (player.hasPermission("spawnerz.mine.spawners") && isPick) {
                    // Mining with pickaxe while having permission: decrement the stack and drop a single spawner
                    allowPickaxeDecrement = true;
                }
            } catch (Throwable ignored) {}
        }

        // At count 1 or less, the stack and hologram are removed, and one spawner item is dropped
        // under the same permission and pickaxe rule as below. The event is not cancelled, so the
        // block breaks normally.
        if (count <= 1) {
            // Remove stack and drop a single spawner item
            log("Break: Removing spawner stack at " + block.getLocation() + " type: " + stack.getType() + " before: " + count + " after: 0");
            storage.removeStack(block.getLocation());
            holograms.remove(block.getLocation());
            // Let vanilla break occur
            if (allowPickaxeDecrement) block.getWorld().dropItemNaturally(block.getLocation(), createSpawnerItem(stack.getType()));
            return;
        }

        // Decrements by one, drops one item and cancels the break, so the block and the rest of
        // the stack stay.
        if (allowPickaxeDecrement) {
            // Special path: only break one from stack, do NOT drop full stacks; give a single spawner item
            log("Break: Decrementing spawner stack at " + block.getLocation() + " type: " + stack.getType() + " before: " + count + " after: " + (count - 1));
            storage.updateStack(block.getLocation(), count - 1);
            holograms.createOrUpdate(block.getLocation(), stack.getType(), count - 1);
            ItemStack drop = createSpawnerItem(stack.getType());
            block.getWorld().dropItemNaturally(block.getLocation(), drop);
            // Prevent vanilla break (so the whole stack isn't broken or dropped)
            event.setCancelled(true);
            try {
                block.getWorld().playSound(block.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
            } catch (Throwable ignored) {}
            return;
        }

        // Fallback: if count > 1 and we don't have the 'allowPickaxeDecrement' special case,
        // default to decrementing one at a time without dropping anything. This avoids
        // accidentally breaking/dropping an entire stack.
        log("Break: Decrementing spawner stack at " + block.getLocation() + " type: " + stack.getType() + " before: " + count + " after: " + (count - 1));
        storage.updateStack(block.getLocation(), count - 1);
        holograms.createOrUpdate(block.getLocation(), stack.getType(), count - 1);
        // Prevent vanilla break so the stack isn't fully dropped
        event.setCancelled(true);
        try {
            block.getWorld().playSound(block.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
        } catch (Throwable ignored) {}
    }

    /**
     * Sets the spawned type only if the block state is a spawner. update() writes the change back
     * to the world.
     */
    private void setSpawnerType(Block block, EntityType type) {
        if (block.getState() instanceof CreatureSpawner) {
            CreatureSpawner sp = (CreatureSpawner) block.getState();
            sp.setSpawnedType(type);
            sp.update();
        }
    }

    /**
     * Builds a single spawner item of the given type. The display name comes from the configured
     * format with %name% and %amount% replaced, with & colour codes translated. If naming fails,
     * the item keeps its default name.
     */
    private ItemStack createSpawnerItem(EntityType type) {
        ItemStack item = new ItemStack(Material.SPAWNER);
        org.bukkit.inventory.meta.BlockStateMeta meta = (org.bukkit.inventory.meta.BlockStateMeta) item.getItemMeta();
        if (meta != null) {
            CreatureSpawner sp = (CreatureSpawner) meta.getBlockState();
            sp.setSpawnedType(type);
            meta.setBlockState(sp);
            try {
                String pretty = plugin.usePrettyNames() ? prettify(type) : type.name();
                String fmt = plugin.getGivespawnerNameFormat();
                String replaced = fmt.replace("%name%", pretty).replace("%amount%", "1");
                meta.setDisplayName(org.bukkit.ChatColor.translateAlternateColorCodes('&', replaced));
            } catch (Throwable ignored) {}
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Turns an enum name into title case. For example, CAVE_SPIDER becomes "Cave Spider". Null
     * gives "Unknown".
     */
    private String prettify(EntityType type) {
        if (type == null) return "Unknown";
        String raw = type.name().toLowerCase();
        String[] parts = raw.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.length() == 0) continue;
            sb.append(Character.toUpperCase(p.charAt(0)));
            if (p.length() > 1) sb.append(p.substring(1));
            if (i < parts.length - 1) sb.append(' ');
        }
        return sb.toString();
    }
}
