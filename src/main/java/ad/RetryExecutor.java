/*
 * Runs Request tasks on maxWorkers threads and schedules failed ones for another attempt. Each
 * worker moves pending tasks whose timestamp has passed into readyTasks, then either executes the
 * head of readyTasks or waits on its own monitor until the first pending task's timestamp or a
 * notifyWorkers call. A task still not completed after execute is requeued as a new Request 60000
 * ms later, until its priority reaches 3. Retries of ordinal-1 types go to the front of
 * readyTasks, and all others go to pendingTasks. notifyWorkers and awaitCurrentThread do nothing
 * until startWorkers has registered all maxWorkers handles.
 */
package ad;

import util.TimeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * ワーカースレッドでタスクを実行し、失敗したタスクを再試行するエグゼキュータ。
 */
public class RetryExecutor implements TaskExecutor {

    public static final String TAG = RetryExecutor.class.toString();

    /**
     * Holds one handle per started worker, appended by startWorkers; notifyWorkers and
     * awaitCurrentThread act only once its size equals maxWorkers.
     */
    public final List<WorkerHandle> workers = Collections.synchronizedList(new ArrayList<>());

    /**
     * 実行準備が整っているタスク群。
     */
    public final BlockingDeque<Request> readyTasks = new LinkedBlockingDeque<>();

    /**
     * 再試行を待つタスク群。
     */
    public final List<Request> pendingTasks = Collections.synchronizedList(new ArrayList<>());

    /**
     * Number of threads startWorkers creates and the size workers must reach before waiting or
     * notifying takes effect.
     */
    public final int maxWorkers;

    /**
     * Supplies the current time in milliseconds, compared against Request.timestamp and used to
     * compute wait timeouts.
     */
    public final TimeSource timeSource;

    public RetryExecutor(int maxWorkers, TimeSource timeSource) {
        this.maxWorkers = maxWorkers;
        this.timeSource = timeSource;
    }

    /**
     * 全ワーカーに対して続行を通知する。
     */
    public void notifyWorkers() {
        // Before every worker is registered this returns without waking anyone.
        if (workers.size() != maxWorkers) {
            return;
        }
        for (WorkerHandle worker : workers) {
            synchronized (worker.lock) {
                // Wakes at most one thread waiting on this monitor, which is only that worker's
                // own thread.
                worker.lock.notify();
            }
        }
    }

    /**
     * 現在のスレッドに対応するワーカーを、通知かタイムアウトまで待機させる。
     */
    public final void awaitCurrentThread(int timeout) throws InterruptedException {
        // Until all handles are in the list the call returns at once, so a worker's wait ends
        // immediately instead of blocking.
        if (workers.size() != maxWorkers) {
            return;
        }
        for (WorkerHandle worker : workers) {
            if (worker.thread == Thread.currentThread()) {
                synchronized (worker.lock) {
                    // The caller may already hold this monitor; wait releases it fully and takes
                    // it back before returning. A timeout of 0 blocks until notified or
                    // interrupted.
                    worker.lock.wait(timeout);
                }
            }
        }
    }

    public void startWorkers() {
        for (int i = 0; i < maxWorkers; i++) {
            // Per-worker monitor: the worker waits on it and notifyWorkers notifies it.
            final Object lock = new Object();
            // The loop below returns on InterruptedException from a wait; a Throwable from a
            // task's execute is caught and does not end it.
            final Thread workerThread = new Thread(new RepeatingTask() {
                @Override
                public void execute() {
                    try {
                        while (true) {
                            long now = timeSource.now();
                            List<Request> dueTasks = new ArrayList<>();
                            // Due tasks are moved to the tail of readyTasks, and then removed from
                            // pendingTasks in one step, under the list's lock so that other workers
                            // neither change the list during the scan nor move the same task.
                            synchronized (pendingTasks) {
                                for (Request pending : pendingTasks) {
                                    if (pending.timestamp <= now) {
                                        readyTasks.addLast(pending);
                                        dueTasks.add(pending);
                                    }
                                }
                                pendingTasks.removeAll(dueTasks);
                            }

                            StringBuilder builder;
                            String suffix;
                            if (readyTasks.isEmpty()) {
                                Thread.currentThread().getId();
                                Request next;
                                synchronized (pendingTasks) {
                                    // Reads the entry that has been in the list longest, which is
                                    // not necessarily the one with the earliest timestamp.
                                    next = pendingTasks.isEmpty() ? null : pendingTasks.get(0);
                                }
                                // The queue is checked again under this worker's lock, which
                                // notifyWorkers takes, so a task queued since is not missed.
                                synchronized (lock) {
                                    if (!readyTasks.isEmpty()) {
                                        continue;
                                    }
                                    if (next != null) {
                                        // The wait lasts until the first pending task's timestamp. The
                                        // value is positive because due tasks were just moved out.
                                        awaitCurrentThread((int) (next.timestamp - now));
                                    } else {
                                        // With nothing pending, only notifyWorkers or an interrupt
                                        // ends this wait.
                                        awaitCurrentThread(0);
                                    }
                                }
                                builder = new StringBuilder();
                                builder.append(Thread.currentThread().getId());
                                suffix = ": wake up";
                            } else {
                                // Another worker may take the last task after the isEmpty check,
                                // so null here just restarts the loop.
                                final Request task = readyTasks.poll();
                                if (task == null) {
                                    continue;
                                }
                                try {
                                    task.execute();
                                } catch (Throwable e) {
                                    // Whether the task is retried still depends only on
                                    // getCompleted below.
                                    ErrorReporter.logException(e);
                                }
                                if (task.getCompleted()) {
                                    String tag = TAG;
                                    builder = new StringBuilder();
                                    builder.append(Thread.currentThread().getId());
                                    suffix = ": success: this task will be going to remove";
                                } else {
                                    // The priority field counts earlier attempts: a task run first
                                    // with priority 2 gets one retry with priority 3, and that one
                                    // is dropped if it fails again.
                                    int retryCount = task.priority;
                                    // At most 3 retries follow, so a task runs at most 4 times.
                                    // Each retry has timestamp at now plus 60000 ms and reuses the
                                    // original canRun.
                                    if (retryCount < 3) {
                                        // 60 秒後に再試行する
                                        Request retry = new Request(task.type, 60000L + now, retryCount + 1) {
                                            @Override
                                            public boolean canRun() {
                                                return task.canRun();
                                            }
                                        };
                                        // Tasks of any type except ordinal 1 wait in pendingTasks
                                        // until their timestamp.
                                        if (task.type.ordinal() != 1) {
                                            String tag = TAG;
                                            Thread.currentThread().getId();
                                            pendingTasks.add(retry);
                                            continue;
                                        }
                                        String tag = TAG;
                                        Thread.currentThread().getId();
                                        // The retry's timestamp is not checked on this path, so
                                        // another worker can run it at once; this worker then
                                        // waits up to 60000 ms or until notified.
                                        readyTasks.addFirst(retry);
                                        awaitCurrentThread(60000);
                                        continue;
                                    }
                                    String tag = TAG;
                                    builder = new StringBuilder();
                                    builder.append(Thread.currentThread().getId());
                                    builder.append(": failure: this task will be going to remove because it reached NUM_RETRY (");
                                    builder.append(3);
                                    suffix = ")";
                                }
                            }
                            builder.append(suffix);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            workerThread.start();
            // The handle is added after the thread starts, so that thread's early waits may return
            // at once.
            workers.add(new WorkerHandle(workerThread, lock));
        }
    }

    /**
     * Pairs a worker thread with the monitor it waits on, letting notifyWorkers wake it and
     * awaitCurrentThread find the caller's monitor.
     */
    private static class WorkerHandle {

        public final Thread thread;

        public final Object lock;

        public WorkerHandle(Thread thread, Object lock) {
            this.thread = thread;
            this.lock = lock;
        }
    }
}
