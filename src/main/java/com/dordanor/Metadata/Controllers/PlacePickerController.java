package com.dordanor.Metadata.Controllers;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Picks the place of an album or photo, or a profile place. No places service is available, so the
 * place offered is the one typed in the search box. Choosing it writes Place{name} into the model
 * and reports it to the listener as {name, place_id, types}.
 */
public class PlacePickerController extends AbstractPickerController<String> {

    private PlaceSelectionListener mPlaceSelectionListener;

    public interface PlaceSelectionListener {
        void onPlaceSelection(JSONObject place);
    }

    public void setPlaceSelectionListener(PlaceSelectionListener listener) {
        mPlaceSelectionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Spannable title = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a place"), "screen_title", -1);
        ((TextView)v.findViewById(android.R.id.title)).setText(title);

        searchBox.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * StyleGuide.TEXT_SCALE);
        searchBox.setHint(StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Where was it?"), "", StyleGuide.COLOR.TEXT_SECONDARY));
        searchBox.setCompoundDrawablesRelativeWithIntrinsicBounds(IconFactory.getIconDrawable("item/field/search", StyleGuide.COLOR.TEXT_SECONDARY), null, null, null);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The current place is offered for editing; the profile picker starts from an empty model.
        String current = mData != null ? MetadataUtils.getLocation(mData) : null;
        if (current != null) {
            searchBox.setText(current);
            searchBox.setSelection(searchBox.getText().length());
        }

        return v;
    }

    @Override
    public void updateSuggestions(Editable text) {
        m_suggestions.clear();
        String typed = text == null ? "" : text.toString().trim();
        if (!typed.isEmpty()) {
            m_suggestions.add(typed);
        }
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(int position) {
        // With a listener, the listener decides whether the place is accepted and closes the
        // picker itself; otherwise choosing the place closes it.
        if (selectPlace(m_adapter.getItem(position)) && mPlaceSelectionListener == null) {
            dismiss();
        }
    }

    @Override
    protected void onSaveData() {
        String typed = searchBox.getText().toString().trim();
        if (typed.isEmpty()) {
            mData.remove(MetadataUtils.KEY_PLACE);
        } else {
            selectPlace(typed);
        }
    }

    private boolean selectPlace(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        name = name.trim();

        NSDictionary place = new NSDictionary();
        place.put(MetadataUtils.KEY_PLACE_NAME, name);
        mData.put(MetadataUtils.KEY_PLACE, place);

        if (mPlaceSelectionListener != null) {
            mPlaceSelectionListener.onPlaceSelection(placeToJson(name));
        }
        return true;
    }

    /**
     * The typed name is its own id. Its types come from its words, the way a search for a school
     * or a university is told from a search for a town: "Springfield High School" gives
     * [school, establishment], "Rome" gives [locality].
     */
    static JSONObject placeToJson(String name) {
        JSONObject place = new JSONObject();
        JSONArray types = new JSONArray();
        String lower = name.toLowerCase(Locale.ENGLISH);
        if (lower.contains("university") || lower.contains("college")) {
            types.put("university");
        }
        if (lower.contains("school")) {
            types.put("school");
        }
        if (types.length() > 0) {
            types.put("establishment");
        } else {
            types.put("locality");
        }
        try {
            place.put("name", name);
            place.put("place_id", name);
            place.put("types", types);
        } catch (Exception e) {
        }
        return place;
    }
}
