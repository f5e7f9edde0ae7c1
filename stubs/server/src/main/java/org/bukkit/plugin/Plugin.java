// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
    java.io.File getDataFolder();
    org.bukkit.configuration.file.FileConfiguration getConfig();
    java.util.logging.Logger getLogger();
    org.bukkit.Server getServer();
}
