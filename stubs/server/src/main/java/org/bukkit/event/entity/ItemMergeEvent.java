// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemMergeEvent extends org.bukkit.event.CancellableEvent {
    private final Item item;
    private final Item target;

    public ItemMergeEvent(Item item, Item target) {
        this.item = item;
        this.target = target;
    }

    public Item getEntity() { return item; }
    public Item getTarget() { return target; }
}
