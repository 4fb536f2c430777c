/*
 * Manages the app's on-disk photo library. The private constructor of the single default instance
 * picks the library directory once, and every other method works on the files under it. Album
 * folders named with the "album_" prefix are listed, sorted, merged or measured, and new album and
 * photo names come from millisecond timestamps. moveQuads and deletePhotos rewrite each shot's
 * plist quads file and its related images, and moveQuads asks the CloudUploader to copy files that
 * are missing locally. User preferences are cached per uid, and plist objects can be converted to
 * JSON.
 */
package com.dordanor.Content;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import com.dd.plist.Base64;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.iOSTime;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Library {
	private static final File EXTERNAL_LIB_DIR_LEGACY = new File(Environment.getExternalStorageDirectory(), Application.get().getUnLocalizedName());

	private static final String ALBUM_PREFIX = "album_";
	private static final String PHOTO_PREFIX = "Photo";
	
	private static Library sDefaultLibrary = new Library(null);
	
	public static Library getDefault() {
		return sDefaultLibrary;
	}
	
	/**
	 * Tries to rename the legacy folder into the app-specific external folder. If the legacy
	 * folder still exists afterwards, the rename did not happen and the legacy path stays in use.
	 * Without an app-specific folder, the legacy path is used directly.
	 */
	private Library(Context c) {
		File d, d2;
		if (c == null)
			c = Application.get();
		if ((d2 = c.getExternalFilesDir(null)) != null)
		{
			d = new File(d2, Application.get().getUnLocalizedName());
			File legacyLibDir = EXTERNAL_LIB_DIR_LEGACY;
			legacyLibDir.renameTo(d);
			if(legacyLibDir.exists())
			{
				d = legacyLibDir;
			}
		}
		else
		{
			d = EXTERNAL_LIB_DIR_LEGACY;
		}
		d.mkdirs();
		
		// Prevent media scanner from crawling our library
		try { (new File(d, ".nomedia")).createNewFile(); } catch (Exception e) {}
				
		mPath = d.getAbsolutePath();
	}
	
	/**
	 * Builds a new File on each call from the path fixed at construction.
	 */
	public File getPath() { return new File(mPath); }
	
	private final String mPath;

	/**
	 * Holds one UserPrefs per uid, created on first request. A null uid is a valid key and gives
	 * the default preferences.
	 */
	private final Map<String, UserPrefs> mPrefs = new HashMap<String, UserPrefs>();
	/**
	 * Set to the number of albums each time listAlbums succeeds, and reset to 0 whenever the
	 * directory cannot be listed.
	 */
	private int mCachedAlbumCount = 0;
	
	public UserPrefs getUserPrefs(String uid) {
		// Locking on the library means concurrent callers asking for the same uid get one shared
		// UserPrefs instance.
		synchronized (this) {
			UserPrefs p = mPrefs.get(uid);
			if (p == null) {
				p = new UserPrefs(this, uid);
				mPrefs.put(uid, p);				
			}
			
			return p;
		}
	}
	
	public UserPrefs getUserPrefs() {
		return getUserPrefs(null);
	}
	
	public static UserPrefs getDefaultUserPrefs() {
		return getDefaultUserPrefs(null);
	}
	
	public static UserPrefs getDefaultUserPrefs(String uid) {
		return Library.getDefault().getUserPrefs(uid);
	}
	
	public static UserPrefs getABTestsPrefs() {
		return Library.getDefaultUserPrefs("ABTests");
	}
		
	/**
	 * Stores the PublishAll mode (1: every photo is submitted to Discover) that
	 * CloudUploader.getPublishAll reads.
	 */
	public void publishAll(int mode) {
		getUserPrefs(CloudUploader.PREFS_NAMESPACE).put("PublishAll", mode);
	}

	/**
	 * Adds up the sizes of the entries directly inside each album folder, without recursing into
	 * subfolders. Any exception stops the scan and returns the sum counted so far.
	 */
	public long calcCloudOnlyStorageSaving()
	{
		File[] albums;
		long size = 0;
		try
		{
			albums = Library.getDefault().listAlbums(false);
			if (albums != null)
				for (int i = 0; i < albums.length; i++)
				{
					File[] photos = albums[i].listFiles();
					if (photos != null)
					{
						for (int j = 0; j < photos.length; j++)
						{
							size += photos[j].length();
						}
					}
				}
		}
		catch (Exception e) {}
		
		return size;
	}
	
	/**
	 * The album list is read again after the empty albums are deleted, so only surviving albums
	 * are merged. Every file in the second and later albums is renamed into the first listed
	 * album, and then each source folder is deleted. The first album is whichever the unsorted
	 * listing returns first.
	 */
	public void mergeToOneAlbum()
	{
		 // Delete albums with no thumbnails
	        final File[] albums_toDelete = listAlbums(false);
	        for (File file : albums_toDelete){
	        	if(Album.listThumbnails(file).size() == 0)
	        	{
					FileUtils.deleteFile(file,true);
	        	}
	        }
		File[] albums = listAlbums(false);
		if(albums.length > 1)
		{
			File dest = albums[0];
			for (int i = 1; i < albums.length; i++) {
				File source = albums[i];
				for (File p : source.listFiles())
				{
					p.renameTo(new File(dest.getAbsolutePath(), p.getName()));
				}
				
				FileUtils.deleteFile(source, true);
			}
		}
	} 
	
	/**
	 * Skips folders whose names contain ".deleted", which only listDeletedAlbums returns. Returns
	 * null when the library directory cannot be listed.
	 */
	public File[] listAlbumFiles()
	{
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(ALBUM_PREFIX) && !filename.contains(".deleted");
			}
		};
		File[] files = getPath().listFiles(filter);
		
		if (files == null)
		{
			// Nothing could be listed, so reset the cached album count.
			mCachedAlbumCount = 0;
		}
		return files;
	}
	/**
	 * Never returns null; a listing failure gives an empty array. The folders are wrapped in Album
	 * objects so they can be sorted by title or date, then unwrapped back to files.
	 */
	public File[] listAlbums(boolean sort) 
	{
		File[] files = listAlbumFiles();
		if (files == null)
		{
			// Nothing could be listed, so reset the cached album count.
			mCachedAlbumCount = 0;
			return new File[0];
		}
		
		final List<Album> albums = new ArrayList<Album>(files.length);
		for (File f : files)
			albums.add(new Album(null, f, false));
		
		if (sort)
			sortAlbums(albums, getSortMethod());
		
		File[] albumFiles = new File[albums.size()];
		for (int i = 0; i < albums.size(); i++)
			albumFiles[i] = albums.get(i).getFile();
		
		mCachedAlbumCount = albumFiles.length;
		
		return albumFiles;
	}

	/**
	 * SORT_NAME orders titles case-insensitively. SORT_YEAR puts the newest first by year, then
	 * month, then day: an album from 2020 against one from 2018 gives 2018 - 2020 = -2, so the
	 * 2020 album comes first. Ties, and any other sort method, fall back to album id in descending
	 * order.
	 */
	public void sortAlbums(List<Album> albums, UserPrefs.SortMethod sortMethod) 
	{	
		Comparator<Album> comparator1 = null;
		switch (sortMethod) {
		case SORT_NAME:
		{
			//sort alphabetically by album title
			comparator1 = new Comparator<Album>() {
				public int compare(Album a1, Album a2)
				{
					return	a1.getTitle().compareToIgnoreCase(a2.getTitle());
				}
			};
			break;
		}
		case SORT_YEAR:
		{
			comparator1 = new Comparator<Album>() {
				public int compare(Album a1, Album a2)
				{
					int diff = a2.fromYear() - a1.fromYear();
					if (diff == 0)
						diff = a2.fromMonth() - a1.fromMonth();
					if (diff == 0)
						diff = a2.fromDay() - a1.fromDay();
					return diff;
				}
			};
			break;
		}
		default:
			break;
		}
		
		final Comparator<Album> comparator = comparator1;
		
		Collections.sort(albums,new Comparator<Album>() {
			public int compare(Album f1, Album f2) {
					int result = 0;
					if (comparator != null)
						result = comparator.compare(f1, f2);
					
					if (result == 0)
					{
						result = f2.getId().compareTo(f1.getId());
						
					}
					return result;
						
				}
		});
		
	}
	
	public UserPrefs.SortMethod getSortMethod() {
		// The sort method is stored as the enum ordinal, with SORT_YEAR as the default.
		int intValue = Library.getDefaultUserPrefs().getInt("AlbumsSort", UserPrefs.SortMethod.SORT_YEAR.ordinal());
		return UserPrefs.SortMethod.values()[intValue];
	}
	
	public File[] listDeletedAlbums() {
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(ALBUM_PREFIX) && filename.contains(".deleted");
			}
		};
		
		return getPath().listFiles(filter);
	}

	public File newAlbumFile() {
		// Names the folder "album_" plus the current millisecond timestamp, so two calls within
		// the same millisecond give the same name.
		return new File(mPath, ALBUM_PREFIX + iOSTime.getTimestampMillis());
	}
	
	/**
	 * Trailing slashes are removed before the last segment is taken, so "a/b/" gives "b"; a path
	 * with no slash comes back as it is.
	 */
	String lastPathComponent(String path) {
		if (!path.contains("/")) 
			return path;
		while(path.endsWith("/")) {
			path = path.substring(0,path.length()-1);
		}
		
		return path.substring(path.lastIndexOf('/')+1,path.length());
				
	}
	
	/**
	 * Copies the requested extracted quads, with their shots, into destAlbum and updates the
	 * source quads files to keep only the quads left behind. First it collects, per source album
	 * folder, the local files that are missing. If any are missing, the cloud is checked, and the
	 * method returns false when the returned list for any album is shorter than the one requested.
	 * A false return can come after earlier shots have already been written.
	 */
	public boolean moveQuads(List<AnnotatedQuad> quads, String destAlbum, final CloudUploader cloudUploader)
	{
		ArrayList<Pair<String,String>> uniqueSrcAlbumAndNames = new ArrayList<Pair<String,String>>();
		
		// Keyed by the shot's parent folder path; the values are bare file names, with each shot
		// name added once.
		HashMap<String,ArrayList<String>> missingCloudFilesPerAlbum = new HashMap<String, ArrayList<String>>();
		for(int i=0;i<quads.size();i++)
		{
			String originalPath = quads.get(i).getShotFile().getPath();
			String originalName = quads.get(i).getShotFile().getName().replace(".jpg","");
			String quadFileName = quads.get(i).getExtractedFile();
			String currentAlbum = quads.get(i).getShotFile().getParent();
			if(!new File(quadFileName).exists())
			{
				if(!missingCloudFilesPerAlbum.containsKey(currentAlbum))
				{
					missingCloudFilesPerAlbum.put(currentAlbum,new ArrayList<String>());
				}
				missingCloudFilesPerAlbum.get(currentAlbum).add(lastPathComponent(quadFileName));
			}

			if(!new File(originalPath).exists()){
				if(!missingCloudFilesPerAlbum.containsKey(currentAlbum))
				{
					missingCloudFilesPerAlbum.put(currentAlbum,new ArrayList<String>());
				}
				String imgName = lastPathComponent(originalPath);
				if(!missingCloudFilesPerAlbum.get(currentAlbum).contains(imgName)) {
					missingCloudFilesPerAlbum.get(currentAlbum).add(imgName);
				}
			}
			Pair<String,String> currentPair = new Pair<String,String>(currentAlbum,originalName);
			if(!uniqueSrcAlbumAndNames.contains(currentPair))
			{
				uniqueSrcAlbumAndNames.add(currentPair);
			}
			
		}
		
		
		// Each unique shot becomes "Photo" plus this value plus its index, so the shots moved in
		// one call get consecutive names.
		long prefix = (long)(iOSTime.getTimestampDouble()*1000);
		
		if(missingCloudFilesPerAlbum.size() > 0) {
			boolean isExistsonS3 = true;
			for(String key : missingCloudFilesPerAlbum.keySet())
			{
				ArrayList<String> badFiles = cloudUploader.filesExistsOnS3(missingCloudFilesPerAlbum.get(key), lastPathComponent(key));
				if(badFiles.size() < missingCloudFilesPerAlbum.get(key).size())
				{
					isExistsonS3 = false;
					break;
				}
			}
			
			if(!isExistsonS3)
			{
				return  false;
			}
		}
		for(int i=0;i<uniqueSrcAlbumAndNames.size();i++)
		{
			String uniqName = uniqueSrcAlbumAndNames.get(i).second;
			String albumPath = uniqueSrcAlbumAndNames.get(i).first;
			String newName = String.format("%s%d",PHOTO_PREFIX,prefix+i);
			
			
			NSDictionary previousDict = null;
			try {		
				final String quadsFile= String.format("%s_quads.txt", uniqName);
				previousDict = (NSDictionary) PropertyListParser.parse(new File(albumPath, quadsFile));
			}
			catch (Exception e) { return false; }
			
			NSArray oldQuads = (NSArray)previousDict.get("Quads");
			// newQuads ends up holding the quads that stay in the source, and oldQuads2 the quads
			// that move; both start as full copies.
			NSArray newQuads = new NSArray(oldQuads.count()); // new var will include the remaining quads after the move
			NSArray oldQuads2 = new NSArray(oldQuads.count());
			
			for (int j=0; j<oldQuads.count(); j++)
			{	
				newQuads.setValue(j, oldQuads.objectAtIndex(j)); // new var will include the remaining quads after the move
				oldQuads2.setValue(j, oldQuads.objectAtIndex(j));
			}
			ArrayList<String> filesTypes = new ArrayList<String>();
			
			filesTypes.add("%s.jpg");
			filesTypes.add("%s_quads.txt");
			filesTypes.add("%s_potential_quads.txt");
			filesTypes.add("%s_GT.txt");
			filesTypes.add("%s_thumb.jpg");
			
			// The loop runs backwards so that removing index k leaves the indexes still to be
			// visited unchanged.
			for (int k=oldQuads2.count()-1;k>=0;k--){

				NSDictionary quad1 = (NSDictionary)oldQuads2.objectAtIndex(k);
				// The leading "%s" is kept as a placeholder, so the same pattern can later be
				// formatted with either the source or the destination shot name.
				String tmpName = String.format("%s_inner_%s-%s-%s-%s-%s-%s-%s-%s", "%s", quad1.get("X1").toString(), quad1.get("Y1").toString(), quad1.get("X2").toString(), quad1.get("Y2").toString(), quad1.get("_X1").toString(), quad1.get("_Y1").toString(), quad1.get("_X2").toString(), quad1.get("_Y2").toString());
				
				int count = 0;
				for (int l=0;l<quads.size();l++)
				{
					// check if current needs to be moved
					if ((quads.get(l).getShotFile().getName().replace(".jpg","").equalsIgnoreCase(uniqName)) && (lastPathComponent(quads.get(l).getExtractedFile()).replace(".jpg","").equalsIgnoreCase(String.format(tmpName, uniqName))))
						
					{
						count = 1;
					}
				}
				
				if (count == 0)
				{
					oldQuads2.remove(k);
				}
				else
				{
					newQuads.remove(k);
					
					// Moved quads also bring along their inner image and both thumbnails.
					filesTypes.add(tmpName +".jpg");
					filesTypes.add(tmpName+ "_thumb.jpg");
					filesTypes.add(tmpName+ "_thumb2.jpg");
				}
			}
			
			ExecutorService execService = Executors.newFixedThreadPool(4);
			
			for (final String type : filesTypes){
				
				String destFileName = String.format(type, newName);
				File destFile = new File(destAlbum, destFileName);
				String srcFileName = String.format(type, uniqName);					
				File srcFile = new File(albumPath, srcFileName);
				// Files present locally are copied right away, and a failed copy aborts the move.
				// Files missing locally are copied in the cloud as "folderName/fileName" on a pool
				// of four threads.
				if(srcFile.exists()){
					if(!FileUtils.copyFile(srcFile, destFile))
					{
						execService.shutdown();
						return false;
					}
				}
				else
				{
					final String copySource = srcFile.getParentFile().getName() + "/" + srcFile.getName();
					final String copyTo = destFile.getParentFile().getName()+ "/" +destFile.getName();
					
					execService.execute(new Runnable() {
						
						@Override
						public void run() {
							cloudUploader.copyFile(copySource, copyTo);
							
						}
					});
					
				}
			}
			try {
				execService.shutdown();
				// Waits up to three minutes for the cloud copies to finish before the quads files
				// are written.
				execService.awaitTermination(3, TimeUnit.MINUTES);
				
				previousDict.put("Quads",oldQuads2);
				String destQuadsFileName = String.format("%s_quads.txt", newName);
				// This overwrites the _quads.txt copied earlier, so the destination lists only the
				// moved quads.
				PropertyListParser.saveAsXML(previousDict,new File(destAlbum,destQuadsFileName));
				
				previousDict.put("Quads",newQuads);
				if (newQuads.count()==0) // if there is a remaining quad dont delete shot
					previousDict.put("Moved", new NSNumber(true));
				String srcQuadsFileName = String.format("%s_quads.txt",uniqName);
				PropertyListParser.saveAsXML(previousDict,new File(albumPath,srcQuadsFileName));
			}
			catch (Exception e) {
				return false;
			}
			
			// When no quads remain, the source shot and its thumbnail are deleted, and the source
			// quads file has already been marked Moved.
			if (newQuads.count()==0)
			{
				// Delete shot and thumb
				{
					String origShotFileName = uniqName + ".jpg";				
					File origShotFile = new File (albumPath, origShotFileName);
					FileUtils.deleteFile(origShotFile, true);
				
					String origThumbFileName = uniqName + "_thumb.jpg";				
					File origThumbFile = new File(albumPath, origThumbFileName);
					FileUtils.deleteFile(origThumbFile, true);				
				}
			}		
						
		}
		return true;
	}
	
	/**
	 * Groups the quads by the absolute path of their shot. Each group's quads file is read, the
	 * listed quads are removed using AnnotatedQuad equality, and the file is saved. Only the quads
	 * files are rewritten here.
	 */
	public static void deletePhotos(List<AnnotatedQuad> toDelete) 
	{
		Map<String, List<AnnotatedQuad>> shotToQuads = new HashMap<String, List<AnnotatedQuad>>();
		
		for (AnnotatedQuad q : toDelete) 
		{
			File file = q.getShotFile();
			String path = file.getAbsolutePath();
			
			if (shotToQuads.get(path) == null)
				shotToQuads.put(path, new LinkedList<AnnotatedQuad>());

			List<AnnotatedQuad> quads = shotToQuads.get(path);
			quads.add(q);
		}
				
		for (String shotPath : shotToQuads.keySet()) 
		{
			List<AnnotatedQuad> quads = shotToQuads.get(shotPath);
			
			// Every quad in a group shares one shot, so the first quad's quads file stands for the
			// whole group.
			String quadsFilePath = quads.get(0).getQuadFile();
			File quadsFile = new File(quadsFilePath);
			List<AnnotatedQuad> allQuads = new ArrayList<AnnotatedQuad>();
			AnnotatedQuad.quadsFromFile(quadsFile,allQuads,null);
			
			for (AnnotatedQuad q : quads) 
			{
				allQuads.remove(q);
			}
			
			AnnotatedQuad.saveQuadsToFile(quadsFile,allQuads);
		}
	}

	public static File newPhotoFile(File albumFile) {
		return new File(albumFile, newPhotoId() + ".jpg");
	}

	public static String getAlbumId(File album) {
		String name = album.getName();
		
		if (!name.startsWith(ALBUM_PREFIX))
			return null;
		
		return name.substring(ALBUM_PREFIX.length());
	}
	
	/**
	 * Returns 0 when the name lacks the prefix or is not numeric. Example: "album_978307200500"
	 * gives 978307200500 - 978307200000 = 500, while "album_42" stays 42.
	 */
	public static long getAlbumNumericId(File album) {
		try
		{
			long l = Long.parseLong(getAlbumId(album));
			if (l > 978307200000L) // a value larger than 2001-01-01 00:00:00
				l -= 978307200000L;	
			return l;
		}
		catch (Exception e) {
			return 0;
		}
	}
		
	public static String newPhotoId() {
		return PHOTO_PREFIX + iOSTime.getTimestampMillis();
	}
	
	/**
	 * Removes any directory part, then "photo" in any case and the extensions, and parses what
	 * remains. For example, "dir/Photo978307201000.jpg" gives 1000. Returns -1 when parsing fails.
	 */
	public static double getPhotoId(String fileName) {
		try
		{
			// substring after last dir
			final int lastDir = fileName.lastIndexOf("/");
			if (lastDir > 0)
				fileName = fileName.substring(lastDir + 1);
			double l = Double.parseDouble(fileName.toLowerCase().replaceAll(PHOTO_PREFIX.toLowerCase(), "").replaceAll(".jpg", "").replaceAll(".jpeg", ""));
			if (l > 978307200000L) // a value larger than 2001-01-01 00:00:00
				l -= 978307200000L;
			return l;
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Converts recursively: arrays and sets become JSONArray and dictionaries become JSONObject.
	 * Data and UID values become Base64 strings, and dates become doubles through iOSTime.
	 * Dictionary or set entries that throw during conversion are left out.
	 */
	public static Object NSObjectToJSON(NSObject object) {

		if (object instanceof NSArray) {
			JSONArray arr = new JSONArray();
			NSObject[] values = ((NSArray) object).getArray();
			for (NSObject o : values) {
				Object jo = NSObjectToJSON(o);
				arr.put(jo);
			}
			return arr;
		}
		else if (object instanceof NSDictionary) {
			JSONObject jobj = new JSONObject();
			for (String key : ((NSDictionary) object).keySet()) {
				try {
					Object jo = NSObjectToJSON(((NSDictionary) object).get(key));
					jobj.put(key, jo);
				} catch (Exception e) {
				}
			}
			return jobj;
		}
		else if (object instanceof NSSet) {
			JSONArray arr = new JSONArray();
			Iterator<NSObject> iterator = ((NSSet) object).objectIterator();

			while (iterator.hasNext())
				try {
					arr.put(NSObjectToJSON(iterator.next()));
				} catch (Exception e) {
				}
			return arr;
		}
		else if (object instanceof NSData)
			return Base64.encodeBytes(((NSData) object).bytes());
		
		else if (object instanceof NSDate)
			return iOSTime.dateToDouble(((NSDate) object).getDate());
		
		else if (object instanceof UID)
			return Base64.encodeBytes(((UID) object).getBytes());
		
		return object.toJavaObject();
	}
}
