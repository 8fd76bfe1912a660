/*
 * Runs tasks one after another on one thread and, unlike Bukkit, ignores whether the plugin is
 * enabled.
 */
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitScheduler: tasks run in order on the one main server thread. */
public class BukkitScheduler {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));

    public void runTask(Plugin plugin, Runnable task) {
        mainThread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException error) {
                error.printStackTrace();
            }
        });
    }

    public void shutdown() throws InterruptedException {
        mainThread.shutdown();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
    }
}
