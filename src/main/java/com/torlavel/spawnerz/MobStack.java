/*
 * Holds one stack of mobs: a fixed id, location and entity type, with a count that can change
 * after creation.
 */
package com.torlavel.spawnerz;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class MobStack {
    private final UUID id;
    private final Location location;
    private final EntityType type;
    private int count;

    // Constructor with explicit id
    public MobStack(UUID id, Location location, EntityType type, int count){
        this.id = id;
        this.location = location;
        this.type = type;
        this.count = count;
    }

    // Convenience constructor that generates a new id
    public MobStack(Location location, EntityType type, int count){
        // A random UUID is drawn, so each instance made here gets a fresh id.
        this(UUID.randomUUID(), location, type, count);
    }

    public UUID getId(){ return id; }
    public Location getLocation(){ return location; }
    public EntityType getType(){ return type; }
    public int getCount(){ return count; }
    public void setCount(int count){ this.count = count; }
}
