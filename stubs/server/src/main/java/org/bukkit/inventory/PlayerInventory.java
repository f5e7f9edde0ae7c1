// Stand-in for the Minecraft server (Bukkit API): 36 slots and an off hand; the main hand is the
// selected hotbar slot.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];
    private ItemStack offHand;
    private int heldSlot;

    public int getHeldItemSlot() { return heldSlot; }
    /**
     * No range check; Bukkit rejects slots outside the hotbar, 0 to 8.
     */
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public int getSize() { return slots.length; }

    /** The stack itself, so a change to it changes the inventory; AIR when the slot is empty. */
    public ItemStack getItemInMainHand() { return orAir(slots[heldSlot]); }
    public void setItemInMainHand(ItemStack item) { slots[heldSlot] = item; }
    public ItemStack getItemInOffHand() { return orAir(offHand); }
    public void setItemInOffHand(ItemStack item) { offHand = item; }

    private static ItemStack orAir(ItemStack s) { return s == null || s.getAmount() <= 0 ? new ItemStack(Material.AIR, 0) : s; }

    /** Fills similar stacks, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            int rest = item.getAmount();
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] != null && slots[s].getAmount() > 0 && slots[s].isSimilar(item)) {
                    int move = Math.min(rest, item.getMaxStackSize() - slots[s].getAmount());
                    if (move <= 0) continue;
                    slots[s].setAmount(slots[s].getAmount() + move);
                    rest -= move;
                }
            }
            for (int s = 0; s < slots.length && rest > 0; s++) {
                if (slots[s] == null || slots[s].getAmount() <= 0) {
                    int move = Math.min(rest, item.getMaxStackSize());
                    slots[s] = item.clone();
                    slots[s].setAmount(move);
                    rest -= move;
                }
            }
            if (rest > 0) {
                item.setAmount(rest);
                left.put(i, item);
            }
        }
        return left;
    }
}
