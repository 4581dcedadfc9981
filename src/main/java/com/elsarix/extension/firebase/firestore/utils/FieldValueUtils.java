/*
 * Walks a nested structure of maps and lists, as produced by JSONUtils.toMap, and swaps
 * serverTimestamp markers for FieldValue.serverTimestamp(). updateFieldValues and updateFieldValue
 * call each other to descend through every level.
 */
package com.elsarix.extension.firebase.firestore.utils;

import com.google.firebase.firestore.FieldValue;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FieldValueUtils
{

    /**
     * Replaces, at any depth, each {"_dt_type":"FieldValue","_dt_value":"serverTimestamp"} marker
     * with FieldValue.serverTimestamp(). The map is changed in place and returned.
     */
    public static Map<String, Object> updateFieldValues( Map<String, Object> data )
    {
        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            // Replacing values through setValue while iterating is allowed, because no keys are
            // added or removed.
            entry.setValue( updateFieldValue( entry.getValue() ) );
        }
        return data;
    }


    @SuppressWarnings("unchecked")
    private static Object updateFieldValue( Object value )
    {
        if (value instanceof Map)
        {
            Map<String, Object> map = (Map<String, Object>)value;
            // A matching map is replaced whole, so any extra keys beside _dt_type and _dt_value
            // are dropped.
            if ("FieldValue".equals( map.get( "_dt_type" ) ) && "serverTimestamp".equals( map.get( "_dt_value" ) ))
            {
                return FieldValue.serverTimestamp();
            }
            return updateFieldValues( map );
        }
        if (value instanceof List)
        {
            for (ListIterator<Object> it = ((List<Object>)value).listIterator(); it.hasNext(); )
            {
                // ListIterator.set swaps each element in place, so lists are changed inside the
                // same structure rather than rebuilt.
                it.set( updateFieldValue( it.next() ) );
            }
        }
        return value;
    }

}
