// Stand-in for the Minecraft server (Bukkit API): a 16 x 16 column of a world.
package org.bukkit;

import org.bukkit.block.BlockState;

public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }

    /** The block states of this chunk's tile entities (here: its spawners). */
    public BlockState[] getTileEntities() { return world.tileEntitiesIn(x, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chunk c && c.world.getName().equals(world.getName()) && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(world.getName(), x, z); }
}
