/*
 * Builds display text from plist NSDictionary metadata: single dates, date ranges, photo captions
 * and album summaries. formatDate turns a partial year/month/day into text, choosing the format by
 * which parts are positive, and falls back to the localized "Unknown year" string or null. The
 * range formatters format each end through formatDate and join them. The photo and album
 * formatters combine that date text with place and friend names using "<br>", " ・ " or newline
 * separators. Metadata numbers are read through getInt, so a missing key counts as 0.
 */
package com.dordanor.Utilities;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Content.Album;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class Formatter {
    /**
     * One SimpleDateFormat per thread, because formatDate changes the shared instance's pattern
     * with applyPattern before each use.
     */
    private static ThreadLocal<SimpleDateFormat> sDateFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat();
        }
    };

    /**
     * Month is 1-based and any value of 0 or less counts as missing; nullIfNoData picks null
     * instead of the localized "Unknown year" string when nothing can be shown.
     */
    public static String formatDate(int year, int month, int day, boolean nullIfNoData) {
        // No data value
        String outString = nullIfNoData ? null : StringsLocalizer.Localize("Unknown year");
        if (year > 0 || month > 0 || day > 0) {
            // Localizable date patterns

            Calendar calendar = Calendar.getInstance();
            // Clearing first keeps unset fields from holding the current date, so a year-only date
            // falls on the start of that year.
            calendar.clear();

            if (year > 0)
                calendar.set(Calendar.YEAR, year);
            if (month > 0)
                calendar.set(Calendar.MONTH, month - 1);  // month index starts with 0
            if (day > 0)
                calendar.set(Calendar.DATE, day);

            // With all three parts the locale's long date style is used, for example (2020, 3, 5)
            // gives a full "March 5, 2020" style string.
            if (year > 0 && month > 0 && day > 0) {
                return DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
            } else {
                SimpleDateFormat sdf = sDateFormatThreadLocal.get();
                // Year and month give "March, 2020" style text and a year alone gives "2020". A
                // day with a year but no month reaches the year branch, so (2020, 0, 5) prints
                // only "2020". Any combination without a year returns the no-data value.
                if (year > 0 && month > 0) {
                    sdf.applyPattern("MMMM, yyyy");
                } else if (day > 0 && month > 0) {
                    return outString;
                } else if (day > 0 && year <= 0) {
                    return outString;
                } else if (month > 0) {
                    return outString;
                } else if (year > 0) {
                    sdf.applyPattern("yyyy");
                }
                return sdf.format(calendar.getTime());
            }
        } else
            return outString;
    }

    public static String formatDate(int year, int month, int day) {
        return formatDate(year, month, day, false);
    }

    /**
     * A missing key yields 0, which formatDate treats as absent; the stored value is cast to
     * NSNumber.
     */
    private static int getInt(@NonNull NSDictionary nsDictionary, String key) {
        int returnValue = 0;
        if (nsDictionary.containsKey(key))
            returnValue = ((NSNumber) nsDictionary.get(key)).intValue();
        return returnValue;
    }

    public static String formatDate(@NonNull NSDictionary nsDictionary) {
        return Formatter.formatDate(
                Formatter.getInt(nsDictionary, "Year"),
                Formatter.getInt(nsDictionary, "Month"),
                Formatter.getInt(nsDictionary, "Day"));
    }

    /**
     * Produces a caption such as "Beach<br>July, 2019, Nice<br>With Ana, Ben": the title, then the
     * date and place, then the localized "With" and the friends. The result is null when there is
     * no title, date, place or friend.
     */
    public static String formatMetadataForPhoto(NSDictionary metadata, @Nullable String momentDate) {
        if (metadata == null)
            return null;

        String separator = "<br>";
        String name = null;
        String place = null;
        String date = null;
        String friends = "";

        String result = null;

        if (metadata.containsKey("Title")) {
            name = (String) metadata.get("Title").toJavaObject();
        }
        // Only Year decides here, so month or day without a year are ignored in favour of
        // momentDate.
        if (Formatter.getInt(metadata, "Year") != 0) {
            date = Formatter.formatDate(metadata);
        } else {
            if (momentDate != null && momentDate.length() > 0) {
                date = momentDate;
            }
        }
        if (metadata.containsKey("Place")) {
            if (metadata.get("Place") instanceof NSDictionary) {
                place = (String) ((NSDictionary) (metadata.get("Place"))).get("name").toJavaObject();
            }
            if (!TextUtils.isEmpty(place)) {
                if (date != null) {
                    date = date + ", " + place;
                } else
                    date = place;
            }
        }
        if (metadata.containsKey("Friends")) {
            NSArray friendsArray = (NSArray) metadata.get("Friends");

            for (int i = 0; i < friendsArray.count(); i++) {
                // Each name gets a leading ", ", and the first one is stripped below.
                friends = friends + ", " + (String) ((NSDictionary) friendsArray.objectAtIndex(i)).get("name").toJavaObject();
            }
            if (friends.startsWith(", ")) {
                friends = friends.substring(2);
            }
            if (friends.length() > 0) {
                if (date != null) {
                    date = date + separator + StringsLocalizer.localize("With") + " " + friends;
                } else
                    date = StringsLocalizer.localize("With") + " " + friends;
            }
        }

        // Joins title and date with the separator, or uses whichever one exists; the result stays
        // null if neither does.
        if (name != null && date != null) {
            result = date != null ? name + separator + date : name;
        } else if (name != null) {
            result = name;
        } else
            result = date;

        return result;
    }

    /**
     * Builds the date range, an optional " ・ place", then the photo count, then an optional "With"
     * line, and styles the whole text as REGULAR. For example, with only includePlace set and 12
     * photos the text is "range ・ Place ・ 12 photos"; with neither flag set the count goes on a
     * new line.
     */
    public static Spannable formatMetadataForAlbum(NSDictionary metadata, int photosCount, boolean includePlace, boolean includeFriends) {

        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(Formatter.formatDateRange(metadata));
        if (metadata.containsKey("Place") && includePlace) {
            try {
                // A malformed Place entry (not a dictionary) is skipped. Only the separator is
                // added in that case.
                sb.append(" ・ " + ((NSDictionary) metadata.get("Place")).get("name"));
            } catch (Exception ignored) {
                // a malformed place entry is skipped
            }
        }

        NumberFormat numberFormatter = NumberFormat.getIntegerInstance();

        if (includeFriends || includePlace) {
            sb.append(" ・ ");
        } else
            sb.append("\n");
        if (photosCount != 1) {
            sb.append(StringsLocalizer.localize("%d photos", photosCount));
        } else
            sb.append(StringsLocalizer.localize("1 photo"));

        List<String> friends = Album.getFriends(metadata);

        if (friends != null && friends.size() > 0 && includeFriends) {
            sb.append("\n" + StringsLocalizer.localize("With") + " " + friends.get(0));
            for (int i = 1; i < friends.size(); i++) {
                sb.append(", " + friends.get(i));
            }
        }

        StyleGuide.Style.REGULAR.apply(sb);

        return sb;
    }

    /**
     * Each end is formatted with nullIfNoData set. They are joined as "from - to" only when both
     * exist and from's sort value from Album.sortIntForDate is not greater than to's. Otherwise
     * from alone is returned, or "Unknown year". For example, 2018 to 0/0/0 gives "2018".
     */
    public static String formatDateRange(int fromYear, int fromMonth, int fromDay,
                                         int toYear, int toMonth, int toDay) {
        int fromNumeric = Album.sortIntForDate(fromYear, fromMonth, fromDay);
        int toNumeric = Album.sortIntForDate(toYear, toMonth, toDay);

        String fromString = formatDate(fromYear, fromMonth, fromDay, true);
        String toString = formatDate(toYear, toMonth, toDay, true);

        if (fromString == null || toString == null || fromNumeric > toNumeric) {
            if (fromString != null)
                return fromString;
        } else {
            return fromString + " - " + toString;
        }

        return StringsLocalizer.Localize("Unknown year");
    }

    /**
     * Returns null for null metadata or a missing Year key, and "" when Year is 0, so callers can
     * tell those cases apart from a formatted range.
     */
    public static String formatDateRangeAndReturnNullIfEmpty(NSDictionary metadata) {
        if (metadata == null)
            return null;

        if (!metadata.containsKey("Year"))
            return null;

        if (Formatter.getInt(metadata, "Year") == 0)
            return "";

        return formatDateRange(Formatter.getInt(metadata, "Year"),
                Formatter.getInt(metadata, "Month"),
                Formatter.getInt(metadata, "Day"),
                Formatter.getInt(metadata, "ToYear"),
                Formatter.getInt(metadata, "ToMonth"),
                Formatter.getInt(metadata, "ToDay"));
    }

    /**
     * Maps both null and empty results to the localized "Unknown year".
     */
    public static String formatDateRange(NSDictionary metadata) {
        String str = Formatter.formatDateRangeAndReturnNullIfEmpty(metadata);
        if (str == null || str.length() == 0) {
            return StringsLocalizer.Localize("Unknown year");
        } else {
            return str;
        }
    }
}
