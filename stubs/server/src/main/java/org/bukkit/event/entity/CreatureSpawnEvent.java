// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends org.bukkit.event.CancellableEvent {
    public enum SpawnReason { NATURAL, SPAWNER, CUSTOM, DEFAULT, CHUNK_GEN, SPAWNER_EGG, COMMAND }

    private final LivingEntity entity;
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public LivingEntity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return reason; }
}
