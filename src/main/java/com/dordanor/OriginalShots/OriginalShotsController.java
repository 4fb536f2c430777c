/*
 * Shows an album's shots as a two-column grid of cells, each drawing a half-size thumbnail with
 * its saved quads outlined in dashes, and opens any loaded cell in a ScannedPhotoView that zooms
 * out of that cell. A background thread lists the album folder, drops shots whose quads file is
 * flagged Moved, then swaps the list in on the UI thread and can scroll to and pulse the shot
 * given to focusOn. mSelectedShot is shared by grid taps, previous/next jumps and back handling,
 * and the photo view counts as open exactly while it has a parent. Back first leaves quad editing,
 * then shrinks the open photo into its cell (resaving edited quads), and otherwise re-parses the
 * album behind a loading screen before popping to the album controller.
 */
package com.dordanor.OriginalShots;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.dordanor.Album.AlbumController;
import com.dordanor.BaseActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.Algo;
import com.dordanor.Core.OpenCV;
import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.SingleShot.ScannedPhotoView;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OriginalShotsController extends Controller
{
	private RecyclerView mRecyclerView;
	/**
	 * Replaced as a whole on the UI thread by reloadShots; the adapter reads its size and entries,
	 * so it must only change there.
	 */
	private List<String> mShots;
	private CloudUploader mCloudUploader;
	private FrameLayout mFrameLayout;
	private Toolbar mToolbar;
	/**
	 * Index of the shot shown in mScannedPhotoView; the toolbar title, jump arithmetic and
	 * back-shrink all read it.
	 */
	private int mSelectedShot = 0;
	private AlbumController mAlbumController;
	private Album mAlbum;
	private File mAlbumPath;

	/**
	 * Created once in createView and attached to mFrameLayout only while a shot is open, so
	 * getParent() != null means "detail showing".
	 */
	private ScannedPhotoView mScannedPhotoView;

	/**
	 * Absolute path compared against the reloaded list; it only takes effect if set before
	 * reloadShots publishes its result.
	 */
	private String mShotToFocusOn;

	public OriginalShotsController(BaseActivity activity, Album album, AlbumController albumController)
	{
		super(activity);

		setToolbarVisible(false);

		mAlbumController = albumController;
		mAlbum = album;
		mAlbumPath = album.getFile();

		setStatusBarColor(StyleGuide.COLOR.PRIMARY);
	}

	/**
	 * showCloseAnim is true for grid taps, where the view gets attached, and false for
	 * previous/next jumps, where it is already attached; a tap while it is attached returns early,
	 * though markReloadNeeded has already run.
	 */
	void onEditOrOriginalShot(int shotIndex, RectF shotThumbRect, boolean showCloseAnim) {
		mAlbumController.markReloadNeeded();
		if (showCloseAnim && mScannedPhotoView.getParent() != null)
			return;

		try {

			String shotMame = mShots.get(shotIndex);
			String prevShotName = null;
			String nextShotName = null;

			// Neighbours are null at the ends, e.g. index 0 of 3 gives no previous and mShots[1]
			// as next.
			if (shotIndex>=1)
				prevShotName = mShots.get(shotIndex-1);
			if (shotIndex< mShots.size()-1)
				nextShotName = mShots.get(shotIndex+1);

			mScannedPhotoView.setShot(shotMame, -1, -1, mRecyclerView.getHeight(), prevShotName, nextShotName);
			mScannedPhotoView.zoomFromRect(shotThumbRect, !showCloseAnim);

			// Both callers set mSelectedShot to shotIndex first, so index 2 of 10 titles "Review
			// 3/10".
			refreshToolbar(mSelectedShot);

			if (showCloseAnim) {
				mFrameLayout.addView(mScannedPhotoView);
				mFrameLayout.postInvalidate();
				// The grid stays visible for the first 200 ms of the zoom and is hidden
				// afterwards.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mRecyclerView.setVisibility(View.INVISIBLE);
					}
				}, 200);
			}
		}
		catch (Exception e) {
			// Any failure, such as an index no longer in the list, is only logged and the photo is
			// not opened.
			Log.d("devtag", e.toString());
		}
	}

	/**
	 * Every 200 ms looks for the bound cell at this position; while its thumbnail is still loading
	 * it retries, and if no cell is found it gives up. mZombie is checked on every retry.
	 */
	private void doAnimOnIndex(final int position) {
		if (mZombie)
			return;

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				ShotView shotView = null;
				// Scans the current children because the cell may not be bound yet right after
				// scrollToPosition.
				for (int i=0; i<mRecyclerView.getChildCount(); i++)
				{
					View childAt = mRecyclerView.getChildAt(i);
					if (childAt instanceof ShotView)
					{
						if (((ShotView)childAt).position() == position)
						{
							shotView = (ShotView) childAt;
						}
					}
				}
				if (shotView != null)
				{
					// Wait until the thumbnail is loaded before pulsing it
					if (!shotView.isPhotoLoaded())
					{
						doAnimOnIndex(position);
						return;
					}
					// Three repeats in reverse mode give four 200 ms runs (grow, shrink, grow,
					// shrink), so the cell ends at its normal size after 800 ms.
					Animation anim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f);
					anim.setRepeatCount(3);
					anim.setRepeatMode(Animation.REVERSE);
					anim.setInterpolator(new LinearInterpolator());
					anim.setDuration(200);
					shotView.startAnimation(anim);
				}
			}
		}, 200);
	}

	private float mScreenDensity;
	private boolean mZombie;

	/**
	 * Runs on a worker thread and touches the views only inside the runOnUiThread block at the
	 * end.
	 */
	private void reloadShots() {

		final List<String> newList = new ArrayList<>();
		try {
			// If the folder cannot be listed, listFiles returns null, the loop throws, and the
			// grid is filled from an empty list.
			File[] files = mAlbumPath.listFiles();
			for (File file : files) {
				newList.add(file.getAbsolutePath());
			}
		}
		catch (Exception e) {}

		final List<String> shots = Album.getShotsForAlbum(newList, true);
		// Drop shots whose quads file marks them as moved
		for (int i=shots.size()-1; i>=0; i--)
		{
			String fileName = shots.get(i);
			String quadFileName = fileName.replace(".jpg", "_quads.txt");

			try
			{
				File file = new File(quadFileName);

				// Only quads files under 500 bytes are parsed; a missing file has length 0, fails
				// to parse, and its shot is kept, as are shots with larger files.
				if (file.length() < 500)
				{
					NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(quadFileName);
					if (rootDict.containsKey("Moved"))
						if (((NSNumber)rootDict.get("Moved")).boolValue())
							shots.remove(i);
				}
			}
			catch (Exception e){}
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					int position = -1;
					// position stays -1 when no focus target was set or it is not in the new list.
					if (mShotToFocusOn != null)
						if (shots.contains(mShotToFocusOn))
							position = shots.indexOf(mShotToFocusOn);

					// The list is assigned before notifyDataSetChanged so the adapter sees the new
					// count.
					mShots = shots;
					mRecyclerView.getAdapter().notifyDataSetChanged();

					if (position >= 0) {
						mRecyclerView.scrollToPosition(position);
						doAnimOnIndex(position);
					}
				}
				catch (Exception e) {

				}
			}
		});
	}

	@Override
	public View createView()
	{
		mScreenDensity = getActivity().getResources().getDisplayMetrics().density;

		mCloudUploader = CloudUploader.getInstance();

		BaseActivity activity = getActivity();

		mFrameLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.recycler_and_toolbar, null);

		mShots = new ArrayList<>();

		// The result is posted back with runOnUiThread, so it cannot run before this method
		// returns on the UI thread and mRecyclerView is set by then.
		new Thread(new Runnable() {
			@Override
			public void run() {
				reloadShots();
			}
		}).start();


		mRecyclerView = (RecyclerView) mFrameLayout.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		mRecyclerView.setHasFixedSize(true);
		((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Leaves room for the status bar plus the 56 dp toolbar at the top and the navigation bar
		// at the bottom.
		mLayoutParams.topMargin = UIUtils.getStatusBarHeight() + UIUtils.dpToPxi(56, activity);
		mLayoutParams.bottomMargin = UIUtils.getNavBarHeight(activity);
		mRecyclerView.setLayoutParams(mLayoutParams);
		mRecyclerView.setPadding(0, 0, 0, 0);
		mRecyclerView.setClipToPadding(false);

		mRecyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
			@Override
			public OriginalShotsController.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {

				ShotView shotView = new ShotView(getActivity(), mCloudUploader);
				// Cells are half the grid width square plus 50 dp for the label, e.g. 1080 px wide
				// at density 3 gives 540 x 690.
				RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(viewGroup.getMeasuredWidth()/2,viewGroup.getMeasuredWidth()/2 + (int)(50 * mScreenDensity));
				shotView.setLayoutParams(layoutParams);
				OriginalShotsController.ViewHolder holder = new OriginalShotsController.ViewHolder(shotView);

				shotView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						ShotView view = (ShotView) v;
						// Taps on a cell still showing its spinner are ignored.
						if (!view.isPhotoLoaded())
							return;

						mSelectedShot = view.mPosition;
						// Thumbnail rectangle in the grid's coordinates, used as the zoom origin.
						RectF rectTmp = view.getBlowRect();

						onEditOrOriginalShot(mSelectedShot, rectTmp, true);
					}
				});


				return holder;
			}

			@Override
			public void onBindViewHolder(ViewHolder viewHolder, int i) {

				ShotView shotImageView = (ShotView) viewHolder.itemView;
				// Rebinding reloads the quads and restarts the thumbnail load for the new shot.
				shotImageView.setShot(mShots.get(i), i);
			}

			@Override
			public int getItemCount() {
				return mShots.size();
			}
		});

		mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

		mToolbar = (Toolbar) mFrameLayout.findViewById(R.id.toolbar);
		setupToolbar();


		mFrameLayout.setClipChildren(false);
		mFrameLayout.setClipToPadding(false);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = UIUtils.getStatusBarHeight() + UIUtils.dpToPxi(56, activity);

		mScannedPhotoView = new ScannedPhotoView(getActivity(), getWindowLayout());
		mScannedPhotoView.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
		mScannedPhotoView.setEditDoneListener(new ScannedPhotoView.OnEditDoneListener() {
			@Override
			public void afterQuadEditDone(boolean didSomething, boolean userUsedTapptic) {
				// Finishing a quad edit detaches the photo view, returning to the grid.
				mFrameLayout.removeView(mScannedPhotoView);
			}
		});
		mScannedPhotoView.setJumpToPrevNextListener(new ScannedPhotoView.OnJumpToPrevNextListener() {
			@Override
			public void afterJumpToPrevNext(final int jumpValue, final RectF nextPrevShotArea) {

				// Posted so the jump runs after the listener call returns.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// Saves the current shot's edits and redraws its cell before moving away
						// from it.
						if (mScannedPhotoView.didSomething())
						{
							mScannedPhotoView.resaveQuadsFile();
							mRecyclerView.getAdapter().notifyItemChanged(mSelectedShot);
						}

						// jumpValue is added without a range check here; onEditOrOriginalShot's
						// catch absorbs an index outside the list.
						mSelectedShot+=jumpValue;
						mRecyclerView.scrollToPosition(mSelectedShot);
						onEditOrOriginalShot(mSelectedShot, nextPrevShotArea, false);
					}
				});
			}
		});


		return mFrameLayout;
	}

	@Override
	public void didDisappear() {

		// Stops any pending pulse retries in doAnimOnIndex.
		mZombie = true;
		super.didDisappear();
	}

	/**
	 * A negative index means grid mode: "Your scans" with a close button; otherwise a review title
	 * and back button. Both buttons route to performBack.
	 */
	private void refreshToolbar(int index) {
		if (index < 0)
			mToolbar.setTitle(StringsLocalizer.localize("Your scans"), -1);
		else
			mToolbar.setTitle(StringsLocalizer.localize("Review %d/%d", mSelectedShot + 1, mShots.size()), -1);

		DrawableView rightView;
		if (index < 0)
			rightView = DrawableView.createCloseButton(getActivity(), -1);
		else
			rightView = DrawableView.createBackButton(getActivity(), true);

		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				performBack();
			}
		});

		mToolbar.setLeftView(rightView);
	}

	private void setupToolbar()
	{
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP;
		mToolbar.setLayoutParams(layoutParams);

		mToolbar.setDefaultPadding();

		mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);

		mToolbar.setIncludeStatusBar(true);

		refreshToolbar(-1);
	}

	/**
	 * Pushes a loading screen, re-parses the album folder on a worker thread, then on the main
	 * thread removes the loading screen and runs fixAlbum. Only on its success is the album
	 * controller reloaded and the stack popped back to it.
	 */
	private void close() {

		MainActivity context = (MainActivity) getControllerStack().getContainerView().getContext();
		LoadingController loadingController = new LoadingController(context);
		getControllerStack().push(loadingController, ControllerStack.fadeTransition());

		final Handler mainThread = new Handler();
		final ControllerStack stack = getControllerStack();

		new Thread(new Runnable() {
			@Override
			public void run() {

				final Album freshAlbum = Album.parseDirectory(mAlbumPath);
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						getControllerStack().remove(loadingController);
						LoadingController.fixAlbum(freshAlbum, getControllerStack(), false, false, false).onSuccess(new Promise.SuccessCallback<Album>() {
							@Override
							public void onSuccess(Album value) {
								mAlbumController.reloadAlbum(freshAlbum);
								stack.popTo(mAlbumController);
							}
						});
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onBack()
	{
		// Order matters: quad editing consumes back first, a running zoom or shrink swallows it,
		// otherwise the photo shrinks back into the grid.
		if (mScannedPhotoView.getParent() != null)
		{
			if (mScannedPhotoView.isEditingQuad())
			{
				mScannedPhotoView.onBack();
				return true;
			}
			else if (mScannedPhotoView.isDoingShrinkOrBlowAnim())
			{
				return true;
			}

			// Fallback target used when the selected cell is not bound, e.g. scrolled out of view.
			RectF blowRectTmp = new RectF(0, 0, 100, 100);
			mRecyclerView.setVisibility(View.VISIBLE);

			RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mSelectedShot);
			if (holder != null)
				blowRectTmp = ((ShotView) (holder.itemView)).getBlowRect();

			mScannedPhotoView.shrinkToRect(blowRectTmp);

			refreshToolbar(-1);

			// Edited quads are written back and the cell is redrawn so its outlines match.
			if (mScannedPhotoView.didSomething()) {
				mScannedPhotoView.resaveQuadsFile();
				mRecyclerView.getAdapter().notifyItemChanged(mSelectedShot);
			}
		}
		else {
			close();
		}

		// Back is always consumed; leaving goes through close instead.
		return true;
	}

	public void focusOn(final String fileName)
	{
		mShotToFocusOn = fileName;
	}

	@Override
	public String[] requiredPermissions() {

		String[] ans = {};
		return ans;
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}


	/**
	 * One grid cell: draws the "Shot n" label, then a spinning arc until its thumbnail arrives, or
	 * the thumbnail with its quads outlined.
	 */
	static class ShotView extends View
	{
		String mShot;
		int mPosition;
		List<AnnotatedQuad> mQuads;
		Bitmap mShotThumb;
		CloudUploader mCloudUploader;
		Handler mMainThreadHandler;
		float mScreenDensity;
		Paint mTextPaint;
		Paint mFramePaint;

		/**
		 * Reused for each quad's four corners so drawing allocates no point arrays.
		 */
		float[] mPntsDst;
		Paint mPaint;
		Rect mTextRect;
		DashPathEffect mDashPathEffect;

		/**
		 * Start angle of the spinner arc, advanced 5 degrees per frame and reset to 0 once it
		 * exceeds 360.
		 */
		int mAnimStage;
		/**
		 * Area of the spinner or thumbnail in view coordinates, recomputed on every draw.
		 */
		RectF mBlowRect = new RectF();

		public int position() {
			return mPosition;
		}

		public ShotView(Context context, CloudUploader cloudUploader) {
			super(context);

			mCloudUploader = cloudUploader;

			mScreenDensity = context.getResources().getDisplayMetrics().density;
			mPntsDst = new float[8];

			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(-1);

			mFramePaint = new Paint();
			mFramePaint.setStyle(Paint.Style.STROKE);

			mTextRect = new Rect();

			mTextPaint = new Paint();
			mTextPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);
			mTextPaint.setTextSize(12 * mScreenDensity);
			mTextPaint.setColor(StyleGuide.COLOR.TEXT_BODY);

			mDashPathEffect = new DashPathEffect(new float[]{4 * mScreenDensity, 3 * mScreenDensity}, 0);
		}

		public boolean isPhotoLoaded() {
			return mShotThumb != null;
		}

		public RectF getBlowRect() {

			// Offsets by the view's left and top so the rectangle is in the parent's coordinates.
			RectF retval = new RectF(mBlowRect.left + getLeft(), mBlowRect.top + getTop(), mBlowRect.right + getLeft(), mBlowRect.bottom + getTop());
			return retval;
		}

		/**
		 * Loads the thumbnail path, e.g. a.jpg becomes a_thumb.jpg. A missing file is downloaded
		 * and the load retried, and a failed download leaves the spinner running.
		 */
		public void tryLoadShot(final String shot) {

			final String _shot = shot.replaceAll(".jpg", "_thumb.jpg");
			new Thread(new Runnable() {
				@Override
				public void run() {

					File file = new File(_shot);
					if (!file.exists())
					{
						mCloudUploader.downloadFile(_shot, null, false, new CloudUploader.FileDownloadCallback() {
							@Override
							public void afterDownload(String srcFileName, boolean succeeded) {

								if (succeeded)
									tryLoadShot(shot);
							}
						});
						return;
					}

					Bitmap bitmap = Algo.loadBitmap(new File(_shot));
					// The decoded thumbnail is halved again, so it is a quarter of the scale of
					// the full-size coordinates the quads use.
					final Bitmap fullResPhoto = OpenCV.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, OpenCV.Interpolation.AREA);
					bitmap.recycle();
					mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {

							// The view may have been rebound to another shot meanwhile
							if (!mShot.equalsIgnoreCase(shot))
								fullResPhoto.recycle();
							else
							{
								Log.d("devtag", "before recycle");
								if (mShotThumb != null) {
									// The previous bitmap is recycled only after the new one is
									// ready to replace it.
									mShotThumb.recycle();
								}
								mShotThumb = fullResPhoto;
								postInvalidate();
							}
						}
					});

				}
			}).start();
		}

		/**
		 * Clears the old thumbnail so the spinner shows until the new one loads.
		 */
		public void setShot(final String shot, int position) {

			mShot = shot;
			mPosition = position;

			String quadsFileName = shot.replaceAll(".jpg", "_quads.txt");

			// Created on the calling thread, normally the UI thread during binding, and later used
			// to deliver the loaded bitmap.
			mMainThreadHandler = new Handler();

			mQuads = new ArrayList<>();
			// Quads are read synchronously here, on the binding thread.
			AnnotatedQuad.quadsFromFile(new File(quadsFileName), mQuads, null);

			if (mShotThumb != null)
			{
				mShotThumb.recycle();
				mShotThumb = null;
			}

			tryLoadShot(shot);
		}

		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			mPaint.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawRect(rect, mPaint);

			int paddingInDps = 10;

			int scaledPaddingInDps = (int) (paddingInDps * mScreenDensity);
			int textHeight = (int) (15 * mScreenDensity);
			int topPadding = (int) (20 * mScreenDensity);

			mTextPaint.setColor(StyleGuide.COLOR.TEXT_BODY);
			String text = StringsLocalizer.localize("Shot %d", mPosition + 1);

			mTextRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
			mTextPaint.getTextBounds(text, 0, text.length(), mTextRect);

			// Label centred horizontally with its baseline at topPadding + textHeight/2, e.g. 40 +
			// 15 = 55 px at density 2.
			canvas.drawText(text, (getWidth() - mTextRect.width()) / 2, topPadding + textHeight/2, mTextPaint);

			if (mShotThumb == null) {

				// Spinning arc while the thumbnail loads
				int blowDiamater = (int) (20 * mScreenDensity);
				// A 20 dp square centred horizontally, starting three text heights below
				// topPadding.
				mBlowRect.set((getWidth() - blowDiamater)/2, topPadding + textHeight*3, (getWidth()+blowDiamater)/2, topPadding + textHeight*3+blowDiamater);


				mFramePaint.setColor(StyleGuide.COLOR.TEXT_BODY);
				mFramePaint.setStyle(Paint.Style.STROKE);
				mFramePaint.setStrokeWidth(2 * mScreenDensity);
				mFramePaint.setPathEffect(null);

				canvas.drawArc(mBlowRect, mAnimStage, 270, false, mFramePaint);
				mAnimStage+=5;
				if (mAnimStage>360)
					mAnimStage = 0;

				// Keeps requesting frames so the arc keeps turning until a thumbnail is set.
				this.postInvalidate();
			}
			else {

				int thumbOriginalWidth = mShotThumb.getWidth();
				int thumbOriginalHeight = mShotThumb.getHeight();

				int padding = scaledPaddingInDps;
				int maxSize = getWidth() - padding * 2;

				// Portrait thumbnails may fill the full width, while landscape and square ones
				// keep padding on both sides.
				maxSize = thumbOriginalHeight > thumbOriginalWidth ? getWidth() : maxSize;

				// E.g. a 540 px cell at density 3 with an 800x600 thumbnail gives maxSize 480,
				// factor 0.6 and a 480x360 image starting at x 30.
				double resizeFactor = maxSize / (double) Math.max(thumbOriginalWidth, thumbOriginalHeight);

				int scaledThumbnailWidth = (int) (thumbOriginalWidth * resizeFactor);
				int scaledThumbnailHeight = (int) (thumbOriginalHeight * resizeFactor);

				int left = (getWidth() - scaledThumbnailWidth) / 2;
				int top = topPadding + textHeight;
				int right = (getWidth() + scaledThumbnailWidth) / 2;
				int bottom = (top + scaledThumbnailHeight);

				mBlowRect.set(left, top, right, bottom);

				Rect srcRect = new Rect(0, 0, thumbOriginalWidth, thumbOriginalHeight);
				canvas.drawBitmap(mShotThumb, srcRect, mBlowRect, null);

				mFramePaint.setColor(-1);
				mFramePaint.setStyle(Paint.Style.STROKE);
				mFramePaint.setStrokeWidth(2 * mScreenDensity);
				mFramePaint.setPathEffect(mDashPathEffect);
				mFramePaint.setStrokeCap(Paint.Cap.ROUND);
				Path path = new Path();
				for (int i = 0; i < mQuads.size(); i++) {


					AnnotatedQuad quad = mQuads.get(i);

					// Quads are in full-size coordinates; the thumbnail is half size
					mPntsDst[0] = (int) (quad.x1 * resizeFactor * 0.5) + left;
					mPntsDst[1] = (int) (quad.y1 * resizeFactor * 0.5) + top;
					mPntsDst[2] = (int) (quad.x2 * resizeFactor * 0.5) + left;
					mPntsDst[3] = (int) (quad.y2 * resizeFactor * 0.5) + top;
					mPntsDst[4] = (int) (quad.x3 * resizeFactor * 0.5) + left;
					mPntsDst[5] = (int) (quad.y3 * resizeFactor * 0.5) + top;
					mPntsDst[6] = (int) (quad.x4 * resizeFactor * 0.5) + left;
					mPntsDst[7] = (int) (quad.y4 * resizeFactor * 0.5) + top;

					path.reset();
					path.moveTo(mPntsDst[0], mPntsDst[1]);
					path.lineTo(mPntsDst[2], mPntsDst[3]);
					path.lineTo(mPntsDst[4], mPntsDst[5]);
					path.lineTo(mPntsDst[6], mPntsDst[7]);
					// Returning to the first corner closes the outline.
					path.lineTo(mPntsDst[0], mPntsDst[1]);
					canvas.drawPath(path, mFramePaint);
				}
			}
		}
	}
}
