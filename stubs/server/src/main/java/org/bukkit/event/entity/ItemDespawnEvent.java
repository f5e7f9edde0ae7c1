// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemDespawnEvent extends org.bukkit.event.CancellableEvent {
    private final Item item;

    public ItemDespawnEvent(Item item) { this.item = item; }

    public Item getEntity() { return item; }
}
