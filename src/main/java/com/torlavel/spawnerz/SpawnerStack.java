/*
 * Holds one tracked spawner stack: a fixed block location and spawned entity type, plus a count
 * that can change.
 */
package com.torlavel.spawnerz;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class SpawnerStack {
    private final Location location;
    private final EntityType type;
    private int count;

    public SpawnerStack(Location location, EntityType type, int count) {
        this.location = location;
        this.type = type;
        this.count = count;
    }

    public Location getLocation() { return location; }
    public EntityType getType() { return type; }
    public int getCount() { return count; }
    /**
     * Stores any value as given, with no range or maximum-stack check.
     */
    public void setCount(int count) { this.count = count; }
}
