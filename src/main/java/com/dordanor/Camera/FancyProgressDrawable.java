/*
 * Draws a picture in the centre with a dashed rectangle around it, which a pair of blade icons
 * travels along and cuts during each lap. While animating, the phase is computed from the clock
 * inside draw and runs from 0 to 2 over seven seconds. In the first lap the cut is drawn in the
 * separator color over a primary rectangle, and the second lap swaps the colors. The blades move
 * clockwise along the four sides, each side taking a quarter of a lap and ending with a 90 degree
 * turn at its corner, and they open and close as they go. draw never schedules another frame, so
 * the owner must keep invalidating the drawable for the animation to advance.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.TimingFunctions;
import com.dordanor.Views.UIUtils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A fancy loading indicator that has a ribbon running in a rectangle, and two scissors cutting it.
 * To use it, use <code>setAnimating</code> to start/stop the animation.
 * During the animation, one can use <code>setRotation</code> to modify the angle of the drawable.
 */
public class FancyProgressDrawable extends Drawable {
	
	private static final float PICT_PHASE_LEN = .5f;
	private static final float PICT_SCALE_PERC = .05f;
	
	private static final float SCISSORS_PHASE_LEN = .2f;
	private static final float SCISSORS_TURN_PERC = .4f;
	private static final float SCISSORS_OPEN_PERC = .5f;
	private static final int BASE_BLADE_ROT_DEG = -90;
	
	private static final float ICONS_SCALE = 1f;
	/**
	 * In dp; used only for the intrinsic size.
	 */
	private static final int PAD_INTERNAL = 20;
	/**
	 * Covers two laps, one for each color scheme.
	 */
	private static final long ANIM_DUR_MS = 7000;
	
	private IconFactory.IconDrawable mTopBlade;
	private IconFactory.IconDrawable mBottomBlade;
	/**
	 * Only one of these is shown per run, chosen by setAnimating.
	 */
	private final IconFactory.IconDrawable[] mPictures;
	private int mPictureIndex;
	
	private float mAnimationPhase;
	private long mAnimationStart;
	private Paint mPaint;
	private Path mPath;
	private int mRotation;
	
	private final Context mContext;

	public FancyProgressDrawable(Context context) {
		mPictureIndex = 0;
		mTopBlade = IconFactory.getIconDrawable("FancyAnim/blade_top", StyleGuide.COLOR.PRIMARY);
		mBottomBlade = IconFactory.getIconDrawable("FancyAnim/blade_bottom", StyleGuide.COLOR.PRIMARY);
		mPictures = new IconFactory.IconDrawable[] {
				IconFactory.getIconDrawable("FancyAnim/balloon"),
				IconFactory.getIconDrawable("FancyAnim/dog"),
				IconFactory.getIconDrawable("FancyAnim/people")
		};
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPath = new Path();
		mRotation = 0;
		mContext = context;
		
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(new DashPathEffect(new float[] { UIUtils.dpToPx(4, context) , UIUtils.dpToPx(5, context)}, 0));
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(UIUtils.dpToPx(2, context));
		
		int w = mTopBlade.getIntrinsicWidth(), h = mTopBlade.getIntrinsicHeight();
		mTopBlade.setBounds(-w/2 , -h/2 , w , h);
		w = mBottomBlade.getIntrinsicWidth();
		h = mBottomBlade.getIntrinsicHeight();
		mBottomBlade.setBounds(-w/2 , -h/2 , w , h);
		mTopBlade.scaleBy(ICONS_SCALE);
		mBottomBlade.scaleBy(ICONS_SCALE);
		final int picturesCount = mPictures.length;
		for (int i = 0; i < picturesCount; ++i) {
			IconFactory.IconDrawable picture = mPictures[i];
			picture.scaleBy(ICONS_SCALE);
			picture.setRedrawsOnBoundsChange(false);
		}
	}
	
	/**
	 * Wraps phase into a cycle of phaseTotalLen, normalises it to 0..1 and turns it into a
	 * triangle wave that peaks at partLen. With phase 0.35, length 0.2 and part 0.5, the position
	 * in the cycle is 0.75, which gives 1 - 0.25 / 0.5 = 0.5.
	 */
	private float getSubPhase(final float phase, final float phaseTotalLen, final float partLen) {
		float subPhase = (float) (phase - Math.floor(phase / phaseTotalLen) * phaseTotalLen) / phaseTotalLen;
		return (subPhase > partLen) ? 1f - (subPhase - partLen) / (1 - partLen) : subPhase / partLen;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mAnimationStart > 0) {
			// Elapsed time sets the phase; 5250 ms gives 2 * 5250 / 7000 = 1.5. When stopped, the
			// last value is kept.
			mAnimationPhase = 2f * ((SystemClock.uptimeMillis() - mAnimationStart) % ANIM_DUR_MS) / ANIM_DUR_MS;
		}
		
		boolean upsideDown = false;
		float phase = mAnimationPhase;
		// In the second lap the colors swap and the phase is folded back, so 1.5 becomes 0.5.
		if (phase > 1f) {
			upsideDown = true;
			phase -= 1f;
		}
		
		// The blades open and close every 0.2 of a lap, which is five times per lap.
		final float scissorsCycle = TimingFunctions.easeInOutQuart(getSubPhase(phase, SCISSORS_PHASE_LEN, SCISSORS_OPEN_PERC));
		final float scissorsOpen = TimingFunctions.easeInOutQuad(getSubPhase(phase, PICT_PHASE_LEN, SCISSORS_OPEN_PERC));
		
		// Half the larger blade dimension, so blades centred on the rectangle's edge stay inside
		// the bounds; a 24 by 16 blade gives 12.
		final int pad = (int)Math.max(Math.ceil(mTopBlade.getIntrinsicHeight()/2.0), Math.ceil(mTopBlade.getIntrinsicWidth()/2.0));
		final Rect bounds = getBounds();
		final int w = bounds.width() - 2 * pad;
		final int h = bounds.height() - 2 * pad;
		
		final IconFactory.IconDrawable picture = mPictures[mPictureIndex];
		// The picture uses the full bounds and is the only part that setRotation affects.
		UIUtils.scaleInRect(bounds.left, bounds.top, bounds.right, bounds.bottom, picture, UIUtils.ScaleType.Center);
		picture.setRotationDeg(mRotation);
		picture.draw(canvas);
		
		int saveCount = canvas.save();
		// The rectangle, path and blades are laid out relative to the bounds' top-left corner.
		canvas.translate(bounds.left, bounds.top);
		mPaint.setColor(upsideDown ? StyleGuide.COLOR.SEPARATOR : StyleGuide.COLOR.PRIMARY);
		// The full dashed outline is drawn first; the path drawn afterwards in the other color
		// covers the part already cut.
		canvas.drawRect(pad, pad, pad + w, pad + h, mPaint);
		
		// each side of the rectangle takes a quarter of the phase
		final float topLeftSubProg = Math.min(1f , phase/.25f);
		// Each value is negative until its side begins, which skips that side's branch; sides
		// already passed are clamped to 1 and add their whole edge to the path.
		final float topRightSubProg = Math.min(1f , (phase-.25f)/.25f);
		final float bottomRightSubProg = Math.min(1f, (phase-.5f)/.25f);
		final float bottomLeftSubProg = Math.min(1f, (phase-.75f)/.25f);
		int scissorsX = pad, scissorsY = pad, scissorsDeg = 0;
		
		mPath.reset();
		mPath.moveTo(pad, pad);
		
		// Top edge, left to right. In the first 60% of each side the blades move along it, and in
		// the last 40% they turn 90 degrees at the corner. At phase 0.2 the progress is 0.8, so
		// the turn progress is (0.8 - 0.6) / 0.4 = 0.5 before easing.
		if (topLeftSubProg > 0) {
			if (topLeftSubProg >= 1 - SCISSORS_TURN_PERC) {
				final float scissorsTurnProg = TimingFunctions.easeInOutCubic((topLeftSubProg - 1 + SCISSORS_TURN_PERC) / SCISSORS_TURN_PERC);
				scissorsDeg = (int)(scissorsTurnProg * 90);
				scissorsX = pad + w;
				scissorsY = pad;
				mPath.lineTo(pad + w, pad);
			} else {
				// At phase 0.1 the progress is 0.4, which maps to 0.4 / 0.6: two thirds of the way
				// along the edge.
				final float subProg = topLeftSubProg/(1 - SCISSORS_TURN_PERC);
				final float subH = subProg * w;
				scissorsX = Math.round(pad + subH);
				scissorsY = pad;
				mPath.lineTo(pad + subH, pad);
			}
		}
		
		// Right edge, downward; headings on this side start at 90 degrees.
		if (topRightSubProg > 0) {
			if (topRightSubProg >= 1 - SCISSORS_TURN_PERC) {
				final float scissorsTurnProg = TimingFunctions.easeInOutCubic((topRightSubProg - 1 + SCISSORS_TURN_PERC) / SCISSORS_TURN_PERC);
				scissorsDeg = (int)(scissorsTurnProg * 90) + 90;
				scissorsX = pad + w;
				scissorsY = pad + h;
				mPath.lineTo(pad + w, pad + h);
			} else {
				final float subProg = topRightSubProg/(1 - SCISSORS_TURN_PERC);
				final float subV = h * subProg;
				scissorsDeg = 90;
				scissorsX = pad + w;
				scissorsY = Math.round(pad + subV);
				mPath.lineTo(pad + w, pad + subV);
			}
		}
		
		// Bottom edge, right to left, so the offset counts down from w.
		if (bottomRightSubProg > 0) {
			if (bottomRightSubProg >= 1 - SCISSORS_TURN_PERC) {
				final float scissorsTurnProg = TimingFunctions.easeInOutCubic((bottomRightSubProg - 1 + SCISSORS_TURN_PERC) / SCISSORS_TURN_PERC);
				scissorsDeg = (int)(scissorsTurnProg * 90) + 180;
				scissorsX = pad;
				scissorsY = pad + h;
				mPath.lineTo(pad, pad + h);
			} else {
				final float subProg = bottomRightSubProg/(1 - SCISSORS_TURN_PERC);
				final float subH = (1 - subProg) * w;
				scissorsDeg = 180;
				scissorsX = Math.round(pad + subH);
				scissorsY = pad + h;
				mPath.lineTo(pad + subH, pad + h);
			}
		}
		
		// Left edge, upward, which closes the path back at the starting corner.
		if (bottomLeftSubProg > 0) {
			if (bottomLeftSubProg >= 1 - SCISSORS_TURN_PERC) {
				final float scissorsTurnProg = TimingFunctions.easeInOutCubic((bottomLeftSubProg - 1 + SCISSORS_TURN_PERC) / SCISSORS_TURN_PERC);
				scissorsDeg = (int)(scissorsTurnProg * 90) + 270;
				scissorsX = pad;
				scissorsY = pad;
				mPath.lineTo(pad, pad);
			} else {
				final float subProg = bottomLeftSubProg/(1 - SCISSORS_TURN_PERC);
				final float subV = (1 - subProg) * h;
				scissorsDeg = 270;
				scissorsX = pad;
				scissorsY = Math.round(pad + subV);
				mPath.lineTo(pad, pad + subV);
			}
		}
		
		// The colors are the reverse of the rectangle's, so the cut stands out against it.
		mPaint.setColor(upsideDown ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR);
		canvas.drawPath(mPath, mPaint);
		UIUtils.layoutCenterToPoint(mTopBlade, scissorsX, scissorsY);
		UIUtils.layoutCenterToPoint(mBottomBlade, scissorsX, scissorsY);
		// The two blades tilt in opposite directions by up to 30 degrees each, so they are up to
		// 60 degrees apart at the peak of each cycle.
		mTopBlade.setRotationDeg(BASE_BLADE_ROT_DEG + scissorsDeg + (int)(30f * scissorsCycle));
		mBottomBlade.setRotationDeg(BASE_BLADE_ROT_DEG + scissorsDeg - (int)(30f * scissorsCycle));
		mTopBlade.draw(canvas);
		mBottomBlade.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	public void setAnimationPhase(float animationPhase) {
		if (mAnimationPhase != animationPhase) {
			mAnimationPhase = animationPhase;
			invalidateSelf();
		}
	}
	
	/**
	 * A recorded start time means animating; 0 means stopped.
	 */
	public boolean getAnimating()
	{
		return mAnimationStart > 0 ? true : false;
	}
	
	public void setAnimating(boolean animating) {
		if (animating != getAnimating()) {
			if (animating) {
				// A random picture is chosen each time the animation starts; neither branch
				// requests a redraw.
				mPictureIndex = ThreadLocalRandom.current().nextInt(mPictures.length);
				mAnimationStart = SystemClock.uptimeMillis();
			} else {
				mAnimationStart = 0;
			}
		}
	}
	
	/**
	 * Only stored; it takes effect on the next draw.
	 */
	public void setRotation(int degrees) {
		mRotation = degrees;
	}

	@Override
	public int getIntrinsicWidth() {
		// Always sized from the first picture and the blade, whichever picture is shown, plus the
		// internal padding converted from dp.
		return mPictures[0].getIntrinsicWidth() + UIUtils.dpToPxi(PAD_INTERNAL, mContext) + mTopBlade.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mPictures[0].getIntrinsicHeight() + UIUtils.dpToPxi(PAD_INTERNAL, mContext) + mTopBlade.getIntrinsicHeight();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

}
