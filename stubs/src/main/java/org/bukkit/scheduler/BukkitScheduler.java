// Stand-in for Paper 1.21.1's API: runs tasks on the main thread at their tick, and async tasks on other threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Paper, tasks run only when a caller invokes tick, and the plugin argument is ignored, so
 * a null or disabled plug-in is accepted where Paper throws.
 */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> asyncTasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * A period of 0 runs the task once here, while Paper treats 0 as 1 and repeats the task every
     * tick.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = asyncPool.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        });
        asyncTasks.add(future);
        return () -> future.cancel(false);
    }

    /** One server tick: runs every task that is due, on the calling thread. */
    public synchronized void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.nextTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out);
                }
                if (task.period > 0 && !task.cancelled) {
                    task.nextTick += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /** Waits until every async task started so far has ended. */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        for (Future<?> future : asyncTasks) {
            future.get();
            asyncTasks.remove(future);
        }
    }

    public void shutdown() {
        asyncPool.shutdownNow();
    }
}
