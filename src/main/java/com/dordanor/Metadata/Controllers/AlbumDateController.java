/*
 * Edits a single date or, for an album, a from–to range, held as integers under Year, Month and
 * Day (and ToYear, ToMonth, ToDay) in the shared mData. onCreateView fills each field from mData,
 * showing 0 as blank, and gives each one a DateValidator that puts the previous text back when a
 * keystroke takes the value out of range. onSaveData parses the fields, expands two-digit years,
 * writes them into mData and then runs the base save. The To fields are only built and saved when
 * mIsAlbum is set, so setModel must run before the view is created.
 */
package com.dordanor.Metadata.Controllers;

import android.os.Bundle;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Metadata.DateValidator;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AlbumDateController extends BaseController {

    private EditText mDayView;
    private EditText mMonthView;
    private EditText mYearView;
    private EditText mToDayView;
    private EditText mToMonthView;
    private EditText mToYearView;

    public AlbumDateController() {
    }

    /**
     * A value of 0 means "not set" and leaves the field blank rather than showing 0.
     */
    void fillEditor(EditText view, int val) {
        view.setTypeface(StyleGuide.TYPEFACE.DEFAULT_SEMI_BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, StyleGuide.TEXT_SCALE * 13);
        if (val != 0) {
            view.setText(String.format(Locale.getDefault(), "%d", val));
        }
    }

    /**
     * A missing key reads as 0, the same "not set" value; a present key must hold an NSNumber.
     */
    private static int getInt(NSDictionary dict, String key) {
        if (dict.containsKey(key)) {
            return ((NSNumber) dict.get(key)).intValue();
        } else {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainLayout = inflater.inflate(R.layout.fragment_photo_date, null, false);
        addButtonsToView(mainLayout);

        // screen title
        Spannable text = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize("Add a date"), "screen_title", -1);
        TextView title = (TextView) mainLayout.findViewById(android.R.id.title);
        title.setText(text);

        // from
        View fromTobButtons = mainLayout.findViewById(R.id.from);
        title = (TextView) fromTobButtons.findViewById(R.id.title);
        // Only albums get the "From" heading; a single photo's row has empty title text.
        text = StyleGuide.formatString(getActivity(), mIsAlbum ? StringsLocalizer.localize("From") : "", "Item", StyleGuide.COLOR.TITLE);
        title.setText(text);
        ((TextView) fromTobButtons.findViewById(R.id.label_day)).setText(StringsLocalizer.Localize("Day"));
        ((TextView) fromTobButtons.findViewById(R.id.label_month)).setText(StringsLocalizer.Localize("Month"));
        ((TextView) fromTobButtons.findViewById(R.id.label_year)).setText(StringsLocalizer.Localize("Year"));

        // Read once per view, so the current year is the upper bound for both year fields.
        final Calendar cal = new GregorianCalendar();
        mYearView = (EditText) fromTobButtons.findViewById(R.id.year);
        fillEditor(mYearView, getInt(mData, "Year"));
        mYearView.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                // Runs on every keystroke, so a year past the current one is refused as typed; a
                // short value such as "1" passes on the way to "1987".
                return val >= 0 && val <= cal.get(Calendar.YEAR);
            }

            // Empty because nothing is stored while typing; onSaveData reads the fields when
            // saving.
            @Override
            public void setVal(int val) {

            }
        });

        mMonthView = (EditText) fromTobButtons.findViewById(R.id.month);
        fillEditor(mMonthView, getInt(mData, "Month"));
        mMonthView.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                // With a bound of 12, typing "13" reverts to "1".
                return val >= 0 && val <= 12;
            }

            @Override
            public void setVal(int val) {

            }
        });

        mDayView = (EditText) fromTobButtons.findViewById(R.id.day);
        fillEditor(mDayView, getInt(mData, "Day"));
        mDayView.addTextChangedListener(new DateValidator() {
            @Override
            public boolean validate(int val) {
                // Bounded by 31 whatever the month, so 31 in February passes.
                return val >= 0 && val <= 31;
            }

            @Override
            public void setVal(int val) {

            }
        });

        // The To row is made visible and wired only for albums; otherwise its editors stay null
        // and onSaveData skips them.
        if (mIsAlbum) {
            // to
            fromTobButtons = mainLayout.findViewById(R.id.to);
            fromTobButtons.setVisibility(View.VISIBLE);
            title = (TextView) fromTobButtons.findViewById(R.id.title);
            text = StyleGuide.formatString(getActivity(), StringsLocalizer.localize("To"), "Item", StyleGuide.COLOR.TITLE);
            title.setText(text);
            mToYearView = (EditText) fromTobButtons.findViewById(R.id.year);
            fillEditor(mToYearView, getInt(mData, "ToYear"));
            mToYearView.addTextChangedListener(new DateValidator() {
                @Override
                public boolean validate(int val) {
                    return val >= 0 && val <= cal.get(Calendar.YEAR);
                }

                @Override
                public void setVal(int val) {

                }
            });

            mToMonthView = (EditText) fromTobButtons.findViewById(R.id.month);
            fillEditor(mToMonthView, getInt(mData, "ToMonth"));
            mToMonthView.addTextChangedListener(new DateValidator() {
                @Override
                public boolean validate(int val) {
                    return val >= 0 && val <= 12;
                }

                @Override
                public void setVal(int val) {

                }
            });

            mToDayView = (EditText) fromTobButtons.findViewById(R.id.day);
            fillEditor(mToDayView, getInt(mData, "ToDay"));
            mToDayView.addTextChangedListener(new DateValidator() {
                @Override
                public boolean validate(int val) {
                    return val >= 0 && val <= 31;
                }

                @Override
                public void setVal(int val) {

                }
            });

            ((TextView) fromTobButtons.findViewById(R.id.label_day)).setText(StringsLocalizer.Localize("Day"));
            ((TextView) fromTobButtons.findViewById(R.id.label_month)).setText(StringsLocalizer.Localize("Month"));
            ((TextView) fromTobButtons.findViewById(R.id.label_year)).setText(StringsLocalizer.Localize("Year"));
        }

        // hint
        title = (TextView) mainLayout.findViewById(R.id.hintLabel);
        // The hint wording differs: albums are offered a range, photos a year or full date.
        text = StyleGuide.formatString(getActivity(), StringsLocalizer.Localize(mIsAlbum ? "Feel free to add a date range to your album"
                : "Feel free to add a year or the full date to your photo"), "", StyleGuide.COLOR.TEXT_SECONDARY);
        title.setText(text);

        return mainLayout;
    }

    @Override
    protected void onSaveData() {
        // Only the year fields pass through correctYear; month and day are stored as typed.
        mData.put("Year", correctYear(parseIntField(mYearView)));
        mData.put("Month", parseIntField(mMonthView));
        mData.put("Day", parseIntField(mDayView));
        if (mIsAlbum) {
            mData.put("ToYear", correctYear(parseIntField(mToYearView)));
            mData.put("ToMonth", parseIntField(mToMonthView));
            mData.put("ToDay", parseIntField(mToDayView));
        }

        // The base save runs after every field is written into mData.
        super.onSaveData();
    }

    /**
     * Blank text gives 0, the same "not set" value fillEditor leaves blank; otherwise the text is
     * parsed as a decimal integer.
     */
    private static int parseIntField(EditText edit) {
        String text = edit.getText().toString();
        if (text.length() == 0) {
            return 0;
        } else {
            return Integer.parseInt(text);
        }
    }

    /**
     * Expands short years: 0 stays 0; 1 to 20 gain 2000, so 5 becomes 2005 and 20 becomes 2020; 21
     * to 99 gain 1900, so 21 becomes 1921 and 87 becomes 1987; 100 and above are kept.
     */
    int correctYear(int year) {
        if (year == 0) {
            return 0;
        }
        if (year < 100) {
            if (year > 20) {
                year = 1900 + year;
            } else {
                year = 2000 + year;
            }
        }
        return year;
    }
}
