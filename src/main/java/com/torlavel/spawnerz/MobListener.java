/*
 * Reacts to mob deaths and to dropped items leaving the world. In the plugin's "multiply" drop
 * mode, a stacked mob's drops are scaled by its stack size from entity metadata and merged by
 * material. An item picked up by an entity or an inventory, despawning, or merged into another
 * item has its hologram removed through HologramManager. Two ticks later nearby ArmorStands are
 * swept. Debug and warning lines are appended to the plugin's current log file.
 */
package com.torlavel.spawnerz;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

public class MobListener implements Listener {

    private final SpawnerZPlugin plugin;
    private final HologramManager holograms;
    /**
     * The first metadata value under this key holds how many mobs one entity stands for; a missing
     * value counts as 1.
     */
    private static final String MOB_STACK_KEY = "spawnerz.mob.stack";

    private void logToFile(String message) {
        String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        // Opens the file in append mode on each call, and an IOException is swallowed so a failed
        // write does not interrupt the event handler.
        try (java.io.FileWriter fw = new java.io.FileWriter(plugin.getCurrentLogFile(), true)) {
            fw.write("- [" + timestamp + "] " + message + "\n");
        } catch (java.io.IOException e) {}
    }

    public MobListener(SpawnerZPlugin plugin, HologramManager holograms) {
        this.plugin = plugin;
        this.holograms = holograms;
    }

    /**
     * Aggressively remove both plugin holograms and stray marker ArmorStands
     * that are near the provided location. Uses multiple strategies to ensure
     * visual remnants are cleaned up when an item is picked up or despawns.
     */
    private void removeItemHologram(Item item, String source) {
        if (item == null) return;
        Location loc = item.getLocation();
        // The hologram is removed by "loot-" plus the item entity's UUID, and again by the item's
        // current location.
        String holoKey = "loot-" + item.getUniqueId();
        logToFile("[DEBUG] HoloRemove(" + source + "): key=" + holoKey + " at " + loc);
        // Primary removal by key and location
        try { holograms.removeByKey(holoKey); } catch (Throwable t) { logToFile("[WARN] HoloRemove(" + source + "): removeByKey failed: " + t.getMessage()); }
        try { holograms.remove(loc.clone()); } catch (Throwable t) { logToFile("[WARN] HoloRemove(" + source + "): remove(location) failed: " + t.getMessage()); }
        // Fallback: search tracked lootArmorStands for nearby stands and remove them
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            int removed = 0;
            Map<String, ArmorStand> lootStands = holograms.getLootArmorStands();
            // Each tracked loot stand in the item's world within 1.5 blocks of that location is
            // removed through its key.
            for (var entry : lootStands.entrySet()) {
                String key = entry.getKey();
                ArmorStand as = entry.getValue();
                if (as == null) continue;
                // Stands in another world than the item's are skipped, as distance throws across
                // worlds.
                if (as.getWorld().getName().equals(loc.getWorld().getName()) && as.getLocation().distance(loc) < 1.5) {
                    holograms.removeByKey(key);
                    removed++;
                    logToFile("[DEBUG] HoloRemove(" + source + "): Fallback removed key=" + key + " at " + as.getLocation());
                }
            }
            // Brute-force: remove any marker invisible ArmorStand near the location (last resort)
            int bruteRemoved = 0;
            for (org.bukkit.entity.ArmorStand as : loc.getWorld().getEntitiesByClass(org.bukkit.entity.ArmorStand.class)) {
                // Candidates are invisible marker stands within 1.5 blocks that have a custom
                // name. The name must contain "loot" or "item" in any case, or any digit, so a
                // stand named "Loot" or "x3" is removed and an unnamed one is kept.
                if (as.getLocation().distance(loc) < 1.5 && as.isMarker() && !as.isVisible()) {
                    String name = as.getCustomName();
                    if (name == null) continue;
                    if (name.toLowerCase().contains("loot") || name.toLowerCase().contains("item") || name.matches(".*\\d+.*")) {
                        as.remove();
                        bruteRemoved++;
                        logToFile("[DEBUG] HoloRemove(" + source + "): Brute-force removed ArmorStand at " + as.getLocation() + " name=" + name);
                    }
                }
            }
            logToFile("[DEBUG] HoloRemove(" + source + "): fallback=" + removed + ", bruteForce=" + bruteRemoved);
        }, 2L);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
    LivingEntity entity = event.getEntity();
    if (!(entity instanceof LivingEntity)) return;
        int stackCount = 1;
        List<MetadataValue> meta = entity.getMetadata(MOB_STACK_KEY);
        if (meta != null && !meta.isEmpty()) {
            // Unreadable metadata leaves stackCount at 1, which turns multiplication off below.
            try { stackCount = meta.get(0).asInt(); } catch (Exception ignored) {}
        }
        String mode = plugin.getDropMode();
        boolean multiply = "multiply".equalsIgnoreCase(mode);
        // Any other mode, or a single mob, leaves the drops unchanged.
        if (multiply && stackCount > 1) {
            List<ItemStack> drops = event.getDrops();
            Map<String, ItemStack> collapsed = new java.util.HashMap<>();
            // Drops are grouped by material name, so same-material stacks merge into a copy of the
            // first one. Each is multiplied by stackCount and the total is capped at one max
            // stack: 5 mobs dropping 2 bones give 10, while 5 mobs dropping 20 arrows give 100,
            // capped to 64.
            for (ItemStack it : drops) {
                if (it == null) continue;
                String k = it.getType().name();
                ItemStack prev = collapsed.get(k);
                if (prev == null) {
                    ItemStack copy = it.clone();
                    int amt = Math.min(copy.getMaxStackSize(), copy.getAmount() * stackCount);
                    copy.setAmount(amt);
                    collapsed.put(k, copy);
                } else {
                    int amount = Math.min(prev.getMaxStackSize(), prev.getAmount() + it.getAmount() * stackCount);
                    prev.setAmount(amount);
                }
            }
            // The event's own list is refilled in place, since that list is what gets dropped.
            drops.clear();
            for (ItemStack v : collapsed.values()) drops.add(v);
        }
    }

    @EventHandler
    public void onEntityPickup(EntityPickupItemEvent event) {
        Item item = event.getItem();
        if (item == null) {
            logToFile("[DEBUG] Pickup(EntityPickupItem): Item is null");
            return;
        }
        removeItemHologram(item, "EntityPickupItemEvent");
    }

    @EventHandler
    public void onInventoryPickup(InventoryPickupItemEvent event) {
        Item item = event.getItem();
        if (item == null) {
            logToFile("[DEBUG] Pickup(InventoryPickup): Item is null");
            return;
        }
        removeItemHologram(item, "InventoryPickupItemEvent");
    }

    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        Item item = event.getEntity();
        if (item == null) return;
        removeItemHologram(item, "ItemDespawnEvent");
    }
    
    @EventHandler
    public void onItemMerge(ItemMergeEvent event) {
        try {
            Item dead = event.getEntity();
            // getEntity is the item that is absorbed into the other, so only its hologram is
            // cleared.
            if (dead != null) removeItemHologram(dead, "ItemMergeEvent");
        } catch (Throwable t) {
            logToFile("[WARN] onItemMerge removal failed: " + t.getMessage());
        }
    }
}
