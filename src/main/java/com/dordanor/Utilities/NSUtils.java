/*
 * Converts a JSONObject into a property-list NSDictionary, recursing into nested objects and
 * arrays. A key whose conversion throws is logged and skipped.
 */
package com.dordanor.Utilities;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSUtils
{
    private NSUtils()
    {
    }

    public static NSDictionary fromJson(JSONObject json)
    {
        NSDictionary dictionary = new NSDictionary();
        Iterator<String> iterator = json.keys();

        while ( iterator.hasNext() )
        {
            String key = iterator.next();
            try
            {
                dictionary.put(key, fromValue(json.get(key)));
            }
            catch ( Exception e )
            {
                Log.d("jordan", e.toString());
            }
        }

        return dictionary;
    }

    private static Object fromValue(Object value) throws JSONException
    {
        if ( value instanceof String )
        {
            return (String)value;
        }
        else if ( value instanceof Number )
        {
            // Every JSON number becomes a double, so integer values lose their integer type.
            return ((Number)value).doubleValue();
        }
        else if ( value instanceof JSONObject )
        {
            return fromJson((JSONObject)value);
        }
        else if ( value instanceof JSONArray )
        {
            JSONArray jsonArray = (JSONArray)value;
            int count = jsonArray.length();
            NSArray array = new NSArray(count);

            for ( int i = 0; i < count; ++i )
            {
                array.setValue(i, fromValue(jsonArray.get(i)));
            }

            return array;
        }

        // Values of other types, such as booleans or JSON null, convert to null.
        return null;
    }
}
