/*
 * Plays a full-screen animation over the camera preview after a shot. It shows a white progress
 * screen with a caption, then the shot thumbnail with dashed quad outlines, then each quad's crop
 * zooming into place, its enhanced version revealed top to bottom, and that version shrinking into
 * the thumbnail area. setPhoto starts a chain of main-Handler callbacks that poll until the
 * thumbnail, quads and extracted files appear on disk. Worker threads decode and crop bitmaps and
 * pass matrices, bitmaps and stage times back through fields, which dispatchDraw reads each frame
 * to interpolate and request more frames. Per quad index, zoomToPhoto, imageEnhanceAnim and
 * zoomToThumbAnim call each other in turn, unless a QuadPostProcessor outside demo mode takes the
 * crop instead; close ends the sequence.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.Core.ColorAdjuster;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraFancyAnimationView extends LinearLayout {
	/**
	 * Broadcast action sent by close, and by zoomToThumbAnim when the last quad starts shrinking.
	 */
	public static final String BROADCAST_CAMERA_RESUME = "CameraFancyAnimationView.CameraResume";
	public static final long MIN_MEM = 3758096384L;
	private static final int VIEW_ID = View.generateViewId();
	/**
	 * Minimum value of the "ShotsCount" preference before the "don't show again" option is drawn.
	 */
	public static final int MIN_ANIMATED_SHOTS = 4;

	public static boolean isDeviceSupported(Context c) {
		return true;
	}

	/**
	 * When set and not in demo mode, receives each crop and its on-screen box after the zoom,
	 * replacing the built-in enhance and shrink stages.
	 */
	private QuadPostProcessor mQuadPostProcessor;
	Runnable mEndRunnable;
	float mScreenDensity;
	/**
	 * Demo mode hides the "don't show again" option, bypasses the post processor and overwrites
	 * the extracted file with an asset picked by mDemoStage.
	 */
	boolean mDemoMode;
	int mDemoStage;
	Context mContext;

	/**
	 * Stage durations in milliseconds: fade-in, crop zoom, top-down enhance reveal and shrink to
	 * thumbnail.
	 */
	final int BG_ANIM_TIME = 200;
	final int ZOOM_ANIM_TIME = 600;
	final int ENHANCE_ANIM_TIME = 600;
	final int ZOOM_TO_THUMB_ANIM_TIME = 600;

	/**
	 * Shot thumbnail; its matrix maps bitmap pixels into the fitted box inside mPreviewArea, and
	 * quad corners are mapped to the screen through it.
	 */
	Bitmap mScannedPhoto;
	Matrix mScannedPhotoMatrix;
	Matrix mScannedPhotoMatrixInvert;
	Rect mPreviewArea;
	Rect mThumbArea;
	Rect mLiveRect;
	/**
	 * Non-null exactly from setPhoto until close, so it doubles as the "session running" flag;
	 * close makes it visible again.
	 */
	View mTextureView;
	Paint mBgPaint;
	Paint mQuadsOutlinePaint;
	Paint mImagePaint;
	Paint mEnhanceLinePaint;

	/**
	 * Null until the quads file is parsed; while null, dispatchDraw shows the progress screen
	 * instead of the shot.
	 */
	List<AnnotatedQuad> mQuads;
	float[] mQuadPoints;

	/**
	 * Times from currentTimeMillis; an end time of 0 means that stage has not started, and
	 * mZoomToThumbAnimEndTime also picks between the reveal and shrink branches.
	 */
	long mAppearedTime;
	long mAnimStartTime;
	long mAnimEndTime;

	long mEnhanceAnimStartTime;
	long mEnhanceAnimEndTime;

	long mZoomToThumbAnimStartTime;
	long mZoomToThumbAnimEndTime;

	/**
	 * Nine matrix values each: the start and end of the running zoom or shrink, with mid holding
	 * the blended values for the current frame.
	 */
	float[] mAnimStartVals;
	float[] mAnimMidVals;
	float[] mAnimEndVals;
	Matrix mExtracedPhotoMatrix;
	Bitmap mExtractedPhoto;
	Matrix mEnhancedPhotoMatrix;
	Bitmap mEnhancedPhoto;
	Handler mMainHandler;

	Paint mTextPaint;
	Matrix mTextMatrix;
	Rect mTextRect;
	/**
	 * Tap target in view coordinates, emptied every frame and filled only when the option text is
	 * drawn.
	 */
	RectF mDontShowAgainRect;

	/**
	 * mAddedRotation drives all drawing; mPendingRotation holds the latest request and is copied
	 * over when no session runs or at close.
	 */
	int mAddedRotation;
	int mPendingRotation;
	int mNavigationHeight;
	FancyProgressDrawable mProgressDrawable;

	/**
	 * Time of the first pending imageEnhanceAnim attempt, 0 when none is pending; it is only used
	 * to log the wait.
	 */
	private long waitingForEnhanceAnim = 0;

	public void setDemoStage(int stage) {
		mDemoStage = stage;
	}

	/**
	 * pnts must hold at least 8 floats; mScannedPhotoMatrix must already be set by tryLoadShot.
	 */
	void getQuadPointsOnScreen(AnnotatedQuad q, float[] pnts) {
		pnts[0] = q.x1;
		pnts[1] = q.y1;
		pnts[2] = q.x2;
		pnts[3] = q.y2;
		pnts[4] = q.x3;
		pnts[5] = q.y3;
		pnts[6] = q.x4;
		pnts[7] = q.y4;
		mScannedPhotoMatrix.mapPoints(pnts);
	}

	/**
	 * Fills the shared mQuadPoints scratch array; the path keeps its own coordinates, so the next
	 * call may overwrite the array.
	 */
	Path quadToPath(AnnotatedQuad q) {
		Path p = new Path();
		getQuadPointsOnScreen(q, mQuadPoints);
		p.moveTo(mQuadPoints[0], mQuadPoints[1]);
		p.lineTo(mQuadPoints[2], mQuadPoints[3]);
		p.lineTo(mQuadPoints[4], mQuadPoints[5]);
		p.lineTo(mQuadPoints[6], mQuadPoints[7]);
		p.close();
		return p;
	}

	/**
	 * Linear progress since mAppearedTime over BG_ANIM_TIME, clamped to [0,1] and cubed; at 100
	 * ms, 0.5 gives 0.125, and from 200 ms on it is 1.
	 */
	private float getBgAlpha() {
		return (float) Math.pow((float) Math.max(0, Math.min(1.0, (System.currentTimeMillis() - (double) mAppearedTime) / BG_ANIM_TIME)), 3.0);
	}

	/**
	 * Only prepares paints, scratch arrays and the progress drawable; sizes are multiplied by
	 * screen density, and nothing animates until setPhoto.
	 */
	public CameraFancyAnimationView(Context context, boolean demoMode) {
		super(context);
		setId(VIEW_ID);
		mDemoMode = demoMode;
		mContext = context;
		mMainHandler = new Handler();
		this.mScreenDensity = this.getResources().getDisplayMetrics().density;
		mProgressDrawable = new FancyProgressDrawable(context);
		mTextRect = new Rect();
		mDontShowAgainRect = new RectF();
		mBgPaint = new Paint();
		mBgPaint.setStyle(Paint.Style.FILL);
		mTextPaint = new Paint();
		mTextPaint.setColor(StyleGuide.COLOR.PRIMARY);
		mTextPaint.setTextSize(14 * mScreenDensity);
		mTextPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT_BOLD);
		mQuadsOutlinePaint = new Paint();
		mQuadsOutlinePaint.setColor(Color.WHITE);
		mQuadsOutlinePaint.setStyle(Paint.Style.STROKE);
		mQuadsOutlinePaint.setStrokeWidth(3 * mScreenDensity);
		// Dashes 10dp long with 10dp gaps.
		mQuadsOutlinePaint.setPathEffect(new DashPathEffect(new float[]{10 * mScreenDensity, 10 * mScreenDensity}, 0));
		mQuadsOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		mEnhanceLinePaint = new Paint();
		mEnhanceLinePaint.setColor(Color.WHITE);
		mEnhanceLinePaint.setStyle(Paint.Style.STROKE);
		mEnhanceLinePaint.setStrokeWidth(4 * mScreenDensity);
		mImagePaint = new Paint();
		mAnimStartVals = new float[9];
		mAnimEndVals = new float[9];
		mAnimMidVals = new float[9];
		mQuadPoints = new float[8];
		mTextMatrix = new Matrix();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Fades the whole view in during the first BG_ANIM_TIME ms.
		this.setAlpha(getBgAlpha());

		try {
			// Cleared each frame so a tap only counts where the option appeared in the latest
			// frame.
			mDontShowAgainRect.set(0, 0, 0, 0);
			long currentTime = System.currentTimeMillis();

			if (mScannedPhoto != null || mTextureView != null) {
				canvas.save();

				// During the shrink to thumbnail, the shot drawn beneath is confined to the live
				// rect.
				if (mEnhancedPhoto != null && mZoomToThumbAnimEndTime > 0) {
					canvas.clipRect(mLiveRect);
				}

				if (mScannedPhoto != null && mQuads != null) {
					canvas.clipRect(mLiveRect);
					Paint p = new Paint();
					p.setColor(Color.WHITE);
					p.setAlpha(255);
					canvas.drawRect(mLiveRect, p);
					canvas.drawBitmap(mScannedPhoto, mScannedPhotoMatrix, mImagePaint);
				}

				canvas.restore();

				// Progress screen while quads load; the postInvalidateOnAnimation below keeps the
				// spinner redrawing.
				if (mQuads == null) {

					mBgPaint.setColor(Color.argb(255, 255, 255, 255));
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBgPaint);

					FancyProgressDrawable p = mProgressDrawable;
					UIUtils.scaleInRect(0, 0, canvas.getWidth(), canvas.getHeight(), p, UIUtils.ScaleType.Center);
					p.setRotation(-mAddedRotation);
					canvas.save();

					mTextMatrix.reset();

					// Each branch puts the text origin at the canvas centre in the rotated frame,
					// so text drawn from x = -width/2 is centred. For 0 degrees the spinner's rect
					// from getBounds is shifted up by half its intrinsic height so the caption
					// fits below; other angles lower the caption by py instead.
					if (mAddedRotation == 0) {
						mTextMatrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
						Rect r = p.getBounds();
						r.bottom -= p.getIntrinsicHeight() / 2;
						r.top -= p.getIntrinsicHeight() / 2;
					} else if (mAddedRotation == 270) {
						mTextMatrix.postRotate(-mAddedRotation);
						mTextMatrix.preTranslate(canvas.getHeight() / 2, -canvas.getWidth() / 2);
					} else if (mAddedRotation == 90) {
						mTextMatrix.postRotate(-mAddedRotation);
						mTextMatrix.preTranslate(-canvas.getHeight() / 2, canvas.getWidth() / 2);
					} else if (mAddedRotation == 180) {
						mTextMatrix.postRotate(-mAddedRotation);
						mTextMatrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);
					}

					// setMatrix replaces the whole canvas matrix; the surrounding save/restore
					// undoes it before the spinner draws.
					canvas.setMatrix(mTextMatrix);

					float padding = mScreenDensity * -20;

					String msg = StringsLocalizer.localize("Cropping magic in progress...");
					mTextPaint.getTextBounds(msg, 0, msg.length(), mTextRect);

					// Shrinks by 0.8 at most once per frame, but mTextPaint is a field, so the
					// smaller size persists and later frames keep shrinking while the text is
					// still too wide.
					if (mTextRect.width() > canvas.getWidth()) {
						mTextPaint.setTextSize(mTextPaint.getTextSize() * 0.8f);
						mTextPaint.getTextBounds(msg, 0, msg.length(), mTextRect);
					}

					int py = mAddedRotation == 0 ? 0 : p.getIntrinsicHeight() / 2;

					canvas.drawText(msg, -mTextRect.width() / 2.0f, padding + mScreenDensity * 40 + py, mTextPaint);
					int ss = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
					if (!mDemoMode && Application.get().getResources().getBoolean(R.bool.allowFancyAnimCancel) && ss >= MIN_ANIMATED_SHOTS) {
						msg = StringsLocalizer.localize("Don't show this animation again");
						mTextPaint.getTextBounds(msg, 0, msg.length(), mTextRect);
						float x = -mTextRect.width() / 2.0f;
						// Places the option near the bottom of the rotated frame: 80dp above the
						// edge, or 40dp when the rotated frame's vertical extent is the canvas
						// width.
						float y = canvas.getHeight() / 2 - mScreenDensity * 80;
						if (mAddedRotation == 270 || mAddedRotation == 90) {
							y = canvas.getWidth() / 2 - mScreenDensity * 40;
						}
						canvas.drawText(msg, x, y, mTextPaint);
						// The rect is built in text coordinates, mapped into view coordinates and
						// grown 20dp on every side for an easier tap.
						mDontShowAgainRect.set(x, y, x + mTextRect.width(), y + mTextRect.height());
						mTextMatrix.mapRect(mDontShowAgainRect);
						mDontShowAgainRect.inset(-mScreenDensity * 20, -mScreenDensity * 20);
					}

					canvas.restore();

					p.draw(canvas);
					postInvalidateOnAnimation();
				}

				// All quads are merged into one path and stroked with the dashed outline paint.
				if (mQuads != null) {
					Path p = new Path();
					for (AnnotatedQuad q : mQuads) {
						p.addPath(quadToPath(q));
					}
					p.close();
					canvas.save();
					p.setFillType(Path.FillType.INVERSE_WINDING);
					canvas.clipPath(p, Region.Op.INTERSECT);
					canvas.restore();
					canvas.drawPath(p, mQuadsOutlinePaint);
				}
			}

			if (mExtracedPhotoMatrix == null) {
				mExtracedPhotoMatrix = new Matrix();
			}

			if (mExtractedPhoto != null) {
				if (mAnimEndTime > 0) {
					// Fraction t of the zoom elapsed, clamped to 1 and repainting until then; the
					// ease-out t(2−t) turns t=0.5 into 0.75.
					float animScale = (float) (currentTime - mAnimStartTime) / (float) (mAnimEndTime - mAnimStartTime);

					if (animScale > 1.0f) {
						animScale = 1.0f;
					} else {
						postInvalidateOnAnimation();
					}
					animScale = animScale * (2.0f - animScale);

					mBgPaint.setColor(Color.WHITE);
					// Backdrop alpha rises from 55 to 255 with the eased progress.
					mBgPaint.setAlpha((int) (200 * animScale + 55));

					// Each of the nine matrix values is blended linearly, so in-between frames are
					// not pure rotations.
					for (int i = 0; i < 9; ++i) {
						mAnimMidVals[i] = mAnimStartVals[i] + ((mAnimEndVals[i] - mAnimStartVals[i]) * animScale);
					}

					mExtracedPhotoMatrix.setValues(mAnimMidVals);
				}

				// The crop is drawn only until the shrink starts; any enhanced photo is drawn over
				// it.
				if (mZoomToThumbAnimEndTime == 0) {
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBgPaint);
					canvas.drawBitmap(mExtractedPhoto, mExtracedPhotoMatrix, mImagePaint);
				}

				if (mEnhancedPhoto != null) {
					if (mZoomToThumbAnimEndTime > 0) {
						// Cubic ease-out (t−1)^3+1, so t=0.5 gives 0.875; the white backdrop fades
						// from 255 to 0 to show the shot behind.
						float animScale = (float) (currentTime - mZoomToThumbAnimStartTime) / (float) (mZoomToThumbAnimEndTime - mZoomToThumbAnimStartTime);

						if (animScale > 1.0f) {
							animScale = 1.0f;
						} else {
							postInvalidateOnAnimation();
						}
						animScale = (float) Math.pow(animScale - 1, 3) + 1;

						mBgPaint.setColor(Color.WHITE);
						mBgPaint.setAlpha((int) ((1 - animScale) * 255));

						canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBgPaint);

						for (int i = 0; i < 9; ++i) {
							mAnimMidVals[i] = mAnimStartVals[i] + ((mAnimEndVals[i] - mAnimStartVals[i]) * animScale);
						}

						mExtracedPhotoMatrix.setValues(mAnimMidVals);
						canvas.save();
						canvas.setMatrix(mExtracedPhotoMatrix);
						// Trims the longer side toward a centred square as the shrink proceeds:
						// for 1000x1500, hl reaches 250, keeping rows 250 to 1250. A negative hl
						// (landscape) trims columns instead.
						int hl = (int) (((mEnhancedPhoto.getHeight() - mEnhancedPhoto.getWidth()) / 2) * animScale);
						if (hl >= 0) {
							canvas.clipRect(0, hl, mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight() - hl);
						} else {
							canvas.clipRect(-hl, 0, mEnhancedPhoto.getWidth() + hl, mEnhancedPhoto.getHeight());
						}
						canvas.drawBitmap(mEnhancedPhoto, 0, 0, mImagePaint);
						canvas.restore();
					} else {
						canvas.save();
						canvas.setMatrix(mEnhancedPhotoMatrix);
						// Cubic ease-in reveal: at t=0.5 only the top 12.5% of the height shows,
						// edged by a line; once t reaches 1 the clip is skipped.
						if (mEnhanceAnimEndTime > 0) {
							float animScale = (float) (currentTime - mEnhanceAnimStartTime) / (float) (mEnhanceAnimEndTime - mEnhanceAnimStartTime);
							animScale = (float) Math.pow(animScale, 3);
							if (animScale < 1.0f) {
								postInvalidateOnAnimation();
								float p = animScale * mEnhancedPhoto.getHeight();
								canvas.drawLine(0, p, mEnhancedPhoto.getWidth(), p, mEnhanceLinePaint);
								canvas.clipRect(0, 0, mEnhancedPhoto.getWidth(), p);
							}
						}
						canvas.drawBitmap(mEnhancedPhoto, 0, 0, mImagePaint);
						canvas.restore();
						// Keeps repainting every frame while the enhanced photo is on screen.
						postInvalidateOnAnimation();
					}
				}
			}

		} catch (Exception e) {
			// Any drawing failure is logged and the rest of that frame is dropped.
			Log.d("delia", e.toString());
		}
	}

	/**
	 * View bounds inset by padding on every side, with the navigation bar height also removed from
	 * the bottom.
	 */
	RectF getClientFrame(int padding) {
		RectF r = new RectF();
		r.set(padding, padding, getWidth() - padding, getHeight() - padding - mNavigationHeight);
		return r;
	}

	@Override
	public void setOrientation(int orientation) {
		// Rotation changes wait while a session runs and are applied at close.
		mPendingRotation = orientation;
		if (!isAnimRunning())
			mAddedRotation = mPendingRotation;
	}

	/**
	 * Shrinks the enhanced photo from its reveal position into a box centred on mThumbArea whose
	 * shorter side equals the thumb width; with the hl clip this ends as a square. Example: a
	 * 100px thumb and 1000x1500 photo give scale 0.1 and a 100x150 box cropped to 100x100. The
	 * next quad starts 1.6 s later.
	 */
	private void zoomToThumbAnim(final int index) {
		mZoomToThumbAnimEndTime = mZoomToThumbAnimStartTime = System.currentTimeMillis() + 0;
		mZoomToThumbAnimEndTime += ZOOM_TO_THUMB_ANIM_TIME;

		mEnhancedPhotoMatrix.getValues(mAnimStartVals);

		float[] sp = new float[]{
				0, 0,
				mEnhancedPhoto.getWidth(), 0,
				mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight(),
				0, mEnhancedPhoto.getHeight()
		};

		float scale = (float) mThumbArea.width() / (Math.min(mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight()));

		float sx = mEnhancedPhoto.getWidth() * scale / 2;
		float sy = mEnhancedPhoto.getHeight() * scale / 2;

		// At 90 or 270 degrees the rotated photo spans swapped extents on screen.
		if (mAddedRotation == 270 || mAddedRotation == 90) {
			sx = mEnhancedPhoto.getHeight() * scale / 2;
			sy = mEnhancedPhoto.getWidth() * scale / 2;
		}

		float[] dp = findPhotoDestPoints(new RectF(
						mThumbArea.centerX() - sx, mThumbArea.centerY() - sy,
						mThumbArea.centerX() + sx, mThumbArea.centerY() + sy),
				mEnhancedPhoto.getWidth(), mEnhancedPhoto.getHeight(),
				mAddedRotation);

		Matrix m = new Matrix();
		m.setPolyToPoly(sp, 0, dp, 0, 4);
		m.getValues(mAnimEndVals);

		postInvalidateOnAnimation();
		// The camera may resume once the last quad starts shrinking; the following zoomToPhoto
		// call then finds no more quads and closes.
		if (index >= mQuads.size() - 1) {
			LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_RESUME));
		}
		mMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				zoomToPhoto(index + 1);
			}
		}, ZOOM_TO_THUMB_ANIM_TIME + 1000);
	}

	/**
	 * Waits for the quad's extracted file, decodes it on a worker thread, waits for the crop zoom
	 * to end, then starts the top-down reveal and schedules the shrink.
	 */
	public void imageEnhanceAnim(final AnnotatedQuad quad, final int index) {
		final File extractedFile = new File(quad.getExtractedFile());
		// The "_thumb2" variant is preferred for decoding when it exists.
		final File extractedFileThumb = new File(quad.getExtractedFile().replace(".jpg", "_thumb2.jpg"));
		if (waitingForEnhanceAnim == 0) {
			waitingForEnhanceAnim = System.currentTimeMillis();
		}

		// Polls every 50 ms with no limit until either file exists.
		if (!extractedFile.exists() && !extractedFileThumb.exists()) {
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					imageEnhanceAnim(quad, index);
				}
			}, 50);
			return;
		}

		// Replaces the extracted file with a demo asset; the thumbnail is deleted so the copied
		// full file is what gets decoded. A failed decode retries and repeats the copy.
		if (mDemoMode) {
			String imgFileName = Application.get().getAssetsProvider().getDemoEnhancedPhotoFileName(mDemoStage);
			if (imgFileName != null) {
				try {
					extractedFileThumb.delete();
					extractedFile.delete();

					InputStream in = mContext.getAssets().open(imgFileName);
					OutputStream out = new FileOutputStream(extractedFile);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.close();

					in.close();
				} catch (Exception e) {
					Log.e("delia", e.toString());
				}
			}
		}

		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bm;
					if (extractedFileThumb.exists()) {
						bm = Algo.loadBitmap(extractedFileThumb);
					} else {
						bm = Algo.loadBitmap(extractedFile);
					}

					Log.i("delia", String.format("waiting for enhanced anim: %d",
							(int) (System.currentTimeMillis() - waitingForEnhanceAnim)));
					waitingForEnhanceAnim = 0;

					if (bm == null) {
						mMainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								imageEnhanceAnim(quad, index);
							}
						}, 50);
						return;
					}

					// Blocks the worker until the crop zoom has finished, so the reveal starts
					// only afterward.
					while (mAnimEndTime > System.currentTimeMillis()) {
						Thread.sleep(50);
					}

					float[] sp = new float[]{
							0, 0,
							bm.getWidth(), 0,
							bm.getWidth(), bm.getHeight(),
							0, bm.getHeight()
					};

					// The enhanced photo is fitted using only the screen rotation, not the quad's
					// own rotation.
					float[] dp = findPhotoDestPoints(getClientFrame((int) (20 * mScreenDensity)),
							bm.getWidth(), bm.getHeight(), mAddedRotation);

					mEnhancedPhotoMatrix = new Matrix();
					mEnhancedPhotoMatrix.setPolyToPoly(sp, 0, dp, 0, 4);
					// Zeroing the shrink end time selects the reveal branch; matrix and times are
					// set before mEnhancedPhoto, which dispatchDraw tests first.
					mZoomToThumbAnimEndTime = 0;
					mEnhanceAnimStartTime = System.currentTimeMillis();
					mEnhanceAnimEndTime = mEnhanceAnimStartTime + ENHANCE_ANIM_TIME;

					Bitmap o = mEnhancedPhoto;
					mEnhancedPhoto = bm;
					if (o != null) {
						o.recycle();
					}

					postInvalidateOnAnimation();
					// The shrink starts 1.6 s after the reveal begins; if it throws, the session
					// closes.
					mMainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								zoomToThumbAnim(index);
							} catch (Exception e) {
								close();
							}
						}
					}, ENHANCE_ANIM_TIME + 1000);
				} catch (Exception e) {
				}
			}
		})).start();
	}

	public void setEndRunnable(Runnable r) {
		mEndRunnable = r;
	}

	public void setQuadPostProcessor(QuadPostProcessor p) {
		mQuadPostProcessor = p;
	}

	/**
	 * Runs close on the main thread, skipping it if the session has already ended.
	 */
	private void closeOnMainThread() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAnimRunning())
					close();
			}
		});
	}

	public boolean isAnimRunning() {
		return mTextureView != null;
	}

	/**
	 * Broadcasts camera resume, recycles all three bitmaps, ends the session and runs the end
	 * callback.
	 */
	public void close() {
		LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_RESUME));
		if (mEnhancedPhoto != null) {
			mEnhancedPhoto.recycle();
			mEnhancedPhoto = null;
		}

		if (mScannedPhoto != null) {
			mScannedPhoto.recycle();
			mScannedPhoto = null;
		}

		if (mExtractedPhoto != null) {
			mExtractedPhoto.recycle();
			mExtractedPhoto = null;
		}

		if (mTextureView != null) {
			mTextureView.setVisibility(View.VISIBLE);
			mTextureView = null;
		}

		mProgressDrawable.setAnimating(false);

		mQuads = null;
		postInvalidateOnAnimation();

		if (mEndRunnable != null) {
			mEndRunnable.run();
		}

		// Applies any rotation that arrived during the session.
		mAddedRotation = mPendingRotation;
	}

	/**
	 * Starts the stage for quad index: the previous enhanced bitmap is freed, and with no quads or
	 * an index past the last one the session closes.
	 */
	public void zoomToPhoto(final int index) {
		mZoomToThumbAnimEndTime = 0;
		if (mEnhancedPhoto != null) {
			mEnhancedPhoto.recycle();
			mEnhancedPhoto = null;
		}
		if (mQuads == null) {
			close();
			return;
		}
		if (index >= mQuads.size()) {
			close();
			return;
		}
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AnnotatedQuad q = mQuads.get(index);
					float[] sp = new float[8];
					getQuadPointsOnScreen(q, sp);

					if (mScannedPhoto == null) {
						closeOnMainThread();
						return;
					}

					// Crops the quad out of the shot thumbnail; a null result or a missing shot
					// closes the session.
					Bitmap bm = q.cropFromBitmap(mScannedPhoto, 0, null, 0, 750, 0, false);
					if (bm == null) {
						closeOnMainThread();
						return;
					}

					float[] dp = new float[]{
							0, 0,
							bm.getWidth(), 0,
							bm.getWidth(), bm.getHeight(),
							0, bm.getHeight()
					};

					RectF rc = getClientFrame((int) (20 * mScreenDensity));
					int rotation = q.getIntRotation();
					if(mDemoMode && mDemoStage == 1 && index == 0 && mContext.getResources().getBoolean(R.bool.shootingNegative))
					{
						// demo stage 1 with a negative: the first photo is shown at 270 degrees
						rotation = 270;
					}

					// The target orientation combines the quad's own rotation with the screen
					// rotation.
					float[] tp = findPhotoDestPoints(rc, bm.getWidth(), bm.getHeight(), rotation + mAddedRotation);
					final Matrix start = new Matrix();
					// The start matrix maps the crop onto the quad's current on-screen corners, so
					// it first appears exactly over its spot in the shot.
					start.setPolyToPoly(dp, 0, sp, 0, 4);

					final Matrix m = new Matrix();
					m.setPolyToPoly(dp, 0, tp, 0, 4);

					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mExtracedPhotoMatrix = start;
							start.getValues(mAnimStartVals);
							m.getValues(mAnimEndVals);

							// Setting these times on the main thread starts dispatchDraw's zoom
							// branch.
							mAnimStartTime = System.currentTimeMillis();
							mAnimEndTime = mAnimStartTime + ZOOM_ANIM_TIME;

							Bitmap o = mExtractedPhoto;
							mExtractedPhoto = bm;
							if (o != null) {
								o.recycle();
							}

							postInvalidateOnAnimation();
							if (!mDemoMode && mQuadPostProcessor != null) {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										RectF rc = getClientFrame((int) (20 * mScreenDensity));
										int rotation = q.getIntRotation();
										float[] outp = findPhotoDestPoints(rc, mExtractedPhoto.getWidth(), mExtractedPhoto.getHeight(), rotation + mAddedRotation);
										int[] bounds;
										// For each total rotation (quad plus added screen
										// rotation), this picks the corners that are
										// the box's top-left and bottom-right on screen. The
										// result is {left, top, right inset, bottom inset}
										// measured from the view edges.
										switch (((rotation + mAddedRotation) % 360 + 360) % 360) {
											case 90:
												bounds = new int[]
														{(int) outp[2], (int) outp[3], (int) (getWidth() - outp[6]), (int) (getHeight() - outp[7])};
												break;
											case 180:
												bounds = new int[]
														{(int) outp[4], (int) outp[5], (int) (getWidth() - outp[0]), (int) (getHeight() - outp[1])};
												break;
											case 270:
												bounds = new int[]
														{(int) outp[6], (int) outp[7], (int) (getWidth() - outp[2]), (int) (getHeight() - outp[3])};
												break;
											default:
												bounds = new int[]
														{(int) outp[0], (int) outp[1], (int) (getWidth() - outp[4]), (int) (getHeight() - outp[5])};
										}
										// The top and bottom insets also include the parent's
										// padding.
										View parent = (View) getParent();
										bounds[1] += parent.getPaddingTop();
										bounds[3] += parent.getPaddingBottom();
										mQuadPostProcessor.processQuad(q, bounds, q, true);
									}
								}, ZOOM_ANIM_TIME);
							} else {
								imageEnhanceAnim(q, index);
							}
						}
					});
				} catch (Exception e) {
					// Any failure while cropping ends the session.
					closeOnMainThread();
				}
			}
		})).start();
	}

	/**
	 * Polls every 100 ms for the quads file; once parsed, the quads replace the progress screen
	 * and quad 0 starts. A parse failure is only logged, leaving the progress screen up.
	 */
	void tryLoadQuads(final String path) {
		String qFileStr = path.replaceAll(".jpg", "_quads.txt");

		File qFileObj = new File(qFileStr);
		if (!qFileObj.exists()) {
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tryLoadQuads(path);
				}
			}, 100);
			return;
		}

		try {
			List<AnnotatedQuad> qq = new ArrayList<AnnotatedQuad>();
			mColorDeviation = new ColorAdjuster.RGBAColor();
			AnnotatedQuad.quadsFromFile(qFileObj, qq, mColorDeviation);
			mQuads = qq;
			postInvalidateOnAnimation();
			zoomToPhoto(0);
		} catch (Exception e) {
			Log.d("delia", e.toString());

		}
	}

	/**
	 * Returns the four screen corners, in photo order top-left, top-right, bottom-right,
	 * bottom-left, of the largest box with the rotated photo's aspect ratio centred in rcClient.
	 * Example: a 1000x2000 client and a 400x300 photo at 0 degrees give scale 2.5 and a 1000x750
	 * box from y=625 to 1375.
	 */
	private static float[] findPhotoDestPoints(RectF rcClient, float photoWidth, float photoHeight, int orientation) {
		float srcWidth = photoWidth;
		float srcHeight = photoHeight;

		while (orientation >= 360) orientation -= 360;
		while (orientation < 0) orientation += 360;

		// At 90 or 270 degrees the photo occupies swapped dimensions, so a 400x300 photo fits as
		// 300x400.
		if (orientation == 90 || orientation == 270) {
			float t = srcWidth;
			srcWidth = srcHeight;
			srcHeight = t;
		}
		float scale = (float) Math.min(rcClient.width() / srcWidth, rcClient.height() / srcHeight);
		float[] dp = new float[]{
				rcClient.centerX() - scale * srcWidth / 2, rcClient.centerY() - scale * srcHeight / 2,
				rcClient.centerX() + scale * srcWidth / 2, rcClient.centerY() - scale * srcHeight / 2,
				rcClient.centerX() + scale * srcWidth / 2, rcClient.centerY() + scale * srcHeight / 2,
				rcClient.centerX() - scale * srcWidth / 2, rcClient.centerY() + scale * srcHeight / 2
		};

		// Rotates the corner order: the photo's top-left lands on the box's bottom-left at 90,
		// bottom-right at 180 and top-right at 270.
		if (orientation == 90) {
			dp = new float[]{
					dp[6], dp[7],
					dp[0], dp[1],
					dp[2], dp[3],
					dp[4], dp[5]
			};
		} else if (orientation == 180) {
			dp = new float[]{
					dp[4], dp[5],
					dp[6], dp[7],
					dp[0], dp[1],
					dp[2], dp[3],
			};
		} else if (orientation == 270) {
			dp = new float[]{
					dp[2], dp[3],
					dp[4], dp[5],
					dp[6], dp[7],
					dp[0], dp[1]
			};
		}

		return dp;
	}

	/**
	 * Stops once the session has closed; otherwise polls every 100 ms for the thumbnail and
	 * retries failed decodes. It then fits the thumbnail into mPreviewArea at the screen rotation
	 * before loading the quads.
	 */
	void tryLoadShot(final String path) {
		if (mTextureView == null)
			return;

		String pathThumb = path.replaceAll(".jpg", "_thumb.jpg");
		File thumbFile = new File(pathThumb);

		if (!thumbFile.exists()) {
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tryLoadShot(path);
				}
			}, 100);
			return;
		}

		mScannedPhoto = Algo.loadBitmap(pathThumb);
		if (mScannedPhoto == null)
		{
			mMainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tryLoadShot(path);
				}
			}, 100);
			return;
		}

		float[] sp = new float[]{
				0, 0,
				mScannedPhoto.getWidth(), 0,
				mScannedPhoto.getWidth(), mScannedPhoto.getHeight(),
				0, mScannedPhoto.getHeight()
		};

		float[] dp = findPhotoDestPoints(
				new RectF(mPreviewArea.left, mPreviewArea.top, mPreviewArea.right, mPreviewArea.bottom),
				mScannedPhoto.getWidth(), mScannedPhoto.getHeight(),
				mAddedRotation
		);
		mScannedPhotoMatrix = new Matrix();
		{
			mScannedPhotoMatrixInvert = new Matrix();
		}
		mScannedPhotoMatrix.setPolyToPoly(sp, 0, dp, 0, 4);

		mScannedPhotoMatrix.invert(mScannedPhotoMatrixInvert);

		postInvalidateOnAnimation();
		tryLoadQuads(path);
	}

	/**
	 * While a session runs every touch is consumed; a tap inside the option rect turns off the
	 * "FancyAnim" preference and closes.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTextureView == null) {
			return super.onTouchEvent(ev);
		} else {
			if (mDontShowAgainRect.contains((int) ev.getX(), (int) ev.getY())) {
				EventLogger.logEvent("FANCY_ANIMATION_DONT_SHOW_AGAIN");
				Library.getDefaultUserPrefs().put("FancyAnim", false);
				close();
			}
			return true;
		}
	}

	/**
	 * Entry point: stores the screen areas and preview view, starts the fade-in and spinner, then
	 * begins polling for the shot.
	 */
	public void setPhoto(final String path, final Rect rcPreview, final Rect rcLive, final Rect rcThumb, View v) {
		mPreviewArea = rcPreview;
		mThumbArea = rcThumb;
		mLiveRect = rcLive;
		mNavigationHeight = UIUtils.getNavBarHeight();
		mTextureView = v;

		mAppearedTime = System.currentTimeMillis();

		mProgressDrawable.setAnimating(true);
		postInvalidateOnAnimation();
		tryLoadShot(path);
	}


	/**
	 * Filled by quadsFromFile together with the quads; a new object is created for each load.
	 */
	ColorAdjuster.RGBAColor mColorDeviation;
}
