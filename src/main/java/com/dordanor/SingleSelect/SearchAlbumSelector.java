/*
 * An album picker screen that narrows the inherited album list with a free-text search. After each
 * reload it copies the full list into mAllAlbums and builds one lowercase search string per album
 * from its metadata. Every edit of the search box runs a Filter that matches the lowercased query
 * against those strings and writes the matches back into the list the adapter shows. mAllAlbums
 * keeps the full set while getAlbums() holds only the current matches, and an empty-state view
 * replaces the list when nothing matches.
 */
package com.dordanor.SingleSelect;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dd.plist.NSDictionary;
import com.dordanor.BaseActivity;
import com.dordanor.Content.Album;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SearchAlbumSelector extends AlbumSelector {

    private EditText mSearch;
    private NataliTaliMemo mEmptyView;

    /**
     * Maps each album directory to the lowercase text of its title, place name and friends, and is
     * rebuilt on every reload.
     */
    private HashMap<File, String> searchIndex = new HashMap<>();
    /**
     * Full album list. Filtering always starts from here because getAlbums() is overwritten with
     * the matches.
     */
    private List<File> mAllAlbums = new ArrayList<>();

    public SearchAlbumSelector(@NonNull BaseActivity parent) {
        super(parent);
    }

    @Override
    public void willAppear() {
        super.willAppear();

        // Same color as the search toolbar background.
        setStatusBarColor(0xFFFBF9F4);
        setLightStatusBar(true);
    }

    @Override
    public void reloadAlbums() {
        super.reloadAlbums();

        // Copies the freshly loaded list before filtering, because publishResults replaces the
        // contents of getAlbums(). Without the copy, later searches could only match within the
        // previous results.
        mAllAlbums.clear();
        mAllAlbums.addAll(getAlbums());

        prepareSearchIndex();

        // Re-applies the current query so the visible list stays narrowed after a reload; an empty
        // box restores every album.
        getAdapterFilter().filter(mSearch.getText().toString().toLowerCase());
    }

    private void prepareSearchIndex() {
        searchIndex.clear();

        for (File album : getAlbums()) {
            NSDictionary metadata = Album.loadMetadata(album.getAbsolutePath());

            StringBuilder sb = new StringBuilder();
            // Example: title "Summer 2019", place "Rome" and friend "Ann" give "summer 2019 rome
            // ann ". So "2019 rome" matches as a substring, but "rome 2019" does not.
            sb.append(metadata.get("Title"));

            sb.append(' ');
            NSDictionary place = (NSDictionary) metadata.get("Place");
            // A missing Place adds nothing, but the separating spaces stay.
            sb.append(place != null ? place.get("name") : "");

            sb.append(' ');
            List<String> tags = Album.getFriends(metadata);
            if (tags != null && tags.size() > 0) {
                for (int i = 0; i < tags.size(); i++) {
                    sb.append(tags.get(i));
                    sb.append(" ");
                }
            }

            searchIndex.put(album, sb.toString().toLowerCase());
        }
    }

    @Nullable
    @Override
    protected View createView() {
        ViewGroup view = (ViewGroup) super.createView();
        if (view == null) {
            return null;
        }

        //Add empty view
        mEmptyView = new NataliTaliMemo(getActivity(),
                "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, " +
                "{ \"Type\" : \"Icon\", \"Color\" : \"PRIMARY\", \"Icon\" : \"Item/album_item\" }," +
                "{ \"Type\" : \"MidSpace\" }, " +
                "{ \"Type\" : \"Text\", \"Color\" : \"PRIMARY\", \"Text\" : \"Sorry, we couldn’t find any relevant albums. Try entering a year or an album name.\" } ] }", null);
        // Takes the recycler's layout params so the message covers the same area as the list; it
        // stays hidden until a filter finds no matches.
        mEmptyView.setLayoutParams(mRecyclerView.getLayoutParams());
        mEmptyView.setVisibility(View.GONE);

        view.addView(mEmptyView);

        return view;
    }

    @Override
    protected void createToolbar(final Context context, ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout toolbar = (LinearLayout)inflater.inflate(R.layout.album_search_bar, container, false);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(0xFFFBF9F4);

        //Configure the view
        mSearch = toolbar.findViewById(R.id.search_box);
        mSearch.setCompoundDrawablesRelativeWithIntrinsicBounds(
                IconFactory.getIconDrawable("Item/search_item", 0xFFB1B1B1), null, null, null);
        mSearch.setHint(StringsLocalizer.localize("Search for albums", context));
        mSearch.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        mSearch.setSingleLine();
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters, and the query is lowercased to match the lowercase index.
                getAdapterFilter().filter(s.toString().toLowerCase());
            }
        });

        //Configure the X
        ImageView deleteIcon = toolbar.findViewById(R.id.delete);
        deleteIcon.setImageDrawable(IconFactory.getIconDrawable("Item/cancel_item", 0xFFB1B1B1));
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty query, which restores the
                // full list.
                mSearch.setText("");
            }
        });

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                UIUtils.hideKeyboard(v);
                // Returning true marks the action as handled once the keyboard is hidden.
                return true;
            }
        });

        //Configure the Close button
        TextView close = toolbar.findViewById(R.id.close);
        close.setText(StringsLocalizer.localize("Close"));
        close.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.hideKeyboard(v);
                getControllerStack().remove(SearchAlbumSelector.this);
            }
        });

        //Position the toolbar
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Toolbar.heightForOrientation(0, false, context));

        params.gravity = Gravity.TOP;
        params.topMargin = UIUtils.dpToPxi(24, context);

        toolbar.setLayoutParams(params);

        container.addView(toolbar);
    }

    @Override
    protected boolean shouldShowNewAlbum() {
        return false;
    }

    @Override
    protected Filter getAdapterFilter() {
        // A new Filter is returned on each call. Under Android's Filter, performFiltering runs on
        // a worker thread and publishResults runs on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<File> albums;

                String searchStr = charSequence.toString();
                if (searchStr.isEmpty()) {
                    // An empty query passes the mAllAlbums list itself; publishResults only copies
                    // from it, so the list is not changed.
                    albums = mAllAlbums;
                } else {
                    albums = new LinkedList<>();
                    for (File album : mAllAlbums) {
                        String str = searchIndex.get(album);

                        // An album missing from the index never matches a non-empty query.
                        if (str != null && str.contains(searchStr)) {
                            albums.add(album);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = albums;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                List<File> albums = (List<File>) filterResults.values;

                // Clears and refills the adapter's list in place instead of swapping in a new
                // list, then shows the empty view only when no album matched.
                getAlbums().clear();
                getAlbums().addAll(albums);
                getAdapter().notifyDataSetChanged();

                mEmptyView.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
    }
}
