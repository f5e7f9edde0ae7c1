// Stand-in for the Minecraft server (Bukkit API): one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public boolean isPassable() { return !getType().isSolid(); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** A snapshot: a spawner's is a CreatureSpawner whose update() writes its type back. */
    public BlockState getState() {
        if (getType() == Material.SPAWNER) return new CreatureSpawner(getLocation(), world.spawnedTypeAt(x, y, z));
        return new BlockState(getLocation(), getType());
    }
}
