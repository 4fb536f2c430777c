/*
 * Shows a list of AnnotatedQuad items as a grid of thumbnails under a toolbar and reports the
 * tapped one to a Callback. setQuads must be called before createView, which hands that list to
 * the grid's adapter, and willAppear reloads the grid each time the screen shows. All thumbnails
 * share one click listener that looks up the grid position at tap time. The toolbar's close button
 * goes back without calling the callback.
 */
package com.dordanor.SingleSelect;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.dordanor.BaseActivity;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.SimpleGridViewAdapter;
import com.dordanor.Controller;
import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.GridView;
import com.dordanor.Views.GridView.ItemView;
import com.dordanor.Views.GridView.ThumbView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.util.List;

/**
 * <p> A class to select a photo from a list. </p>
 *
 */
public class PhotoSelector extends Controller
{
	/**
	 * Receives the grid position of the tapped thumbnail, as returned by
	 * GridView.getPositionForView.
	 */
	public interface Callback
	{
		public void onPhotoSelected(int index);
	}
	
	private List<AnnotatedQuad> mQuads;
	private Callback 			mCallback;
	
	private GridView mGridView;
	private Toolbar  mToolbar;
	
	/**
	 * One listener serves every thumbnail. The position is read from the tapped view at click time
	 * and is not stored per item. With no callback set, taps are ignored.
	 */
	private OnClickListener mOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mCallback != null)
				mCallback.onPhotoSelected(mGridView.getPositionForView((ItemView)v));
		}
	};
	
	private class Adapter extends SimpleGridViewAdapter<ThumbView>
	{	
		public Adapter(List<AnnotatedQuad> quads)
		{
			super(quads);
		}
		
		@Override
		public ItemView getItemView(GridView gridView, int index, ItemView convertView, ViewGroup parentView)
		{
			ThumbView item = (ThumbView) super.getItemView(gridView, index, convertView, parentView);
			// Set on every call, so each returned thumbnail carries the shared listener, whether
			// it is new or was passed in as convertView.
			item.setOnClickListener(mOnClickListener);
			return item;
		}
	}
	
	public PhotoSelector(BaseActivity activity)
	{
		super(activity);
		
		setStatusBarColor(Color.TRANSPARENT);
	}
	
	@Override
	protected View createView()
	{
		BaseActivity activity = getActivity();
		
		FrameLayout layout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.photo_selector, null);
		
		// Bottom padding equal to the navigation bar height keeps the last thumbnails above that
		// bar.
		layout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
		
		mGridView = (GridView)layout.findViewById(R.id.grid);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The top margin equals the toolbar height including the status bar, so the grid starts
		// below the toolbar pinned at the top.
		params.topMargin = Toolbar.heightForOrientation(Configuration.ORIENTATION_UNDEFINED, true, activity);
		
		mGridView.setLayoutParams(params);
		// Reads mQuads now; a later setQuads does not reach this adapter.
		mGridView.setAdapter(new Adapter(mQuads));
		mGridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		mGridView.setBackgroundColor(Color.WHITE);
		
		mToolbar = (Toolbar)layout.findViewById(R.id.toolbar);
		
		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		
		mToolbar.setLayoutParams(params);
		mToolbar.setDefaultPadding();
		mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
		mToolbar.setIncludeStatusBar(true);
		mToolbar.setTitle(StringsLocalizer.Localize("Select album cover"), Color.WHITE);
		
		DrawableView closeButton = DrawableView.createCloseButton(activity, Color.WHITE);
		closeButton.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Leaves by going back without telling mCallback, so the caller sees no selection.
				performBack();
			}
		});
		mToolbar.setLeftView(closeButton);
		
		return layout;
	}

	public List<AnnotatedQuad> getQuads()
	{
		return mQuads;
	}

	public void setQuads(List<AnnotatedQuad> quads)
	{
		// Must happen before createView for the grid to show this list.
		this.mQuads = quads;
	}
	
	@Override
	public void willAppear()
	{
		super.willAppear();
		
		// Needs createView to have run, because mGridView is set there.
		mGridView.reload();
	}

	public Callback getCallback()
	{
		return mCallback;
	}

	public void setCallback(Callback callback)
	{
		this.mCallback = callback;
	}
}
