package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the PhotoView library's zoomable ImageView (the library is not served): the photo
 * is fitted in the view and zooms with a pinch or a double tap through a PhotoViewAttacher. The
 * attacher made last on this view takes over from the one before and keeps its settings.
 */
public class PhotoView extends ImageView
{
	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context)
	{
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		new PhotoViewAttacher(this);
	}

	void attach(PhotoViewAttacher attacher)
	{
		if (mAttacher != null) {
			attacher.takeOver(mAttacher);
		}
		mAttacher = attacher;
	}

	public void setZoomable(boolean zoomable)
	{
		mAttacher.setZoomable(zoomable);
	}

	public void setMinimumScale(float minimumScale)
	{
		mAttacher.setMinimumScale(minimumScale);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// a new photo is shown fitted, unzoomed
		if (mAttacher != null) {
			mAttacher.update();
		}
	}
}
