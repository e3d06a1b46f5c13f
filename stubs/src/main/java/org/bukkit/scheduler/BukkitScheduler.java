// Stand-in for the Bukkit API: runs tasks on the ticks the stand-in server advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    // A period of 0 runs the task once.
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // The plugin argument is ignored; Bukkit rejects a null or disabled plugin.
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Not part of Bukkit, which advances ticks itself.
     */
    public void tick() {
        currentTick++;
        tasks.removeIf(task -> task.cancelled);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.runnable.run();
                if (task.period > 0L) {
                    task.due += task.period;
                } else {
                    task.cancel();
                }
            }
        }
    }
}
