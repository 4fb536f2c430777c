/*
 * Feeds a GridView with thumbnails for a list of quads. Each item reuses the view it is given or
 * creates one through newThumbView, then asks the loader for the quad's thumbnail. A bitmap that
 * arrives later is applied only if the view still shows the same position.
 */
package com.dordanor.Content;

import android.view.ViewGroup;

import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Views.GridView;

import java.util.List;

public class SimpleGridViewAdapter<T extends GridView.ThumbView> extends GridView.Adapter {

	public List<AnnotatedQuad> getQuads() {
		return mQuads;
	}

	public void setQuads(List<AnnotatedQuad> quads) {
		this.mQuads = quads;
	}

	private List<AnnotatedQuad> mQuads;
	public SimpleGridViewAdapter(List<AnnotatedQuad> quads)
	{
		mQuads = quads;
	}
	@Override
	public int getItemCount(GridView gridView) {
		return mQuads.size();
	}

	/**
	 * The loader is named after the runtime class, so each subclass gets its own name.
	 */
	private final LocalBitmapLoader mBitmapLoader = new LocalBitmapLoader(getClass().getName());

	@Override
	public GridView.ItemView getItemView(GridView gridView, final int position,
			GridView.ItemView convertView, ViewGroup parent) {
		final AnnotatedQuad quad = mQuads.get(position);

		final String pictureFile = quad.getExtractedFile();
		final String pictureFileThumb = quad.getExtractedThumbFile();
		final String pictureFileThumb2 = quad.getExtractedThumb2File();
		final GridView.ThumbView thumbView = convertView != null ? (GridView.ThumbView) convertView : newThumbView(parent);


		thumbView.setBitmapRef(mBitmapLoader.load(pictureFileThumb, new LocalBitmapLoader.OnBitmapLoaded() {

			@Override
			public void onBitmapLoaded(String source, BitmapRef bitmap) {
				// Grid views are recycled, so by the time a load finishes this view may show
				// another item; the check stops it from showing a stale thumbnail.
				if (thumbView.getPosition() == position)
					thumbView.setBitmapRef(bitmap, true);
			}
		}), false);		
		return thumbView;
	}
	
	/**
	 * Subclasses override this to create their own ThumbView type.
	 */
	protected T newThumbView(ViewGroup parent) {
		return (T) new GridView.ThumbView(parent.getContext());
	}

}
