/*
 * Keeps key-value preferences in an in-memory JSON object, loaded from a file in the library path
 * named after the prefs name, and writes it back on a background timer. Every put, remove and
 * clear marks the object dirty. flush then stores the object, or deletes the file when no keys
 * remain, and clears the flag only when that write or delete succeeds. Reads and writes lock on
 * the instance, so the timer thread and callers share the object under one monitor.
 */
package com.dordanor.Content;

import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.iOSTime;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** UserPrefs stores user preferences into a single JSON file that is auto loaded and saved. */
public class UserPrefs
{
    /**
     * Sort choices, each with a short label that getDisplayText returns for display.
     */
    public enum SortMethod
    {
        SORT_YEAR("Date"),
        SORT_TIME("Created"),
        SORT_NAME("Title");

        SortMethod(final String name) {
            mDisplayText = name;
        }

        private final String mDisplayText;
        public String getDisplayText() {
            return mDisplayText;
        }
    }

    /**
     * Daemon timer that drives periodic flushes; it is null while auto flush is stopped, which
     * lets startAutoFlush create a fresh one.
     */
    private Timer mFlushTimer;

    /**
     * Used as both the first delay and the period of the flush timer, so a change can stay unsaved
     * for up to about ten seconds.
     */
    private final static long FLUSH_DELAY_MS = 10000;

    private final File mFile;
    /**
     * Set by every mutation and cleared only after a successful write or delete in flush.
     */
    private boolean mDirty;
    private JSONObject mJSONObject;

    UserPrefs(Library library)
    {
        this(library, null);
    }

    /**
     * A null name falls back to Default, giving DefaultPrefs.json in the library path; the file is
     * loaded before the timer starts.
     */
    UserPrefs(Library library, String prefsName)
    {
        if (prefsName == null)
            prefsName = "Default";

        mFile = new File(library.getPath(), prefsName + "Prefs.json");
        reload();

        startAutoFlush();
    }

    public void startAutoFlush()
    {
        synchronized (this)
        {
            if (mFlushTimer == null)
            {
                // The true argument makes the timer thread a daemon, so it does not keep the JVM
                // from exiting.
                mFlushTimer = new Timer(true);
                mFlushTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        flush();
                    }
                }, FLUSH_DELAY_MS, FLUSH_DELAY_MS);
            }
        }
    }

    public void stopAutoFlush()
    {
        synchronized (this)
        {
            if (mFlushTimer != null)
            {
                // Cancelling only stops future runs and does not flush, so callers who need
                // changes on disk should also call flush.
                mFlushTimer.cancel();
                mFlushTimer = null;
            }
        }
    }

    public void reload()
    {
        synchronized (this)
        {
            try
            {
                // Any failure, such as a missing file or invalid JSON, leaves an empty object, so
                // the file is overwritten or deleted on the next flush after a change.
                mJSONObject = new JSONObject(FileUtils.loadString(mFile.getAbsolutePath()));
            }
            catch (Exception e)
            {
                mJSONObject = new JSONObject();
            }
        }
    }

    public void flush()
    {
        synchronized (this)
        {
            if (mJSONObject != null && mDirty)
            {
                boolean res = false;
                // An empty object deletes the file rather than writing {}. If the delete fails,
                // for example because the file never existed, the object stays dirty and the
                // delete is retried on each tick.
                if (mJSONObject.length() == 0)
                    res = mFile.delete();
                else
                    res = FileUtils.storeString(mJSONObject.toString(), mFile);
                if (res)
                    mDirty = false;
            }
        }
    }

    public void put(String key, String value)
    {
        // An empty string becomes null, and org.json removes a key that is put with a null value,
        // so storing "" deletes the key.
        if (value != null && value.length() <= 0)
            value = null;

        synchronized (this)
        {
            // Exceptions from put, such as a null key, are swallowed, yet the object is still
            // marked dirty.
            try { mJSONObject.put(key, value); }
            catch (Exception e) { }
            mDirty = true;
        }
    }

    public void put(String key, boolean value)
    {
        synchronized (this)
        {
            try { mJSONObject.put(key, value); }
            catch (Exception e) { }
            mDirty = true;
        }
    }

    public void put(String key, int value)
    {
        synchronized (this)
        {
            try { mJSONObject.put(key, value); }
            catch (Exception e) { }
            mDirty = true;
        }
    }

    public void put(String key, long value)
    {
        synchronized (this)
        {
            try { mJSONObject.put(key, value); }
            catch (Exception e) { }
            mDirty = true;
        }
    }

    public void put(String key, double value)
    {
        synchronized (this)
        {
            try { mJSONObject.put(key, value); }
            catch (Exception e) { }
            mDirty = true;
        }
    }

    public void put(String key, Date date)
    {
        // Dates are stored as the double produced by iOSTime, and getDate turns them back with the
        // matching conversion.
        put(key, iOSTime.dateToDouble(date));
    }

    public void put(String key, JSONObject value)
    {
        synchronized (this)
        {
            try { mJSONObject.put(key, value); }
            catch (Exception e) { }
            mDirty = true;
        }
    }

    /**
     * Dispatches on the runtime type. A Float is widened to double and stored by the double
     * overload, and a type not listed throws a RuntimeException naming its class.
     */
    public void put(String key, Object obj)
    {
        if (obj instanceof String)
            put(key, (String)obj);
        else if (obj instanceof Integer)
            put(key, ((Integer) obj).intValue());
        else if (obj instanceof Float)
            put(key, ((Float) obj).floatValue());
        else if (obj instanceof Double)
            put(key, ((Double)obj).doubleValue());
        else if (obj instanceof Boolean)
            put(key, ((Boolean)obj).booleanValue());
        else if (obj instanceof Date)
            put(key, (Date)obj);
        else if (obj instanceof JSONObject)
            put(key, (JSONObject)obj);
        else
            throw new RuntimeException("Unsupported prefs type: " + obj.getClass().getName());
    }

    public void remove(String key)
    {
        synchronized (this)
        {
            mJSONObject.remove(key);
            mDirty = true;
        }
    }

    public void clear()
    {
        synchronized (this)
        {
            mJSONObject = new JSONObject();
            mDirty = true;
        }
    }

    /**
     * optString returns the default only when the key is absent; a stored number or boolean comes
     * back as its text.
     */
    public String getString(String key, String defaultValue)
    {
        synchronized (this)
        {
            return mJSONObject.optString(key, defaultValue);
        }
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        synchronized (this)
        {
            return mJSONObject.optBoolean(key, defaultValue);
        }
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public int getInt(String key, int defaultValue)
    {
        synchronized (this)
        {
            return mJSONObject.optInt(key, defaultValue);
        }
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public long getLong(String key, long defaultValue)
    {
        synchronized (this)
        {
            return mJSONObject.optLong(key, defaultValue);
        }
    }

    public long getLong(String key)
    {
        return getLong(key, 0);
    }

    public double getDouble(String key, double defaultValue)
    {
        synchronized (this)
        {
            return mJSONObject.optDouble(key, defaultValue);
        }
    }

    public double getDouble(String key)
    {
        return getDouble(key, 0.0);
    }

    public float getFloat(String key, float defaultValue)
    {
        // Reads the value as a double and narrows it, matching how put(Object) stores a Float.
        return (float) getDouble(key, defaultValue);
    }

    public float getFloat(String key)
    {
        return getFloat(key, 0.0f);
    }

    public Date getDate(String key, Date defaultValue)
    {
        synchronized (this)
        {
            // Checking presence first means a missing key yields defaultValue rather than a date
            // converted from the NaN that optDouble returns.
            if (mJSONObject.has(key))
                return iOSTime.dateFromDouble(mJSONObject.optDouble(key));
            return defaultValue;
        }
    }

    public Date getDate(String key)
    {
        return getDate(key, null);
    }

    public String getDateString(String key)
    {
        final Date date = getDate(key);
        // Formats with the default locale's short date-and-time style; a missing date gives null.
        if (date != null)
            return DateFormat.getInstance().format(date);

        return null;
    }

    public JSONObject getJSONObject(String key)
    {
        synchronized (this)
        {
            return mJSONObject.optJSONObject(key);
        }
    }

    public boolean hasKey(String key)
    {
        synchronized (this)
        {
            return mJSONObject.has(key);
        }
    }

    public boolean contains(String key)
    {
        synchronized (this)
        {
            return mJSONObject.has(key);
        }
    }

    /**
     * A missing key reads as 0, so the first increment(key) stores and returns 1, and
     * increment(key, 5) on a stored 3 returns 8.
     */
    public int increment(String key, int increment)
    {
        int val = getInt(key);
        val += increment;
        put(key, val);
        return val;
    }

    public int increment(String key)
    {
        return increment(key, 1);
    }

    public String toString()
    {
        try {
            if (mJSONObject != null) {
                // Pretty-prints with three spaces of indent per level.
                return mJSONObject.toString(3);
            } else {
                return "No Json object";
            }
        } catch (JSONException e) {
            return "Error in Json: " + e.getMessage();
        }
    }

    /**
     * Key under which the albums sort choice is kept.
     */
    public static final String LOCAL_PREFS_ALBUMS_SORT = "AlbumsSort";
}
