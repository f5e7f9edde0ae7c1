// Stand-in for the Minecraft server (Bukkit API): a velocity.
package org.bukkit.util;

public class Vector {
    /**
     * Discards x, y and z; Bukkit's Vector keeps them.
     */
    public Vector(double x, double y, double z) { }
}
