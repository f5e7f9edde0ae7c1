// Stand-in for the Minecraft server (Bukkit API): a material, an amount and an optional meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /**
     * True for any stored meta, even an empty one; Bukkit needs meta with content.
     */
    public boolean hasItemMeta() { return meta != null; }

    /** A copy; a spawner's is a BlockStateMeta holding a CreatureSpawner copy. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type == Material.AIR) return null;
        return type == Material.SPAWNER ? new BlockStateMeta(new CreatureSpawner(null, org.bukkit.entity.EntityType.PIG)) : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always true here; Bukkit returns false when the meta does not suit the material.
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && java.util.Objects.equals(o.meta, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public String toString() {
        String s = type + " x" + amount;
        if (meta != null && meta.getDisplayName() != null) s += " name=\"" + meta.getDisplayName() + "\"";
        if (meta instanceof BlockStateMeta b && b.getBlockState() instanceof CreatureSpawner c) s += " spawns=" + c.getSpawnedType();
        return s;
    }
}
