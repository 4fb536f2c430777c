/*
 * Paints a fill over the full bounds, then border strips or a rounded outline inside an inset
 * rectangle, then an optional badge. The badge is pinned to the top-right corner, or mirrored to
 * the top-left for right-to-left languages. One shared Paint is recoloured for each shape by
 * setPaintColor, which scales each colour's alpha by the value from setAlpha. The setters store
 * state and call invalidateSelf so the host redraws.
 */
package com.dordanor.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BorderDrawable extends Drawable {
	public static final int BORDER_LEFT = 0x01;
	public static final int BORDER_TOP = 0x02;
	public static final int BORDER_RIGHT = 0x04;
	public static final int BORDER_RIGHT_SMALL = 0x10;
	public static final int BORDER_BOTTOM = 0x08;
	public static final int BORDER_ALL = 0x0F;
	public static final int BORDER_ALL_ROUNDED = 0x20;

	public static final float BORDER_DP = 1.0f;
	public static final float CORNER = 8.0f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Drawable mBadge;
	private int mFillColor = Color.WHITE;
	private int mStrokeColor = StyleGuide.COLOR.SEPARATOR;
	private int mBorder = BORDER_ALL;
	private float mCornerRadius;
	private float mBorderWidth;
	private int mInsetLeft;
	private int mInsetTop;
	private int mInsetRight;
	private int mInsetBottom;
	private int mAlpha = 255;

	public BorderDrawable(Context ctx)
	{
		// The stroke width only stores the strip thickness that getBorderWidth reads; the strips
		// themselves are filled rectangles.
		mPaint.setStrokeWidth(UIUtils.dpToPx(BORDER_DP, ctx));
		mPaint.setStyle(Paint.Style.FILL);
		mCornerRadius = UIUtils.dpToPx(CORNER, ctx);
		// Used only by the rounded outline. Example: density 3 gives 3 px, and draw insets the
		// path by 1.5 px so the centred stroke's outer edge meets the inset rectangle.
		mBorderWidth =  BORDER_DP * ctx.getResources().getDisplayMetrics().density;
	}

	public void addBadge(Drawable badge)
	{
		mBadge = badge;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		int side = getBorder();
		mPaint.setStyle(Paint.Style.FILL);

		// Rounded mode skips this square fill and fills its own rounded shape instead, so no
		// square corners show. The fill ignores the insets.
		if (Color.alpha(mFillColor) > 0 && side != BORDER_ALL_ROUNDED) {
			setPaintColor(mFillColor);
			canvas.drawRect(bounds, mPaint);
		}

		int left = bounds.left + mInsetLeft;
		int top = bounds.top + mInsetTop;
		int right = bounds.right - mInsetRight;
		int bottom = bounds.bottom - mInsetBottom;
		// Example: an inset height of 50 px gives smallHeight 10, so the BORDER_RIGHT_SMALL strip
		// covers the middle 30 px.
		int smallHeight = (int)((bottom - top) * 0.2);

		// Rounded mode applies only when the border equals BORDER_ALL_ROUNDED exactly; any other
		// bit set alongside it sends drawing to the strip branch, where 0x20 draws nothing.
		// Rounded mode runs even with a transparent stroke so that its fill still appears.
		if (Color.alpha(mStrokeColor) > 0 || side == BORDER_ALL_ROUNDED) {
			int width = getBorderWidth();

			setPaintColor(mStrokeColor);

			if (side == BORDER_ALL_ROUNDED) {
				mPaint.setStrokeWidth(mBorderWidth);
				setPaintColor(mFillColor);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(left,
						top,
						right,
						bottom,
						mCornerRadius,
						mCornerRadius,
						mPaint);

				setPaintColor(mStrokeColor);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(left + mBorderWidth/2,
						top + mBorderWidth/2,
						right - mBorderWidth/2,
						bottom - mBorderWidth/2,
						mCornerRadius,
						mCornerRadius,
						mPaint);
			}
			else {
				if ((side & BORDER_LEFT) != 0) {
					canvas.drawRect(left, top, left + width, bottom, mPaint);
				}

				if ((side & BORDER_TOP) != 0) {
					canvas.drawRect(left, top, right, top + width, mPaint);
				}

				if ((side & BORDER_RIGHT) != 0) {
					canvas.drawRect(right - width, top, right, bottom, mPaint);
				}

				if ((side & BORDER_RIGHT_SMALL) != 0) {
					canvas.drawRect(right - width, top + smallHeight, right, bottom - smallHeight, mPaint);
				}

				if ((side & BORDER_BOTTOM) != 0) {
					canvas.drawRect(left, bottom - width, right, bottom, mPaint);
				}
			}
		}

		// The badge keeps its intrinsic size and is not faded by setAlpha; save and restore
		// confine the right-to-left mirroring to the badge.
		if (mBadge != null) {
			canvas.save();
			if (StyleGuide.isRTLLanguage()) {
				mBadge.setBounds(left - mBadge.getIntrinsicWidth(),
								 top,
								 left,
								 top + mBadge.getIntrinsicHeight());
				// Mirroring about x = left flips the badge and moves the span left-width..left to
				// left..left+width, the top-left corner.
				canvas.scale(-1, 1, left, 0);

			}
			else {
				mBadge.setBounds(right - mBadge.getIntrinsicWidth(),
								 top,
								 right,
								 top + mBadge.getIntrinsicHeight());
			}
			mBadge.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
		// No redraw is requested here; the value takes effect through setPaintColor on the next
		// draw.
		mAlpha = alpha;
	}

	private void setPaintColor(int color)
	{
		// setColor also sets the alpha, so the scaled alpha has to be applied after it. Example: a
		// colour with alpha 128 and mAlpha 128 paints at 128*128/255 = 64.
		mPaint.setColor(color);
		mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		// Judged from the fill and stroke colours only; mAlpha and the badge are ignored, and
		// OPAQUE needs both colours at 255.
		int primaryAlpha = Color.alpha(mFillColor);
		int secondaryAlpha = Color.alpha(mStrokeColor);

		if (primaryAlpha == 0 && secondaryAlpha == 0) {
			return PixelFormat.TRANSPARENT;
		}
		else if (primaryAlpha == 255 && secondaryAlpha == 255) {
			return PixelFormat.OPAQUE;
		}
		else {
			return PixelFormat.TRANSLUCENT;
		}
	}

	public int getFillColor() { return mFillColor; }
	public void setFillColor(int primaryColor) {
		mFillColor = primaryColor;
		invalidateSelf();
	}

	public int getStrokeColor() { return mStrokeColor; }
	public void setStrokeColor(int secondaryColor) {
		mStrokeColor = secondaryColor;
		invalidateSelf();
	}

	public int getBorder() { return mBorder; }
	public void setBorder(int border) {
		mBorder = border;
		invalidateSelf();
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		super.setBounds(left, top, right, bottom);
		invalidateSelf();
	}

	public int getBorderWidth() { return (int)mPaint.getStrokeWidth(); }
	public void setBorderWidth(int border) {
		mPaint.setStrokeWidth(border);
		invalidateSelf();
	}

	public int getInsetLeft() { return mInsetLeft; }
	public int getInsetRight() { return mInsetRight; }
	public int getInsetTop() { return mInsetTop; }
	public int getInsetBottom() { return mInsetBottom; }

	public void inset(int left, int top, int right, int bottom) {
		mInsetLeft = left;
		mInsetTop = top;
		mInsetRight = right;
		mInsetBottom = bottom;
		invalidateSelf();
	}

	public static BorderDrawable create(Context context, int primaryColor, int secondaryColor, int border) {
		BorderDrawable drawable = new BorderDrawable(context);
		drawable.setFillColor(primaryColor);
		drawable.setStrokeColor(secondaryColor);
		drawable.setBorder(border);

		return drawable;
	}
}
