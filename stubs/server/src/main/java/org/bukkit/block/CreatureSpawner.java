// Stand-in for the Minecraft server (Bukkit API): a spawner's state; an item's copy has no location.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;

    public CreatureSpawner(Location location, EntityType spawnedType) {
        super(location, Material.SPAWNER);
        this.spawnedType = spawnedType;
    }

    public EntityType getSpawnedType() { return spawnedType; }
    public void setSpawnedType(EntityType type) { this.spawnedType = type; }

    /** Writes the spawned type back to the block while it is still a spawner. */
    @Override
    public boolean update() {
        Location l = getLocation();
        if (l == null || l.getBlock().getType() != Material.SPAWNER) return false;
        l.getWorld().setSpawnedTypeAt(l.getBlockX(), l.getBlockY(), l.getBlockZ(), spawnedType);
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CreatureSpawner c && c.spawnedType == spawnedType; }

    @Override
    public int hashCode() { return java.util.Objects.hashCode(spawnedType); }
}
