// Stand-in for the Minecraft server (Bukkit API): a plugin's fixed value on an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin plugin, Object value) {
        this.plugin = plugin;
        this.value = value;
    }

    public Object value() { return value; }
    /**
     * A non-numeric value throws here; Bukkit gives zero.
     */
    public int asInt() { return value instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(value)); }
    public long asLong() { return value instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(value)); }
    public double asDouble() { return value instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value)); }
    public Plugin getOwningPlugin() { return plugin; }

    @Override
    public String toString() { return String.valueOf(value); }
}
