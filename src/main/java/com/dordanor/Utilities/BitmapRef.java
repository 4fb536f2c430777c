/*
 * Holds one Bitmap with a manual reference count that starts at 1: increment adds a holder, and
 * decrement removes one and recycles and drops the bitmap at zero, after which both throw until
 * set installs a different bitmap.
 */
package com.dordanor.Utilities;

import android.graphics.Bitmap;

public class BitmapRef {
    private Bitmap mBitmap;
    private int mRefCount = 1;

    /// --- PUBLIC METHODS --- ///
    public BitmapRef(Bitmap bm) {
        set(bm);
    }

    /**
     * Returns the previous bitmap without recycling it; passing the bitmap already held leaves the
     * count unchanged.
     */
    public Bitmap set(Bitmap bm) {
        Bitmap prev = mBitmap;
        if (mBitmap != bm) {
            mBitmap = bm;
            mRefCount = 1;
        }

        return prev;
    }

    public Bitmap increment() {
        if (mRefCount <= 0)
            throw new RuntimeException("Attempting to modify a dead bitmap");

        if (mBitmap != null) {
            mRefCount++;
        }

        return mBitmap;
    }

    public void decrement() {
        if (mRefCount <= 0)
            throw new RuntimeException("Attempting to modify a dead bitmap");

        if (mBitmap != null) {
            mRefCount--;

            if (mRefCount == 0) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    public Bitmap get() {
        return mBitmap;
    }

    public boolean isValid() {
        return mBitmap != null && !mBitmap.isRecycled();
    }

}
