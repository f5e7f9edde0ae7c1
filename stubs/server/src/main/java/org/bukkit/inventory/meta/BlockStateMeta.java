// Stand-in for the Minecraft server (Bukkit API): a block item's meta holding a copy of its block state.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta {
    private BlockState state;

    public BlockStateMeta(BlockState state) { this.state = state; }

    public BlockState getBlockState() { return state.clone(); }
    public void setBlockState(BlockState state) { this.state = state.clone(); }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta c = (BlockStateMeta) super.clone();
        c.state = state.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && java.util.Objects.equals(((BlockStateMeta) o).state, state); }

    @Override
    public int hashCode() { return super.hashCode() * 31 + java.util.Objects.hashCode(state); }
}
