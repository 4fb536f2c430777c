/*
 * Loads bitmaps from local files or http(s) URLs on a background thread pool and keeps them in a
 * weight-limited cache keyed by the first path of each request. A load call returns the cached
 * bitmap if it is finished, valid and none of its files' stat data has changed. Otherwise it
 * stores a pending entry with weight 0 and schedules a decode job. When the job's ticket is
 * marked, the entry is filled, weighted by its byte size and passed to the caller's callback.
 * Paths in a request are tried in order as fallbacks, and oversized results are scaled down by
 * pixel count.
 */
package com.dordanor.Utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import com.dordanor.Application;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class LocalBitmapLoader
{
    /**
     * Invoked from the pool's ticket callback once a decode finishes; the ref's bitmap is null
     * when every path failed to decode.
     */
    public interface OnBitmapLoaded
    {
        void onBitmapLoaded(String path, BitmapRef bitmap);
    }

    /**
     * Cache value for one key. finished is false while the first decode is pending, and fileState
     * is the stat data taken when a decode result arrived.
     */
    private static class Entry
    {
        BitmapRef bitmapRef;
        FileStateSet fileState;
        boolean finished = false;
        boolean cancelled = false;
    }

    private BoundedThreadPool<String> mThreadPool = new BoundedThreadPool<>();
    /**
     * Values are weighted by decoded size in bytes; the cleanup handler set in the constructor
     * decrements the entry's ref when an entry is removed.
     */
    private WeightedCache<String, Entry> mCachedBitmaps = new WeightedCache<>();
    /**
     * Short-axis target passed to decoding; 0 or less decodes at full resolution. It is copied
     * when load is called, so later changes do not affect jobs already scheduled.
     */
    private int mShortAxis = 0;
    /**
     * Pixel-count ceiling used by resizeBitmap, with 0 meaning no resize. It is read when the job
     * runs rather than when load is called.
     */
    private long mMaxSize = 0;

    /**
     * Returns at once and delivers new results through the callback. It returns the cached ref on
     * a valid hit. During a reload it returns the previous entry's ref, which may be stale,
     * invalid or null. It returns null for a key never cached and for null or empty paths.
     */
    public BitmapRef load(final String[] paths, final OnBitmapLoaded callback)
    {
        BitmapRef ret = null;

        if ( paths != null && paths.length > 0 )
        {
            final String key = paths[0];

            // Return from cache if the file hasn't changed
            Entry entry = mCachedBitmaps.get(key);
            // finished is tested before fileState, so a pending entry with no fileState
            // short-circuits. hasChanged also stores the fresh stat, so this check updates the
            // entry's saved state.
            if (entry != null && entry.finished && !entry.fileState.hasChanged() && entry.bitmapRef != null && entry.bitmapRef.isValid())
            {
                return entry.bitmapRef;
            }

            final int size = mShortAxis;
            // Reusing the existing entry keeps its finished flag and old ref, so get() keeps
            // returning the previous bitmap while the reload runs.
            final Entry newEntry = entry != null ? entry : new Entry();

            // Add as pending in cache
            mCachedBitmaps.add(key, newEntry, 0);

            mThreadPool.schedule(key, new BoundedThreadPool.Job() {
                @Override
                public Object run()
                {
                    return loadBitmapFromPaths(paths, size, mMaxSize);
                }
            }, new BoundedThreadPool.Callback()
            {
                @Override
                public void onTicketMarked(BoundedThreadPool.Ticket ticket)
                {
                    if ( newEntry.cancelled )
                        return;

                    // Update entry in cache
                    Bitmap bitmap = (Bitmap)ticket.getResult();

                    // Four bytes per pixel, e.g. 1000x800 gives 3,200,000; a failed decode adds no
                    // weight but still stores a ref holding null.
                    int weight = bitmap == null ? 0 : bitmap.getWidth() * bitmap.getHeight() * 4;

                    newEntry.bitmapRef = new BitmapRef(bitmap);
                    newEntry.finished = true;
                    // Stat data is taken after decoding, so later hasChanged calls compare against
                    // the files as they were when the result arrived.
                    newEntry.fileState = new FileStateSet(paths);

                    // The extra count is held across updateValue and the callback, so a cleanup
                    // that decrements during that time cannot take the ref below this hold before
                    // the callback has used it.
                    newEntry.bitmapRef.increment();
                    mCachedBitmaps.updateValue(key, newEntry, weight);

                    if ( callback != null )
                    {
                        callback.onBitmapLoaded(key, newEntry.bitmapRef);
                    }

                    newEntry.bitmapRef.decrement();
                }
            });

            ret = entry == null ? null : entry.bitmapRef;
        }

        return ret;
    }

    public BitmapRef load(final String path, final OnBitmapLoaded callback)
    {
        return load(new String[] { path }, callback);
    }

    /**
     * Absolute paths keep File and String callers on the same cache key; null or empty arrays
     * return null without scheduling anything.
     */
    public BitmapRef load(final File[] files, final OnBitmapLoaded callback)
    {
        if ( files != null && files.length > 0 )
        {
            String[] paths = new String[files.length];
            for ( int i = 0; i < files.length; ++i )
            {
                paths[i] = files[i].getAbsolutePath();
            }

            return load(paths, callback);
        }

        return null;
    }

    public BitmapRef load(final File file, final OnBitmapLoaded callback)
    {
        return load(file.getAbsolutePath(), callback);
    }

    /**
     * Returns only finished entries, without checking for file changes or scheduling a load; a
     * pending first load yields null.
     */
    public BitmapRef get(String path)
    {
        if ( path == null )
            return null;

        Entry entry = mCachedBitmaps.get(path);
        return entry != null && entry.finished ? entry.bitmapRef : null;
    }

    /**
     * Uses only the first path, matching the key that load uses.
     */
    public BitmapRef get(String[] paths)
    {
        return ( paths == null || paths.length <= 0 ) ? null : get(paths[0]);
    }

    public BitmapRef get(File file)
    {
        if ( file == null )
            return null;

        return get(file.getAbsolutePath());
    }

    public BitmapRef get(File[] files)
    {
        if ( files == null || files.length <= 0 )
            return null;

        return get(files[0]);
    }

    public LocalBitmapLoader(String uniqueName)
    {
        // 15 * 1024 * 1024 = 15,728,640, compared with the w*h*4 entry weights.
        mCachedBitmaps.setMaxWeight(15 * 1024 * 1024); // Create cache for 15MB bitmaps
        mCachedBitmaps.setCleanupHandler(new WeightedCache.CleanupHandler<String, Entry>()
        {
            public void cleanup(String key, Entry entry, Number removedWeight)
            {
                BitmapRef bitmap = entry.bitmapRef;
                if (bitmap != null)
                    bitmap.decrement();
            }
        });

        // A null name gives the plain "LocalBitmapLoader" worker name.
        String workerSuffix = uniqueName == null ? "" : ": " + uniqueName;
        mThreadPool.setWorkerName("LocalBitmapLoader" + workerSuffix);
    }

    public LocalBitmapLoader()
    {
        this(null);
    }

    public void setTaskLimit(int limit)
    {
        mThreadPool.setTaskLimit(limit);
    }

    public void setCacheSize(long bytes)
    {
        mCachedBitmaps.setMaxWeight(bytes);
    }

    public void setShortAxisSize(int shortAxis)
    {
        mShortAxis = shortAxis;
    }

    public int getShortAxisSize()
    {
        return mShortAxis;
    }

    /**
     * Although sized in bytes, the value is compared with a pixel count in resizeBitmap. Example:
     * 1.5 GB total RAM is 1536 MB, which is below 2048, so the ceiling drops to 5,242,880.
     */
    public void setDefaultMaxSize()
    {
        // allow bitmap to get up to 24MB
        mMaxSize = 24 * 1024 * 1024;

        // check how much memory the system has
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Application.get().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // If there is less than 2GB of RAM then lower the limit of max size
        if (( (double) memoryInfo.totalMem / (1024.0 * 1024.0) ) < 2048) // totalMem is in bytes
        {
            mMaxSize = 5 * 1024 * 1024;
        }
    }

    public void setMaxSize(long sizeBytes)
    {
        mMaxSize = sizeBytes;
    }

    public void clearCache()
    {
        mCachedBitmaps.clear();
    }

    /**
     * The pool is terminated before any bitmap is recycled, then replaced, so later load calls
     * still have a pool to schedule on.
     */
    public void recycleAllBitmaps()
    {
        mThreadPool.terminate();

        // Clear entries and recycle bitmaps
        for (Entry entry : mCachedBitmaps.allValues())
        {
            BitmapRef bitmapRef = entry.bitmapRef;
            if ( bitmapRef != null )
            {
                Bitmap bitmap = bitmapRef.get();
                if ( bitmap != null )
                {
                    if (!bitmap.isRecycled())
                    {
                        bitmap.recycle();
                        bitmapRef.set(null);
                    }
                }
            }

            // With the ref nulled, the cleanup handler skips this entry during clear().
            entry.bitmapRef = null;
        }

        mCachedBitmaps.clear();
        mThreadPool = new BoundedThreadPool<>();
    }

    public void invalidate(File file)
    {
        invalidate(file.getAbsolutePath());
    }

    /**
     * Drops the cached entry so the next load for this path decodes again.
     */
    public void invalidate(String path)
    {
        mCachedBitmaps.delete(path);
    }

    /**
     * Matches by plain string prefix on cached keys and deletes each match through invalidate.
     */
    public void invalidateDirectory(String directory)
    {
        for ( String key : mCachedBitmaps.allKeys() )
        {
            if ( key.startsWith(directory) )
            {
                invalidate(key);
            }
        }
    }

    /**
     * Unlike get, this counts pending entries too.
     */
    public boolean contains(String path)
    {
        if ( path == null )
            return false;

        return mCachedBitmaps.contains(path);
    }

    public boolean contains(File file)
    {
        if ( file == null )
            return false;

        return mCachedBitmaps.contains(file.getAbsolutePath());
    }

    /**
     * Exceptions are swallowed and give null, so loadBitmapFromPaths moves on to the next path.
     */
    public static Bitmap loadBitmapFromPath(String path, int shortAxis)
    {
        if ( path == null )
            return null;

        try
        {
            if ( shortAxis <= 0 )
            {
                // Load original image
                String ext = FileUtils.getExtension(path);
                // The extension must match lowercase "jpg" or "jpeg" exactly to use the TurboJpeg
                // decoder.
                boolean isJpg = ext.equals("jpg") || ext.equals("jpeg");

                return isJpg ? TurboJpeg.decodeFile(path) : BitmapFactory.decodeFile(path);
            }
            else if ( FileUtils.pathExists(path) )
            {
                // The existence check applies only to scaled loads; full-size loads go straight to
                // the decoder.
                return UIUtils.createScaledBitmapFromPath(path, shortAxis);
            }
        }
        catch ( Exception e )
        {
        }

        return null;
    }

    public static Bitmap loadBitmapFromNetwork(String path, int shortAxis)
    {
        if ( path == null )
            return null;

        try
        {
            if ( shortAxis <= 0 )
            {
                // try-with-resources closes the URL stream whether or not decoding succeeds.
                try ( InputStream stream = new URL(path).openStream() )
                {
                    return BitmapFactory.decodeStream(stream);
                }
            }
            else
            {
                return UIUtils.createScaledBitmapFromPath(path, shortAxis, true);
            }
        }
        catch ( Exception e )
        {
        }

        return null;
    }

    /**
     * Returns the first path that decodes and ignores the rest, so later paths serve as fallbacks.
     * maxSize of 0 or less skips resizing.
     */
    public static Bitmap loadBitmapFromPaths(String[] paths, int shortAxis, float maxSize)
    {
        if ( paths == null || paths.length == 0 )
            return null;

        Bitmap bitmap = null;
        for ( String path : paths )
        {
            String pathLC = path.toLowerCase();
            if ( pathLC.startsWith("https://") || pathLC.startsWith("http://") )
            {
                bitmap = loadBitmapFromNetwork(path, shortAxis);
            }
            else
            {
                bitmap = loadBitmapFromPath(path, shortAxis);
            }

            if ( bitmap != null )
            {
               return maxSize > 0 ? resizeBitmap(bitmap, maxSize) : bitmap;
            }
        }

        return null;
    }

    /**
     * Scales both sides by sqrt(maxSize / pixels). Example: 4000x3000 = 12,000,000 pixels with
     * maxSize 5,242,880 gives a scale of about 0.661 and a 2643x1982 result of about 5.24 million
     * pixels. Truncating to int keeps the area at or below the limit.
     */
    private static Bitmap resizeBitmap(Bitmap bm, float maxSize)
    {
        float size =  bm.getHeight() * bm.getWidth();
        Bitmap resizedBitmap = bm;
        if ( size > maxSize )
        {
            // Scale both sides so that the area fits within maxSize
            float scale = (float) Math.sqrt(maxSize / size);
            resizedBitmap = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()* scale), (int)(bm.getHeight()* scale), true);
            // The input is recycled only when a scaled copy replaces it, so callers must use the
            // returned bitmap.
            bm.recycle();
        }
        return resizedBitmap;
    }

    public static Bitmap loadBitmapFromPaths(final File[] files, int shortAxis)
    {
        // maxSize 0 disables resizing.
        return loadBitmapFromPaths(files, shortAxis, 0);
    }

    public static Bitmap loadBitmapFromPaths(final File[] files, int shortAxis, float maxSize)
    {
        if ( files != null && files.length > 0)
        {
            String[] paths = new String[files.length];
            for ( int i = 0; i < files.length; ++i )
            {
                paths[i] = files[i].getAbsolutePath();
            }

            return loadBitmapFromPaths(paths, shortAxis, maxSize);
        }

        return null;
    }

    abstract static class AbstractFileState
    {
        public abstract boolean saveState();
        public abstract boolean hasChanged();
    }

    /**
     * Holds the stat data of one path; a stat failure is stored as null, so a file that is missing
     * both times counts as unchanged.
     */
    static class FileState extends AbstractFileState
    {
        public FileState(String path)
        {
            mPath = path;
            saveState();
        }

        public FileState(File file)
        {
            this(file.getAbsolutePath());
        }

        public boolean saveState()
        {
            try
            {
                mStat = Os.stat(mPath);
                return true;
            }
            catch ( ErrnoException e )
            {
            }

            return false;
        }

        /**
         * Each call replaces the saved stat with the new one, so a change is reported once and a
         * second call without further changes returns false.
         */
        public boolean hasChanged()
        {
            StructStat newStat = null;

            try
            {
                newStat = Os.stat(mPath);
            }
            catch ( ErrnoException e )
            {

            }

            // Check if file state changed
            boolean ret = !structStatEqual(newStat, mStat);

            // Update stat structure
            mStat = newStat;

            return ret;
        }

        /**
         * Both null counts as equal and one null as different; otherwise all thirteen stat fields
         * must match, including access and change times.
         */
        public static boolean structStatEqual(StructStat a, StructStat b)
        {
            if ( a == b )
                return true;

            if ( a == null && b != null || a != null && b == null )
                return false;

            return a.st_dev == b.st_dev
                    && a.st_ino == b.st_ino
                    && a.st_mode == b.st_mode
                    && a.st_nlink == b.st_nlink
                    && a.st_uid == b.st_uid
                    && a.st_gid == b.st_gid
                    && a.st_rdev == b.st_rdev
                    && a.st_size == b.st_size
                    && a.st_atime == b.st_atime
                    && a.st_mtime == b.st_mtime
                    && a.st_ctime == b.st_ctime
                    && a.st_blksize == b.st_blksize
                    && a.st_blocks == b.st_blocks;
        }

        private String mPath;
        private StructStat mStat;
    }

    /**
     * Tracks every path of a multi-path request, so a change to any fallback file invalidates the
     * cached bitmap.
     */
    static class FileStateSet extends AbstractFileState
    {
        public FileStateSet(String[] paths)
        {
            mFileStates = new FileState[paths.length];
            for ( int i = 0; i < paths.length; ++i )
            {
                mFileStates[i] = new FileState(paths[i]);
            }
        }

        public FileStateSet(File[] files)
        {
            mFileStates = new FileState[files.length];
            for ( int i = 0; i < files.length; ++i )
            {
                mFileStates[i] = new FileState(files[i]);
            }
        }

        /**
         * Every file is stat'ed because the call comes before ||. The result is true if at least
         * one stat succeeded.
         */
        public boolean saveState()
        {
            boolean success = false;

            for ( FileState fileState : mFileStates )
            {
                success = fileState.saveState() || success;
            }

            return success;
        }

        /**
         * Stops at the first changed file, so files after it keep their older saved stat until the
         * next call.
         */
        public boolean hasChanged()
        {
            for ( FileState fileState : mFileStates )
            {
                if ( fileState.hasChanged() )
                {
                    return true;
                }
            }

            return false;
        }

        private FileState[] mFileStates;
    }
}
