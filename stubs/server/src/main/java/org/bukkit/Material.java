// Stand-in for the Minecraft server (Bukkit API): the blocks and items that SpawnerZ and the console use.
package org.bukkit;

public enum Material {
    /**
     * AIR counts as no block here, whereas Bukkit's AIR.isBlock() returns true.
     */
    AIR(false, false, 64), STONE(true, true, 64), GRASS_BLOCK(true, true, 64), DIRT(true, true, 64),
    SPAWNER(true, true, 64),
    WOODEN_PICKAXE(false, false, 1), STONE_PICKAXE(false, false, 1), IRON_PICKAXE(false, false, 1),
    DIAMOND_PICKAXE(false, false, 1), NETHERITE_PICKAXE(false, false, 1),
    ROTTEN_FLESH(false, false, 64), BONE(false, false, 64), ARROW(false, false, 64), PORKCHOP(false, false, 64),
    BEEF(false, false, 64), LEATHER(false, false, 64), CHICKEN(false, false, 64), FEATHER(false, false, 64),
    MUTTON(false, false, 64), WHITE_WOOL(true, true, 64), GUNPOWDER(false, false, 64), STRING(false, false, 64),
    BLAZE_ROD(false, false, 64), ENDER_PEARL(false, false, 16), IRON_INGOT(false, false, 64);

    private final boolean block;
    private final boolean solid;
    private final int maxStackSize;

    Material(boolean block, boolean solid, int maxStackSize) {
        this.block = block;
        this.solid = solid;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStackSize; }
}
