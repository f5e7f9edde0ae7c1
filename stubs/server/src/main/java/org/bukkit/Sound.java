// Stand-in for the Minecraft server (Bukkit API): sounds are not played here.
package org.bukkit;

public enum Sound { ENTITY_ITEM_BREAK }
