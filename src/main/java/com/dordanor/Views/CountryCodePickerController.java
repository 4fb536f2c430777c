/*
 * Shows a full-screen dialog that lists countries from a bundled JSON asset, with a search field
 * that filters them by localized country name, and keeps an outside label showing the chosen flag
 * and dialing code. loadData parses the asset once into mAllCountries, which every other method
 * reads. setCountryCodeLabel gives label updates a target and seeds the label from the SIM or
 * network country. Typing re-runs createFilteredList, which tags each country object with its
 * localized name and key, sorts the matches and refreshes the RecyclerView. Row taps and
 * findCountryCodeOfNumber both go through updateCountryCodeLabel, which records the country key
 * that getSelectedCode returns.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dordanor.Utilities.StringsLocalizer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class CountryCodePickerController extends DordanorDialogFragment {

    private FrameLayout mFrameLayout;
    private RecyclerView mRecyclerView;
    /**
     * Holds the same JSONObject instances as mAllCountries, so the fields written while filtering
     * also persist in the full data.
     */
    private ArrayList<JSONObject> mFilteredList;
    /**
     * Null until loadData runs; afterwards non-null even when the asset failed to load.
     */
    private JSONObject mAllCountries;
    /**
     * Holds a country key, not a dial code; it is lowercase when it came from guessUserCountry and
     * as stored in the JSON otherwise.
     */
    private String mSelectedCode;
    private float mScreenDensity;
    private Label mCountryCodeLabel;
    private Toolbar mToolbar;

    /**
     * Its item view is always a CodeView, which the adapter and click handler cast to.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Returns the longest "+code" that prefixes the number. Ties go to the first in the key order
     * of the loaded JSON. On a match the label is also updated. A null
     * number throws inside the try, so every key is skipped and null is returned.
     */
    public String findCountryCodeOfNumber(String fullNumber) {
        Iterator<String> it = mAllCountries.keys();
        String code = null;
        String bestKey = null;
        String bestCode = null;
        while(it.hasNext()) {
            String key = it.next();
            try {
                JSONObject country = mAllCountries.getJSONObject(key);
                // Only the first entry of the "code" array counts; a country without that array
                // throws and is skipped.
                String countryCode = country.getJSONArray("code").getString(0);
                code = String.format("+%s", countryCode);
                // For "+12345" with codes "+1" and "+123", "+1" is taken first and then replaced,
                // because "+123" is strictly longer.
                if (fullNumber.startsWith(code) && (bestCode == null || code.length() > bestCode.length())) {
                    bestKey = key;
                    bestCode = code;
                }
            } catch (Exception e) { }
        }
        if (bestKey != null)
            updateCountryCodeLabel(bestKey);
        return bestCode;
    }

    public void loadData(Activity activity) {
        // Loads only once. The empty object assigned before the try means a failed read leaves an
        // empty map, and later calls do not retry.
        if (mAllCountries != null)
            return;

        StringBuilder dataBuilder = new StringBuilder();
        mAllCountries = new JSONObject();
        try {
            InputStream is;

            is = activity.getAssets().open("country_codes.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so lines are joined directly; JSON needs no
                // whitespace between tokens.
                dataBuilder.append(line);
            }

            reader.close();

            mAllCountries = new JSONObject(dataBuilder.toString());
        } catch (Exception e) { }
    }

    public void setCountryCodeLabel(Activity activity, Label countryCodeLabel) {
        mCountryCodeLabel = countryCodeLabel;
        loadData(activity);
        // Passing null makes the label start from the guessed user country.
        updateCountryCodeLabel(null);
    }

    private void createFilteredList(String filter) {
        mFilteredList.clear();

        Iterator<String> it = mAllCountries.keys();
        Locale locale = getResources().getConfiguration().locale;

        // Both sides are uppercased, so matching is a case-insensitive prefix test; an empty
        // filter matches every country.
        filter = filter.toUpperCase();
        while (it.hasNext())
        {
            String key = it.next();

            try
            {
                // Each JSON key is used as a region code; keys that Locale.Builder rejects throw,
                // and that country is skipped by the catch.
                String localized = new Locale.Builder().setRegion(key).build().getDisplayCountry(locale);
                JSONObject data = mAllCountries.getJSONObject(key);
                // Writes into the shared objects; the row click later reads "key" from here.
                data.put("localname", localized);
                data.put("key", key);

                if (localized.toUpperCase().startsWith(filter) == true)
                    mFilteredList.add(data);
            } catch (Exception e) { }
        }

        Collections.sort(mFilteredList, new Comparator<JSONObject>() {
            @Override
            public int compare (JSONObject lhs, JSONObject rhs)
            {
                String a = lhs.optString("localname", "");
                String b = rhs.optString("localname", "");
                return a.compareToIgnoreCase(b);
            }
        });

        // Needs the adapter to be set already, which is why onCreateView attaches it before its
        // first call here.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private LinearLayout createSearchField()
    {
        int padding = (int)(mScreenDensity * 15);

        LinearLayout wrapper = new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setPadding(padding, 0, padding, 0);

        // A width of 0 with weight 1 makes the text field take whatever width the 50 dp search
        // icon leaves.
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, (int)(mScreenDensity * 50));
        ep.weight = 1;

        final EditText editText = new EditText(getContext());
        editText.setSingleLine();
        editText.setPadding((int)(mScreenDensity * 10), 0, 0, 0);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setTypeface(StyleGuide.TYPEFACE.DEFAULT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        editText.setLayoutParams(ep);
        // Replaces the input type set above, so the field ends up as plain text with suggestions
        // off.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged (Editable s)
            {
                // Every edit rebuilds the whole list from mAllCountries.
                createFilteredList(editText.getText().toString());
            }
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {}
        });

        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams((int)(mScreenDensity * 50), LinearLayout.LayoutParams.MATCH_PARENT);
        sp.gravity = Gravity.END;
        sp.weight = 0;

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(android.R.drawable.ic_menu_search);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(sp);

        wrapper.addView(editText);
        wrapper.addView(imageView);

        return wrapper;
    }

    public String getSelectedCode()
    {
        return mSelectedCode;
    }

    private void updateCountryCodeLabel(String selectedCountry)
    {
        try
        {
            if (selectedCountry == null)
                selectedCountry = guessUserCountry();

            // Lookup is by uppercased key, so a guessed "gb" finds "GB". An unknown key falls back
            // to the "US" entry; if that is also missing, getJSONObject throws and the label stays
            // as it was.
            JSONObject country = mAllCountries.optJSONObject(selectedCountry.toUpperCase());
            if (country == null)
                country = mAllCountries.getJSONObject("US");

            String flag = country.optString("flag", "");

            String code = "";
            try {
                // Without a code array, code stays "", so the label reads the flag followed by "
                // +"; with ["44"] it reads the flag and " +44".
                code = country.getJSONArray("code").getString(0);
            } catch (Exception e)
            {}

            // Stored before the label write, so the selection changes even if setText then fails.
            mSelectedCode = selectedCountry;
            mCountryCodeLabel.setText(flag + " +" + code);
        } catch (Exception e) { }
    }

    private String guessUserCountry()
    {
        try
        {
            // Needs mCountryCodeLabel to be set; otherwise the exception is caught and "US" is
            // returned.
            TelephonyManager tm = (TelephonyManager)mCountryCodeLabel.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) // not a CDMA phone
            {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
            }
        }
        catch (Exception e)
        { }

        // Uppercase, unlike the other returns; the caller uppercases either way.
        return "US";
    }



    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        // A status bar colour only takes effect once the translucent status flag is cleared.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(StyleGuide.COLOR.PRIMARY);

    }

    private void performBack() {
	    dismiss();
    }

    @Override
    public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        mScreenDensity = getResources().getDisplayMetrics().density;
        mFilteredList = new ArrayList<JSONObject>();

        loadData(getActivity());

        LinearLayout searchField = createSearchField();

        // At density 2 the search field is 100 px tall.
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(mScreenDensity * 50));
        sp.topMargin = UIUtils.dpToPxi(56, getContext());
        searchField.setLayoutParams(sp);
        searchField.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        final Activity activity = getActivity();
        mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator)mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Stacks the views vertically: a 56 dp band for the toolbar, then the search field, then
        // the list starting below both.
        lp.topMargin = UIUtils.dpToPxi(56, getContext()) + sp.height;
        mRecyclerView.setLayoutParams(lp);
        mRecyclerView.setPadding(0, 0, 0, 0);
        mRecyclerView.setClipToPadding(false);

        mRecyclerView.setAdapter(new RecyclerView.Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                CodeView view = new CodeView(activity);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int) (mScreenDensity * 50)));
                view.setPadding((int)(mScreenDensity * 15), 0, (int)(mScreenDensity * 15), 0);

                ViewHolder vh = new ViewHolder(view);
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // mCountry was set by setCountry during binding, and its "key" field was
                        // written by createFilteredList.
                        JSONObject country = ((CodeView)view).mCountry;
                        updateCountryCodeLabel(country.optString("key"));

	                    // The label update runs before the dialog is dismissed.
	                    performBack();
                    }
                });
                return vh;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                JSONObject country = mFilteredList.get(position);
                ((CodeView)holder.itemView).setCountry(country);
            }

            @Override
            public int getItemCount() {
                return mFilteredList.size();
            }
        });

        // Fills the list with every country for the first display.
        createFilteredList("");

        mRecyclerView.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);

        mFrameLayout = new FrameLayout(activity);
        mFrameLayout.addView(mRecyclerView);
        mFrameLayout.addView(searchField);
        mFrameLayout.setClipChildren(false);
        mFrameLayout.setClipToPadding(false);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mToolbar = new Toolbar(activity);
        setupToolbar();
        // Added last, so the toolbar draws above the list and the search field in the FrameLayout.
        mFrameLayout.addView(mToolbar);

        return mFrameLayout;
    }

    private void setupToolbar()
    {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        mToolbar.setLayoutParams(lp);
        mToolbar.setBackgroundColor(StyleGuide.COLOR.PRIMARY);
        mToolbar.setTitle(StringsLocalizer.localize("Country code"), Color.WHITE);

        DrawableView leftIcon = DrawableView.createCloseButton(getContext(), Color.WHITE);

        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });

        mToolbar.setLeftView(leftIcon);

    }

    static class CodeView extends Label
    {
        JSONObject mCountry;
        Paint mPaint;

        public CodeView(Context context)
        {
            super(context);
            this.setGravity(Gravity.CENTER_VERTICAL);
            // Right-to-left languages get right-aligned row text.
            if (StyleGuide.isRTLLanguage())
                this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            mPaint = new Paint();
            mPaint.setColor(StyleGuide.COLOR.SEPARATOR);
            mPaint.setStrokeWidth(1);
            mPaint.setPathEffect(null);

        }

        public void setCountry(JSONObject country)
        {
            mCountry = country;
            this.setText(country.optString("flag", "") + " " + country.optString("localname", ""));
        }

        @Override
        protected void dispatchDraw (Canvas canvas)
        {
            super.dispatchDraw(canvas);
            // Drawn after the children, so the 1 px separator sits on the bottom pixel row, over
            // any content there.
            canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, mPaint);
        }
    }
}
