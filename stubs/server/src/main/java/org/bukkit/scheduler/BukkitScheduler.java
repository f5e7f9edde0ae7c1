// Stand-in for the Minecraft server (Bukkit API). Tasks run on the main thread when their tick
// comes; async ones on the next tick. A plugin's tasks end with it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;

        Task(Plugin plugin, Runnable run, long due, long period) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public synchronized void schedule(Plugin plugin, Runnable run, long delay, long period) {
        tasks.add(new Task(plugin, run, currentTick + Math.max(1, delay), period));
    }

    public void runTaskLater(Plugin plugin, Runnable run, long delay) { schedule(plugin, run, delay, -1); }
    public void runTaskAsynchronously(Plugin plugin, Runnable run) { schedule(plugin, run, 1, -1); }
    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** Advances one tick and runs each task that is due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
            for (Task t : due) {
                // A period of 0 runs once here; Bukkit repeats a period of 0 every tick.
                if (t.period > 0) t.due = currentTick + t.period;
                else tasks.remove(t);
            }
        }
        for (Task t : due) {
            try {
                t.run.run();
            } catch (Throwable e) {
                org.bukkit.Bukkit.getServer().getLogger().warning("Task of " + t.plugin.getName() + " failed: " + e);
            }
        }
    }
}
