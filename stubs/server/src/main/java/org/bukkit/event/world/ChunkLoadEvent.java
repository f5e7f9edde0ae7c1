// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkLoadEvent extends org.bukkit.event.Event {
    private final Chunk chunk;

    public ChunkLoadEvent(Chunk chunk) { this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }
}
