package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs are keyed by K. Scheduling a key that is still queued reuses its ticket, replacing the job
 * and adding the callback. The pool must be created on a thread with a Looper, because callbacks
 * and the shutdown timer are posted to it.
 */
public class BoundedThreadPool<K>
{
    /// --- NESTED TYPES --- ///
    public final static class Ticket
    {
        /// --- MEMBERS --- ///
        private AtomicInteger mState = new AtomicInteger(0);

        /**
         * Holder for the returned result.
         * */
        private AtomicReference<Object> mResultRef = new AtomicReference<>();
        private List<Callback> mCallbacks = new ArrayList<>();
        private AtomicReference<Job> mJobRef = new AtomicReference<>();

        /**
         * Handler for the creator thread where callbacks are posted.
         * */
        private Handler mCallbackHandler;
        private BoundedThreadPool mThreadPool;

        /// --- METHODS --- ///
        /**
         * Private constructor.
         * */
        private Ticket(Handler handler, BoundedThreadPool pool)
        {
            mCallbackHandler = handler;
            mThreadPool = pool;
        }

        /**
         * @return true if this ticket's job was cancelled.
         * */
        public boolean isCancelled()
        {
            return mState.get() == 1;
        }

        /**
         * Cancels this ticket's job.
         *
         * @return true if this job was cancelled successfully.
         * */
        public boolean cancel()
        {
            mState.compareAndSet(0, 1);

            // Returns false if the job already completed.
            return mState.get() == 1;
        }

        /**
         * @return true if the job has completed.
         * */
        public boolean isDone()
        {
            return mState.get() == -1;
        }

        /**
         * @return result object after job has been completed, or null.
         * */
        public Object getResult()
        {
            return mResultRef.get();
        }

        /**
         * Work to execute in the thread pool thread. This invokes pending callbacks
         * (back on the creator-thread) when done.
         * */
        private void process()
        {
            // The job runs and its result is stored even if the ticket was cancelled; cancellation
            // only suppresses the callbacks.
            mResultRef.set(mJobRef.get().run());

            // This compare-and-set settles the race with cancel(): whichever succeeds first
            // decides whether callbacks fire.
            final boolean invokeCallback = mState.compareAndSet(0, -1);

            final Ticket ticket = this;
            // Callbacks and the shutdown check run on the creator's thread, not on the worker.
            mCallbackHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (invokeCallback) {
                        synchronized (mCallbacks) {
                            for (Callback callback : mCallbacks)
                                callback.onTicketMarked(ticket);
                        }
                    }

                    mThreadPool.shutdownWorkersIfNeeded();
                }
            });
        }

        /**
         * Add a callback that is notified when processing has completed, unless the
         * ticket was cancelled.
         * */
        public void addCallback(Callback callback)
        {
            if (callback == null)
                return;

            synchronized (mCallbacks) {
                mCallbacks.add(callback);
            }
        }

        /**
         * Sets the job to run.
         * */
        public void setJob(Job job)
        {
            mJobRef.set(job);
        }

    }

    /**
     * Unit of work run on a worker thread.
     * */
    public interface Job
    {
        Object run();
    }

    /**
     * Callback passed to a request, notified after it has been processed and marked.
     * */
    public interface Callback
    {
        void onTicketMarked(Ticket ticket);
    }

    private final static class Worker extends Thread
    {
        /// --- MEMBERS --- ///

        /**
         * Whether the thread should terminate or not.
         * */
        private AtomicBoolean mCancelled = new AtomicBoolean(false);

        /**
         * Internal heuristic to test for activity in this dispatch.
         * */
        private AtomicBoolean mActive = new AtomicBoolean(true);

        private AbstractQueue.Dequeue<Ticket> mWorkQueue;

        /// --- METHODS --- ///
        public Worker(AbstractQueue.Dequeue<Ticket> workQueue)
        {
            super();

            mWorkQueue = workQueue;
            setDaemon(true);
            setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Process the work queue.
         * */
        @Override
        public void run()
        {
            // Idle back-off doubles the sleep 2, 4, 8 … 64 and then stays at 100 ms. It resets to
            // 2 after any ticket is processed.
            long waitMillis = 2;
            while (mWorkQueue != null && !mCancelled.get())
            {
                Ticket nextTicket = null;
                synchronized (mWorkQueue) {
                    nextTicket = mWorkQueue.dequeue();
                }

                if (nextTicket != null)
                {
                    waitMillis = 2;
                    nextTicket.process();
                }
                else
                {
                    // No work, sleep for n millis and try again.
                    yield();
                    // A sleeping worker reports inactive, which lets shutdownWorkersIfNeeded start
                    // the idle timer.
                    mActive.set(false);
                    try {
                        sleep(waitMillis);
                    } catch (InterruptedException e) {}
                    mActive.set(true);
                    yield();

                    waitMillis = Math.min(2*waitMillis, POLL_INTERVAL_MILLIS);
                }
            }
        }

        /**
         * Cancel this thread. Subsequent invocations of this method are idempotent.
         * */
        public void cancel()
        {
            // Only sets a flag. The worker finishes its current ticket and exits at the next loop
            // check.
            mCancelled.set(true);
        }

        /**
         * @return true if this worker thread is in the process of doing work.
         * */
        public boolean isActive()
        {
            return mActive.get();
        }
    }

    /// --- STATIC MEMBERS --- ///
    /**
     * Interval millis between polling the queue for non-empty state.
     * */
    private final static long POLL_INTERVAL_MILLIS = 100;

    /**
     * Number of millis until the dispatch tears down all threads, after a period of inactivity.
     * */
    private final static long SHUTDOWN_MILLIS = 2000;

    /// --- MEMBERS --- ///
    /**
     * Currently active workers.
     * */
    private List<Worker> mActiveWorkers = new ArrayList<>();

    /**
     * Queue to dispatch work items on.
     * */
    private WeightedCache<K, BoundedThreadPool.Ticket> mWorkQueue = new WeightedCache<>();

    /**
     * Upper limit on the number of worker's we are allowed to spawn.
     * */
    private int mMaxWorkers = Math.max(Runtime.getRuntime().availableProcessors() / 2, 1);

    /**
     * Handler for the calling thread.
     * */
    private Handler mCallbackThreadHandler = new Handler(Looper.myLooper());

    /**
     * Whether the pool is idle and a shutdown is pending.
     * */
    private boolean mIsIdle = false;

    /**
     * Name of the worker.
     * */
    private String mWorkerName = "BoundedThreadPool";

    /**
     * Invoked when the dispatch timer signals a shutdown.
     * */
    private Runnable mShutdownRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            terminate();
        }
    };

    /**
     * Repeats the shutdown check while a worker is still active.
     * */
    private Runnable mShutdownCheckRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            shutdownWorkersIfNeeded();
        }
    };

    /// --- METHODS --- ///
    /**
     * Construct a new instance with the default degree of parallelism.
     * */
    public BoundedThreadPool()
    {
        this(Runtime.getRuntime().availableProcessors() / 2);
    }

    /**
     * Construct a new instance with a custom degree of parallelism.
     * */
    public BoundedThreadPool(int maxThreads)
    {
        // Grant a minimum of 1 thread to the pool.
        mMaxWorkers = Math.max(maxThreads, 1);

        // Tickets dropped from the queue are cancelled, so their callbacks never fire.
        mWorkQueue.setCleanupHandler(new WeightedCache.CleanupHandler<K, Ticket>()
        {
            @Override
            public void cleanup(K key, Ticket value, Number weight)
            {
                value.cancel();
            }
        });
    }

    /**
     * Schedule a job to be run on a worker thread.
     *
     * @param callback Optional callback to call after the job has completed. If the ticket
     *                 is cancelled, this callback is excluded.
     *
     * @return Ticket that may be cancelled or queried for result.
     * */
    public Ticket schedule(K jobKey, Job job, Callback callback)
    {
        long queueSize;
        Ticket ticket;

        synchronized (mWorkQueue) {
            ticket = mWorkQueue.get(jobKey);
            if (ticket == null) {
                ticket = new Ticket(mCallbackThreadHandler, this);
            }
            ticket.setJob(job);
            ticket.addCallback(callback);

            mWorkQueue.add(jobKey, ticket);

            queueSize = mWorkQueue.size();
        }

        // If we were idle or shutting, down, cancel the shutdown timer.
        cancelShutdownIfNeeded();

        // It's (possibly) time to add a worker. Submit if we haven't reached the limit.
        int workerCount = mActiveWorkers.size();

        // Add worker if below max
        if (workerCount < mMaxWorkers)
        {
            // A new worker is spawned only when more tickets are queued than workers exist. For
            // example, with 2 workers and 3 tickets queued, a third is added if the limit allows.
            if (workerCount < queueSize)
            {
                spawnWorker();
            }
        }

        return ticket;
    }

    /**
     * Set a limit on the number of tasks that can be queued at a single time.
     * */
    public void setTaskLimit(int limit)
    {
        // A limit of zero or less means unbounded.
        Double weightLimit = limit > 0 ? new Double(limit) : Double.MAX_VALUE;

        synchronized (mWorkQueue)
        {
            mWorkQueue.setMaxWeight(weightLimit);
        }
    }

    /**
     * Terminate all workers. Any tickets still pending are cancelled.
     * */
    public void terminate()
    {
        // Cancel any existing runners.
        for (Worker worker : mActiveWorkers)
        {
            worker.cancel();
        }
        mActiveWorkers.clear();
        mIsIdle = false;

        // Any tickets that are in the queue, must be cancelled (thread termination)
        synchronized (mWorkQueue)
        {
            mWorkQueue.clear();
        }
    }

    /**
     * Set a name for the workers.
     * */
    public void setWorkerName(String name)
    {
        mWorkerName = name;

        // Synchronize names
        for (Worker worker : mActiveWorkers)
        {
            worker.setName(mWorkerName);
        }
    }

    /**
     * Tear down all workers if the queue / worker state is considered not running.
     * */
    private void shutdownWorkersIfNeeded()
    {
        // Schedule a thread dispatch if idle and *not* already scheduled.
        if (mIsIdle || mWorkQueue.size() != 0)
        {
            return;
        }

        // Test if any worker is still active
        boolean allInactive = true;
        for (Worker worker : mActiveWorkers)
        {
            if (worker.isActive())
            {
                allInactive = false;
                break;
            }
        }

        if (allInactive)
        {
            // Mark as idle.
            mIsIdle = true;

            // Start idle timer.
            mCallbackThreadHandler.postDelayed(mShutdownRunnable, SHUTDOWN_MILLIS);
        }
        else
        {
            // A worker is still active; check again later.
            mCallbackThreadHandler.removeCallbacks(mShutdownCheckRunnable);
            mCallbackThreadHandler.postDelayed(mShutdownCheckRunnable, POLL_INTERVAL_MILLIS);
        }
    }

    private void cancelShutdownIfNeeded()
    {
        if (mIsIdle)
        {
            mCallbackThreadHandler.removeCallbacks(mShutdownRunnable);
            mIsIdle = false;
        }
    }

    /**
     * Spawns a new worker that processes the work queue.
     * */
    private void spawnWorker()
    {
        // The worker dequeues from the same WeightedCache object that schedule() locks, so both
        // sides synchronize on it.
        final Worker dispatch = new Worker(mWorkQueue);
        mActiveWorkers.add(dispatch);
        // Names are numbered by list size, e.g. "BoundedThreadPool_1".
        dispatch.setName(mWorkerName + "_" + mActiveWorkers.size());
        dispatch.start();
    }
}
