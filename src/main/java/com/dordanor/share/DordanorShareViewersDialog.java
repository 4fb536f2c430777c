/*
 * Full-screen dialog that lists the people viewing the shared library by first name, below a
 * toolbar with a back button and a title. The viewer array is handed in by the constructor and
 * also stored as a string argument, so a re-created dialog can parse it back in onCreateView. A
 * RecyclerView adapter reads each row straight from that array.
 */
package com.dordanor.share;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class DordanorShareViewersDialog extends DordanorDialogFragment {
    /**
     * May be null: then the list has no rows.
     */
    private JSONArray mWatchers;

    /**
     * For the fragment manager, which re-creates a shown dialog (after a rotation, say); the list
     * comes back from the arguments.
     */
    public DordanorShareViewersDialog() {
    }

    /**
     * Stores the array and also its JSON text, so the list can be restored when the dialog is
     * re-created through the no-argument constructor; a null array is stored as "null".
     */
    public DordanorShareViewersDialog(JSONArray watchers) {
        mWatchers = watchers;
        Bundle args = new Bundle();
        args.putString("Watchers", String.valueOf(watchers));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parsing only happens when the field is empty, which is the re-created case; a dialog
        // made through the array constructor keeps its array.
        if (mWatchers == null && getArguments() != null) {
            try {
                mWatchers = new JSONArray(getArguments().getString("Watchers"));
            } catch (JSONException e) {
                // None were handed in ("null"): the list stays empty.
            }
        }
        final Context context = inflater.getContext();
        ViewGroup ret = (ViewGroup) inflater.inflate(R.layout.recycler_and_toolbar, container, false);
        Toolbar toolbar = ret.findViewById(R.id.toolbar);
        DrawableView backButton = DrawableView.createBackButton(context, StyleGuide.COLOR.TITLE);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        toolbar.setLeftView(backButton);
        Label label = new Label(context);
        label.setStyle(StyleGuide.Style.SCREEN_TITLE);
        label.setColor(StyleGuide.COLOR.TITLE);
        label.setSingleLine(true);
        label.setText(StringsLocalizer.localize("Library viewers"));
        toolbar.setCenterView(label);

        RecyclerView recyclerView = ret.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new WatchersAdapter());
        recyclerView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 56 dp top margin places the list below the toolbar in the shared layout.
        params.topMargin = UIUtils.dpToPxi(56.0f, context);
        recyclerView.setLayoutParams(params);
        return ret;
    }

    private class WatchersAdapter extends RecyclerView.Adapter<WatcherViewHolder> {
        @Override
        public WatcherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout ret = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.watcher, parent, false);
            ImageView icon = ret.findViewById(R.id.icon);
            // For right-to-left languages the row is aligned to the right and its children are
            // reversed, which puts the avatar after the name.
            if (StyleGuide.isRTLLanguage()) {
                ret.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                UIUtils.reverseChildrenOrder(ret);
            }
            icon.setImageDrawable(IconFactory.getIconDrawable("action/avatar"));
            return new WatcherViewHolder(ret);
        }

        @Override
        public void onBindViewHolder(WatcherViewHolder holder, int position) {
            try {
                // A missing, blank or whitespace-only FirstName is shown as the localized
                // unknown-viewer label; a non-object entry is logged and its row keeps its
                // previous text.
                String name = mWatchers.getJSONObject(position).optString("FirstName", "").trim();
                if (TextUtils.isEmpty(name)) {
                    name = StringsLocalizer.localize("Unknown viewer");
                }
                holder.mName.setText(name);
            } catch (JSONException e) {
                Log.e("DordanorShareViewersDialog", "Unable to parse watcher : " + e.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            // No rows while the list is null.
            return mWatchers != null ? mWatchers.length() : 0;
        }
    }

    /**
     * Holds the name label of one row so binding does not look it up again.
     */
    private static class WatcherViewHolder extends RecyclerView.ViewHolder {
        private final Label mName;

        public WatcherViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
        }
    }
}
