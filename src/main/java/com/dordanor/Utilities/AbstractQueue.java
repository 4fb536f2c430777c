package com.dordanor.Utilities;

/**
 * Queue roles shared by the cache and the thread pool: WeightedCache hands its entries out as a
 * Dequeue, and BoundedThreadPool's workers take their next job from one.
 */
public final class AbstractQueue {

    public interface Dequeue<T> {
        /**
         * Removes and returns the next element, or null when there is none.
         */
        T dequeue();
    }

    private AbstractQueue() {
    }
}
