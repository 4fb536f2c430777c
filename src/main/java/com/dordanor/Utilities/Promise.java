/*
 * Runs a unit of work as a small state machine: a subclass supplies execute(), and run() moves the
 * promise from PENDING to RUNNING and then to SUCCESS or ERROR. cancel(), finish() and fail() can
 * also settle it, and once settled it never changes again. Callbacks are registered for a target
 * state; they run at once if that state is already reached, or are queued in mCallbacks. Every
 * settling transition goes through setState, which releases the semaphore that block() waits on
 * and drains the matching queued callbacks. Each callback runs on the looper of the thread that
 * created it. Static helpers wrap plain runnables, run them on a looper, a shared thread pool or
 * the main thread, and join several promises.
 */
package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public abstract class Promise<T> implements Runnable {

    /**
     * Only PENDING and RUNNING can still change, and every other assigned state is final.
     * STATE_COMPLETED is never stored in mState; it is only the key for callbacks that fire on any
     * final state.
     */
    private static final int STATE_RUNNING = -1;
    private static final int STATE_PENDING = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_CANCELLED = 3;
    private static final int STATE_COMPLETED = 4;

    /**
     * Lets cancel() move a RUNNING promise to CANCELLED. execute keeps running, but its later
     * RUNNING-to-SUCCESS or RUNNING-to-ERROR transition fails, so its outcome is discarded.
     */
    public static final int SUPPORTS_RUNNIGN_CANCELLATION = 0x01;

    /**
     * With this flag, an exception from execute is rethrown on the main thread instead of being
     * recorded. The state then stays RUNNING, so no callbacks run and block() does not return.
     */
    public static final int THROW_EXCEPTION = 0x10;


    /**
     * Unbounded cached pool shared by every runAsync call.
     */
    private static final ExecutorService gThreadPool = Executors.newCachedThreadPool();
    /**
     * One Handler per thread, created lazily by runLater. new Handler() needs the calling thread
     * to have a Looper.
     */
    private static final ThreadLocal<Handler> gDefaultExecutionHandler = new ThreadLocal<>();

    public interface ThrowingRunnable {
        void run() throws Throwable;
    }

    private AtomicReference<T> mResult = new AtomicReference<>();
    private AtomicReference<Throwable> mError = new AtomicReference<>();

    private int mState = STATE_PENDING;
    /**
     * Maps a target state to the callbacks waiting for it. The whole map is cleared on the first
     * final transition.
     */
    private Map<Integer, List<Callback>> mCallbacks = new TreeMap<>();


    /**
     * Starts with no permits and gets one permit per final transition. block() acquires it and
     * releases it again, so every later waiter also passes.
     */
    private Semaphore mCompletionSemaphore = new Semaphore(0);

    private int mFlags = 0;

    public Promise(int flags) {
        mFlags = flags;
    }

    public Promise() {
        this(0);
    }

    /**
     * Called at most once, by the run() call that wins the PENDING-to-RUNNING transition.
     */
    protected abstract T execute() throws Throwable;


    public Promise<T> onSuccess(SuccessCallback<T> callback) {
        return addCallback(callback, STATE_SUCCESS, false);
    }

    public Promise<T> onError(Callback<T> callback) {
        return addCallback(callback,  STATE_ERROR, false);
    }

    public Promise<T> onCanceled(Callback<T> callback) {
        return addCallback(callback, STATE_CANCELLED, false);
    }

    public Promise<T> onCompletion(Callback<T> callback) {
        return addCallback(callback, STATE_COMPLETED, false);
    }

    @Override
    public void run() {
        // Only the first run() call executes the work. Later calls, and calls after cancel, finish
        // or fail, do nothing.
        if (setState(STATE_PENDING, STATE_RUNNING, null, null)) {
                try {
                    T result = execute();
                    setState(STATE_RUNNING, STATE_SUCCESS, result, null);
                }
                catch (final Throwable e) {
                    if ((mFlags & THROW_EXCEPTION) != 0) {
                        // On the main thread the wrapped exception propagates out of run()
                        // directly; from any other thread it is posted so it is thrown on the main
                        // looper.
                        final Looper mainLooper = Looper.getMainLooper();
                        if (mainLooper == Looper.myLooper()) {
                            throw new RuntimeException(e);
                        } else {
                            new Handler(mainLooper).post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(e);
                                }
                            });
                        }
                    } else {
                        setState(STATE_RUNNING, STATE_ERROR, null, e);
                    }
                }
            }
    }

    /**
     * Posts run() to this thread's cached Handler after delay milliseconds. The pending check is
     * not atomic, but a duplicate post is harmless because run() executes at most once.
     */
    public Promise<T> runLater(long delay) {
        if (getState() == STATE_PENDING) {
            Handler h = gDefaultExecutionHandler.get();
            if (h == null) {
                h = new Handler();
                gDefaultExecutionHandler.set(h);
            }
            h.postDelayed(this, delay);
        }
        return this;
    }

    public Promise<T> runLater() {
        return runLater(0);
    }

    public Promise<T> runAsync() {
        if (getState() == STATE_PENDING) {
            gThreadPool.submit(this);
        }
        return this;
    }

    /**
     * Runs synchronously when already on the main thread; otherwise posts to it.
     */
    public Promise<T> runInMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run();
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(this);
        }
        return this;
    }

    /**
     * Starts p on the thread pool once this promise settles in any final state, including error or
     * cancellation, and returns p for chaining. Registering with async true defers the start
     * through one more Handler post when this promise has already settled.
     */
    public <X> Promise<X> then(final Promise<X> p) {
        if (this == p) {
            return p;
        }
        addCallback(new Callback<T>() {
            @Override
            public void run() {
                p.runAsync();
            }
        }, STATE_COMPLETED, true);
        return p;
    }

    public Promise<T> cancel() {
        // A pending promise is cancelled outright; a running one only when
        // SUPPORTS_RUNNIGN_CANCELLATION is set.
        if (!setState(STATE_PENDING, STATE_CANCELLED, null, null)) {
            if ((mFlags & SUPPORTS_RUNNIGN_CANCELLATION) != 0) {
                setState(STATE_RUNNING, STATE_CANCELLED, null, null);
            }
        }
        return this;
    }

    public Promise<T> fail(Throwable error) {
        // Settles only from PENDING; once the promise is running or settled this does nothing.
        setState(STATE_PENDING, STATE_ERROR, null, error);
        return this;
    }

    public Promise<T> finish(T result) {
        setState(STATE_PENDING, STATE_SUCCESS, result, null);
        return this;
    }

    /**
     * With runIfNeeded, the work runs synchronously on the calling thread before waiting.
     * Interrupts are swallowed and the acquire is retried, so this returns only after a final
     * transition.
     */
    public Promise<T> block(boolean runIfNeeded) {
        if (runIfNeeded) {
            run();
        }

        while (true) {
            try {
                mCompletionSemaphore.acquire();
                break;
            } catch (InterruptedException e) {
                // continue
            }
        }
        mCompletionSemaphore.release();
        return this;
    }

    public Promise<T> block() {
        return block(true);
    }

    /**
     * Result is null after an error or cancellation, and for the runnable wrappers below.
     */
    public T waitResult() {
        block();
        return getResult();
    }

    public T getResult() {
        return mResult.get();
    }

    public Throwable getError() {
        return mError.get();
    }



    // === utilities ===

    public static Promise<Object> runLater(long delay, final ThrowingRunnable r) {
        // The runnable wrappers below all yield a null result; an exception from the runnable
        // settles the promise as ERROR.
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runLater(delay);
    }

    public static Promise<Object> runLater(long delay, final Runnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runLater(delay);
    }

    public static Promise<Object> runLater(final Promise.ThrowingRunnable r) {
        return runLater(0, r);
    }

    public static Promise<Object> runLater(final Runnable r) {
        return runLater(0, r);
    }

    public static Promise<Object> runAsync(final ThrowingRunnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runAsync();
    }

    public static Promise<Object> runAsync(final Runnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runAsync();
    }

    public static Promise<Object> inMainThread(final ThrowingRunnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runInMainThread();
    }

    public static Promise<Object> inMainThread(final Runnable r) {
        return new Promise<Object>() {
            @Override
            protected Object execute() throws Throwable {
                r.run();
                return null;
            }
        }.runInMainThread();
    }


    /**
     * Already SUCCESS when returned, so onSuccess and onCompletion callbacks added later run
     * immediately.
     */
    public static Promise successPromise(Object result) {
        return new Promise<Object>() {

            @Override
            protected Object execute() {
                return null;
            }

        }.finish(result);
    }

    public static Promise failurePromise(Throwable error) {
        return new Promise<Object>() {

            @Override
            protected Object execute() {
                return null;
            }
        }.fail(error);
    }

    /**
     * Stays PENDING until finished, failed or cancelled; run() on it settles it as SUCCESS with a
     * null result.
     */
    public static Promise dummyPromise() {
        return new Promise<Object>() {

            @Override
            protected Object execute() {
                return null;
            }
        };
    }
    /**
     * Resolves to true only if every promise ends in SUCCESS, and to false if any is cancelled or
     * fails. For example, with three promises where one is cancelled, the third completion calls
     * finish(false). An empty or null array gives an already-finished false. The callbacks are
     * created on the calling thread, which must have a Looper, so every counter update runs
     * serially there.
     */
    public static Promise<Boolean> join(final Promise... promises) {
        if (promises == null || promises.length == 0) {
            return successPromise(false);
        }
        class Counter {
            int count = 0;
            boolean success = true;
        }
        final Counter count = new Counter();
        final Promise<Boolean> result = new Promise<Boolean>() {
            @Override
            protected Boolean execute() {
                return null;
            }
        };
        for (Promise p : promises) {

            p.onCompletion(new Callback() {
                @Override
                public void run() {
                    // getPromise() returns the promise whose completion triggered this run.
                    count.success = count.success && getPromise().isFinished();
                    count.count++;
                    if (count.count == promises.length) {
                        result.finish(count.success);
                    }
                }
            });
        }
        return result;
    }

    public static Promise<Boolean> join(final List<Promise> promises) {
        return join(promises.toArray(new Promise[0]));
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the callback. execute()
     * records the promise and posts run() there, clearing the promise reference afterwards.
     */
    public static abstract class Callback<T> implements Runnable {

        private Promise<T> mPromise;

        private Handler mHandler = new Handler();

        private void execute(final Promise<T> promise) {
            mPromise = promise;
            final Callback<T> self = this;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    self.run();
                    mPromise = null;
                }
            });
        }

        @Override
        public abstract void run();

        protected Promise<T> getPromise() {
            return mPromise;
        }
    }

    /**
     * Reads the result from the promise recorded by execute(), so it runs only through the promise
     * machinery.
     */
    public static abstract class SuccessCallback<T> extends Callback<T> {

        @Override
        public void run() {
            onSuccess(getPromise().getResult());
        }

        public abstract void onSuccess(T result);
    }

    public static abstract class ErrorCallback<T> extends Callback<T> {

        @Override
        public void run() {
            onError(getPromise().getError());
        }

        public abstract void onError(Throwable error);
    }

    /**
     * If the promise has already settled in a different final state and the target is not
     * COMPLETED, the callback is dropped: for example, onSuccess added after an error never runs.
     * With async true, an immediately runnable callback goes through an extra post on the calling
     * thread's Handler before its own post.
     */
    private Promise addCallback(final Callback c, int state, boolean async) {
        boolean run = false;
        synchronized (this) {
            // Run right away if already in the requested state, or if a completion
            // callback is added after the promise has completed; otherwise queue it.
            if (mState == state ||
                    (mState != STATE_RUNNING && mState != STATE_PENDING && state == STATE_COMPLETED)) {
                run = true;
            } else if (mState == STATE_PENDING || mState == STATE_RUNNING) {
                List<Callback> callbacks = mCallbacks.get(state);
                if (callbacks == null) {
                    callbacks = new LinkedList<>();
                    mCallbacks.put(state, callbacks);
                }
                callbacks.add(c);
                run = false;
            }
        }
        if (run) {
            if (async) {
                final Promise<T> self = this;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        c.execute(self);
                    }
                });
            }
            else {
                c.execute(this);
            }
        }
        return this;
    }

    public boolean isFinished() {
        return getState() == STATE_SUCCESS;
    }

    public boolean isPending() {
        return getState() == STATE_PENDING;
    }

    public boolean isFailure() {
        return getState() == STATE_ERROR;
    }

    /**
     * True for any final state, whether success, error or cancellation.
     */
    public boolean isCompleted() {
        int state = getState();
        return state != STATE_PENDING && state != STATE_RUNNING;
    }

    private int getState() {
        synchronized (this) {
            return mState;
        }
    }

    /**
     * Compare-and-set under the lock: the transition happens only from the expected state. Result
     * and error are overwritten on each transition, including the move to RUNNING. The semaphore
     * and callbacks are handled outside the lock, and only for final states.
     */
    private boolean setState(int allowdState, int state, T result, Throwable error) {
        boolean success = false;
        synchronized (this) {
            if (mState == allowdState && state != mState) {
                mState = state;
                success = true;
                mResult.set(result);
                mError.set(error);
            }
        }
        if (success && state != STATE_RUNNING) {
            mCompletionSemaphore.release();
            executeAllCallbacks();
        }
        return success;
    }

    /**
     * Takes a snapshot under the lock and then clears the map. Because final states are terminal,
     * callbacks queued for any other state could never fire anyway. Callbacks for the reached
     * state run before the completion callbacks.
     */
    private void executeAllCallbacks() {
        List<Callback> toRun = new ArrayList<>();
        synchronized (this) {
            List<Callback> callbacks = mCallbacks.get(mState);
            if (callbacks != null) {
                toRun.addAll(callbacks);
            }
            callbacks = mCallbacks.get(STATE_COMPLETED);
            if (callbacks != null) {
                toRun.addAll(callbacks);
            }
            mCallbacks.clear();
        }

        for (Callback cb : toRun) {
            cb.execute(this);
        }
    }

}
