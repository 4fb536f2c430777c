/*
 * Records install referrer strings delivered by broadcast and lets other code read them back as
 * key/value records. onReceive writes each incoming "referrer" extra to its own UTF-8 file named
 * by a random UUID with a ".referrer" suffix, inside the "InstallReferrer" folder of the app's
 * files directory, then sends ACTION_REFERRERS_UPDATED. Two static readers scan that folder
 * through the same getReferrersDir path: getPendingRecords leaves the files in place, while
 * deletePendingRecords deletes every matching file it lists after trying to read it. Each
 * ReferrerRecord keeps the file's UUID as its id and can parse its raw string as a query string.
 */
package com.dordanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordanor.Core.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InstallReferrerListener extends BroadcastReceiver {

    public static final String ACTION_REFERRERS_UPDATED = "com.dordanor.referrers_updated";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            // A missing extra becomes an empty string, so a file is still written, but both
            // readers skip empty content.
            referrer = "";
        }
        Log.d("devlog", "Referrer: " + referrer);
        File referrersDir = getReferrersDir(context);
        referrersDir.mkdirs();
        // A fresh UUID per broadcast keeps files from overwriting each other, and this name
        // without its extension becomes the record id.
        File f = new File(referrersDir, UUID.randomUUID().toString() + ".referrer");
        try {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(referrer.getBytes("UTF-8"));
            } finally {
                fos.close();
            }

            // Reached only after the write and close succeed; any exception is swallowed, so no
            // update broadcast is sent for a failed write.
            context.sendBroadcast(new Intent(ACTION_REFERRERS_UPDATED));
        } catch (Exception e) {
        }
    }

    public static File getReferrersDir(Context context) {
        return new File(context.getFilesDir(), "InstallReferrer");
    }

    public static List<ReferrerRecord> getPendingRecords() {
        Context context = Application.get();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".referrer");
            }
        };
        // listFiles returns null when the folder does not exist yet (before the first broadcast)
        // or cannot be read, hence the null check below.
        File[] files = getReferrersDir(context).listFiles(filter);
        List<ReferrerRecord> rv = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                try {
                    String referrerString = FileUtils.loadString(file);
                    // Empty files produce no record here but stay on disk.
                    if (referrerString != null && referrerString.length() > 0) {
                        String id = FileUtils.removeExtension(file.getName());
                        ReferrerRecord rec = new ReferrerRecord(id, referrerString);
                        rv.add(rec);
                    }
                } catch (Exception e) {
                    // Bad file
                    continue;
                }
            }
        }

        return rv;
    }

    public static List<ReferrerRecord> deletePendingRecords() {
        Context context = Application.get();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".referrer");
            }
        };
        File[] files = getReferrersDir(context).listFiles(filter);
        List<ReferrerRecord> rv = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                try {
                    String referrerString = FileUtils.loadString(file);
                    if (referrerString != null && referrerString.length() > 0) {
                        String id = FileUtils.removeExtension(file.getName());
                        ReferrerRecord rec = new ReferrerRecord(id, referrerString);
                        rv.add(rec);
                    }
                } catch (Exception e) {
                    // Bad file
                }
                // Deletion runs whether or not reading succeeded, so empty and unreadable files
                // are removed without ever being returned.
                file.delete();
            }
        }

        return rv;
    }

    public static class ReferrerRecord {
        public final String id;
        public final String referrer;

        public ReferrerRecord(String id, String referrer) {
            this.id = id;
            this.referrer = referrer;
        }

        public Map<String, String> getData() {
            try {
                // Example: "utm_source=a&utm_term=b%20c" gives {utm_source=a, utm_term=b c}. A
                // pair with no '=', an empty value ("k=") or more than one '=' is dropped because
                // it does not split into exactly two parts; a value that fails to decode is
                // dropped; a repeated key keeps its last value.
                String[] params = referrer.split("[&]");
                HashMap<String, String> rv = new HashMap<>();
                for (String param : params) {
                    String[] parts = param.split("=");
                    if (parts.length == 2) {
                        try {
                            String value = URLDecoder.decode(parts[1], "UTF-8");
                            rv.put(parts[0], value);
                        } catch (Exception e) {
                        }
                    }
                }
                return rv;
            } catch (Exception e) {
                e.printStackTrace();
                // Callers get null rather than an empty map on an unexpected error, so they must
                // check for it.
                return null;
            }
        }
    }
}
