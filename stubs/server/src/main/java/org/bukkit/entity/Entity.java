// Stand-in for the Minecraft server (Bukkit API): an entity of a world, with metadata per key.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Location location;
    private boolean dead;
    private String customName;
    private boolean customNameVisible;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && getWorld().isLoaded(this); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    /**
     * No effect here, unlike Bukkit, which sets the entity's motion.
     */
    public void setVelocity(org.bukkit.util.Vector velocity) { }
    /**
     * Ignored here; Bukkit records the fall distance.
     */
    public void setFallDistance(float distance) { }

    public boolean teleport(Location to) {
        if (dead) return false;
        location = to.clone();
        return true;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

    /** Forgets all plugin metadata, as an entity read back from a chunk does. */
    public void clearMetadata() { metadata.clear(); }

    /** The loaded entities of this world within the box, without this one. */
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e == this) continue;
            Location l = e.location;
            // Tests centre points only; Bukkit matches entities whose bounding boxes meet the
            // grown box.
            if (Math.abs(l.getX() - location.getX()) <= dx && Math.abs(l.getY() - location.getY()) <= dy && Math.abs(l.getZ() - location.getZ()) <= dz) list.add(e);
        }
        return list;
    }
}
