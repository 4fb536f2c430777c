/*
 * Models a four-cornered region of a photo that carries a rotation, a color adjustment, a color
 * deviation and free-form metadata, and stores lists of these regions in a plist. quadsFromFile
 * reads the "Quads" array from a "_quads.txt" file and builds one quad per entry. Each quad is
 * tied to the ".jpg" shot found by removing that suffix, and all quads from one file share a
 * single color deviation object. serializeQuads writes the quads back into a root dictionary.
 * saveQuadsToFile re-reads the file first, so other top-level keys are kept. Every derived path,
 * and equals and hashCode, read mShotFile, so setShotFile must be called before any of them.
 */
package com.dordanor.Content;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dordanor.Application;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Core.FileUtils;
import com.dordanor.Core.Quad;

import java.io.File;
import java.util.List;

public class AnnotatedQuad extends Quad implements Cloneable {

	private NSDictionary mInfo;

	public NSDictionary getMetadata() {
		if (mInfo == null) {
			mInfo = new NSDictionary();
		}
		return mInfo;
	}
	
	public void setMetadata(NSDictionary d) {
		mInfo = d;
	}
	
	/**
	 * Reuses the given dictionary, or a new one when it is null, and replaces its "Quads" key. An
	 * empty list removes that key and does not add it back. Corner x3/y3 is written as _X2/_Y2 and
	 * x4/y4 as _X1/_Y1. Any exception returns null.
	 */
	public static NSDictionary serializeQuads(NSDictionary plist, List<AnnotatedQuad> quads) {
		try {
			NSDictionary root;
			if (plist == null) {
				root = new NSDictionary();
			} else {
				root = plist;
			}
			root.remove("Quads");
			NSArray quadsArray = new NSArray(quads.size());
			for (int i=0; i<quads.size(); i++) {
				AnnotatedQuad quad = quads.get(i);
				NSDictionary q = new NSDictionary();
				q.put("X1", new NSNumber(quad.x1));
				q.put("Y1", new NSNumber(quad.y1));
				q.put("X2", new NSNumber(quad.x2));
				q.put("Y2", new NSNumber(quad.y2));
				q.put("_X2", new NSNumber(quad.x3));
				q.put("_Y2", new NSNumber(quad.y3));
				q.put("_X1", new NSNumber(quad.x4));
				q.put("_Y1", new NSNumber(quad.y4));
				int minX = Math.min(Math.min(quad.x1, quad.x2), Math.min(quad.x3, quad.x4));
				int minY = Math.min(Math.min(quad.y1, quad.y2), Math.min(quad.y3, quad.y4));
				int maxX = Math.max(Math.max(quad.x1, quad.x2), Math.max(quad.x3, quad.x4));
				int maxY = Math.max(Math.max(quad.y1, quad.y2), Math.max(quad.y3, quad.y4));
				
				// Bound is the origin followed by width and height. For example, corners (10,20),
				// (50,20), (50,80) and (10,80) give "{{10, 20}, {40, 60}}".
				q.put("Bound", String.format("{{%d, %d}, {%d, %d}}", minX, minY, maxX-minX, maxY-minY));
				if (quad.mRotation != null) {
					q.put("Rotation", new NSNumber(quad.mRotation.toString()));
				}
				// The optional keys Rotation, ColorAdjust and Info are written only when set,
				// which matches the null checks quadsFromFile makes when loading.
				if (quad.mColorAdjuster != null) {
					q.put("ColorAdjust", quad.mColorAdjuster.toNSDictionary());
				}
				if (quad.mInfo != null) {
					q.put("Info", quad.mInfo);
				}
				quadsArray.setValue(i, q);
			}
			if (quadsArray.count() > 0) {
				root.put("Quads", quadsArray);
			}
			return root;
		} catch (Exception e) {
			Log.d("QuadDebug", e.toString());
		}
		return null;
	}
	
	/**
	 * A missing or unreadable file leaves root null, so the quads are written into a fresh
	 * dictionary.
	 */
	public static void saveQuadsToFile(File file, List<AnnotatedQuad> quads) {
		NSDictionary root = null;
		try {
			root = (NSDictionary)PropertyListParser.parse(file);
		} catch (Exception e) {
		}
		NSDictionary saved = serializeQuads(root, quads);
		FileUtils.atomicWritePlist(saved, file);
	}

	/**
	 * Returns false when there is no "Quads" array or any parse or cast throws. Quads added before
	 * the failure stay in outList. A caller-supplied colorDiff is filled in place. A null one is
	 * replaced only locally, so the caller never sees it.
	 */
	public static boolean quadsFromFile(File file, List<AnnotatedQuad> outList, ColorAdjuster.RGBAColor colorDiff) {
		try {
			NSDictionary plist = (NSDictionary)PropertyListParser.parse(file);
			NSArray quadsArray = (NSArray)plist.get("Quads");
			if (quadsArray == null) {
				return false;
			}
			NSObject[] objects = quadsArray.getArray();
			
			// Extract the 'ColorDeviation' value (create a default one if none given)
			if (colorDiff == null) colorDiff = new ColorAdjuster.RGBAColor();
			// All four keys R, G, B and A must be present. A missing one throws, and the whole
			// load then returns false.
			if (plist.get("ColorDeviation") != null) {
				NSDictionary colorDiffD = (NSDictionary)plist.get("ColorDeviation");
				colorDiff.r = ((NSNumber)colorDiffD.get("R")).doubleValue();
				colorDiff.g = ((NSNumber)colorDiffD.get("G")).doubleValue();
				colorDiff.b = ((NSNumber)colorDiffD.get("B")).doubleValue();
				colorDiff.a = ((NSNumber)colorDiffD.get("A")).doubleValue();
			}
				
			// Set extracted quads
			String shotFile = shotPathFromQuadPath(file.getAbsolutePath()) + ".jpg";
			// Maps, for example, "/a/b/IMG_1_quads.txt" to "/a/b/IMG_1.jpg".
			File shot = new File(shotFile);
			for (int i=0; i<objects.length; i++) {
				AnnotatedQuad quad = new AnnotatedQuad();
				NSDictionary d = (NSDictionary)objects[i];
				quad.setNSDictionary(d);
				quad.setShotFile(shot);
				// The index is the position in the stored array. getReorderId builds on it, so the
				// ID keeps pointing at the same entry after the list is reordered.
				quad.setInnerPhotoIndex(i);
				quad.setColorDeviation(colorDiff);
				if (d.get("Rotation") != null) {
					int rotation = ((NSNumber)d.get("Rotation")).intValue();
					quad.setRotation(rotation);
				}
				NSDictionary colorAdjustD = (NSDictionary)d.get("ColorAdjust");
				if (colorAdjustD != null) {
					ColorAdjuster colorAdjust = new ColorAdjuster();
					try {
						// A failed load is ignored, and the adjuster is still attached with
						// whatever state it reached.
						colorAdjust.loadFromNSDictionary(colorAdjustD);
					} catch (Exception e) {}
					quad.setColorAdjuster(colorAdjust);
				}
				if (d.get("Info") != null) {
					quad.mInfo = (NSDictionary)d.get("Info");
				}
				outList.add(quad);
			}
			
			return true;
		} catch (Exception e) {
			Log.e("PLIST", e.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Returns 0 for a missing file, a missing "Quads" key or any parse error.
	 */
	public static int countQuadsInFile(File file) {
		try {
			NSDictionary plist = (NSDictionary)PropertyListParser.parse(file);
			NSArray quadsArray = (NSArray)plist.get("Quads");
			NSObject[] objects = quadsArray.getArray();
			return objects.length;
		} catch (Exception e) {
		}
		return 0;
	}
	
	public static String shotPathFromQuadPath(String quadPath) {
		// If the path lacks "_quads.txt", lastIndexOf returns -1 and substring throws.
		return quadPath.substring(0, quadPath.lastIndexOf("_quads.txt"));
	}
	
	private File mShotFile;
	
	protected String mExtractedFile;
	/**
	 * Null means no rotation was set. In that case getIntRotation returns 0 and serializeQuads
	 * omits the key.
	 */
	private Object mRotation; // Integer
	private ColorAdjuster mColorAdjuster;
	private ColorAdjuster.RGBAColor mColorDeviation;
	private int mInnerPhotoIndex;
	
	public File getShotFile() {
		return mShotFile;
	}
	
	public void setShotFile(File shotFile) {
		mShotFile = shotFile;
		// The cached extracted path is built from the shot path, so it must be recomputed for the
		// new shot.
		mExtractedFile = null;
	}

	public String getShotThumbFile() {
		return getFilePrefix() + "_thumb.jpg";
	}
	
	public String getQuadFile() {
		return getFilePrefix() + "_quads.txt";
	}
	
	public String getExtractedFile() {
		// The result is computed once and cached until setShotFile clears it.
		if (mExtractedFile == null) mExtractedFile = getFilePrefix() + getExtractedShotSuffix() + ".jpg";
		return mExtractedFile;
	}

	public String getExtractedThumbFile() {
		return getFilePrefix() + getExtractedShotSuffix() + "_thumb.jpg";
	}
	
	public String getExtractedThumb2File() {
		return getFilePrefix() + getExtractedShotSuffix() + "_thumb2.jpg";
	}
	
	public int getIntRotation() {
		if (mRotation == null) {
			return 0;
		}
		return (Integer)mRotation; 
	}
	
	public Object getRotation() {
		return mRotation; 
	}
	
	public void setRotation(int rotation) {
		this.mRotation = rotation;
	}

	public void setColorAdjuster(ColorAdjuster adjuster) {
		mColorAdjuster = adjuster;
	}
	
	/**
	 * Without a stored adjuster, each call builds a new one that uses the application's default
	 * tint level. In both cases AutoTint is overwritten with the current deviation, so a stored
	 * adjuster is changed in place.
	 */
	public ColorAdjuster getColorAdjuster() {
		// Create new tint adjuster if none specified
		ColorAdjuster adjuster = mColorAdjuster;		
		if (adjuster == null)
		{
			adjuster = new ColorAdjuster();
			adjuster.AutoTintLevel = Application.get().defaultAutoTintLevel();
		}

		adjuster.AutoTint = getColorDeviation();
		return adjuster;
	}
	
	public ColorAdjuster.RGBAColor getColorDeviation() {
		return mColorDeviation;
	}
	
	public void setColorDeviation(ColorAdjuster.RGBAColor colorDiff) {
		mColorDeviation = colorDiff;
	}
	
	// A photo index in the original file, ignoring any afterwards reordering
	public int getInnerPhotoIndex() {
		return mInnerPhotoIndex;
	}
	
	public void setInnerPhotoIndex(int index) {
		mInnerPhotoIndex = index;
	}
	
	@Override
	public AnnotatedQuad clone() {
		try {
			AnnotatedQuad cloned = (AnnotatedQuad)super.clone();
			// super.clone is shallow, so the shared deviation is copied and edits on the clone do
			// not reach the original. mColorAdjuster and mInfo stay shared. Any exception yields
			// null.
			if (cloned.mColorDeviation == mColorDeviation && mColorDeviation != null) cloned.mColorDeviation = mColorDeviation.clone();
			return cloned;
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof AnnotatedQuad) {
			// Two quads are equal when their extracted image paths match, regardless of corners or
			// rotation.
			return ((AnnotatedQuad)other).getExtractedFile().equals(getExtractedFile());
		}
		return super.equals(other);
	}
	
	@Override
	public int hashCode() {
		// Uses the same key as equals, so equal quads hash alike in sets and maps.
		return getExtractedFile().hashCode();
	}
	
	private String getFilePrefix() {
		return FileUtils.removeExtension(mShotFile.getAbsolutePath());
	}
	
	public String getAlbumId() {
		return getAlbumFile().getName();
	}	

	public File getAlbumFile() {
		return mShotFile.getParentFile();
	}

	public String getReorderId() {
		// For example, shot "IMG_1.jpg" with index 2 gives "IMG_1_2".
		return FileUtils.removeExtension(getShotFile().getName()) + "_" + getInnerPhotoIndex();
	}
	
	/**
	 * Sets the corners and a new RGBAColor deviation but no shot file, so setShotFile must be
	 * called before any path getter, equals or hashCode.
	 */
	public static AnnotatedQuad fromPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		AnnotatedQuad quad = new AnnotatedQuad();
		quad.x1 = x1;
		quad.y1 = y1;
		quad.x2 = x2;
		quad.y2 = y2;
		quad.x3 = x3;
		quad.y3 = y3;
		quad.x4 = x4;
		quad.y4 = y4;
		quad.setColorDeviation(new ColorAdjuster.RGBAColor());
		return quad;
	}
}
