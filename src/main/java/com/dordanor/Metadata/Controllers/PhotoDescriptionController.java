/*
 * Edits the "Title" entry of mData in a single text field under a heading given by setTitle, which
 * must be called before the view is created because onCreateView reads mTitle. The field opens
 * with the stored title, shows the keyboard on start, hides it when focus leaves, and has a delete
 * button that empties it. onSaveData writes the field's text back as a plain string.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

public class PhotoDescriptionController extends BaseController {

    private String mTitle;
    private EditText mEditText;

    public void setTitle(String title) {
        this.mTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // addButtonsToView is the inherited step that adds the controller's buttons to the
        // inflated layout.
        View v = inflater.inflate(R.layout.fragment_photo_description, null, false);

        addButtonsToView(v);

        ImageView icon = (ImageView)v.findViewById(R.id.desc_icon);
        icon.setImageDrawable(IconFactory.getIconDrawable("item/field/description",StyleGuide.COLOR.TEXT_SECONDARY));

        TextView title = (TextView)v.findViewById(android.R.id.title);
        title.setText(StyleGuide.formatString(getActivity(),mTitle, "screen_title", -1));

        mEditText = (EditText)v.findViewById(R.id.text);
        mEditText.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 * StyleGuide.TEXT_SCALE);

        if (mData.containsKey("Title")) {
            // The stored value is cast to String and shown in the accent colour.
            mEditText.setText(StyleGuide.formatString(getActivity(),(String)mData.get("Title").toJavaObject(), "",StyleGuide.COLOR.TEXT_ACCENT));
        }

        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard for this field's window.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        View clear = v.findViewById(R.id.delete);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field is emptied; mData changes only when onSaveData runs.
                mEditText.setText("");
            }
        });

        mEditText.requestFocus();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onCreateView has assigned mEditText.
        UIUtils.showKeyboard(mEditText, 500);
    }

    @Override
    protected void onSaveData() {
        super.onSaveData();
        // toString drops the styling applied in onCreateView, so a plain string is stored; an
        // empty field stores an empty string rather than removing the key.
        mData.put("Title", mEditText.getText().toString());
    }
}
