/*
 * Scans an album directory of shot images and their per-shot `_quads.txt` detection files, builds
 * the album's ordered photo list, and repairs gaps by running detection and cropping.
 * `parseDirectory` lists the files once and passes that list through `getPhotosForAlbum`,
 * `checkForShotsWithMissingDetections` and `checkForMissingAndRedundantExtractedPhotos`. That last
 * check deletes stray files as it runs, so parsing already changes the disk. `fixAlbum` does
 * detection first, then cropping, then rechecks by calling itself. Each instance also holds the
 * plist from `metadata.txt` for title, date, audio, friends and cover, and can write the photo
 * order to `reorder.txt`.
 */
package com.dordanor.Content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.QuadsCNN;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Album {
    private static final short MIN_YEAR = 0;
    /**
     * Used with `matches()`, so the whole file name must fit; for example `photo12_quads.txt`
     * gives group 1 as `photo12`.
     */
    private static final Pattern PATTERN_QUAD = Pattern
            .compile("([Pp]hoto\\d+)_quads.txt$");

    /**
     * Photos in display order as returned by `getPhotosForAlbum`; `findCoverPhoto()` looks only at
     * its first five entries.
     */
    private final List<AnnotatedQuad> mQuads;
    private final File mFile;
    private final boolean mNeedsFixing;
    /**
     * Parsed `metadata.txt`; it is replaced by `reloadMetadata` and `resaveMetadata`, and
     * `setTitle` changes it in memory only.
     */
    private NSDictionary mDetails;

    public Album(final List<AnnotatedQuad> quads, final File file, final boolean needsFixing) {
        mQuads = quads;
        mFile = file;
        mNeedsFixing = needsFixing;
        // `loadMetadata` falls back to an empty dictionary when the file is absent or cannot be
        // parsed.
        reloadMetadata();
    }

    /**
     * Deletes from disk every listed file that no shot or photo claims, and returns the photos
     * whose cropped image or thumbnail is missing. Such photos need cropping again.
     */
    public static List<AnnotatedQuad> checkForMissingAndRedundantExtractedPhotos(final List<String> files, final List<AnnotatedQuad> allPhotos) {

        final long startTime = System.currentTimeMillis();
        final List<AnnotatedQuad> deleteQuads = new ArrayList<>();
        // Shots are unsorted here, because only membership matters.
        List<String> keep = getShotsForAlbum(files, false);
        final Set<String> delete = new HashSet<>();
        for (final String filename : files) {
            // These kinds of file are never deleted: metadata, the reorder list, shot JPEGs (any
            // `.jpg` without `inner`), upload and delete markers, temp files and audio. Only inner
            // JPEGs and text files stay as candidates.
            if (filename.endsWith("metadata.txt") || filename.endsWith("reorder.txt")
                    || (filename.endsWith(".jpg") && !filename.contains("inner"))
                    || filename.endsWith(".uploaded")
                    || filename.endsWith(".deleted")
                    || filename.endsWith(".tmp")
                    || filename.endsWith(".m4a")
                    || filename.contains("soundtrack")) {
                continue;
            }
            delete.add(filename);
        }
        // For each shot, its thumbnail, quads, GT and potential-quads files are spared. For
        // example, `photo3.jpg` spares `photo3_thumb.jpg` and `photo3_quads.txt`.
        for (final String filename : keep) {
            delete.remove(filename);
            delete.remove(filename.replaceAll(".jpg", "_thumb.jpg"));
            delete.remove(filename.replaceAll(".jpg", "_quads.txt"));
            delete.remove(filename.replaceAll(".jpg", "_GT.txt"));
            delete.remove(filename.replaceAll(".jpg", "_potential_quads.txt"));
        }
        for (final AnnotatedQuad photo : allPhotos) {
            // Paths are compared as strings, so `files` must hold absolute paths in the same form.
            // When the shot itself is absent, the photo is flagged only if its thumbnail is absent
            // too.
            if (!files.contains(photo.getShotFile().getAbsolutePath())) {
                if (!files.contains(photo.getExtractedThumbFile())) {
                    deleteQuads.add(photo);
                }
            } else if (!files.contains(photo.getExtractedFile()) || !files.contains(photo.getExtractedThumbFile())) {
                deleteQuads.add(photo);
            }
            // Whatever `getQuadFileList` returns for the photo's extracted file is also spared.
            delete.removeAll(Application.get().getQuadFileList(photo.getExtractedFile()));
        }
        for (final String filename : delete) {
            FileUtils.deleteFile(new File(filename), true);
        }
        final long endTime = System.currentTimeMillis();
        Log.d("AlbumLog", String.format("ALBUM TIME delete redudandant files: %d", endTime - startTime));
        return deleteQuads;
    }

    /**
     * Downloads any shot missing locally, then crops each given photo from its shot and saves all
     * sizes. Progress is reported once per photo.
     */
    public static void cropMissingExtractedPhotos(final List<AnnotatedQuad> allPhotos, final boolean isNegativeType,
                                                  final boolean detectJustOne,
                                                  final ProgressListener progressListener) {
        // Holds the paths still downloading; each download callback removes its own path, and the
        // wait below ends once the list is empty.
        final List<String> filesToDownload = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < allPhotos.size(); i++) {
            final String filename = allPhotos.get(i).getShotFile().getAbsolutePath();
            // Each shot is requested at most once, even when several photos share it.
            if (!new File(filename).exists() && !filesToDownload.contains(filename)) {
                filesToDownload.add(filename);
                CloudUploader.getInstance().downloadFile(filename, null, false, new CloudUploader.FileDownloadCallback() {
                    @Override
                    public void afterDownload(final String path, final boolean success) {
                        synchronized (filesToDownload) {
                            filesToDownload.remove(path);
                        }
                    }
                });
            }
        }
        final long t0 = SystemClock.uptimeMillis();
        // Polls every 100 ms until every callback has fired, whether the download succeeded or
        // not.
        while (filesToDownload.size() > 0) {
            try {
                Thread.sleep(100);
            } catch (final Exception ex) {
            }
        }
        // The current shot bitmap, its path and its EXIF orientation are cached across loop turns.
        Bitmap shotBitmap = null;
        String currentFile = "";
        int orientation = 0;
        for (int i = 0; i < allPhotos.size(); i++) {
            final AnnotatedQuad photo = allPhotos.get(i);
            final String shotFile = photo.getShotFile().getAbsolutePath();

            // reuse the decoded shot while consecutive photos come from the same image
            if (shotBitmap == null || !shotFile.equals(currentFile)) {
                if (shotBitmap != null) {
                    shotBitmap.recycle();
                    shotBitmap = null;
                    Application.gc();
                }
                // A shot still missing after the download step is skipped. Since `continue` jumps
                // past the `currentFile` update and no progress is reported, the next photo from
                // that shot checks the disk again.
                if (!new File(shotFile).exists()) {
                    continue;
                }
                shotBitmap = TurboJpeg.decodeFile(shotFile);
                orientation = 0;
                try {
                    final ExifInterface exif = new ExifInterface(shotFile);
                    // A missing or unparsable orientation tag throws, and the caught exception
                    // leaves orientation at 0.
                    orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                } catch (final Exception ex) {
                }
            }
            if (shotBitmap != null) {
                try {
                    // Each photo uses its own colour adjustment and rotation on the shared shot
                    // bitmap. A failure is logged and the loop goes on to the next photo.
                    photo.cropAndSaveAllSizes(shotBitmap, orientation, photo.getColorAdjuster(), photo.getIntRotation(), photo.getExtractedThumbFile(), false, isNegativeType);
                } catch (final Exception ex) {
                    Log.e("AlbumLog", String.format("error cropping: %s", ex.toString()));
                }
            }
            if (progressListener != null) {
                // The fraction counts photos done; the 3rd of 4 gives 0.75.
                progressListener.onProgress(ProgressListener.ProgressStage.CROPPING, (i + 1.f) / allPhotos.size());
                // Cancel is checked after the current photo is cropped, so no half-done photo is
                // left behind.
                if (progressListener.shouldCancel())
                    break;
            }
            currentFile = shotFile;
        }
        // The last decoded shot is never recycled inside the loop, so it is released here.
        if (shotBitmap != null) {
            shotBitmap.recycle();
            Application.gc();
        }
        Log.v("AlbumLog", String.format("cropMissingExtractedPhotos took %.2f.", (SystemClock.uptimeMillis() - t0) / 1000.f));
    }

    /**
     * Builds the album's photo list: it loads every quads file for the sorted shots, then places
     * the photos named in `reorder.txt` in that order. Unnamed photos are inserted after that.
     */
    public static List<AnnotatedQuad> getPhotosForAlbum(final List<String> files) {
        final List<String> shotFiles = getShotsForAlbum(files, true);
        final List<AnnotatedQuad> result = new ArrayList<>();
        final List<AnnotatedQuad> photos = new ArrayList<>();
        final NSArray reorderFiles;
        // `reorder.txt` is looked for in the directory of the first listed file; an empty list
        // means there is no custom order.
        if (files.size() > 0) {
            NSArray ns = null;
            try {
                File reorderFile = new File(new File(files.get(0)).getParentFile(), "reorder.txt");
                if (reorderFile.exists()) {
                    ns = (NSArray) PropertyListParser.parse(reorderFile);
                }
            } catch (Exception ex) {
            }
            reorderFiles = ns;
        } else {
            reorderFiles = null;
        }
        for (int i = 0; i < shotFiles.size(); i++) {
            String shotFile = shotFiles.get(i);
            String quadsFile = shotFile.replaceAll(".jpg", "_quads.txt");
            try {
                // Photos are appended to `photos` shot by shot. A shot whose quads file cannot be
                // read is logged and adds nothing further.
                AnnotatedQuad.quadsFromFile(new File(quadsFile), photos, null);
            } catch (Exception ex) {
                Log.d("AlbumLog", ex.toString());
            }
        }
        if (reorderFiles != null) {
            for (int i = 0; i < reorderFiles.count(); i++) {
                try {
                    // Each entry must be `<shot>_<index>`. An entry that splits into any other
                    // number of parts is skipped, so a shot name with an underscore in it is never
                    // matched.
                    String[] parts = reorderFiles.objectAtIndex(i).toString().split("_");
                    if (parts.length != 2)
                        continue;
                    File shotFile = new File(new File(files.get(0)).getParentFile(), parts[0] + ".jpg");
                    int index = Integer.parseInt(parts[1]);
                    for (int j = 0; j < photos.size(); j++) {
                        final AnnotatedQuad photo = photos.get(j);
                        if (photo.getShotFile().compareTo(shotFile) == 0 && photo.getInnerPhotoIndex() == index) {
                            result.add(photo);
                            // The matched photo is removed, so each photo is placed at most once;
                            // a repeated reorder entry finds nothing the second time.
                            photos.remove(j);
                            break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
        // Photos not named in reorder.txt go directly before the first ordered photo from the same
        // shot, in their own order. If no ordered photo shares their shot, they are appended.
        final Set<AnnotatedQuad> ordered = new HashSet<>(result);
        // For example, photos p1_0, p1_1, p2_0, p2_1 with reorder [p2_1, p1_0] start as [p2_1,
        // p1_0]. Then p1_1 goes before p1_0, giving [p2_1, p1_1, p1_0]. Then p2_0 goes before
        // p2_1, giving [p2_0, p2_1, p1_1, p1_0].
        while (photos.size() > 0) {
            AnnotatedQuad photo = photos.get(0);
            photos.remove(0);
            final String shotFile = photo.getShotFile().getAbsolutePath();
            for (int i = 0; i < result.size(); i++) {
                if (ordered.contains(result.get(i)) && shotFile.compareTo(result.get(i).getShotFile().getAbsolutePath()) == 0) {
                    result.add(i, photo);
                    photo = null;
                    break;
                }
            }
            if (photo != null) result.add(photo);
        }
        return result;
    }

    /**
     * Returns the quads files in the directory whose shot JPEG exists beside them. It returns null
     * for a null directory, and `listFiles` also gives null when the path is not a readable
     * directory.
     */
    static File[] listQuadFiles(final File file) {
        if (file == null)
            return null;

        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File me) {
                final Matcher tester = PATTERN_QUAD.matcher(me.getName());
                if (tester.matches()) {
                    String shotFile = tester.group(1) + ".jpg";
                    return (new File(me.getParent(), shotFile).exists());
                }
                return false;
            }
        });
    }

    /**
     * Derives shot paths from quads files (but not potential-quads files) and from non-inner
     * JPEGs, with `_thumb` stripped. Each shot is listed once, in first-seen order unless sorted.
     */
    public static List<String> getShotsForAlbum(final List<String> files, final boolean sort) {
        List<String> shotFiles = new ArrayList<>();
        final Set<String> existingShots = new HashSet<>();
        for (final String filename : files) {
            if (filename.contains("_quads.txt") && !filename.contains("potential")) {
                String shotName = filename.replaceAll("_quads.txt", ".jpg");
                if (!existingShots.contains(shotName)) {
                    shotFiles.add(shotName);
                    existingShots.add(shotName);
                }
            }
            if (filename.endsWith(".jpg") && !filename.contains("inner")) {
                String shotName = filename.replaceAll("_thumb", "");
                if (!existingShots.contains(shotName)) {
                    shotFiles.add(shotName);
                    existingShots.add(shotName);
                }
            }
        }

        if (sort) {
            final long startTime = System.currentTimeMillis();
            final String[] array = new String[shotFiles.size()];
            for (int i = 0; i < shotFiles.size(); i++) {
                final String shotFile = shotFiles.get(i);
                final double timestamp = Library.getPhotoId(shotFile);
                // zero-padded id prefix so the string sort orders by photo id
                array[i] = String.format("%020.0f%s", timestamp, shotFile);
            }
            // Sorting the padded strings orders by photo id, and equal ids fall back to the path.
            // For example, id 42 becomes eighteen zeros then `42` followed by the path.
            Arrays.sort(array);
            for (int i = 0; i < shotFiles.size(); i++) {
                // The 20-character id prefix is dropped to restore the plain path.
                shotFiles.set(i, array[i].substring(20));
            }
            final long endTime = System.currentTimeMillis();
            Log.d("AlbumLog", String.format("ALBUM TIME sort shots: %d", endTime - startTime));
        }
        return shotFiles;
    }

    /**
     * Returns the shot JPEGs, excluding inner and thumbnail images, that have no `_quads.txt` on
     * disk. Because it checks the disk and not the list, a stale list still shows newly written
     * quads files.
     */
    static List<String> checkForShotsWithMissingDetections(final List<String> files) {
        List<String> shotsWithoutDetection = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        for (final String fileName : files) {
            if (!fileName.endsWith(".jpg") || fileName.contains("inner") || fileName.contains("thumb"))
                continue;
            String detectionPath = fileName.replaceAll(".jpg", "_quads.txt");
            if (!new File(detectionPath).exists()) {
                shotsWithoutDetection.add(fileName);
            }
        }
        long endTime = System.currentTimeMillis();
        Log.d("AlbumLog", String.format("ALBUM TIME checkForShotsWithMissingDetections: %d", endTime - startTime));
        return shotsWithoutDetection;
    }

    /**
     * Counts finished detection tasks across the worker threads; it is changed only under the
     * `Album.class` lock and reset at the start of each run.
     */
    static int _detectionProgress = 0;

    /**
     * Runs detection on each shot in a small thread pool and blocks until every task has finished
     * or been skipped on cancel.
     */
    public static void runDetectionForShots(final Context context, final List<String> shots, boolean isNegative,
                                            boolean detectJustOne,
                                            final ProgressListener progressListener) {

        QuadsCNN.loadNetworkIfNeeded(context, context.getString(R.string.algo_file_name));

        // At most two workers run, or one on a single-core device.
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(2, Runtime.getRuntime().availableProcessors()));
        _detectionProgress = 0;
        final double autoTintLevel = Application.get().defaultAutoTintLevel();
        final int totalShots = shots.size();
        for (int i = 0; i < shots.size(); i++) {
            final File path = new File(shots.get(i));
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // A task that starts after a cancel returns without processing the shot or
                    // counting toward progress.
                    if (progressListener != null && progressListener.shouldCancel()) {
                        return;
                    }
                    Algo.ProcessingInfo info = new Algo.ProcessingInfo();
                    Algo.processPhoto(path, info, isNegative, detectJustOne, autoTintLevel);
                    EventLogger.logEvent("CNN_TIME", info.CNNTime / 1000.0);
                    final int done;
                    synchronized (Album.class) {
                        // The count is read inside the lock, so each task reports a distinct
                        // value; 3 done of 6 gives 0.5.
                        done = ++_detectionProgress;
                    }
                    if (progressListener != null && !progressListener.shouldCancel()) {
                        progressListener.onProgress(ProgressListener.ProgressStage.DETECTION, (1.f * done) / totalShots);
                    }
                }
            });
        }

        // No new tasks are accepted, but queued ones still run; the loop then waits in one-minute
        // steps, ignoring interrupts, until all have ended.
        executor.shutdown();
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (final InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Brings an album into a consistent state: it runs detection for shots lacking quads, deletes
     * unclaimed files, and recrops photos that are missing images. It repeats until nothing new
     * turns up.
     */
    public static void fixAlbum(final Context context, final File albumPath,
                                final boolean isNegativeType, final boolean detectJustOne,
                                final ProgressListener progressListener) {
        final List<String> files = new ArrayList<>();
        try {
            // If the directory cannot be listed, the exception is caught and the file list stays
            // empty.
            for (final File f : albumPath.listFiles()) {
                files.add(f.getAbsolutePath());

            }
        } catch (Exception ex) {
        }
        final List<String> shotsWithoutDetection = checkForShotsWithMissingDetections(files);
        if (shotsWithoutDetection.size() > 0) {
            // Restarts from a fresh listing so the new quads files are seen. This repeats while
            // detection gives some shot its quads; a shot whose detection fails is left as it is,
            // and a cancel stops below.
            runDetectionForShots(context, shotsWithoutDetection, isNegativeType, detectJustOne, progressListener);
            // The same stale listing works here because the check tests the disk for each quads
            // file.
            if (checkForShotsWithMissingDetections(files).size() < shotsWithoutDetection.size()) {
                fixAlbum(context, albumPath, isNegativeType, detectJustOne, progressListener);
                return;
            }
        }
        if (progressListener != null && progressListener.shouldCancel()) {
            return;
        }

        // Photos are built only after detection, so new quads files add their photos.
        final List<AnnotatedQuad> allPhotos = getPhotosForAlbum(files);
        final List<AnnotatedQuad> toDelete = checkForMissingAndRedundantExtractedPhotos(files, allPhotos);
        // Only photos with missing crops are passed on; the others are left as they are.
        cropMissingExtractedPhotos(toDelete, isNegativeType, detectJustOne, progressListener);

        // The directory is listed again, because the downloads and crops above added files.
        files.clear();
        try {
            for (final File f : albumPath.listFiles()) {
                files.add(f.getAbsolutePath());
            }
        } catch (Exception ex) {
        }
        // Downloads and crops can add shots without detection, so the album is checked again and
        // fixed recursively if new ones came.
        final List<String> shotsWithoutDetectionAgain = checkForShotsWithMissingDetections(files);
        // The album is fixed again only if some shot lacking detection was not in the first list;
        // shots that were already failing are not retried here.
        if (!shotsWithoutDetection.containsAll(shotsWithoutDetectionAgain)) {
            runDetectionForShots(context, shotsWithoutDetectionAgain, isNegativeType, detectJustOne, progressListener);
            fixAlbum(context, albumPath, isNegativeType, detectJustOne, progressListener);
        }
    }

    /**
     * Lists the directory and builds an `Album`. It sets `needsFixing` when any shot lacks quads
     * or any photo lacks its cropped images. Each logged time is measured from the start, so the
     * values add up.
     */
    public static Album parseDirectory(final File path) {
        final List<String> files = new ArrayList<>();
        final long startTime = System.currentTimeMillis();
        final File[] listFiles = path.listFiles();
        final long stopTime = System.currentTimeMillis();
        Log.d("AlbumLog", String.format("ALBUM TIME listFiles: %d", stopTime - startTime));
        if (listFiles != null) {
            for (final File f : listFiles) {
                files.add(f.getAbsolutePath());
            }
        }
        boolean needsFixing = false;
        final List<AnnotatedQuad> allPhotos = getPhotosForAlbum(files);
        final long stopTime2 = System.currentTimeMillis();
        Log.d("AlbumLog", String.format("ALBUM TIME getPhotosForAlbum: %d", stopTime2 - startTime));
        final List<String> shotsWithoutDetection = checkForShotsWithMissingDetections(files);
        if (shotsWithoutDetection.size() > 0) {
            needsFixing = true;
        }
        final long stopTime3 = System.currentTimeMillis();
        Log.d("AlbumLog", String.format("ALBUM TIME checkForShotsWithMissingDetections: %d", stopTime3 - startTime));
        // Besides flagging photos, this call deletes unclaimed files, so parsing also cleans the
        // directory.
        final List<AnnotatedQuad> toDelete = checkForMissingAndRedundantExtractedPhotos(files, allPhotos);
        if (toDelete.size() > 0) {
            needsFixing = true;
        }
        final long stopTime4 = System.currentTimeMillis();
        Log.d("AlbumLog", String.format("ALBUM TIME parse album: %d needfix:%d", stopTime4 - startTime, needsFixing ? 1 : 0));
        return new Album(allPhotos, path, needsFixing);
    }

    /**
     * Puts dated albums (year above 0) first, newest date first. Undated albums come after,
     * ordered by numeric id with the larger id first. Albums with equal dates also fall back to
     * that id order.
     */
    public static class AlbumComparator implements Comparator<Album> {
        public int compare(final Album o1, final Album o2) {

            if (o1.fromYear() <= 0 && o2.fromYear() <= 0) {
                return compareById(o2, o1);
            } else if (o1.fromYear() <= 0 && o2.fromYear() > 0) {
                return 1;
            } else if (o1.fromYear() > 0 && o2.fromYear() <= 0) {
                return -1;
            }

            // Subtracting packed dates sorts in descending order. For example, 2020-05-01 packs to
            // 132384001, which is larger than 2019-12-31, so the 2020 album sorts first.
            final int comparison = Album.sortIntForDate(o2.fromYear(), o2.fromMonth(),
                    o2.fromDay())
                    - Album.sortIntForDate(o1.fromYear(), o1.fromMonth(), o1.fromDay());
            if (comparison == 0) {
                return compareById(o2, o1);
            }
            return comparison;
        }

        /**
         * Takes the sign of the difference, so a large id gap is not cut off by the int cast.
         */
        private int compareById(final Album a1, final Album a2) {
            return (int) Math.signum(Library.getAlbumNumericId(a1.getFile())
                    - Library.getAlbumNumericId(a2.getFile()));
        }
    }

    /**
     * Packs the year into bits 16 and up, the month into bits 8 to 15, and the day into bits 0 to
     * 7. Parts that are zero or below add nothing, so integer order matches date order while month
     * and day stay under 256.
     */
    public static int sortIntForDate(final int year, final int month, final int day) {
        int iDate = 0;
        if (year > 0) {
            iDate |= (year << 16);
        }
        if (month > 0) {
            iDate |= (month << 8);
        }
        if (day > 0) {
            iDate |= day;
        }
        return iDate;
    }

    /**
     * Returns 0 for a null dictionary or a missing key; a value that is not an `NSNumber` throws
     * from the cast.
     */
    private static int getInt(final NSDictionary dict, final String key) {
        if (dict == null) {
            return 0;
        }
        return dict.containsKey(key) ? ((NSNumber) dict.get(key)).intValue() : 0;
    }

    public List<AnnotatedQuad> getQuads() {
        return mQuads;
    }

    public File getFile() {
        return mFile;
    }


    /**
     * Returns bare file names, not paths, of inner thumbnails. An unlistable directory gives an
     * empty list, and any exception gives null.
     */
    public static ArrayList<String> listThumbnails(final File path) {
        try {
            String[] files = path.list();
            if (files == null)
                files = new String[]{};
            final ArrayList<String> result = new ArrayList<>();

            for (final String s : files) {
                if (s.endsWith("_thumb.jpg") && s.contains("inner")) {
                    result.add(s);
                }
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the cover named `<shot>_<index>` under `CoverPhoto` if its crop or thumbnail exists,
     * and returns the full-size path even when only the thumbnail is present. Otherwise it returns
     * the widest of the first five existing inner thumbnails, or "" when there is none.
     */
    public static String findCoverPhoto(final File path, final NSDictionary details, final ArrayList<String> thumbnails) {
        if (details != null) {
            final NSString cover = (NSString) details.get("CoverPhoto");
            if (cover != null) {
                try {
                    final String[] parts = cover.toString().split("_");
                    List<AnnotatedQuad> photos = new ArrayList<>();
                    if (AnnotatedQuad.quadsFromFile(new File(path, parts[0] + "_quads.txt"), photos, null)) {
                        // A bad index or a malformed entry throws into the catch, which falls
                        // through to the aspect-ratio search.
                        final String filename = photos.get(Integer.parseInt(parts[1])).getExtractedFile();
                        final String thumbnailFilename = photos.get(Integer.parseInt(parts[1])).getExtractedThumbFile();
                        if (FileUtils.pathExists(filename) || FileUtils.pathExists(thumbnailFilename))
                            return filename;
                    }
                } catch (final Exception ex) {
                }
            }
        }

        int count = 0;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so width and height are read without loading pixels.
        options.inJustDecodeBounds = true;
        float bestAspectRatio = 0.f;
        String coverFilename = "";
        for (int i = 0; i < thumbnails.size(); i++) {
            final String name = thumbnails.get(i);

            // The stricter `_inner_` test applies here because callers can pass any names, not
            // just the output of `listThumbnails`.
            if (name.endsWith("_thumb.jpg") && name.contains("_inner_")) {
                final File file = new File(path, name);
                if (file.exists()) {
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    final float aspectRatio = (1.f * options.outWidth / options.outHeight);
                    count++;
                    if (aspectRatio > bestAspectRatio) {
                        bestAspectRatio = aspectRatio;
                        coverFilename = file.getAbsolutePath();
                    }
                    // Only existing files count toward the limit of five, which keeps the search
                    // short on large albums.
                    if (count >= 5) {
                        break;
                    }
                }
            }
        }
        return coverFilename;
    }

    /*
    Return a photo to be used as cover photo.
    For speed reasons, this function has one ugly hack:
    It checks only the first 5 photos (if they exist), and according to that decides which one to return.
     */
    public File findCoverPhoto() {
        // Builds the candidates from the first five photos in display order, not from a directory
        // listing.
        final int n = Math.min(5, mQuads.size());
        final ArrayList<String> thumbnails = new ArrayList<>();
        try {
            for (int i = 0; i < n; i++) {
                String filename = mQuads.get(i).getExtractedThumbFile();
                // The album path is stripped so each name is relative; `new File(path, name)`
                // rejoins it in the static search.
                filename = filename.replace(mFile.getAbsolutePath(), "");
                thumbnails.add(filename);
            }
        } catch (Exception ex) {
        }
        // An empty result becomes `new File("")` when no cover is found.
        return new File(findCoverPhoto(mFile, mDetails, thumbnails));
    }

    public boolean getNeedsFixing() {
        return mNeedsFixing;
    }

    /**
     * True only when `Title` is present and is a non-empty string; the metadata argument must not
     * be null.
     */
    public static boolean hasTitle(final NSDictionary metadata) {
        if (!metadata.containsKey("Title")) {
            return false;
        }
        return (((String) metadata.get("Title").toJavaObject()).length() > 0);
    }

    /**
     * Writes atomically; any failure is swallowed.
     */
    public static void saveMetadata(final String path, final NSDictionary details) {
        try {
            FileUtils.atomicWritePlist(details, new File(path, "metadata.txt"));
        } catch (final Exception ex) {
        }
    }

    /**
     * Missing or unparsable metadata yields an empty dictionary, not null.
     */
    public static NSDictionary loadMetadata(final String path) {
        NSDictionary details = new NSDictionary();
        try {
            details = (NSDictionary) PropertyListParser.parse(new File(path, "metadata.txt"));
        } catch (final Exception ex) {
        }
        return details;
    }

    public static String getTitle(final NSDictionary metadata) {
        if (hasTitle(metadata)) {
            return (String) metadata.get("Title").toJavaObject();
        }
        return StringsLocalizer.localize("Untitled album");
    }

    /**
     * True only when `AudioLength` is a positive number; a value of any other type gives false.
     */
    public static boolean hasAudio(final NSDictionary metadata) {
        if (!metadata.containsKey("AudioLength")) {
            return false;
        }
        try {
            return (((NSNumber) metadata.get("AudioLength")).intValue() > 0);
        } catch (final Exception ex) {
            return false;
        }
    }

    public boolean hasAudio() {
        return hasAudio(mDetails);
    }

    public String getTitle() {
        return getTitle(mDetails);
    }

    /**
     * A null or empty title removes the key. The change stays in memory until `resaveMetadata` is
     * called.
     */
    public void setTitle(final String title) {
        if (title == null || title.length() == 0) {
            mDetails.remove("Title");
        } else {
            mDetails.put("Title", title);
        }
    }

    public boolean hasTitle() {
        return hasTitle(mDetails);
    }

    public File metadataFile() {
        return new File(getFile(), "metadata.txt");
    }

    public void reloadMetadata() {
        mDetails = loadMetadata(getFile().getAbsolutePath());
    }

    /**
     * Null or empty details delete `metadata.txt` instead of writing an empty plist; null is kept
     * in memory as an empty dictionary.
     */
    public boolean resaveMetadata(final NSDictionary details) {
        mDetails = details != null ? details : new NSDictionary();
        if (details == null || details.size() <= 0) {
            return FileUtils.deleteFile(metadataFile(), true);
        }
        return FileUtils.atomicWritePlist(mDetails, metadataFile());
    }

    public boolean resaveMetadata() {
        return resaveMetadata(mDetails);
    }

    /**
     * The album id is the directory's name.
     */
    public String getId() {
        return getFile().getName();
    }

    /**
     * Collects the `name` of each dictionary in `Friends`. A malformed entry ends the loop, and
     * the names gathered before it are returned.
     */
    public static List<String> getFriends(final NSDictionary metadata) {
        final List<String> result = new ArrayList<>();
        try {
            if (metadata.containsKey("Friends")) {
                final NSArray friendsJson = (NSArray) metadata.get("Friends");
                for (int i = 0; i < friendsJson.count(); i++) {
                    final NSDictionary friend = (NSDictionary) friendsJson.objectAtIndex(i);
                    result.add((String) friend.get("name").toJavaObject());
                }
            }
        } catch (final Exception ex) {
        }
        return result;
    }

    public NSDictionary metadata() {
        return mDetails;
    }

    public int fromYear() {
        return getInt(mDetails, "Year");
    }

    public int fromMonth() {
        return getInt(mDetails, "Month");
    }

    public int fromDay() {
        return getInt(mDetails, "Day");
    }

    /**
     * Writes each photo's reorder id as an XML plist array to `reorder.txt`, which
     * `getPhotosForAlbum` reads back as `<shot>_<index>` entries. It returns false for a null list
     * or on any failure.
     */
    public boolean saveReorder(final List<AnnotatedQuad> newOrder) {
        if (newOrder == null) {
            return false;
        }

        final File reorderFile = new File(mFile.getAbsolutePath(), "/reorder.txt");
        final int n = newOrder.size();

        final NSArray nsReorder = new NSArray(n);
        for (int i = 0; i < n; i++) {
            nsReorder.setValue(i, new NSString(newOrder.get(i).getReorderId()));
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean result = false;
        try {
            PropertyListParser.saveAsXML(nsReorder, out);
            // The bytes are built in memory first, so the atomic write either replaces the whole
            // file or leaves the old one.
            result = FileUtils.atomicWriteFile(out.toByteArray(), reorderFile);
        } catch (final Exception ex) {
        } finally {
            try {
                out.close();
            } catch (final Exception ex) {
            }
        }

        return result;
    }

    /**
     * The album methods poll `shouldCancel` between units of work; `onProgress` gets the stage and
     * its fraction from 0 to 1.
     */
    public interface ProgressListener {
        boolean shouldCancel();
        void onProgress(ProgressStage stage, float progress);


        enum ProgressStage {
            DETECTION,
            CROPPING,
            SAVING,
        }
    }
}
