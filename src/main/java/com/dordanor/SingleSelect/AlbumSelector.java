/*
 * Shows a two-column grid of album folders under a toolbar and reports the user's choice through
 * an AlbumAdapterCallbacks object. createView builds the layout and an adapter subclass, and each
 * willAppear reloads the albums. When a load finishes, the adapter removes the excluded album
 * files and then calls the onAlbumsLoaded hook. Subclasses can drop the leading "new album" cell
 * by overriding shouldShowNewAlbum. setCallbacks must run before createView, because the adapter
 * gets the callbacks value held at that moment, while the close button reads the field only when
 * tapped.
 */
package com.dordanor.SingleSelect;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Controller;
import com.dordanor.MyAlbums.AlbumsAdapter;
import com.dordanor.MyAlbums.AlbumsAdapter.AlbumAdapterCallbacks;
import com.dordanor.MyAlbums.AlbumsAdapter.ViewHolder;
import com.dordanor.R;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlbumSelector extends Controller
{
	/**
	 * Adapter whose rows are an optional "new album" cell at position 0, then one cell per album
	 * file, then filler cells.
	 */
	protected class AlbumSelectorAdapter extends AlbumsAdapter<ViewHolder> implements Filterable
	{
		public AlbumSelectorAdapter(AlbumAdapterCallbacks callbacks)
		{
			super(callbacks);
		}
		
		@Override
		protected ViewHolder createViewHolder(View view)
		{
			return new ViewHolder(view);
		}

		@Override
		protected ViewHolder createTypeViewHolder(ViewGroup parent, int viewType)
		{
			return null;
		}

		@Override
		protected int getNumberOfInlineActionViews()
		{
			return 0;
		}

		// -3: "new album" header, -2: album, -1: filler
		@Override
		public int getItemViewType(int position)
		{
			// Example with the header shown and three albums: position 0 gives -3, positions 1 to
			// 3 give -2 because each is below 3 + 1, and position 4 onward gives -1. Without the
			// header, albums start at position 0.
			if (shouldShowNewAlbum() && position == 0)
				return -3;

			else if (position < mAlbumFiles.size() + getNumberOfHeaderViews())
				return -2;
			
			else
				return -1;
		}
		
		@Override
		protected int getNumberOfHeaderViews()
		{
			int count = 0;
			// The count is 1 with the "new album" cell and 0 without it, and getItemViewType adds
			// it to the album count to find where albums end.
			if (shouldShowNewAlbum())
				count += 1;
			
			return count;
		}
		
		@Override
		protected void postAlbumsLoad()
		{
			super.postAlbumsLoad();
			
			// Exclusions apply only here, after each load, so adding or removing an excluded album
			// changes the list only at the next reload. Entries match by File equality with the
			// files taken from Album.getFile.
			mAlbumFiles.removeAll(mExcludedAlbums);
			
			// Runs after the exclusion step, so the hook sees the reduced list.
			AlbumSelector.this.onAlbumsLoaded();
		}
		
		public List<File> getAlbums()
		{
			// Returns the adapter's own list, so changes made through it alter the adapter's data.
			return mAlbumFiles;
		}
		
		@Override
		public Filter getFilter()
		{
			return null;
		}
	}
	
	/**
	 * Empty by default; called after every finished load, once excluded albums are gone.
	 */
	protected void onAlbumsLoaded()
	{
		
	}
	
	/**
	 * Returning false moves the first album to position 0 and removes the header cell from the
	 * count.
	 */
	protected boolean shouldShowNewAlbum()
	{
		return true;
	}
	
	private Library 							mLibrary = Library.getDefault();
    protected RecyclerView           			mRecyclerView;
    private AlbumSelectorAdapter 				mAdapter;
	private AlbumAdapterCallbacks	 			mCallbacks;
	/**
	 * A set, so excluding the same album twice has no further effect.
	 */
	private final Set<File> 					mExcludedAlbums = new HashSet<>();
	
	public AlbumSelector(BaseActivity activity)
	{
		super(activity);
		
		setStatusBarColor(Color.TRANSPARENT);
	}
	
	@Override
	protected View createView()
	{
		final BaseActivity activity = getActivity();
		
		FrameLayout layout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.recycler_and_toolbar, null);
		
		// Bottom padding equal to the navigation bar height keeps the last row above that bar.
		layout.setPadding(0, 0, 0, UIUtils.getNavBarHeight(getActivity()));
		
		mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
		mRecyclerView.setVerticalScrollBarEnabled(true);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The top margin equals the toolbar height including the status bar, so the first row
		// starts below the toolbar that createToolbar pins to the top.
		params.topMargin = Toolbar.heightForOrientation(Configuration.ORIENTATION_UNDEFINED, true, activity);
		
		mRecyclerView.setLayoutParams(params);
		mRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
		
		// Captures the callbacks held now; a later setCallbacks does not reach this adapter.
		mAdapter = new AlbumSelectorAdapter(mCallbacks);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
		
		createToolbar(activity, layout);
		
		return layout;
	}
	
	protected void createToolbar(Context context, ViewGroup parent)
	{
		Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolbar);
		toolbar.setTitle(StringsLocalizer.Localize("Select an album"), Color.WHITE);
		toolbar.setIncludeStatusBar(true);
		toolbar.setDefaultPadding();
		toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
		
		DrawableView button = DrawableView.createCloseButton(context, Color.WHITE);
		button.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// With no callbacks set, tapping close does nothing.
				if (mCallbacks != null)
					mCallbacks.onCancel();
			}
		});
		toolbar.setRightView(button);
		
		button = DrawableView.createBackButton(context, true);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back arrow leaves through performBack and does not call onCancel.
				performBack();
			}
		});
		toolbar.setLeftView(button);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		
		toolbar.setLayoutParams(params);
	}
	
	public Library getLibrary()
	{
		return mLibrary;
	}
	
	public void setLibrary(Library library)
	{
		mLibrary = library;
	}
	
	public AlbumAdapterCallbacks getCallbacks()
	{
		return mCallbacks;
	}

	public void setCallbacks(AlbumAdapterCallbacks callbacks)
	{
		this.mCallbacks = callbacks;
	}
	
	/**
	 * Takes effect at the next load, such as the next willAppear or reloadAlbums.
	 */
	public void addExcludedAlbum(Album album)
	{
		mExcludedAlbums.add(album.getFile());
	}
	
	public void removeExcludedAlbum(Album album)
	{
		mExcludedAlbums.remove(album.getFile());
	}
	
	@Override
	public void willAppear()
	{
	     super.willAppear();
	     
	     // Reloads on every appearance, so album changes made elsewhere show up.
	     reloadAlbums();
	}
	
	public void reloadAlbums()
	{
		 // Needs createView to have run, because mAdapter is created there.
		 mAdapter.reloadAlbums();
	}
	
	public List<File> getAlbums()
	{
		return mAdapter.getAlbums();
	}
	
	protected AlbumSelectorAdapter getAdapter()
	{
		return mAdapter;
	}
	
	protected Filter getAdapterFilter()
	{
		return null;
	}
}
