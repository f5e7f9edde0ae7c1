// Stand-in for the Minecraft server (Bukkit API): a plain set of common types. Each living type has
// its maximum health and a small drop table (material, amount, ...) for its deaths.
package org.bukkit.entity;

import org.bukkit.Material;

public enum EntityType {
    ARMOR_STAND(true, 20), BLAZE(true, 20, Material.BLAZE_ROD, 1), CAVE_SPIDER(true, 12, Material.STRING, 1),
    CHICKEN(true, 4, Material.CHICKEN, 1, Material.FEATHER, 1), COW(true, 10, Material.BEEF, 1, Material.LEATHER, 1),
    CREEPER(true, 20, Material.GUNPOWDER, 1), ENDERMAN(true, 40, Material.ENDER_PEARL, 1),
    IRON_GOLEM(true, 100, Material.IRON_INGOT, 3), PIG(true, 10, Material.PORKCHOP, 1), PLAYER(true, 20),
    SHEEP(true, 8, Material.MUTTON, 1, Material.WHITE_WOOL, 1), SKELETON(true, 20, Material.BONE, 2, Material.ARROW, 1),
    SPIDER(true, 16, Material.STRING, 1), ZOMBIE(true, 20, Material.ROTTEN_FLESH, 2),
    ARROW(false, 0), DROPPED_ITEM(false, 0), EXPERIENCE_ORB(false, 0);

    private final boolean alive;
    private final double maxHealth;
    private final Object[] drops;

    EntityType(boolean alive, double maxHealth, Object... drops) {
        this.alive = alive;
        this.maxHealth = maxHealth;
        this.drops = drops;
    }

    public boolean isAlive() { return alive; }
    public double getMaxHealth() { return maxHealth; }

    /** A fresh copy of this type's drops. */
    public java.util.List<org.bukkit.inventory.ItemStack> newDrops() {
        java.util.List<org.bukkit.inventory.ItemStack> list = new java.util.ArrayList<>();
        for (int i = 0; i < drops.length; i += 2) list.add(new org.bukkit.inventory.ItemStack((Material) drops[i], (Integer) drops[i + 1]));
        return list;
    }
}
