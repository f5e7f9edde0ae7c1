// Stand-in for the Minecraft server (Bukkit API). A hopper taking an item.
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;

public class InventoryPickupItemEvent extends org.bukkit.event.CancellableEvent {
    private final Item item;

    public InventoryPickupItemEvent(Item item) { this.item = item; }

    public Item getItem() { return item; }
}
