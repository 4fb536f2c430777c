/*
 * Builds photo collages: layouts read from the collages.json asset are sorted by cell count, one
 * is chosen for the number of photos, and its cells are computed, paired with photos by aspect
 * ratio, cropped around detected faces and drawn onto a white bitmap with a watermark strip, which
 * is saved as a JPEG in the external cache. The static entry points show a photo picker, download
 * the chosen files through CloudUploader behind a loading screen, render on a new worker thread,
 * and then, on the main looper, close the loading screen and push a share screen for the result.
 * Each CollageController loads its layouts in its constructor, so createCollage can be called
 * right after construction.
 */
package com.dordanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.MultiSelect.AllAlbumsMultiSelectController;
import com.dordanor.SingleShot.ShareSinglePhotoController;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageController extends Controller {
	/**
	 * Bounds handed to the picker in makeCollage and shown in its prompt text.
	 */
	public static final int MIN_PHOTOS = 2;
    public static final int MAX_PHOTOS = 6;

	private static class RatioDiffHolder{
		private float ratioDiff;
		private Pair<Integer,Integer> cell;
		private String photo;

		@Override
		public String toString() {
			return ratioDiff + " / " + cell + " / " + photo;
		}
	};

	/**
	 * Wraps one layout JSON object with an optional orientation name and a lines array; each line
	 * holds a size percent and a cells array of percents. In LANDSCAPE the lines are rows spanning
	 * the full width, and in PORTRAIT they are columns spanning the full height.
	 */
	private static class Layout
	{
		private JSONObject mObject;
		private String mWatermark;
		private Orientation mOrientation;

		{
			// Default watermark asset. When createCollage is given a path it replaces this one,
			// and the change stays on this Layout object for later renders by the same controller.
			mWatermark  = "created_with_dordanor.png";
		}

		private static Layout fromJson(JSONObject theObject){
			Layout aLayout = new Layout();
			// A missing orientation means LANDSCAPE; a name that is not an Orientation constant
			// makes valueOf throw, and loadLayouts catches that.
			aLayout.mOrientation = Orientation.valueOf(theObject.optString("orientation", Orientation.LANDSCAPE.name()));
			aLayout.mObject = theObject;
			return aLayout;
		}

		/**
		 * Sums the cells over all lines, so lines with 1 and 2 cells give 3; any JSON error yields
		 * 0.
		 */
		public int getPhotosCount() {
			try {
				JSONArray aLines = mObject.getJSONArray("lines");
				int aCount = 0;
				for (int i = 0; i < aLines.length(); i++) {
					JSONArray aCells = aLines.getJSONObject(i).getJSONArray("cells");
					aCount += aCells.length();
				}
				return aCount;
			} catch (Exception ignore) {
			}
			return 0;
		}

		private List<RatioDiffHolder> calculateRatiosDiff(List<String> theImages, Size theSize) {
        	List<RatioDiffHolder> aHolders = new ArrayList<>();
			BitmapFactory.Options aOptions = new BitmapFactory.Options();
            aOptions.inJustDecodeBounds = true;

            try
            {
				boolean isLandscape = mOrientation == Orientation.LANDSCAPE;
				for (String aImage : theImages) {
					AssetsUtils.loadImageFromAssets(Application.get(), aImage, aOptions);
					float aImageRatio = (float) aOptions.outWidth / aOptions.outHeight;

					JSONArray aLines = mObject.getJSONArray("lines");
					int aLinesCount = aLines.length();
					for (int aLine = 0; aLine < aLinesCount; aLine++) {
						JSONObject aLineObject = aLines.getJSONObject(aLine);
						double aLineSize = aLineObject.getDouble("size");
						int aLineWidth = theSize.getWidth();
						int aLineHeight = theSize.getHeight();
						int aCellWidth, aCellHeight;
						if (isLandscape) {
							aLineHeight = (int) ((double) aLineHeight * aLineSize / 100);
						} else {
							aLineWidth = (int) ((double) aLineWidth * aLineSize / 100);
						}
						JSONArray aCells = aLineObject.getJSONArray("cells");
						int aCellsCount = aCells.length();
						for (int aCell = 0; aCell < aCellsCount; aCell++) {
							double aCellSize = aCells.getDouble(aCell);
							if (isLandscape) {
								aCellWidth = (int) ((double) aLineWidth * aCellSize / 100);
								aCellHeight = aLineHeight;
							} else {
								aCellWidth = aLineWidth;
								aCellHeight = (int) ((double) aLineHeight * aCellSize / 100);
							}
							float aCellRatio = (float) aCellWidth / aCellHeight;
							RatioDiffHolder aHolder = new RatioDiffHolder();
							aHolder.cell = new Pair<>(aLine, aCell);
							aHolder.photo = aImage;
							aHolder.ratioDiff = Math.abs(aCellRatio - aImageRatio);
							aHolders.add(aHolder);

						}
					}
				}
			}
			catch (JSONException ignore) {}

        	Collections.sort(aHolders, new Comparator<RatioDiffHolder>() {
				@Override
				public int compare(RatioDiffHolder o1, RatioDiffHolder o2) {
					return (int) (100 *(o1.ratioDiff - o2.ratioDiff));
				}
			});
        	return aHolders;
		}

		/**
		 * Renders the collage and returns the saved JPEG's absolute path, or null if anything
		 * throws. It needs at least as many images as the layout has cells; when there are more,
		 * the images with the widest aspect ratios are left out.
		 */
		public String renderWithPhotosNew(Activity activity, List<String> aImages, Size aSize, boolean isBorderPadded) {
        	ArrayList<Pair<String, Float>> aPhotoPaths = new ArrayList<>();
			BitmapFactory.Options aOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight without
			// loading pixels, so each ratio is cheap to read.
			aOptions.inJustDecodeBounds = true;
        	for (String aImage : aImages)
			{
				AssetsUtils.loadImageFromAssets(activity, aImage, aOptions);
				aPhotoPaths.add(new Pair<>(aImage, (float)aOptions.outWidth / aOptions.outHeight));
			}

            ArrayList<Pair<Rect, Float>> aDestCells = new ArrayList<>();

        	int aCollageHeight = aSize.getHeight();
            int mCollageWidth = aSize.getWidth();
            // The border is 2% of the shorter side, which is 14 px for the default 1000x700 size.
            int aBorderSize = (int) (0.02 * Math.min(aCollageHeight, mCollageWidth));

            // Extra strip at the bottom holding the watermark
            int aExtendedHeight = (int)(0.07 * Math.min(mCollageWidth, aCollageHeight));

            // With padding, the last line's outer edge is inset by one border, so subtracting it
            // keeps the white area below the photos exactly aExtendedHeight: for 1000x700 the
            // output is 700 + 49 - 14 = 735 px tall and the photos end at 686.
            int aOutputHeight = aCollageHeight + aExtendedHeight - (isBorderPadded ? aBorderSize : 0);
            Bitmap aOutputBitmap = Bitmap.createBitmap(mCollageWidth, aOutputHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(aOutputBitmap);
			canvas.drawColor(Color.WHITE);
			Paint aPaint = new Paint();
			aPaint.setAntiAlias(true);
			aPaint.setFilterBitmap(true);
			aPaint.setDither(true);

			boolean isLandscape = mOrientation == Orientation.LANDSCAPE;
			try
            {
            	JSONArray aLines = mObject.getJSONArray("lines");
				int aLinesCount = aLines.length();
                int aLineIndex = 0;

				// Top-left corner of the next cell. In LANDSCAPE it moves right per cell and down
				// per line; in PORTRAIT it moves down per cell and right per line.
				int aPosX = 0, aPosY = 0;
                for (int aLine = 0; aLine < aLinesCount; aLine++)
                {
                	JSONObject aLineObject = aLines.getJSONObject(aLine);
                	double aLineSize = aLineObject.getDouble("size");
                	int aLineWidth, aLineHeight;
					// Line size is a percent of the collage height for a row or of the width for a
					// column, so size 50 on 700 px gives a 350 px row.
					if (isLandscape) {
						aLineHeight = (int) ((double) aCollageHeight * aLineSize / 100);
						aLineWidth = mCollageWidth;
					} else {
						aLineWidth = (int) (mCollageWidth * aLineSize / 100);
						aLineHeight = aCollageHeight;
					}

                	JSONArray aCells = aLineObject.getJSONArray("cells");
					int aCellsCount = aCells.length();
	                int aCellIndex = 0;

	                for (int aCell = 0; aCell < aCellsCount; aCell++)
	                {
	                	double aCellSize = aCells.getDouble(aCell);
						int aCellHeight, aCellWidth;
						if (isLandscape) {
							aCellWidth = (int) ((double) aLineWidth * aCellSize / 100);
							aCellHeight = aLineHeight;
						} else {
							aCellHeight = (int) (aLineHeight * aCellSize / 100);
							aCellWidth = aLineWidth;
						}

						// Width/height ratio of the cell before borders are applied, used later to
						// pair the cell with a photo.
						Float aCellRatio = (float) aCellWidth / aCellHeight;

                        Rect aRect = new Rect(aPosX, aPosY, aPosX + aCellWidth, aPosY + aCellHeight);
						// Each edge is first inset by a full border, except outer edges when
						// padding is off; inner edges are then pushed back by half a border, so
						// neighbours end up one border apart. For example, with a 14 px border and
						// two 50% cells in 1000 px with padding, the first cell spans 14..493 and
						// the second 507..986.
						if (isLandscape) {
							aRect.left += isBorderPadded || aCellIndex != 0 ? aBorderSize : 0;
							aRect.right -= isBorderPadded || aCellIndex != aCellsCount - 1 ? aBorderSize : 0;

							aRect.top += isBorderPadded || aLineIndex != 0 ? aBorderSize : 0;
							aRect.bottom -= isBorderPadded || aLineIndex != aLinesCount - 1 ? aBorderSize : 0;

							if (aCellsCount > 1) {
								if (aCellIndex > 0)
									aRect.left -= aBorderSize / 2;
								if (aCellIndex < aCellsCount - 1)
									aRect.right += aBorderSize / 2;
							}

							if (aLinesCount > 1) {
								if (aLineIndex > 0)
									aRect.top -= aBorderSize / 2;
								if (aLineIndex < aLinesCount - 1)
									aRect.bottom += aBorderSize / 2;
							}
						} else {
							// Same rule with the axes swapped: cells run down a column and lines
							// run across.
							aRect.top += isBorderPadded || aCellIndex != 0 ? aBorderSize : 0;
							aRect.bottom -= isBorderPadded || aCellIndex != aCellsCount - 1 ? aBorderSize : 0;

							aRect.left += isBorderPadded || aLineIndex != 0 ? aBorderSize : 0;
							aRect.right -= isBorderPadded || aLineIndex != aLinesCount - 1 ? aBorderSize : 0;

							if (aCellsCount > 1) {
								if (aCellIndex > 0)
									aRect.top -= aBorderSize / 2;
								if (aCellIndex < aCellsCount - 1)
									aRect.bottom += aBorderSize / 2;
							}

							if (aLinesCount > 1) {
								if (aLineIndex > 0)
									aRect.left -= aBorderSize / 2;
								if (aLineIndex < aLinesCount - 1)
									aRect.right += aBorderSize / 2;
							}
						}

						aDestCells.add(new Pair<>(aRect, aCellRatio));

	                    if (isLandscape)
							aPosX += aCellWidth;
	                    else
	                    	aPosY += aCellHeight;
	                    aCellIndex++;
	                }
	                // The next line starts back at the leading edge, offset by this line's
	                // thickness.
	                if (isLandscape)
					{
						aPosX = 0;
						aPosY += aLineHeight;
					}
	                else
					{
						aPosY = 0;
						aPosX += aLineWidth;
					}
	                aLineIndex++;
                }

				// Both lists are sorted by ascending ratio so the i-th narrowest photo goes into
				// the i-th narrowest cell. The comparator scales differences by 100 and truncates,
				// so ratios within 0.01 count as equal and keep their order, because
				// Collections.sort is stable.
				Collections.sort(aDestCells, new Comparator<Pair<Rect, Float>>() {
					@Override
					public int compare(Pair<Rect, Float> o1, Pair<Rect, Float> o2) {
						return (int) (100 * (o1.second - o2.second));
					}
				});

				Collections.sort(aPhotoPaths, new Comparator<Pair<String, Float>>() {
					@Override
					public int compare(Pair<String, Float> o1, Pair<String, Float> o2) {
						return (int) (100 * (o1.second - o2.second));
					}
				});

				// The loop runs over the cells; drawBitmap scales the source rect from
				// cropBitmapToRatio into the destination rect, and each full bitmap is recycled
				// right after drawing to limit memory.
				for (int i = 0; i < aDestCells.size(); i++) {
					Bitmap b = AssetsUtils.loadImageFromAssets(activity, aPhotoPaths.get(i).first);
					Rect aCroppedRect = cropBitmapToRatio(activity, b, aDestCells.get(i).second);
					canvas.drawBitmap(b, aCroppedRect, aDestCells.get(i).first, aPaint);
					b.recycle();
				}

                // Falls back to the default asset when the configured watermark decodes to null.
                // An asset that cannot be opened throws instead, and the render then returns null.
                InputStream aInputStream = activity.getAssets().open(mWatermark == null ? "created_with_dordanor.png" : mWatermark);
				Bitmap l = BitmapFactory.decodeStream(aInputStream);
				aInputStream.close();
				if (l == null) {
					aInputStream = activity.getAssets().open("created_with_dordanor.png");
					l = BitmapFactory.decodeStream(aInputStream);
					aInputStream.close();
				}
				// The logo is 40% of the strip tall, with its width scaled to keep its aspect
				// ratio, for example 19 px for a 49 px strip. Its top sits 30% into the strip so
				// it is vertically centred, and its right edge is 8 dp from the bitmap's right
				// edge.
				int aLogoHeight = (int) (0.4 * (double) aExtendedHeight);
				Bitmap s = Bitmap.createScaledBitmap(l, l.getWidth() * aLogoHeight / l.getHeight(), aLogoHeight,true);
				canvas.drawBitmap(s, mCollageWidth - s.getWidth() - UIUtils.dpToPx(8, activity), (float)(aOutputHeight - (aExtendedHeight * 0.7)), aPaint);
				l.recycle();
				s.recycle();

				// Every render writes the same collage/collage_new.jpg in the external cache and
				// overwrites the previous collage.
				File aCollageFile = new File(activity.getExternalCacheDir(), "collage");
				aCollageFile.mkdirs();
				aCollageFile = new File(aCollageFile, "collage_new.jpg");
				Log.w("CollageController", "Saved collage : " + aCollageFile.getAbsolutePath());

				FileOutputStream out;
				out = new FileOutputStream(aCollageFile);
				try {
					// JPEG quality is 85; the finally block closes the stream even if compress or
					// flush throws.
					aOutputBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
					out.flush();
				} finally {
					out.close();
				}
				aOutputBitmap.recycle();
				return aCollageFile.getAbsolutePath();
            }
            catch (Exception ignore)
            {
            	Log.w("CollageController", "Failed creating Collage : " + ignore.getLocalizedMessage());
            }

            return null;
        }
	}

	/**
	 * Sorted by descending cell count once loaded, and selectBestLayout relies on that order.
	 */
	private List<Layout> mLayouts;
	private enum Orientation {PORTRAIT, LANDSCAPE};
    /**
     * Passed to every render. When true, the outer edges of the collage are inset by a border as
     * well as the gaps between cells.
     */
    private boolean isBorderPadded = true;

    public CollageController(BaseActivity theActivity)
    {
        super(theActivity);
        loadLayouts();
    }

    public String createCollage(List<String> theImages, Size theSize) {
		return createCollage(theImages, theSize, null);
	}

    /**
     * Picks the layout, may switch its orientation, swaps in thumbnails where they exist and
     * renders. Returns null when no layout has few enough cells. Both the chosen Layout and
     * theImages are changed in place.
     */
    public String createCollage(List<String> theImages, Size theSize, String theWatermarkPath) {
        Layout aLayout = selectBestLayout(theImages.size());
        if (aLayout == null)
            return null;

        // For two photos the first photo's shape decides the layout: wider than tall gives rows
        // (LANDSCAPE), otherwise columns (PORTRAIT). This runs before validatePhotos, so it reads
        // the original first path.
        if (theImages.size() == 2) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			AssetsUtils.loadImageFromAssets(Application.get(), theImages.get(0), options);
			aLayout.mOrientation = options.outWidth > options.outHeight ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
		}

        validatePhotos(theImages);

    	if (theWatermarkPath != null)
    		aLayout.mWatermark = theWatermarkPath;

        return aLayout.renderWithPhotosNew(getActivity(), theImages, theSize, isBorderPadded);
    }

    /**
     * Prefers a _thumb2 copy made by replacing every .jpg in the path, so a/p.jpg becomes
     * a/p_thumb2.jpg. Only when that copy and the original are both absent does it try the path
     * with its last four characters replaced by _thumb.jpg. Entries are replaced in theImages, so
     * the list must support set.
     */
    private void validatePhotos(List<String> theImages) {
		for (int i = 0; i < theImages.size(); i++) {
			String aPath = theImages.get(i);
			String aThumbPath = aPath.replaceAll("\\.jpg", "_thumb2.jpg");
			if (new File(aThumbPath).exists())
				theImages.set(i , aThumbPath);
			else if (!new File(aPath).exists()) {
				aThumbPath = aPath.substring(0, aPath.length() - 4) + "_thumb.jpg";
				if (new File(aThumbPath).exists()) {
					theImages.set(i, aThumbPath);
				}
			}
		}
	}

    /**
     * Because mLayouts is sorted by descending count, the first layout with no more cells than
     * photos is the largest that fits. With layouts of 6, 4 and 2 cells and 5 photos it picks the
     * 4-cell one; it returns null if every layout needs more photos.
     */
    private Layout selectBestLayout(int theImages) {
        Layout aLayout = null;
        for (Layout aLay : mLayouts) {
            if (aLay.getPhotosCount() <= theImages) {
                aLayout = aLay;
                break;
            }
        }
        return aLayout;
    }

    /**
     * Reads the whole asset into one string, parses its layouts array and sorts it by descending
     * cell count. On an exception it only logs: mLayouts stays null if reading or parsing failed,
     * or holds the layouts added so far, unsorted, if one layout failed.
     */
    private void loadLayouts() {
        StringBuilder buf = new StringBuilder();
        JSONArray aLayoutsJson = null;

        try {
            InputStream json = getActivity().getAssets().open("collages.json");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8));
            String str;
            while ((str = in.readLine()) != null)
                buf.append(str);
            in.close();

            JSONObject aCollage = new JSONObject(buf.toString());
            aLayoutsJson = aCollage.getJSONArray("layouts");

            int count = aLayoutsJson != null ? aLayoutsJson.length() : 0;

            mLayouts = new ArrayList<>();
            for (int i = 0; i < count; i++)
            {
                mLayouts.add(i, Layout.fromJson(aLayoutsJson.getJSONObject(i)));
            }

            Collections.sort(mLayouts, new Comparator<Layout>() {
                @Override
                public int compare(Layout o1, Layout o2) {
                    // The reversed operands give descending order, so layouts with more cells come
                    // first.
                    return o2.getPhotosCount() - o1.getPhotosCount();
                }
            });
        }
        catch (Exception ignore) {  Log.e("CollageController", "Error loading layouts " + ignore.getLocalizedMessage()); }
    }

	public void setBorderPadding(boolean padding) {
		this.isBorderPadded = padding;
	}

	/**
	 * Lets the user pick MIN_PHOTOS to MAX_PHOTOS photos from all albums (firstAlbumId, when set,
	 * names the album listed first), then returns to the caller and makes the collage.
	 */
	public static void makeCollage(final Controller caller, String firstAlbumId) {
		final BaseMainActivity activity = caller.getActivity();
		AllAlbumsMultiSelectController picker = new AllAlbumsMultiSelectController(activity,
				StringsLocalizer.Localize("Collage"), StringsLocalizer.Localize("Photo collage"),
				String.format(StringsLocalizer.Localize("Please select %d-%d photos for collages"), MIN_PHOTOS, MAX_PHOTOS),
				firstAlbumId);
		picker.setMinSelection(MIN_PHOTOS);
		picker.setMaxSelection(MAX_PHOTOS);
		// Only the chosen file names are passed on to afterCollagePhotoSelect.
		picker.showOver(caller, new AllAlbumsMultiSelectController.OnPhotosSelectedListener() {
			@Override
			public void onPhotosSelected(List<String> photoFileNames, List<AnnotatedQuad> photosAnnotatedQuads) {
				afterCollagePhotoSelect(activity, photoFileNames);
			}
		});
	}

	public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> photos) {
		afterCollagePhotoSelect(activity, photos, null);
	}

	public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> photos, final String watermark) {
		// The default output is 1000x700 pixels before the watermark strip is added.
		afterCollagePhotoSelect(activity, photos, watermark, new Size(1000, 700));
	}

	public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> photos, final String watermark, final Size size) {
		afterCollagePhotoSelect(activity, photos, watermark, size, null);
	}

	/**
	 * Shows the loading screen, waits for CloudUploader to download all photos, renders off the
	 * main thread, then closes the loading screen. If a collage was made, it logs the photo count
	 * and pushes the share screen, passing ProLogIn through.
	 */
	public static void afterCollagePhotoSelect(final BaseMainActivity activity, final List<String> photos, final String watermark, final Size size, final Runnable ProLogIn) {
		final Handler mainThread = new Handler(Looper.getMainLooper());

		final FragmentManager fm = activity.getSupportFragmentManager();
		LoadingFragment.showLoading(fm);

		CloudUploader.getInstance().downloadAllFiles(photos, new CloudUploader.MultiFileDownloadCallback() {
			@Override
			public void afterDownload(List<String> theFiles) {
				// Rendering decodes, face-detects and compresses full bitmaps, so it runs on a new
				// thread; the fresh controller built there also reads collages.json on that
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d("jordan", "collage download done. start creating");
						final String collage = new CollageController(activity).createCollage(photos, size, watermark);
						// Fragment and controller-stack changes are posted to the main looper
						// because Android UI must be touched on the main thread. The loading
						// screen closes even when rendering returned null.
						mainThread.post(new Runnable() {
							@Override
							public void run() {
								Log.d("jordan", "collage created");
								LoadingFragment.closeLoading(fm);
								if (collage != null) {
									EventLogger.logEvent("COLLAGE_SHOW_SHARE", photos.size());
									activity.getControllerStack().push(new ShareSinglePhotoController(activity, collage, "COLLAGE", StringsLocalizer.localize("Share collage via"), ProLogIn), activity.getControllerStack().fadeSlideBottomTransition());
								}
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Returns the source rect within b that matches the target width/height ratio. It keeps b's
	 * full height or full width and centres the other side on the detected faces, or on the bitmap
	 * centre when none are found. The position is clamped so the rect stays inside b.
	 */
	private static Rect cropBitmapToRatio(Context context, Bitmap b, Float ratio) {
		final Point aFaceLocation = new Point(b.getWidth() / 2, b.getHeight() / 2);
		int r = b.getWidth();
		int bo = b.getHeight();
		Frame aFrame = new Frame.Builder().setBitmap(b).build();
		FaceDetector detector = new FaceDetector.Builder(context).build();
		SparseArray<Face> faces = detector.detect(aFrame);

		// Uses the centre of the box enclosing all detected faces, so faces spanning x 100..300
		// and 500..700 give x 400.
		if (faces.size() > 0) {
			int l = r;
			int t = bo;
			int rt = 0;
			int btm = 0;
			for (int i = 0; i < faces.size(); i++) {
				Face face = faces.valueAt(i);
				l = (int)Math.min(l, face.getPosition().x);
				t = (int)Math.min(t, face.getPosition().y);
				rt = (int)Math.max(rt, face.getPosition().x + face.getWidth());
				btm = (int)Math.max(btm, face.getPosition().y + face.getHeight());
			}
			aFaceLocation.x = (l + rt) / 2;
			aFaceLocation.y = (t + btm) / 2;
		}

		// Releases the detector's resources, since a new detector is built for every cell.
		detector.release();

		float br = (float) b.getWidth() / b.getHeight();

		Rect crop = new Rect();
		crop.left = 0;
		crop.top = 0;
		// When the bitmap is wider than the target, the full height is kept and the width is cut.
		// For 1200x800 into ratio 0.7, the width becomes 560, and a face centre at x 900 gives
		// left = min(max(0, 620), 640) = 620. Otherwise the full width is kept and the height is
		// cut to width / ratio.
		if (br > ratio) {
			r = (int) (ratio * bo);
			crop.left = Math.min(Math.max(0, aFaceLocation.x - r / 2), b.getWidth() - r);
		} else {
			bo = (int) (r / ratio);
			crop.top = Math.min(Math.max(0, aFaceLocation.y - bo / 2), b.getHeight() - bo);
		}
		// r and bo still hold the full width or height on the side that was not cut.
		crop.right = crop.left + r;
		crop.bottom = crop.top + bo;
		return crop;
	}
}
