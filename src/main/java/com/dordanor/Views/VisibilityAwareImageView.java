/*
 * An image view that passes visibility changes to a single listener. The listener is called both
 * when the window's visibility changes and when this view or one of its ancestors changes
 * visibility, always with the new visibility value. It is not told which of these caused the call.
 */
package com.dordanor.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class VisibilityAwareImageView extends AppCompatImageView {

	public interface OnVisibilityChangedListener {
		void onVisibilityChanged(int visibility);
	}

	private OnVisibilityChangedListener mListerer;

	public VisibilityAwareImageView(Context context) {
		super(context);
	}

	public VisibilityAwareImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public VisibilityAwareImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// The null check is needed because the framework can call these methods before any
		// listener is set.
		if(mListerer != null) {
			mListerer.onVisibilityChanged(visibility);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if(mListerer != null) {
			mListerer.onVisibilityChanged(visibility);
		}
	}

	public void setVisibilityChangedListener(OnVisibilityChangedListener listener) {
		this.mListerer = listener;
	}

}
