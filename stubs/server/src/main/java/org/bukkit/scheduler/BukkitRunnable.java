// Stand-in for the Minecraft server (Bukkit API).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private int taskId = -1;

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        taskId = Bukkit.getScheduler().schedule(plugin, this, delay, period);
    }

    public void runTaskLater(Plugin plugin, long delay) {
        taskId = Bukkit.getScheduler().schedule(plugin, this, delay, -1);
    }

    public void cancel() { Bukkit.getScheduler().cancelTask(taskId); }
}
