/*
 * A TextureView for the camera preview whose measured height is derived from the width and the
 * camera buffer size, so the view is always at least as tall as it is wide. setTextureSize records
 * the buffer size, applies it to the surface texture and requests a new layout. setNegativeFilter
 * puts a colour-inverting filter on the view's layer paint.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that handles preserving portrait.
 */
public class PortraitTextureView extends TextureView
{
  /**
   * The 1×1 default makes the measured height equal to the width until setTextureSize is called.
   */
  private int mTextureWidth = 1;
  private int mTextureHeight = 1;

	public PortraitTextureView(Context context)
	{
		this( context, null );
	}

	public PortraitTextureView(Context context, AttributeSet attrs)
	{
		this( context, attrs, 0 );
	}

	public PortraitTextureView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super( context, attrs, defStyleAttr );
		// Black where no camera frame is drawn (a window drawn in software shows no frame).
		setDrawingCacheBackgroundColor( Color.BLACK );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int width = MeasureSpec.getSize( widthMeasureSpec );
		// set the height according to aspect ratio
		int height = (int) ( (float) Math.max( mTextureHeight, mTextureWidth ) * width / Math.min( mTextureHeight, mTextureWidth ) );
		setMeasuredDimension( width, height );
	}

	public void setNegativeFilter()
	{
		Paint layerPaint = new Paint();
		// Each colour channel becomes its offset minus its input value, while alpha passes through
		// unchanged.
		ColorMatrix cm = new ColorMatrix( new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 205,
				0, 0, 0, 1, 0
		} );

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter( cm );

		layerPaint.setColorFilter( filter );
		setLayerPaint( layerPaint );
	}

	public void setTextureSize( int width, int height )
	{
		mTextureWidth = width;
		mTextureHeight = height;
		// The surface texture must already exist when this is called, because the buffer size is
		// applied to it directly.
		getSurfaceTexture().setDefaultBufferSize(width, height);
		requestLayout();
	}
}
