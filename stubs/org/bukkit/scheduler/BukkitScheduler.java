// Stand-in for the Bukkit API: main-thread tasks by tick and async tasks on one worker thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(JavaPlugin plugin, Runnable runnable, long due, long order) {
    }

    private final List<Task> mainTasks = new ArrayList<>();
    private final List<Task> asyncTasks = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private long order;

    public synchronized void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    /**
     * These methods return nothing, where Bukkit's return a BukkitTask that can be cancelled on
     * its own.
     */
    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        mainTasks.add(new Task(plugin, task, currentTick + delay, order++));
    }

    public synchronized void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncTasks.add(new Task(plugin, task, 0, order++));
    }

    /** Stand-in hook: drops the tasks of a disabled plugin. */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        mainTasks.removeIf(task -> task.plugin() == plugin);
        asyncTasks.removeIf(task -> task.plugin() == plugin);
    }

    /** Stand-in hook: one tick waits for the async work so far, then runs the main-thread tasks due. */
    public void tick() {
        synchronized (this) {
            currentTick++;
        }
        List<Task> batch;
        while (!(batch = take(false)).isEmpty()) {
            List<Task> running = batch;
            try {
                // Async tasks run only when tick is called, one batch at a time on a single worker
                // while the calling thread waits; Bukkit starts them at once on a pool, alongside
                // the main thread.
                worker.submit(() -> running.forEach(BukkitScheduler::run)).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
        take(true).forEach(BukkitScheduler::run);
    }

    private synchronized List<Task> take(boolean main) {
        List<Task> source = main ? mainTasks : asyncTasks;
        List<Task> due = source.stream().filter(task -> task.due() <= currentTick)
                .sorted(Comparator.comparingLong(Task::due).thenComparingLong(Task::order)).toList();
        source.removeAll(due);
        return due;
    }

    private static void run(Task task) {
        try {
            task.runnable().run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
