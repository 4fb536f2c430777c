/*
 * Assigns each distinct string a stable long id, starting at 1 and increasing by one per new
 * string.
 */
package com.dordanor.Utilities;

import java.util.HashMap;
import java.util.Map;

public class LongIdGenerator
{
    public long getId(String s)
    {
        Long id = mIds.get(s);
        if ( id == null )
        {
            id = ++mCount;
            mIds.put(s, id);
        }

        return id;
    }

    private long mCount;
    private Map<String, Long> mIds = new HashMap<>();
}
