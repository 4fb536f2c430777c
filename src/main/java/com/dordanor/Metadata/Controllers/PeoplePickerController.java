/*
 * Lets the user type several names into one text box, separated by commas, and stores them in
 * mData under "Friends" as an array of dictionaries that each hold a "name" string. onCreateView
 * fills the box from the stored entries and makes the keyboard's Next action add a separator.
 * updateSuggestions rebuilds m_suggestions from the segment after the last comma, offering names
 * from m_people that are not already entered, and onItemClicked puts the chosen name in place of
 * that segment. onSaveData parses the box again, drops empty and repeated names, and replaces
 * "Friends".
 */
package com.dordanor.Metadata.Controllers;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PeoplePickerController extends AbstractPickerController<String> {

    /**
     * Separator between names; parsing either splits the text on it or treats everything after its
     * last occurrence as the name being typed.
     */
    public static final char DELIM = ',';
    /**
     * Names offered as suggestions; may be null, which updateSuggestions and onSearchCleared allow
     * for. onSaveData replaces it with the names just saved.
     */
    List<String> m_people;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Spannable title = StyleGuide.formatString(getActivity(),StringsLocalizer.Localize("Add names"), "screen_title", -1);
        ((TextView)v.findViewById(android.R.id.title)).setText(title);

        searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * StyleGuide.TEXT_SCALE);
        searchBox.setHint(StyleGuide.formatString(getActivity(),StringsLocalizer.Localize("Add names, separated with commas"),"",StyleGuide.COLOR.TEXT_SECONDARY));
        searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getIconDrawable("item/field/search",StyleGuide.COLOR.TEXT_SECONDARY),null,null,null);

        // The view's type includes the multi-line flag so long lists wrap, while the raw type
        // given to the keyboard leaves it out, so the keyboard shows the Next action instead of a
        // newline key.
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchBox.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    String inserted = searchBox.getText().toString();
                    // A name that does not yet end with a comma gets ", " appended and the event
                    // is consumed, so "Ann" becomes "Ann, " and focus stays in the box; empty text
                    // or text already ending with a comma returns false and leaves the action to
                    // default handling.
                    if (inserted.length() != 0 && !inserted.trim().endsWith(String.valueOf(DELIM))) {
                        searchBox.setText(inserted + ", ");
                        searchBox.setSelection(searchBox.getText().length());
                        return true;
                    }

                    searchBox.setSelection(searchBox.getText().length());
                }
                return false;
            }
        });

        // A missing or wrongly typed "Friends" entry throws here and is ignored, leaving the box
        // empty. Each stored name is followed by ", " so the cursor sits ready for the next one.
        try {
            StringBuilder sb = new StringBuilder();
            NSArray names = (NSArray)mData.get("Friends");
            for (int i = 0; i < names.count(); i++) {
                NSDictionary name = (NSDictionary)names.objectAtIndex(i);
                sb.append(name.get("name").toString()).append(", ");
            }
            searchBox.setText(sb.toString());
            searchBox.setSelection(searchBox.getText().length());

        } catch (Exception e) {

        }

        return v;
    }

    @Override
    public void onItemClicked(int position) {
        String name = m_adapter.getItem(position);

        Editable text = searchBox.getText();
        // Everything after the last comma is replaced, or the whole text when there is no comma,
        // since lastIndexOf gives -1 and +1 makes 0: "Ann, Bo" with "Bob" chosen becomes "Ann,
        // Bob, ".
        text.replace(text.toString().lastIndexOf(DELIM) + 1, text.length(), " " + name + ", ");

        searchBox.setSelection(searchBox.getText().length());
    }

    @Override
    public void updateSuggestions(Editable text) {
        String partial = "";

        if (text == null) {
            searchBox.setText("");
            searchBox.setSelection(searchBox.getText().length());
            searchBox.requestFocus();
        }

        m_suggestions.clear();

        if (text != null) {
            // Only the trimmed last segment counts as the search term: "Ann, Bo" gives "Bo".
            partial = text.toString().substring(text.toString().lastIndexOf(DELIM) + 1).trim();
        }

        if (!partial.isEmpty()) {
            // The typed text itself comes first, so a name missing from m_people can still be
            // picked.
            m_suggestions.add(partial);
        }

        String ltext = partial.toLowerCase();

        // Assemble the list of current names.
        String[] inserted = searchBox.getText().toString().trim().split(String.valueOf(DELIM));
        // Entered names are compared lower-cased and trimmed, and the partial segment is among
        // them, so a listed name that exactly matches the typed text is not offered a second time.
        Set<String> observed = new HashSet<>();

        for (String name : inserted) {
            observed.add(name.trim().toLowerCase());
        }

        if (m_people != null) {
            for (String name : m_people) {
                if (observed.contains(name.toLowerCase())) {
                    // Skip names already in use.
                    continue;
                }

                // With nothing typed after the last comma, every unused name is offered; otherwise
                // a case-insensitive substring match is needed.
                if (ltext.isEmpty() || name.toLowerCase().contains(ltext)) {
                    m_suggestions.add(name);
                }
            }
        }

        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveData() {
        String[] inserted = searchBox.getText().toString().trim().split(String.valueOf(DELIM));
        Set<String> observed = new HashSet<>();

        m_people = new LinkedList<>();

        for (String name : inserted) {
            name = name.trim();
            // Empty segments are skipped and later case-insensitive repeats dropped, keeping the
            // first spelling: "Ann, ann, , Bo" saves [Ann, Bo].
            if ((!name.equals("")) && (!observed.contains(name.toLowerCase()))) {
                m_people.add(name);
                observed.add(name.toLowerCase());
            }
        }

        Object[] names = m_people.toArray();

        // Same shape that onCreateView reads back: one dictionary per name, each with a "name"
        // key.
        NSArray nsnames = new NSArray(names.length);
        for (int j = 0; j < names.length; j++) {
            NSDictionary name = new NSDictionary();
            name.put("name", names[j]);
            nsnames.setValue(j, name);
        }

        // Overwrites any previous list, storing an empty array when no names were entered.
        mData.put("Friends", nsnames);
    }

    @Override
    protected void onSearchCleared() {
        if (m_people != null) {
            m_people.clear();
        }
    }
}
