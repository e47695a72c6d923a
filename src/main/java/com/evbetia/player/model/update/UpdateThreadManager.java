/*
 * Runs background work on three thread pools built by init: a two-thread scheduler for delayed and
 * repeating tasks, and two two-thread pools, for update tasks and for general tasks, that drain
 * priority queues. The scheduling methods first cancel any future already tracked for the same
 * task object, then record the new future in a weak map so cancel can stop it later. Named
 * single-thread schedulers are kept in createdExecutors next to the three pools, so shutdown can
 * stop them all and detachExecutor can find each name. init must run before any task method,
 * because the executor fields stay null until then.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class UpdateThreadManager extends Loggable implements IThreadManager {

    private ThreadPoolExecutor updateExecutor;
    private ThreadPoolExecutor workerExecutor;
    /**
     * Name-to-executor registry, guarded by synchronizing on the map itself. It holds the three
     * pools from init and each executor from createSingleThreadExecutor, and detachExecutor
     * searches it by identity.
     */
    Map<String, ExecutorService> createdExecutors = new HashMap<String, ExecutorService>();
    /**
     * Maps a scheduled task to its latest future, guarded by synchronizing on the map. Keys are
     * weak, so an entry goes once the task is no longer strongly reachable elsewhere, and the weak
     * value does not keep a finished future alive.
     */
    WeakHashMap<Object, WeakReference<ScheduledFuture<?>>> scheduledTasks = new  WeakHashMap<Object, WeakReference<ScheduledFuture<?>>>();
    private ScheduledThreadPoolExecutor scheduledExecutor;

    /**
     * Tasks on the update and worker pools wait in a PriorityBlockingQueue, which needs Comparable
     * elements and hands out the smallest one first.
     */
    public static interface PriorityRunnable extends Runnable, Comparable<PriorityRunnable> {
        int getPriority();
    }

    public static abstract class PriorityTask implements PriorityRunnable {
        private final int priority;

        public PriorityTask(int priority) {
            this.priority = priority;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int compareTo(PriorityRunnable another) {
            // Orders by ascending number: priority -100 compared with 5 gives -100 - 5 = -105, so
            // the -100 task leaves the queue first.
            return priority - another.getPriority();
        }
    }

    @Override
    public void scheduleRecurrentUpdate(int priority, PriorityRunnable task, int intervalMs, int delayMs) {
        // Cancelling first leaves at most one tracked future per task object, so rescheduling
        // replaces the old timing instead of adding a second run.
        cancel(task);
        // Scheduling after shutdown throws RejectedExecutionException; it is caught and passed to
        // the app's error reporter rather than thrown to the caller.
        try {
            synchronized (scheduledTasks) {
                // Fixed delay counts from the end of one run to the start of the next, so runs
                // never overlap. If a run throws, the executor suppresses all later runs.
                ScheduledFuture<?> future = scheduledExecutor.scheduleWithFixedDelay(task, delayMs, intervalMs, TimeUnit.MILLISECONDS);
                scheduledTasks.put(task, new WeakReference<ScheduledFuture<?>>(future));
            }
        } catch (Throwable e) {
            reportUnexpected("scheduleRecurrentUpdate", e);
        }
    }

    @Override
    public void scheduleUpdate(PriorityRunnable task, int delayMs) {
        cancel(task);
        try {
            synchronized (scheduledTasks) {
                ScheduledFuture<?> future = scheduledExecutor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
                scheduledTasks.put(task, new WeakReference<ScheduledFuture<?>>(future));
            }
        } catch (Throwable e) {
            reportUnexpected("scheduleRecurrentUpdate", e);
        }
    }

    @Override
    public void runUpdate(int priority, PriorityRunnable task) {
        try {
            // The task object itself is queued, so its own compareTo sets its place once both
            // update threads are busy. While fewer than two threads exist, ThreadPoolExecutor
            // starts a thread for the task directly and skips the queue.
            updateExecutor.execute(task);
        } catch (Throwable e) {
            reportUnexpected("runUpdate", e);
        }
    }

    @Override
    public void execute(Runnable task) {
        // Default priority -100 puts plain tasks ahead of any queued task with a higher number.
        execute(-100, task);
    }

    @Override
    public void execute(int priority, final Runnable task) {
        if(isLogTrace())
            logTrace("queuing " + Strings.systemToString(task) + " " + task);
        // The wrapper gives any Runnable a priority for the worker queue and adds trace logging
        // around the run.
        PriorityTask priorityTask = new PriorityTask(priority) {
            @Override
            public void run() {
                if(isLogTrace())
                    logTrace("executing " + Strings.systemToString(task) + " " + task);
                task.run();
            }
        };

        try {
            workerExecutor.execute(priorityTask);
        } catch (Throwable e) {
            reportUnexpected("execute", e);
        }
    }

    @Override
    public void cancel(Runnable task){
        // Each remove only drops an entry still waiting in that executor's queue. A task that is
        // already running is not touched here.
        if(updateExecutor.remove(task))
            if(isLogTrace())
                logTrace("cancel task: updateExecutor removed " + Strings.systemToString(task) + " " + task);
        if(scheduledExecutor.remove(task))
            if(isLogTrace())
                logTrace("cancel task: scheduledExecutor removed " + Strings.systemToString(task) + " " + task);
        if(workerExecutor.remove(task))
            if(isLogTrace())
                logTrace("cancel task: workerExecutor removed " + Strings.systemToString(task) + " " + task);
        synchronized (scheduledTasks) {
            WeakReference<ScheduledFuture<?>> futureRef = scheduledTasks.get(task);
            if (futureRef != null) {
                ScheduledFuture<?> future = futureRef.get();
                if (future != null) {
                    // cancel(true) interrupts the task if it is running now and stops later runs.
                    // purge then drops cancelled futures from the scheduler's queue at once.
                    future.cancel(true);
                    scheduledExecutor.purge();
                    scheduledTasks.remove(task);
                    futureRef.clear();
                    if(isLogTrace())
                        logTrace("cancel task: scheduledExecutor purged " + Strings.systemToString(task) + " " + task);
                }
            }
        }
    }

    public void init(IAppContext appContext) {
        // Shutting down first lets init restart the manager: the old pools are drained and awaited
        // before new ones replace them. On the first call the null check in shutdown skips that
        // work.
        shutdown(appContext);
        appContext.getLogger().debug(this, "initializing update thread manager");
        scheduledExecutor = new ScheduledThreadPoolExecutor(2, createThreadFactory("update-worker-scheduled", Thread.NORM_PRIORITY));
        // 2048 is only the initial capacity. The queue grows without bound, so a full queue never
        // causes a rejection, and with core and maximum both set to 2 the pool never grows past
        // two threads.
        PriorityBlockingQueue<Runnable> updateQueue = new PriorityBlockingQueue<Runnable>(1024 * 2);
        // Thread.MIN_PRIORITY + 1 is 2, below the worker pool's NORM_PRIORITY - 1, which is 4. By
        // default the 10 s keep-alive does not retire core threads.
        updateExecutor = new ThreadPoolExecutor(2, 2,
                10000, TimeUnit.MILLISECONDS, updateQueue, createThreadFactory("update-worker", Thread.MIN_PRIORITY + 1));
        PriorityBlockingQueue<Runnable> priorityQueue = new PriorityBlockingQueue<Runnable>(1024 * 2);
        workerExecutor = new ThreadPoolExecutor(2, 2,
                60000, TimeUnit.MILLISECONDS, priorityQueue, createThreadFactory("execute-worker", Thread.NORM_PRIORITY - 1));
        synchronized (createdExecutors) {
            createdExecutors.put("WorkerExecutor", updateExecutor);
            createdExecutors.put("PriorityExecutor", workerExecutor);
            createdExecutors.put("ScheduledExecutor", scheduledExecutor);
        }
    }

    public void shutdown(IAppContext appContext) {
        // A null update pool means init never ran or shutdown already finished, so a repeated call
        // only logs the final message.
        if (updateExecutor != null) {
            if (appContext.getLogger().isDebug(this) && !OsUtil.isWindows()) {
                appContext.getLogger().debug(this, "shutting down update thread manager");
            }

            // Every pool is told to stop before any is awaited. New work is refused at once, and
            // the queued tasks in all pools wind down in parallel.
            scheduledExecutor.shutdown();
            updateExecutor.shutdown();
            workerExecutor.shutdown();

            synchronized (createdExecutors) {
                // The values are copied because shutdownExecutor calls detachExecutor, which
                // removes entries from createdExecutors, and that would break an iteration over
                // the map itself. The nested lock on the same map is reentrant.
                Set<ExecutorService> services = new HashSet<ExecutorService>(createdExecutors.values());
                for (ExecutorService service : services) {
                    if (service != updateExecutor && service != workerExecutor && service != scheduledExecutor)
                        service.shutdown();
                }
                for (ExecutorService service : services) {
                    // non-pending executors should be already started to shutdown
                    if (service != updateExecutor && service != workerExecutor && service != scheduledExecutor)
                        shutdownExecutor(service, 12);
                }
            }

            // Each call waits up to 12 seconds. With the three pools and two named executors,
            // shutdown can therefore block for about a minute.
            shutdownExecutor(scheduledExecutor, 12);
            shutdownExecutor(workerExecutor, 12);
            shutdownExecutor(updateExecutor, 12);
            updateExecutor = null;
            scheduledExecutor = null;
            workerExecutor = null;
            synchronized (createdExecutors) {
                createdExecutors.clear();
            }
        }
        appContext.getLogger().debug(this, "finished shutting down update thread manager");
    }

    /**
     * Threads are numbered through the pattern, for example update-worker-1 and update-worker-2,
     * which tells pools apart in thread dumps and logs.
     */
    public static ThreadFactory createThreadFactory(String name, int priority) {
        BasicThreadFactory.Builder builder = new BasicThreadFactory.Builder();
        builder.priority(priority);
        builder.namingPattern(name + "-%d");
        return builder.build();
    }

    @Override
    public ScheduledExecutorService createSingleThreadExecutor(String name, int priority) {
        synchronized (createdExecutors) {
            // A live executor under the name is reused, so callers that share a name share one
            // thread. A shut-down one is replaced by a new scheduler under the same name. A live
            // one of another kind makes the call throw, such as the ThreadPoolExecutor that init
            // stores as PriorityExecutor.
            ExecutorService service = createdExecutors.get(name);
            if (service != null && !service.isShutdown()) {
                if (!(service instanceof ScheduledExecutorService))
                    throw new RuntimeException("service " + name + " exists but is not a scheduled service");
                return (ScheduledExecutorService) service;
            }
            ScheduledExecutorService newService = Executors.newSingleThreadScheduledExecutor(createThreadFactory(name, priority));
            createdExecutors.put(name, newService);
            return newService;
        }
    }

    public void shutdownExecutor(ExecutorService executor, int shutdownTimeoutSec) {
        // Detaching first takes the name out of the registry, so a later lookup by that name
        // builds a new executor instead of returning this one while it stops.
        String name = detachExecutor(executor);
        shutdownExecutor(name, executor, shutdownTimeoutSec);
    }

    @Override
    public String detachExecutor(ExecutorService executor) {
        String name = null;

        synchronized (createdExecutors) {
            for (Map.Entry<String, ExecutorService> entry : createdExecutors.entrySet()) {
                // Compares by identity. If one executor is stored under several names, the last
                // key met in iteration is kept and only that entry is removed.
                if (entry.getValue() == executor)
                    name = entry.getKey();
            }
        }

        // An unregistered executor still gets a name from its toString, so shutdown can go on. The
        // new Exception only adds the caller's stack trace to the log.
        if (name == null) {
            name = executor.toString();
            logError("no executor registered for " + executor, new Exception("no such executor"));
        } else {
            synchronized (createdExecutors) {
                createdExecutors.remove(name);
            }
        }

        return name;
    }

    protected void shutdownExecutor(String name, ExecutorService executor, int shutdownTimeoutSec) {
        logDebug("shutting down " + name);
        if (!executor.isTerminated()) {
            executor.shutdown();
            try {
                executor.awaitTermination(shutdownTimeoutSec, TimeUnit.SECONDS);
            } catch (Exception e) {
                logError(name + " executor terminate timeout, forcing executor shutdown", e);
                // Reached when the wait throws, for example on interrupt: queued tasks are
                // dropped, running ones are interrupted, and 5 more seconds are allowed.
                executor.shutdownNow();
                try {
                    executor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (Exception e1) {
                    logError(name + " executor shutdown timeout!!!", e1);
                }
                // Catching InterruptedException cleared the thread's interrupt flag, so it is set
                // again for the caller to see.
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
            }
        }
        // An executor that is still running is only logged, and the method returns either way.
        if (!executor.isTerminated())
            logDebug(name + " was not terminated!");
    }

    private void reportUnexpected(String name, Throwable e) {
        // The error goes to the app context's reporter with a null first argument; name records
        // which entry point failed.
        AppContext.getInstance().reportUnexpectedError(null, name, e);
    }
}
