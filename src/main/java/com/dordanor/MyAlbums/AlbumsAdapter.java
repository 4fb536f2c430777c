/*
 * Base RecyclerView adapter for a two-column grid of square album tiles, with subclasses adding
 * header and action views around them. reloadAlbums lists album directories through a Promise,
 * replaces mAlbumFiles, refreshes the cloud upload status snapshot and rebinds every item. Binding
 * an album tile starts a background thread that reads thumbnails, metadata and a cover bitmap,
 * then posts them back to the binding thread. There they go into the holder's key/value map, and
 * updateAlbumDetails pushes them into the AlbumView, whose measure pass fits the caption into two
 * lines. Album list indexes are adapter positions minus getNumberOfHeaderViews().
 */
package com.dordanor.MyAlbums;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.R;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class AlbumsAdapter<VH extends AlbumsAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The built-in view types are negative, so any other type value is sent to the subclass
     * through createTypeViewHolder.
     */
    protected static final int TYPE_ALBUM = -2;
    protected static final int TYPE_PLACEHOLDER = -1;
    protected static final int TYPE_NEW_ALBUM = -3;
    protected final static int MIN_ALBUM_VIEWS = 8;

    final Library mLibrary = Library.getDefault();
    /**
     * Album directories in display order, replaced wholesale by reloadAlbums on success and
     * cleared on error.
     */
    protected ArrayList<File> mAlbumFiles = new ArrayList<>();

    /**
     * Guards against overlapping reloads: reloadAlbums only starts when this flips from false to
     * true, so a request made while a load is running is dropped, not queued.
     */
    private final AtomicBoolean mReloadInProgress = new AtomicBoolean(false);

    protected CloudUploader mCloudUploader;
    /**
     * Latest upload status from refreshSyncState; starts as an empty object so readers see no
     * status before the first reload.
     */
    JSONObject mLastSyncState = new JSONObject();

    protected AlbumAdapterCallbacks mCallbacks;

    public interface AlbumAdapterCallbacks {
        void onAlbumsChanged(boolean hasAlbums);
        void onAlbumSelected(File path);
        void onNewAlbum();
        void onCancel();
    }

    /**
     * Grid spacing in pixels, used by onBindViewHolder to pad each tile according to its column.
     */
    int mPadding;

    public AlbumsAdapter(AlbumAdapterCallbacks callbacks) {
        super();

        mCallbacks = callbacks;

        mCloudUploader = CloudUploader.getInstance();

        // Stable ids require getItemId to stay the same for an item across reloads; albums take
        // theirs from Library.getAlbumNumericId.
        setHasStableIds(true);

        // getDimension returns a float pixel size; the cast truncates it.
        mPadding = (int)Application.get().getResources().getDimension(R.dimen.album_grid_padding);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_PLACEHOLDER:
                // A placeholder without a memo is an empty dark card that still reports onNewAlbum
                // when clicked.
                return createViewHolder(createPlaceHolderAlbumView(parent.getContext(), null));
            case TYPE_ALBUM:
                return createViewHolder(createAlbumView(parent));
            case TYPE_NEW_ALBUM:
                return createViewHolder(createNewAlbumView(parent.getContext()));

            default:
                return createTypeViewHolder(parent, viewType);
        }
    }
    protected View createAlbumView(ViewGroup parent) {
        return new AlbumView(parent.getContext());
    }
    private View createNewAlbumView(Context context) {
        String json = AssetsUtils.loadJsonFromAssets(context, "memos/new_album.json");
        NataliTaliMemo memo = new NataliTaliMemo(context, json, null);
        memo.setBackgroundColor(Color.WHITE);
        // The memo is made non-clickable and non-focusable so taps fall through to the wrapping
        // tile's click listener.
        memo.setClickable(false);
        memo.setFocusableInTouchMode(false);
        memo.setFocusable(false);
        return createPlaceHolderAlbumView(context, memo);
    }

    /**
     * Shared by placeholder and new-album tiles; a click on either one goes to onNewAlbum.
     */
    private View createPlaceHolderAlbumView(Context context, NataliTaliMemo memoView) {
        AlbumView view = new MemoAlbumView(context, memoView);

        //we pass here all clicks and don't bother checking they are outside the memo boundaries
        //there is a lot of space beside it that is clickable and we don't bother to have the expected
        //behaviour in the memo when that happens

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onNewAlbum();
                }
            }
        });
        return view;
    }

    protected static class MemoAlbumView extends AlbumView {

        public MemoAlbumView(Context context) {
            this(context, null);
        }
        public MemoAlbumView(Context context, NataliTaliMemo memo) {
            super(context);

            // Drops the inflated album_item content, so the card holds only the memo, or nothing
            // when memo is null.
            mCard.removeAllViews();
            if (memo != null) {
                mCard.addView(memo);
            }
            mCard.setElevation(0);
            mCard.setCardBackgroundColor(context.getResources().getColor(R.color.dark_surface));

            //no need to present the album details, we don't have those and the memo is better.
            mLabel = null;
        }

        /**
         * Returning true claims every touch for this view, so the memo never receives events and
         * the tile's click listener handles them all.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            //we pass here all clicks and don't bother checking if they are outside the
            //memo boundaries. we have plenty of clickable area around the memo, and we don't
            //care about the memo's own rules
            return true;
        }
    }

    protected static class AlbumView extends FrameLayout {

        protected CardView mCard;
        protected RelativeLayout mContent;
        protected TextView mLabel;

        protected int mCount;
        protected NSDictionary mDetails;

        public AlbumView(Context context) {
            super(context);
            init();
        }

        public AlbumView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Runs from every constructor; the card is inflated without attaching and then added,
         * which makes it this frame's only child.
         */
        protected void init() {
            mCard = (CardView)LayoutInflater.from(getContext()).
                    inflate(R.layout.album_item, this, false);
            addView(mCard);

            mContent = mCard.findViewById(R.id.content);
            mLabel = mContent.findViewById(R.id.title);
        }

        /**
         * Measures once to learn the width, forces height equal to width, lays out the caption at
         * the label's measured width, then measures the children again with an exact height. For
         * example, a width of 540 gives a 540 by 540 tile.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            //we want a square
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width);

            if (mLabel != null) {
                //once we know the width of the text we can layout it
                updateTextToFit(MeasureSpec.makeMeasureSpec(mLabel.getMeasuredWidth(), MeasureSpec.EXACTLY));
            }

            getLayoutParams().width = width;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }

        /**
         * Builds the caption as title, date range and place name, then places the photo count so
         * the whole label stays within two lines.
         */
        private void updateTextToFit(int widthSpec) {
            if (mDetails == null || mLabel == null) {
                return;
            }

            String album = null;

            //photos string
            String photosCount;
            // Any count other than one, zero included, takes the plural form.
            if (mCount != 1) {
                photosCount = StringsLocalizer.localize("%d photos", mCount);
            } else {
                photosCount = StringsLocalizer.localize("1 photo");
            }

            //info string
            StringBuilder sb = new StringBuilder();
            sb.append(Album.getTitle(mDetails));

            String dateFormatted = Formatter.formatDateRangeAndReturnNullIfEmpty(mDetails);
            if (dateFormatted != null && dateFormatted.length() > 0) {
                //append with comma
                sb.append(", ").append(dateFormatted);
            }

            // Any exception while reading the place, such as a Place value that is not a
            // dictionary, is swallowed and the caption keeps title and dates only.
            if (mDetails.containsKey("Place")) {
                try {
                    NSDictionary place = (NSDictionary) mDetails.get("Place");
                    if (place != null) {
                        sb.append(", ").append(place.get("name"));
                    }
                } catch (Exception e) {}
            }

            album = sb.toString();

            //long text wraps around to more lines, and the photo count can push it past the
            //2 lines limit. we don't want that

            //first check whether the info alone fits in a single line
            styleLabel(mLabel, album, "");

            //measure how many lines will the text take
            mLabel.measure(widthSpec, 0);
            // A height spec of 0 is UNSPECIFIED, so the label reports its natural line count. If
            // the info fits on one line, a newline pushes the count onto the second line.
            if (mLabel.getLineCount() <= 1) {
                //all the following text will be in the second line
                album += "\n";
                styleLabel(mLabel, album, photosCount);
                mLabel.measure(widthSpec, 0);
                return;
            }

            // Longer info puts the count on the same run after a middle dot, and the result may
            // still exceed two lines.
            styleLabel(mLabel, album, " \u00B7 " + photosCount);
            mLabel.measure(widthSpec, 0);

            //shorter photos count used while truncating the info
            photosCount = " \u00B7 " + mCount;

            // Each pass renders the current info plus "..." and the short " · N" count, measures
            // it, then shaves one character. The loop ends only after a rendering that was just
            // measured fits within two lines, so the label keeps that fitting text. The first pass
            // adds "..." before any character is removed.
            while (mLabel.getLineCount() > 2) {
                styleLabel(mLabel, album + "...", photosCount);
                mLabel.measure(widthSpec, 0);

                //shave a character off the end
                album = album.substring(0, album.length() - 1);
            }
        }

        /**
         * The third parameter is the suffix. The whole text gets the regular light title style,
         * then the suffix is recoloured secondary from info.length() to the end. With info
         * "Trip\n" (5 chars) and "3 photos", chars 5 to 13 turn secondary.
         */
        private void styleLabel(TextView label, String info, String album) {

            SpannableString spannable = new SpannableString(info + album);

            StyleGuide.Style.REGULAR_LIGHT.apply(
                    spannable,
                    StyleGuide.COLOR.TITLE,
                    0, spannable.length());

            spannable.setSpan(
                    new ForegroundColorSpan(StyleGuide.COLOR.TEXT_SECONDARY),
                    info.length(),
                    spannable.length(),
                    SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);

            label.setText(spannable);
        }

        /**
         * Only stores the data; the caption is rebuilt on the next measure pass, which
         * updateAlbumDetails triggers with requestLayout.
         */
        public void setDetails(NSDictionary details, int count) {
            mDetails = details;
            mCount = count;
        }

    }

    protected abstract VH createViewHolder(View view);
    protected abstract VH createTypeViewHolder(ViewGroup parent, int viewType);

    /**
     * Inline action views add to getItemCount; header views also shift every album index down by
     * their count.
     */
    protected abstract int getNumberOfInlineActionViews();
    protected abstract int getNumberOfHeaderViews();

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        int headerViews = getNumberOfHeaderViews();
        switch (getItemViewType(position)) {
            case TYPE_PLACEHOLDER:
            case TYPE_NEW_ALBUM:
                //we are already populated at the constructor
                break;
            case TYPE_ALBUM: {
                //populate album
                final File path = mAlbumFiles.get(position - headerViews);

                // Records which album this holder is bound to, so results from an earlier bind of
                // a recycled holder can be recognised and dropped.
                viewHolder.put("Path", path);

                //setup album view

                final VH holder = viewHolder;
                // The no-argument Handler binds to the current thread's Looper, which is the
                // thread running the bind, so the results are applied on that thread.
                final Handler handler = new Handler();

                // Each bind starts its own thread, so disk reads and JPEG decoding stay off the
                // binding thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> thumbs = Album.listThumbnails(path);
                        final int thumbsCount = thumbs != null ? thumbs.size() : 0;
                        final NSDictionary details = Album.loadMetadata(path.getAbsolutePath());
                        String coverPath = Album.findCoverPhoto(path, details, thumbs);
                        // The cover is switched to its thumbnail file unless the path already has
                        // "_thumb". "a/IMG1.jpg" becomes "a/IMG1_thumb.jpg". String.replace
                        // changes every ".jpg" in the path.
                        if (coverPath != null && !coverPath.contains("_thumb")) {
                            coverPath = coverPath.replace(".jpg", "_thumb.jpg");
                        }

                        final Bitmap cover = coverPath != null ?
                                TurboJpeg.decodeFile(coverPath) : null;


                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reference comparison: if the holder has been rebound to another
                                // File since this load began, the stale result is discarded.
                                if (holder.get("Path") != path) {
                                    return;
                                }

                                // A null details or cover removes its key instead of storing null,
                                // because of ViewHolder.put.
                                holder.put("Count", thumbsCount);
                                holder.put("Details", details);
                                holder.put("Cover", cover);

                                updateAlbumDetails(holder);
                            }
                        });
                    }
                }).start();

            } break;
            // Subclass view types return here, before the column padding below.
            default:
                return;
        }

        View itemView = viewHolder.itemView;

        // Column parity counts header positions too. With mPadding 16, left-column tiles get 16
        // left and 8 right, right-column tiles get 8 left and 16 right, and every tile gets 8 top
        // and bottom.
        int position_column = position % 2;
        boolean isLeftColumn = position_column == 0;

        //the outer side of each column gets the full padding, the inner side half of it
        int left = isLeftColumn ? mPadding : mPadding/2;
        int right = isLeftColumn ? mPadding/2 : mPadding;

        itemView.setPadding(
                left, mPadding/2, right, mPadding/2);
    }

    /**
     * Copies the loaded values from the holder's map into the tile and points its click at this
     * album's path; a holder with no Path is left untouched.
     */
    protected void updateAlbumDetails(final VH holder) {
        final File path = holder.get("Path");
        if (path == null) {
            return;
        }

        NSDictionary details = holder.get("Details");
        AlbumView itemView = (AlbumView) holder.itemView;

        // Unboxes the stored count; the bind path stores Count just before calling this.
        int count = holder.get("Count");
        Bitmap cover = holder.get("Cover");

        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        // A null cover clears any image left from an earlier binding.
        imageView.setImageBitmap(cover);
        itemView.setDetails(details, count);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onAlbumSelected(path);
                }
            }
        });

        // Triggers onMeasure, which rebuilds the caption from the new details and count.
        itemView.requestLayout();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero albums, so headers and action views still appear.
        int numberOfAlbums = mAlbumFiles != null ? mAlbumFiles.size() : 0;
        int numberOfActionViews = getNumberOfInlineActionViews();
        return numberOfActionViews + getNumberOfHeaderViews() + numberOfAlbums;
    }
    @Override
    public long getItemId(int position) {
        // Non-album items use their view type value as their id.
        int viewType = getItemViewType(position);

        if (viewType == TYPE_ALBUM) {
            return Library.getAlbumNumericId(mAlbumFiles.get(position - getNumberOfHeaderViews()));
        }

        return viewType;
    }

    protected void postAlbumsLoad() {
    }
    public void reloadAlbums() {
        if (mReloadInProgress.compareAndSet(false, true)) {
            new Promise<Object[]>() {
                @Override
                protected Object[] execute() {
                    // The File[] result is wrapped in an Object[] and cast back in onSuccess.
                    return new Object[]{
                            mLibrary.listAlbums(true)};
                }
            }.runAsync()
                    .onSuccess(new Promise.SuccessCallback<Object[]>() {
                        @Override
                        public void onSuccess(Object[] value) {
                            // The list is refilled in place, since the same instance is read by
                            // binds and getItemCount.
                            mAlbumFiles.clear();
                            mAlbumFiles.addAll(Arrays.asList((File[])value[0]));
                        }
                    })
                    .onError(new Promise.ErrorCallback<Object[]>() {
                        @Override
                        public void onError(Throwable thrown) {
                            mAlbumFiles.clear();
                        }
                    })
                    .onCompletion(new Promise.Callback<Object[]>() {
                        @Override
                        public void run() {
                            // Order in the completion callback: the subclass hook, then the new
                            // sync snapshot and full rebind, then the flag is cleared so a new
                            // reload can start, and finally the listener hears whether any albums
                            // exist.
                            postAlbumsLoad();
                            refreshSyncState();

                            mReloadInProgress.set(false);

                            if (mCallbacks != null) {
                                mCallbacks.onAlbumsChanged(
                                        mAlbumFiles != null && mAlbumFiles.size() > 0);
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the upload status snapshot and rebinds every item so tiles can reflect it.
     */
    void refreshSyncState() {
        mLastSyncState = mCloudUploader.getUploadStatus();
        notifyDataSetChanged();
    }

    /**
     * A holder that carries per-binding values in a string-keyed map, used for the album path,
     * count, details and cover.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Map<String, Object> mData = new HashMap<>();

        public ViewHolder(View view) {
            super(view);
        }

        /**
         * Clearing the map removes the Path entry, so a pending load for the old album fails its
         * path check.
         */
        public void recycle() {
            mData.clear();
        }

        /**
         * The cast is unchecked; asking for the wrong type fails with ClassCastException at the
         * caller's assignment.
         */
        public <T> T get(String key) {
            return (T) mData.get(key);
        }

        /**
         * A null value removes the key, so the map never stores nulls and get returns null for
         * both cases.
         */
        public <T> void put(String key, T value) {
            if (value == null) {
                //we are trying to use the map as nullable
                mData.remove(key);
            } else {
                mData.put(key, value);
            }
        }
    }
}
