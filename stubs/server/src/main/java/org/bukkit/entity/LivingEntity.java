// Stand-in for the Minecraft server (Bukkit API): a living entity with health within its maximum.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth;
    private double health;
    private boolean ai = true;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        maxHealth = new AttributeInstance(type.getMaxHealth());
        health = type.getMaxHealth();
    }

    /**
     * Any other attribute gives null here, though Bukkit entities also carry others such as
     * armour.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null; }
    public double getHealth() { return Math.min(health, maxHealth.getValue()); }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ", got " + health);
        }
        this.health = health;
    }

    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
}
