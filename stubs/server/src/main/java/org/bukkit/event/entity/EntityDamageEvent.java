// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends org.bukkit.event.CancellableEvent {
    private final Entity entity;
    private double damage;

    public EntityDamageEvent(Entity entity, double damage) {
        this.entity = entity;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /**
     * Equals the raw damage here; Bukkit subtracts armour and other modifiers.
     */
    public double getFinalDamage() { return damage; }
}
