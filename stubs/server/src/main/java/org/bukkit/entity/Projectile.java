// Stand-in for the Minecraft server (Bukkit API): an arrow with the entity that shot it.
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Location location, Entity shooter) {
        super(EntityType.ARROW, location);
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}
