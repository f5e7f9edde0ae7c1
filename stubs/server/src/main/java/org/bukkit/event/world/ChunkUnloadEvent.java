// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent extends org.bukkit.event.Event {
    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) { this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }
}
