// Stand-in of the Paper server: the main thread (20 ticks a second) with its task queue, and a pool for async tasks.
package standin.paper;

import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Scheduler Timer"));
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Async Task"));
    private final Thread mainThread;
    private volatile boolean running = true;
    private long tick;

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.start();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + " - " + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** A scheduled task; async ones keep the future of their timer. */
    final class Task implements BukkitTask, Comparable<Task> {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin plugin, Runnable runnable, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> timerFuture = future;
            if (timerFuture != null) {
                timerFuture.cancel(false);
            }
        }

        /** A task of a disabled plug-in does not run any more. */
        void run() {
            if (cancelled || plugin != null && !plugin.isEnabled()) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable throwable) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + (plugin == null ? "the server" : plugin.getName())
                        + " generated an exception", throwable);
            }
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Integer.compare(id, other.id);
        }
    }

    private void loop() {
        long start = System.nanoTime();
        while (running) {
            long wait = start + (tick + 1) * TICK_MILLIS * 1_000_000 - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException exception) {
                    return;
                }
            }
            long now;
            synchronized (queue) {
                now = ++tick;
            }
            while (running) {
                Task task;
                synchronized (queue) {
                    if (queue.isEmpty() || queue.peek().due > now) {
                        break;
                    }
                    task = queue.poll();
                }
                task.run();
                if (task.period > 0 && !task.cancelled) {
                    schedule(task, task.period);
                }
            }
        }
    }

    private Task schedule(Task task, long delay) {
        synchronized (queue) {
            task.due = tick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    private Task sync(Plugin plugin, Runnable runnable, long delay, long period) {
        checkEnabled(plugin);
        return schedule(new Task(plugin, runnable, period), delay);
    }

    private Task async(Plugin plugin, Runnable runnable, long delay, long period) {
        checkEnabled(plugin);
        Task task = new Task(plugin, runnable, period);
        Runnable handOff = () -> {
            if (!task.cancelled) {
                pool.execute(task::run);
            }
        };
        task.future = period > 0
                ? timer.scheduleAtFixedRate(handOff, Math.max(0, delay) * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS)
                : timer.schedule(handOff, Math.max(0, delay) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return task;
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, 0);
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, 0).id;
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(1, period)).id;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, Math.max(1, period));
    }

    void cancelTasks(Plugin plugin) {
        // Only tasks waiting in the main-thread queue are removed, whereas Bukkit also cancels the
        // plug-in's async tasks. An async task here stays on its timer, and Task.run skips it once
        // the plug-in is disabled.
        synchronized (queue) {
            queue.removeIf(task -> task.plugin == plugin);
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the action on the main thread (at once when called there) and returns when it has run. */
    void runOnMain(Runnable action) {
        if (isPrimaryThread()) {
            action.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(new Task(null, () -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        }, 0), 0);
        done.join();
    }

    /** Ends the main loop (after the current task) and the async pool. */
    void shutdown() {
        running = false;
        timer.shutdownNow();
        pool.shutdownNow();
        if (!isPrimaryThread()) {
            try {
                mainThread.join(5000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
