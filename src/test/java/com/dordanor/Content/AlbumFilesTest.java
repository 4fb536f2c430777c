/*
 * Checks, with Robolectric, how the album folder's files are named, read and rewritten, starting
 * each test from a fresh install with album folders made by TestApp. Each test writes shots, whose
 * bytes are placeholder text, together with their quads files. It parses the folder with
 * Album.parseDirectory, then rewrites files through AnnotatedQuad, Album or Library and parses
 * again to see what was kept. Extracted photos and thumbnails are written as short text files,
 * since only their presence and names are checked.
 */
package com.dordanor.Content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.Quad;
import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The album folder's files as Album, AnnotatedQuad and Library read and write them: the quads
 * plist, the extracted photos' names, reorder.txt and the clean-up of extracted files.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumFilesTest {

    @Before
    public void freshInstall() throws Exception {
        // JUnit runs this before every test, so each test starts from TestApp.freshInstall rather
        // than from whatever the previous test left.
        TestApp.freshInstall(false);
    }

    private static File album() {
        // A new album folder from TestApp, made with a null title; the tests use only its path.
        return TestApp.newAlbum(null);
    }

    /**
     * Builds a quad from eight values in the order x1, y1, x2, y2, x3, y3, x4, y4; fewer than
     * eight throws ArrayIndexOutOfBoundsException.
     */
    private static Quad quad(int... corners) {
        Quad quad = new Quad();
        quad.x1 = corners[0];
        quad.y1 = corners[1];
        quad.x2 = corners[2];
        quad.y2 = corners[3];
        quad.x3 = corners[4];
        quad.y3 = corners[5];
        quad.x4 = corners[6];
        quad.y4 = corners[7];
        return quad;
    }

    /**
     * The inverse of quad(): it returns the corners in the same order, so assertArrayEquals can
     * compare a parsed photo with the array it was built from.
     */
    private static int[] corners(Quad q) {
        return new int[]{q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4, q.y4};
    }

    /** A shot (its bytes are not read here) and its quads as Core writes them. */
    private static File shot(File album, Quad... quads) throws Exception {
        // Pauses before Library names the new photo file, so back-to-back calls, such as the two
        // shots of the reorder test, are spaced apart in time.
        Thread.sleep(2);
        File shot = Library.newPhotoFile(album);
        FileUtils.storeString("shot", shot);
        // The quads file sits beside the shot, under the shot's path with .jpg replaced by
        // _quads.txt, and Album.parseDirectory reads the quads back from it.
        Quad.serializeToFile(quads, false, new File(shot.getPath().replace(".jpg", "_quads.txt")));
        return shot;
    }

    private static void touch(String path) {
        FileUtils.storeString("photo", new File(path));
    }

    private static void extract(AnnotatedQuad photo) {
        // Writes files at the photo's extracted full-size and thumbnail paths, so the photo looks
        // cropped to any check for those files.
        touch(photo.getExtractedFile());
        touch(photo.getExtractedThumbFile());
    }

    @Test
    public void quadsWrittenByCoreAndByAnnotatedQuadReadBackAndNameTheFilesLibraryMoves() throws Exception {
        File album = album();
        int[] first = {100, 110, 500, 120, 510, 400, 90, 390};
        int[] second = {600, 100, 900, 105, 905, 300, 595, 310};
        File shot = shot(album, quad(first), quad(second));
        List<AnnotatedQuad> photos = Album.parseDirectory(album).getQuads();
        assertEquals(2, photos.size());
        assertArrayEquals(first, corners(photos.get(0)));
        assertArrayEquals(second, corners(photos.get(1)));
        // The extracted name lists the corners as x1, y1, x2, y2, x4, y4, x3, y3. For the second
        // quad that gives 600-100-900-105, then 595-310 before 905-300.
        assertTrue(photos.get(1).getExtractedFile().endsWith("_inner_600-100-900-105-595-310-905-300.jpg"));

        // an edit of the second photo's bottom-left corner, saved as the app saves it
        photos.get(1).x4 = 590;
        // Rewrites the whole list into the quads file named by the edited photo; both photos come
        // from the same shot, so one file holds them.
        AnnotatedQuad.saveQuadsToFile(new File(photos.get(1).getQuadFile()), photos);
        NSDictionary saved = (NSDictionary) ((NSArray) ((NSDictionary) PropertyListParser.parse(
                new File(photos.get(1).getQuadFile()))).get("Quads")).objectAtIndex(1);
        // In the plist entry, x4 is stored under _X1 and x3 under _X2, which is why the edited 590
        // and the unchanged 905 appear under those keys.
        assertEquals(590, ((NSNumber) saved.get("_X1")).intValue());
        assertEquals(905, ((NSNumber) saved.get("_X2")).intValue());
        // Parsing again maps the keys back, so the edit survives the round trip.
        photos = Album.parseDirectory(album).getQuads();
        assertEquals(590, photos.get(1).x4);
        // Both photos need their extracted files before the move, because the moved photo's full
        // size is checked in the new album.
        extract(photos.get(0));
        extract(photos.get(1));

        File other = album();
        // Moves only the second photo; the shot and its first photo stay behind.
        assertTrue(Library.getDefault().moveQuads(Arrays.asList(photos.get(1)), other.getPath(), CloudUploader.getInstance()));
        Album moved = Album.parseDirectory(other);
        assertEquals(1, moved.getQuads().size());
        assertEquals(590, moved.getQuads().get(0).x4);
        // The full size exists at the moved photo's new extracted path, and the new album needs no
        // fixing.
        assertTrue(new File(moved.getQuads().get(0).getExtractedFile()).exists());
        assertFalse(moved.getNeedsFixing());
        assertEquals(1, Album.parseDirectory(album).getQuads().size());
        // The source album keeps the first photo and its shot file.
        assertTrue(shot.exists());
    }

    @Test
    public void photosComeInReorderTxtsOrderAndUnlistedOnesBeforeTheirShotsFirstListedPhoto() throws Exception {
        File album = album();
        // Shot A holds two photos and shot B holds one.
        shot(album, quad(0, 0, 10, 0, 10, 10, 0, 10), quad(20, 0, 30, 0, 30, 10, 20, 10));
        shot(album, quad(0, 0, 10, 0, 10, 10, 0, 10));
        Album parsed = Album.parseDirectory(album);
        List<AnnotatedQuad> photos = parsed.getQuads();
        AnnotatedQuad a0 = photos.get(0), a1 = photos.get(1), b0 = photos.get(2);
        // without reorder.txt: shot by shot, each in its quads file's order
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(a0.getInnerPhotoIndex(), a1.getInnerPhotoIndex(), b0.getInnerPhotoIndex()));

        // With all three listed, the parsed order follows reorder.txt exactly, here the reverse of
        // file order.
        parsed.saveReorder(Arrays.asList(b0, a1, a0));
        assertEquals(Arrays.asList(b0, a1, a0), Album.parseDirectory(album).getQuads());

        // Here a0 is left out. It is placed just before a1, the first listed photo from its own
        // shot, giving b0, a0, a1 instead of putting a0 at either end.
        parsed.saveReorder(Arrays.asList(b0, a1));
        assertEquals(Arrays.asList(b0, a0, a1), Album.parseDirectory(album).getQuads());
    }

    @Test
    public void parsingFlagsAPhotoMissingItsFullSizeAndDeletesExtractedFilesNoQuadNames() throws Exception {
        File album = album();
        File shot = shot(album, quad(100, 100, 400, 100, 400, 300, 100, 300), quad(500, 100, 900, 100, 900, 400, 500, 400));
        List<AnnotatedQuad> photos = Album.parseDirectory(album).getQuads();
        // Photo 0 gets all its extracted files and its second thumbnail; photo 1 gets only its
        // thumbnail, so its full size is missing.
        extract(photos.get(0));
        touch(photos.get(0).getExtractedThumb2File());
        touch(photos.get(1).getExtractedThumbFile());
        // An _inner_ name whose eight corners match neither quad of the shot.
        String stale = shot.getPath().replace(".jpg", "_inner_1-2-3-4-5-6-7-8.jpg");
        touch(stale);
        // The shot's own _thumb.jpg also sits beside it and must not be taken for a stale
        // extraction.
        touch(shot.getPath().replace(".jpg", "_thumb.jpg"));
        // Writes metadata.txt, which parsing must keep.
        Album.saveMetadata(album.getPath(), new NSDictionary());

        Album parsed = Album.parseDirectory(album);

        // Set because photo 1 has a thumbnail but no full size.
        assertTrue(parsed.getNeedsFixing());
        assertFalse(new File(stale).exists());
        // Everything named by a current quad survives, along with the shot, its thumbnail, its
        // quads file and the metadata; only the unmatched _inner_ file is gone.
        for (String kept : new String[]{photos.get(0).getExtractedFile(), photos.get(0).getExtractedThumbFile(),
                photos.get(0).getExtractedThumb2File(), photos.get(1).getExtractedThumbFile(), shot.getPath(),
                photos.get(0).getShotThumbFile(), photos.get(0).getQuadFile(), new File(album, "metadata.txt").getPath()}) {
            assertTrue(kept, new File(kept).exists());
        }

        // once the missing full size is there, the album needs no fixing
        touch(photos.get(1).getExtractedFile());
        assertFalse(Album.parseDirectory(album).getNeedsFixing());
    }
}
