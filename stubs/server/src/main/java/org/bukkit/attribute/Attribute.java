// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.attribute;

/**
 * Bukkit has many more attributes.
 */
public enum Attribute { GENERIC_MAX_HEALTH }
