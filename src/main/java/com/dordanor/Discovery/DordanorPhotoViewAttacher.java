/*
 * Adds drag-down-to-dismiss to a PhotoView attacher. While the image is unzoomed and touched with
 * one finger, vertical moves slide it down and fade the background, and releasing past a threshold
 * dismisses. All other touches go to the normal photo handling.
 */
package com.dordanor.Discovery;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.dordanor.Views.UIUtils;

public class DordanorPhotoViewAttacher extends PhotoViewAttacher
{
	private final float mTouchSlop;
	private ImageView imageView;
	private DragToDismissListener listener;
	private static final int DRAG_TO_DISMISS_THRESHOLD_DP = 50;
	private float totalDrag = 0.0f;
	private final int mDragToDismissThreshold;
	private float lastY = -1.0f;
	private float origY = -1.0f;
	private boolean isDragging = false;

	public DordanorPhotoViewAttacher(ImageView imageView, DragToDismissListener listener)
	{
		super(imageView);
		this.imageView = imageView;
		this.listener = listener;

		ViewConfiguration config = ViewConfiguration.get(imageView.getContext());
		mTouchSlop = config.getScaledTouchSlop() * 2;
		mDragToDismissThreshold = (int) UIUtils.dpToPx(DRAG_TO_DISMISS_THRESHOLD_DP, imageView.getContext());

		origY = imageView.getY();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		// Pinch gestures and zoomed images keep the normal pan and zoom behavior.
		if(ev.getPointerCount() > 1 || getScale() != 1.0f)
		{
			return super.onTouch(v, ev);
		}

		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
			break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Releasing past the threshold dismisses; otherwise a drag in progress slides back
				// up over 300ms and the background returns to full opacity.
				if(totalDrag > mDragToDismissThreshold)
				{
					listener.dismiss();
					return true;
				}

				if(isDragging)
				{
					imageView.animate().y(imageView.getY() - totalDrag).setDuration(300).start();

					totalDrag = 0.0f;
					isDragging = false;
					lastY = -1.0f;

					listener.fadeBackground(1.0f);

					return true;
				}
			break;

			case MotionEvent.ACTION_MOVE:
				// lastY stays at -1 until a down event, so moves that arrive without one are
				// ignored.
				if(lastY < 0.0f)
				{
					break;
				}

				// Half of the finger movement is applied, and dragging begins once a single step
				// exceeds twice the touch slop.
				float dy = (ev.getRawY() - lastY) / 2.0f;

				if(!isDragging)
				{
					isDragging = Math.abs(dy) > mTouchSlop;
				}

				if(isDragging)
				{
					lastY = ev.getRawY();
					totalDrag += dy;
					// Dragging above the start snaps the image back to origY, and totalDrag is
					// clamped at zero.
					imageView.animate().y(totalDrag < 0.0f ? origY : imageView.getY() + dy).setDuration(0).start();
					totalDrag = Math.max(totalDrag, 0.0f);

					// The alpha falls linearly to 0 at the threshold; e.g. 50dp at density 2 is
					// 100px, so a 25px drag gives alpha 0.75.
					float alpha = 1.0f - (float)Math.min(Math.abs(totalDrag), mDragToDismissThreshold) / (float)mDragToDismissThreshold;

					listener.fadeBackground(alpha);

					return true;
				}
			break;
		}

		return super.onTouch(v, ev);
	}
}
