// Stand-in for the Minecraft server (Bukkit API): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState implements Cloneable {
    private final Location location;
    private final Material type;

    public BlockState(Location location, Material type) {
        this.location = location;
        this.type = type;
    }

    public Location getLocation() { return location == null ? null : location.clone(); }
    public Material getType() { return type; }
    /**
     * Writes nothing; Bukkit's writes the snapshot back when the block type is unchanged.
     */
    public boolean update() { return false; }

    @Override
    public BlockState clone() {
        try {
            return (BlockState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
