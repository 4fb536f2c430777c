/*
 * Edits the details of several photos at once: mData holds the group values plus each photo's
 * dictionary under KEY_MODELS and thumbnail paths under KEY_THUMBS. Each getter first takes the
 * parent's value and, only when that is null, summarises the photos: their distinct non-empty
 * values in first-seen order, one bulleted line each, with "..." added when any photo lacks a
 * value. clearField empties the group value and removes the key from every photo. addCoverToMemo
 * shows the thumbnails in a three-column grid whose square cells load bitmaps through
 * LocalBitmapLoader.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.BitmapRef;
import com.dordanor.Utilities.LocalBitmapLoader;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.LinkedList;

public class MultiPhotoDetailsController extends PhotoDetailsController {

    /**
     * Key of the array of per-photo dictionaries.
     */
    public static final String KEY_MODELS = "Models";
    /**
     * Key of the array of thumbnail path strings.
     */
    public static final String KEY_THUMBS = "Thumbs";

    @Override
    protected String getSubHeader() {
        String subHeader;

        // Two JSON objects followed by a comma, so the result is not a complete JSON value on its
        // own.
        subHeader = String.format("{\n" +
                "      \"Type\": \"Text\",\n" +
                "      \"Text\": \"%s\",\n" +
                "      \"Align\": \"Left\"\n" +
                "    },\n" +
                "    {\n" +
                "      \"Type\": \"MidSpace\"\n" +
                "    },\n", StringsLocalizer.localize("Your changes will override existing details"));

        return subHeader;
    }

    @Override
    protected String getTitle() {
        return "Edit details";
    }

    @Override
    protected String getHeader() {
        return "What is the story of these photos?";
    }

    @Override
    protected String getLocation() {
        // A non-null value from the parent wins; the per-photo summary is built only when it is
        // null.
        String ret = super.getLocation();
        if (ret != null) return ret;

        java.util.List<String> locations = new LinkedList<String>();
        boolean hasEmpty = false;

        NSArray models = (NSArray) mData.get(KEY_MODELS);
        // With no photo list the result is empty text.
        if (models == null) return "";

        for (int i=0; i<models.count(); ++i) {
            NSDictionary model = (NSDictionary) models.objectAtIndex(i);
            String location = MetadataUtils.getLocation(model);

            if (location != null && location.length() > 0) {
                // Duplicates are dropped and first-seen order kept, so photos reading Rome, Paris,
                // Rome give two lines, Rome then Paris.
                if (!locations.contains(location)) {
                    locations.add(location);
                }
            } else {
                hasEmpty = true;
            }
        }

        return formatMultiLine(locations, hasEmpty);
    }


    @Override
    protected String getPeople() {
        String ret = super.getPeople();
        if (ret != null) return ret;

        java.util.List<String> peoples = new LinkedList<String>();
        boolean hasEmpty = false;

        NSArray models = (NSArray) mData.get(KEY_MODELS);
        if (models == null) return "";

        for (int i=0; i<models.count(); ++i) {
            NSDictionary model = (NSDictionary) models.objectAtIndex(i);
            java.util.List<String> people = MetadataUtils.getPeople(model);

            if (people != null && people.size() > 0) {
                // Each photo's names become one string, so two photos count as one entry only when
                // their strings are equal.
                String peopleString = peopleSetToString(people);
                if (!peoples.contains(peopleString)) {
                    peoples.add(peopleString);
                }
            } else {
                hasEmpty = true;
            }
        }

        return formatMultiLine(peoples, hasEmpty);
    }

    @Override
    protected String getDescription() {
        String ret = super.getDescription();
        if (ret != null) return ret;

        java.util.List<String> descriptions = new LinkedList<String>();
        boolean hasEmpty = false;

        NSArray models = (NSArray) mData.get(KEY_MODELS);
        // Unlike the other getters, a missing photo list gives null here.
        if (models == null) return null;

        for (int i=0; i<models.count(); ++i) {
            NSDictionary model = (NSDictionary) models.objectAtIndex(i);
            // Uses the parent's per-dictionary overload, not this method.
            String description = getDescription(model);

            if (description != null && description.length() > 0) {
                if (!descriptions.contains(description)) {
                    descriptions.add(description);
                }
            } else {
                hasEmpty = true;
            }
        }

        return formatMultiLine(descriptions, hasEmpty);
    }

    @Override
    protected String getDate() {
        String ret = super.getDate();
        if (ret != null) return ret;

        java.util.List<String> dates = new LinkedList<String>();
        boolean hasEmpty = false;

        NSArray models = (NSArray) mData.get(KEY_MODELS);
        if (models == null) return "";

        for (int i=0; i<models.count(); ++i) {
            NSDictionary model = (NSDictionary) models.objectAtIndex(i);
            String date = getDate(model);

            if (date != null && date.length() > 0) {
                if (!dates.contains(date)) {
                    dates.add(date);
                }
            } else {
                hasEmpty = true;
            }
        }

        return formatMultiLine(dates, hasEmpty);
    }

    /**
     * The group field is set to an empty value of the kind it is read as (0 for the numbers of a
     * date, an empty list of names, else empty text) rather than removed, and the key is removed
     * from every photo's dictionary.
     */
    @Override
    protected void clearField(String fieldKey) {
        // matches() must cover the whole key, so "ToMonth" and "Day" get 0 but a longer key
        // containing "Year" gets empty text.
        mData.put(fieldKey, fieldKey.matches("(To)?(Year|Month|Day)") ? (Object) 0
                : fieldKey.equals("Friends") ? new NSArray(0) : "");

        NSArray s = (NSArray) mData.get(KEY_MODELS);
        // Without a photo list only the group value changes.
        if (s == null) return;

        for (int i=0; i<s.count(); ++i) {
            NSDictionary model = (NSDictionary) s.objectAtIndex(i);
            model.remove(fieldKey);
        }
    }

    @Override
    protected void addCoverToMemo(NataliTaliMemo memo) {
        NSArray thumbs = (NSArray) mData.get(KEY_THUMBS);
        if (thumbs != null) {
            Resources resources = getActivity().getResources();
            int screen_height = resources.getDisplayMetrics().heightPixels;
            // A quarter of the screen height, for example 500 px on a 2000 px tall screen.
            int memoHeight = screen_height / 4;
            int numColumns = 3;

            RecyclerView.LayoutManager mLayoutManager;

            RecyclerView gridView = new RecyclerView(getActivity());
            mLayoutManager = new GridLayoutManager(getActivity(), numColumns);
            gridView.setLayoutManager(mLayoutManager);
            RecyclerView.Adapter adapter = new Adapter(thumbs);
            gridView.setAdapter(adapter);
            // Freezing stops scrolling and layout updates, so the grid behaves as a fixed picture.
            gridView.setLayoutFrozen(true);
            gridView.setHasFixedSize(true); //Tells the RecyclerView that its height and width will remain constant

            // Half the padding on every side of each cell, so two neighbours together leave a full
            // padding between them.
            final int itemOffset = (int) getActivity().getResources().getDimension(R.dimen.grid_padding) / 2;
            RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.set(itemOffset,itemOffset,itemOffset,itemOffset);
                }
            };
            gridView.addItemDecoration(itemDecoration);

            gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            memo.addCustomView(gridView, true, true, memoHeight, false);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private final NSArray mThumbs;
        private final LocalBitmapLoader mBitmapLoader;

        private Adapter(NSArray thumbs) {
            mBitmapLoader = new LocalBitmapLoader(getClass().getName());
            Resources resources = getActivity().getResources();
            int screen_width = resources.getDisplayMetrics().widthPixels;
            // A third of the screen width, matching the three columns.
            mBitmapLoader.setShortAxisSize(screen_width / 3);
            mBitmapLoader.setDefaultMaxSize();

            mThumbs = thumbs;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DrawableView view = new SquareDrawableView(parent.getContext());
            view.setScaleType(UIUtils.ScaleType.AspectFill);
            // When a view lets go of its drawable, the BitmapRef it held is decremented.
            view.setCleanupHandler(new DrawableView.CleanupHandler() {
                @Override
                public void onDrawableCleared(Drawable drawable, Object extra) {
                    if (extra instanceof BitmapRef) {
                        ((BitmapRef) extra).decrement();
                    }
                }
            });

            view.getAnimator().setInterpolator(new DecelerateInterpolator());
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DrawableView thumbView = (DrawableView) holder.itemView;

            // The path is tagged on the view so the load callback can check the view still shows
            // it.
            String thumbPath = (String) mThumbs.objectAtIndex(position).toJavaObject();
            thumbView.setTag(thumbPath);

            BitmapRef ref = mBitmapLoader.load(thumbPath, new LocalBitmapLoader.OnBitmapLoaded() {
                @Override
                public void onBitmapLoaded(String path, BitmapRef bitmap) {
                    // Views are recycled; if this view has since been bound to another path, a
                    // late load for the old path is ignored.
                    if (thumbView.getTag().equals(path)) {
                        thumbView.setBitmapRef(bitmap, true);
                    }
                }
            });
            // Sets whatever load returns straight away; the callback sets the finished bitmap
            // later.
            thumbView.setBitmapRef(ref, false);
        }

        @Override
        public int getItemCount() {
            return mThumbs.count();
        }
    }

    private class SquareDrawableView extends DrawableView {

        public SquareDrawableView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // The height is forced to equal the width, giving square cells.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    /**
     * For ["Paris", "Rome"] with hasEmpty set, the result is "· Paris", "· Rome" and "..." on
     * three lines; without it, the last line break is removed. An empty list gives null even if
     * hasEmpty is set.
     */
    private String formatMultiLine(java.util.List<String> information, boolean hasEmpty) {
        if (information == null || information.size() == 0) return null;

        StringBuilder builder = new StringBuilder();
        for (String line : information) {
            builder.append("· ").append(line).append(System.lineSeparator());
        }

        if (hasEmpty) {
            builder.append("...");
        } else {
            builder.delete(builder.length() - 1, builder.length());
        }

        return builder.toString();
    }
}
