// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
    int asInt();
    long asLong();
    double asDouble();
    org.bukkit.plugin.Plugin getOwningPlugin();
}
