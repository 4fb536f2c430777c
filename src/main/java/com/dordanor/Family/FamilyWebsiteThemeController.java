/*
 * Shows a dialog where the user picks a tiled background pattern and previews it behind a fixed
 * picture, then reports the picked file name through a callback. onCreateView builds a toolbar
 * with back and done buttons, loads the preview image from assets and fills a horizontal list
 * through PatternAdapter. PatternAdapter reads every file in the Patterns asset folder, enlarges
 * each bitmap and puts Classic.jpg first. Tapping a thumbnail tiles its bitmap behind the preview
 * and stores its file name in mSelectedTheme, which the dialog and adapter share. Done passes that
 * name to save; back only dismisses, so the pick is dropped.
 */
package com.dordanor.Family;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.BaseActivity;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class FamilyWebsiteThemeController extends DordanorDialogFragment {
    /**
     * performBack looks the dialog up by this tag, so the dialog has to be shown under it.
     */
    public final static String FAMILY_THEME_FRAGMENT_TAG = "THEME";
    private OnThemeChangedCallback mCallback;
    /**
     * File name of the chosen pattern, compared case-insensitively with asset names to mark the
     * starting thumbnail; null leaves nothing marked until a tap.
     */
    private String mSelectedTheme;
    private DrawableView mDrawableView;

    /**
     * Each pattern bitmap is enlarged by this factor, so a 16×16 source becomes a 64×64 thumbnail
     * and background tile.
     */
    private static final int PATTERN_SCALE = 4;
    /**
     * Padding in pixels around the selected thumbnail's image (5 dp); unselected thumbnails get 0.
     */
    private int mSelectedPadding;

    /**
     * For the fragment manager, which re-creates a shown dialog (after a rotation, say); that one
     * has no theme marked and no callback to report to.
     */
    public FamilyWebsiteThemeController() {
        this(null, null);
    }

    public FamilyWebsiteThemeController(String theme, OnThemeChangedCallback callback) {
        mCallback = callback;
        mSelectedTheme = theme;
    }

    /**
     * Dismisses whatever fragment is registered under FAMILY_THEME_FRAGMENT_TAG rather than this
     * instance. It requires the context to be a FragmentActivity and such a fragment to exist.
     */
    void performBack() {
        DialogFragment fragment = (DialogFragment) (((FragmentActivity) getContext())).getSupportFragmentManager().findFragmentByTag(FAMILY_THEME_FRAGMENT_TAG);
        fragment.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater0, ViewGroup container, Bundle savedInstanceState) {
        // Set before the adapter is created, because onBindViewHolder reads it for the selected
        // thumbnail.
        mSelectedPadding = UIUtils.dpToPxi(5, getContext());

        Context context = getContext();
        // Inflate the layout
        @SuppressLint("InflateParams") View content = LayoutInflater.from(context).inflate(R.layout.family_website_theme, null);
        Toolbar toolbar = content.findViewById(R.id.toolbar);
        toolbar.setDefaultPadding();
        toolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        toolbar.setIncludeStatusBar(true);

        toolbar.setTitle(StringsLocalizer.localize("Website theme"), Color.WHITE);

        DrawableView cancelButton = DrawableView.createBackButton(getActivity(), true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBack();
            }
        });

        toolbar.setLeftView(cancelButton);

        DrawableView doneButton = new DrawableView.DrawableViewAction(context);
        doneButton.setDrawable(IconFactory.getIconDrawable("navigation/top_bar/done_stroke", Color.WHITE));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismissal is only requested here, and save still runs in this same click. It
                // reports the last tapped name, or the starting theme if nothing was tapped.
                performBack();
                save();
            }
        });

        toolbar.setRightView(doneButton);

        mDrawableView = content.findViewById(R.id.picture);
        Drawable drawable = null;
        // If the asset fails to open, the exception is ignored and the drawable stays null. The
        // view then shows only the pattern background once one is tapped.
        try (InputStream inputStream = getActivity().getAssets().open("Images/photo_site_theme_3.png")) {
            drawable = Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
        }

        mDrawableView.setDrawable(drawable);
        mDrawableView.setScaleType(UIUtils.ScaleType.AspectFillTop);

        RecyclerView recyclerView = content.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Creating the adapter opens and decodes every pattern asset on this thread before the
        // view is returned.
        PatternAdapter adapter = new PatternAdapter((BaseActivity) getActivity());
        recyclerView.setAdapter(adapter);

        return content;
    }

    /**
     * Called only from done. It reports mSelectedTheme even if unchanged, and does nothing when no
     * callback was given, as with the no-argument constructor.
     */
    private void save() {
        if (mCallback != null) {
            mCallback.OnThemeChanged(mSelectedTheme);
        }
    }

    private class Pattern {
        private String mFullName;
        private String mDisplayName;
        private Bitmap mBitmap;

        /**
         * Takes ownership of bitmap: it scales it by PATTERN_SCALE without filtering, then
         * recycles the original so only the scaled copy is kept. Callers must not use the passed
         * bitmap afterwards.
         */
        private Pattern(@NonNull String filename, @NonNull Bitmap bitmap) {
            mFullName = filename;
            mDisplayName = FileUtils.removeExtension(filename);
            // Resize
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * PATTERN_SCALE, bitmap.getHeight() * PATTERN_SCALE, false);
            bitmap.recycle();
            mBitmap  =scaledBitmap;
        }
    }

    private class PatternViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public Label name;

        public PatternViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.pattern);
            name = itemView.findViewById(R.id.name);
        }
    }

    private class PatternAdapter extends RecyclerView.Adapter<PatternViewHolder> {
        private static final String PATTERNS_PATH = "Patterns";

        private List<Pattern> mPatterns;
        private BaseActivity mActivity;

        /**
         * Loads all patterns eagerly. A null listing leaves the list empty, and an IOException on
         * one file stops the loop but keeps the patterns already added.
         */
        public PatternAdapter(@NonNull BaseActivity activity) {
            mActivity = activity;
            mPatterns = new LinkedList<>();
            AssetManager assetManager = activity.getAssets();

            try {
                String[] patterns = assetManager.list(PATTERNS_PATH);

                if (patterns == null)
                    return;

                for (String pattern : patterns) {
                    Bitmap bitmap;
                    try (InputStream stream = assetManager.open(PATTERNS_PATH + "/" + pattern)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                    // Classic is inserted at index 0 whenever it is met, so it ends up first
                    // regardless of listing order; the others keep listing order.
                    if (pattern.equalsIgnoreCase("Classic.jpg")) { // Put at the first position
                        mPatterns.add(0, new Pattern(pattern, bitmap));

                    } else {
                        mPatterns.add(new Pattern(pattern, bitmap));
                    }
                }
            } catch (IOException e) {
                Log.w("PatternAdapter", "Exception loading pattern: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        @Override
        public PatternViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mActivity).inflate(R.layout.pattern_thumb, parent, false);
            return new PatternViewHolder(itemView);
        }

        /**
         * Position of the highlighted thumbnail. It stays NO_POSITION until a bind finds the name
         * in mSelectedTheme or the user taps.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position) {
            Pattern pattern = mPatterns.get(position);
            holder.img.setImageBitmap(pattern.mBitmap);
            holder.name.setText(pattern.mDisplayName);
            // The starting mark is found while binding. Only the first bound item whose file name
            // matches claims it, and only while nothing is selected yet, so an item not yet
            // scrolled into view is not marked until it is bound.
            if (((selectedPos == RecyclerView.NO_POSITION) && pattern.mFullName.equalsIgnoreCase(mSelectedTheme))) {
                selectedPos = position;
            }

            // Padding change
            boolean isSelected = selectedPos == position;
            // Selection is shown both through the item's selected state, for the layout's own
            // styling, and through the extra image padding.
            holder.itemView.setSelected(isSelected);
            int padding = isSelected ? mSelectedPadding : 0;
            holder.img.setPadding(padding, padding, padding, padding);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Redraw old
                    notifyItemChanged(selectedPos);
                    // Reads the holder's current layout position instead of the captured position,
                    // which can be stale after the holder is rebound.
                    selectedPos = holder.getLayoutPosition();
                    notifyItemChanged(selectedPos); // Redraw new

                    // Set background
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getActivity().getResources(), pattern.mBitmap);
                    // Repeating in both directions tiles the enlarged pattern across the whole
                    // preview view, so the user sees the choice before pressing done.
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    mDrawableView.setBackground(bitmapDrawable);

                    // Only stored here; the name reaches the callback only when done calls save.
                    mSelectedTheme = pattern.mFullName;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPatterns.size();
        }
    }

    /**
     * Receives the chosen pattern's full file name, extension included, or the starting theme
     * (possibly null) if nothing was tapped.
     */
    public interface OnThemeChangedCallback {
        public void OnThemeChanged(String newTheme);
    }
}
