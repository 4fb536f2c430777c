/*
 * Reads values from metadata property-list dictionaries and compares two of them field by field. A
 * missing string equals an empty one, a missing number reads as 0, and a missing friends list
 * equals an empty one. Place and friend names are read from nested dictionaries through the "name"
 * key.
 */
package com.dordanor.Utilities;

import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.LinkedList;
import java.util.List;

public class MetadataUtils
{
    public static final String KEY_TITLE = "Title";
    public static final String KEY_YEAR = "Year";
    public static final String KEY_MONTH = "Month";
    public static final String KEY_DAY = "Day";
    public static final String KEY_PLACE = "Place";
    public static final String KEY_PLACE_NAME = "name";
    public static final String KEY_FRIENDS = "Friends";
    public static final String KEY_TO_YEAR = "ToYear";
    public static final String KEY_TO_MONTH = "ToMonth";
    public static final String KEY_TO_DAY = "ToDay";
    public static final String KEY_AUDIO_FILE = "AudioFile";
    public static final String KEY_AUDIO_TIMESTAMP = "AudioTimestamp";
    public static final String KEY_AUDIO_LENGTH = "AudioLength";

    private MetadataUtils()
    {
    }

    /**
     * A missing key returns 0, so an absent field and an explicit 0 compare equal; a non-number
     * value throws ClassCastException.
     */
    public static int getInt(NSDictionary dictionary, String key)
    {
        return dictionary.containsKey(key) ? ((NSNumber)dictionary.get(key)).intValue() : 0;
    }

    private static String getString(NSDictionary dictionary, String key)
    {
        return dictionary.containsKey(key) ? (String)dictionary.get(key).toJavaObject() : null;
    }

    /**
     * Any failure, such as a place without a name or a value of the wrong type, is swallowed and
     * gives null.
     */
    public static String getLocation(NSDictionary metadata)
    {
        String location = null;

        try
        {
            if ( metadata.containsKey(KEY_PLACE) )
            {
                NSDictionary place = (NSDictionary)metadata.get(KEY_PLACE);
                location = (String)place.get(KEY_PLACE_NAME).toJavaObject();
            }
        }
        catch ( Exception e )
        {

        }

        return location;
    }

    /**
     * Returns null when there is no Friends key. If one friend fails to convert, the names read
     * before it are returned and the rest are dropped.
     */
    public static List<String> getPeople(NSDictionary metadata)
    {
        List<String> people = null;

        try
        {
            if ( metadata.containsKey(KEY_FRIENDS) )
            {
                people = new LinkedList<>();

                try
                {
                    NSArray friends = (NSArray)metadata.get(KEY_FRIENDS);
                    int count = friends == null ? 0 : friends.count();

                    for ( int i = 0; i < count; ++i )
                    {
                        NSDictionary friend = (NSDictionary)friends.objectAtIndex(i);
                        people.add((String)friend.get(KEY_PLACE_NAME).toJavaObject());
                    }
                }
                catch ( Exception e )
                {

                }
            }
        }
        catch ( Exception e )
        {

        }

        return people;
    }

    /**
     * Uses &= rather than returning early, so every field is compared even after a mismatch.
     */
    public static boolean isEqual(NSDictionary meta1, NSDictionary meta2)
    {
        boolean match = true;

        if ( meta1 == null && meta2 == null )
        {
            return true;
        }

        if ( meta1 == null || meta2 == null )
        {
            return false;
        }

        match &= compareString(getString(meta1, KEY_TITLE), getString(meta2, KEY_TITLE));
        match &= compareNumber(meta1, meta2, KEY_YEAR);
        match &= compareNumber(meta1, meta2, KEY_MONTH);
        match &= compareNumber(meta1, meta2, KEY_DAY);
        match &= compareNumber(meta1, meta2, KEY_TO_YEAR);
        match &= compareNumber(meta1, meta2, KEY_TO_MONTH);
        match &= compareNumber(meta1, meta2, KEY_TO_DAY);
        match &= compareString(getLocation(meta1), getLocation(meta2));

        List<String> people1 = getPeople(meta1);
        List<String> people2 = getPeople(meta2);
        // A null list and an empty list count as the same; otherwise order matters because
        // List.equals compares element by element.
        if ( people1 == null )
        {
            match &= people2 == null || people2.size() == 0;
        }
        else
        {
            match &= people2 == null ? people1.size() == 0 : people1.equals(people2);
        }

        match &= compareString(getString(meta1, KEY_AUDIO_FILE), getString(meta2, KEY_AUDIO_FILE));
        match &= compareNumber(meta1, meta2, KEY_AUDIO_LENGTH);
        match &= compareNumber(meta1, meta2, KEY_AUDIO_TIMESTAMP);

        return match;
    }

    /**
     * Null and "" are treated as equal.
     */
    private static boolean compareString(String s1, String s2)
    {
        if (TextUtils.isEmpty(s1))
            return TextUtils.isEmpty(s2);
        return s1.equals(s2);
    }

    private static boolean compareNumber(NSDictionary dictionary1, NSDictionary dictionary2, String key)
    {
        return getInt(dictionary1, key) == getInt(dictionary2, key);
    }
}
