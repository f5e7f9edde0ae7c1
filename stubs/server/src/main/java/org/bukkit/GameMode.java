// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit;

/**
 * Bukkit also has ADVENTURE and SPECTATOR.
 */
public enum GameMode { SURVIVAL, CREATIVE }
