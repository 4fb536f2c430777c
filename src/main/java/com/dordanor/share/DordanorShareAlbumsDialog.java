/*
 * Presents a full-screen dialog that lists the user's albums, each with a switch that decides
 * whether it stays visible to family sharing. The adapter starts from the set returned by
 * DordanorShareCodeActivity.getHiddenAlbums and adds or removes album folder names from it as
 * switches are toggled. The done button calls saveAndExit, which joins the set into a
 * space-separated string, sends it to the server asynchronously, writes it to the local "Cloud"
 * prefs and closes the dialog. The back button closes without saving.
 */
package com.dordanor.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Content.Album;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.MyAlbums.AlbumsAdapter;
import com.dordanor.R;
import com.dordanor.Utilities.Formatter;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

public class DordanorShareAlbumsDialog extends DordanorDialogFragment {
    private AlbumShareAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No callbacks are passed; rows here only bind details and switches, and the albums are
        // loaded before any view exists.
        mAdapter = new AlbumShareAdapter(null);
        mAdapter.reloadAlbums();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = inflater.getContext();

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.recycler_and_toolbar, parent, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        DrawableView back = DrawableView.createBackButton(context, StyleGuide.COLOR.TITLE);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without calling saveAndExit, so the toggles are written neither to the
                // server nor to the prefs.
                dismissAllowingStateLoss();
            }
        });
        toolbar.setLeftView(back);

        Label label = new Label(context);
        label.setStyle(StyleGuide.Style.SCREEN_TITLE);
        label.setColor(StyleGuide.COLOR.TITLE);
        label.setSingleLine(true);
        label.setText(StringsLocalizer.localize("Albums shared"));
        toolbar.setCenterView(label);

        // Done
        IconFactory.IconDrawable done = IconFactory.getIconDrawable("navigation/top_bar/done_stroke", StyleGuide.COLOR.TITLE);
        ImageView doneButton = new ImageView(getContext());
        doneButton.setPadding(0, 0, 0, 0);
        doneButton.setImageDrawable(done);
        doneButton.setScaleType(ImageView.ScaleType.CENTER);
        doneButton.setTag("SAVE");
        doneButton.setClickable(true);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });
        toolbar.setRightView(doneButton);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        LinearLayoutManager layout = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(mAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams recyclerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Offsets the list by the 56 dp toolbar height so the first row starts below the toolbar.
        recyclerParams.topMargin = UIUtils.dpToPxi(56, context);
        recyclerView.setLayoutParams(recyclerParams);
        return root;
    }

    private void saveAndExit() {
        // Example: a set holding "Trip" and "Beach" becomes "Trip Beach", in the set's iteration
        // order; an empty set gives an empty string, so nothing is hidden.
        String invisible = TextUtils.join(" ", mAdapter.mHiddenAlbums);

        // Update the server
        try {
            JSONObject details = new JSONObject();
            details.put("FamilyShareInvisibleAlbums", invisible);
            CloudUploader.getInstance().updateUserDetailsAsync(details);
        } catch (Exception e) {
            // A failure here is only logged; the local prefs are still updated and the dialog
            // still closes.
            Log.w("DordanorShareAlbumsDialog", "Unable to update invisible albums");
        }

        // Update the local library (and make sure it's saved immediately)
        UserPrefs userPrefs = Library.getDefaultUserPrefs("Cloud");
        userPrefs.put("FamilyShareInvisibleAlbums", invisible);
        userPrefs.flush();

        dismissAllowingStateLoss();
    }

    /**
     * Holds the row's child views, which are looked up once and reused each time the row is
     * rebound.
     */
    private static class AlbumShareViewHolder extends AlbumsAdapter.ViewHolder {
        private final ImageView mThumb;
        private final Label mTitle;
        private final Label mDate;
        private final Label mCount;
        private final SwitchCompat mSwitch;

        public AlbumShareViewHolder(View itemView) {
            super(itemView);
            mThumb = (ImageView) itemView.findViewById(R.id.thumbnail);
            mTitle = (Label) itemView.findViewById(R.id.title);
            mDate = (Label) itemView.findViewById(R.id.date);
            mCount = (Label) itemView.findViewById(R.id.count);
            mSwitch = (SwitchCompat) itemView.findViewById(R.id.hideSwitch);
            // In right-to-left languages the text column and its labels align right, matching the
            // reversed row built in createAlbumView.
            if (StyleGuide.isRTLLanguage()) {
                mTitle.setGravity(Gravity.RIGHT);
                mDate.setGravity(Gravity.RIGHT);
                mCount.setGravity(Gravity.RIGHT);
                LinearLayout lltext = (LinearLayout) itemView.findViewById(R.id.text_container);
                lltext.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
    }

    private static class AlbumShareAdapter extends AlbumsAdapter<AlbumShareViewHolder> {
        /**
         * The switches edit this set in place, and saveAndExit reads it when the user taps done.
         */
        private final Set<String> mHiddenAlbums;

        public AlbumShareAdapter(AlbumAdapterCallbacks aCallback) {
            super(aCallback);
            mHiddenAlbums = DordanorShareCodeActivity.getHiddenAlbums();
        }

        @Override
        protected AlbumShareViewHolder createViewHolder(View view) {
            return new AlbumShareViewHolder(view);
        }

        @Override
        protected AlbumShareViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // The same value is returned for every position, so every row is of one type and comes
            // from createAlbumView.
            return -2;
        }

        @Override
        protected int getNumberOfHeaderViews() {
            return 0;
        }

        @Override
        protected int getNumberOfInlineActionViews() {
            return 0;
        }

        @Override
        protected View createAlbumView(ViewGroup parent) {
            LinearLayout root = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.album_share,  parent, false);
            if(StyleGuide.isRTLLanguage()) {
                root.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // Reversing the children swaps their left-to-right order, so the layout's first
                // and last items trade sides for right-to-left languages.
                UIUtils.reverseChildrenOrder(root);
            }
            return root;
        }

        @Override
        protected void updateAlbumDetails(final AlbumShareViewHolder holder) {
            File albumPath = (File) holder.get("Path");
            if (albumPath == null) {
                // A row without a path is left as it was, and its switch keeps whatever listener
                // it had before.
                return;
            }
            // The folder name is the key stored in mHiddenAlbums and saved by saveAndExit.
            final String albumName = albumPath.getName();
            NSDictionary details = (NSDictionary) holder.get("Details");
            int count = (Integer) holder.get("Count");
            ViewGroup root = (ViewGroup) holder.itemView;

            // Thumb
            Bitmap cover = (Bitmap)holder.get("Cover");
            holder.mThumb.setImageBitmap(cover);
            // Title
            holder.mTitle.setText(Album.getTitle(details));
            // Date
            SpannableStringBuilder subTitle = new SpannableStringBuilder();
            subTitle.append(Formatter.formatDateRange(details));
            holder.mDate.setText(subTitle.toString());
            // Count
            String countTitle;
            // Every count except 1 takes the plural form, so 0 shows as "0 photos".
            if(count != 1) {
                countTitle = StringsLocalizer.localize("%d photos", count);
            } else {
                countTitle = StringsLocalizer.localize("1 photo");
            }
            holder.mCount.setText(countTitle);

            // Switch
            holder.mSwitch.setOnCheckedChangeListener(null);
            // Checked means visible, so the switch is on exactly when the name is absent from the
            // hidden set.
            holder.mSwitch.setChecked(!mHiddenAlbums.contains(albumName));
            // Skips the toggle animation so a rebound row shows its state at once rather than
            // sliding from the previous album's.
            holder.mSwitch.jumpDrawablesToCurrentState();
            holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mHiddenAlbums.remove(albumName);
                    } else {
                        mHiddenAlbums.add(albumName);
                    }
                }
            });

            // The texts changed length, so the row is measured again to fit them.
            root.requestLayout();
        }
    }
}
