/*
 * Converts between org.json values and plain Java collections in both directions. toMap and
 * fromJson call each other to turn a JSONObject into nested HashMaps and ArrayLists, which the
 * Firestore functions then write. toJsonValue recurses the other way to build JSON from maps and
 * lists.
 */
package com.elsarix.extension.firebase.firestore.utils;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONUtils
{

    /**
     * Maps and lists become JSONObjects and JSONArrays, a Timestamp its milliseconds, null JSON null.
     */
    public static Object toJsonValue( Object obj )
    {
        if (obj instanceof Map)
        {
            JSONObject json = new JSONObject();
            try
            {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>)obj).entrySet())
                {
                    // Keys go through String.valueOf, so a non-string key such as 1 becomes "1"
                    // and a null key becomes "null".
                    json.put( String.valueOf( entry.getKey() ), toJsonValue( entry.getValue() ) );
                }
            }
            catch (JSONException e)
            {
                // A failed put goes to Errors.handleException and ends the loop. The object
                // returned may then hold only the entries put before the failure.
                Errors.handleException( e );
            }
            return json;
        }
        if (obj instanceof List)
        {
            JSONArray json = new JSONArray();
            for (Object value : (List<?>)obj)
            {
                json.put( toJsonValue( value ) );
            }
            return json;
        }
        if (obj instanceof Timestamp)
        {
            // Precision below a millisecond is lost: a Timestamp 1.5 seconds after the epoch
            // becomes 1500.
            return ((Timestamp)obj).toDate().getTime();
        }
        return obj == null ? JSONObject.NULL : obj;
    }


    /**
     * Objects become HashMaps and arrays Lists at every depth; JSON null becomes null.
     */
    public static HashMap<String, Object> toMap( JSONObject json ) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            map.put( key, fromJson( json.get( key ) ) );
        }
        return map;
    }


    private static Object fromJson( Object value ) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            return toMap( (JSONObject)value );
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray)value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++)
            {
                list.add( fromJson( array.get( i ) ) );
            }
            return list;
        }
        // JSONObject.NULL is compared by identity, which works because it is a single shared
        // instance.
        return value == JSONObject.NULL ? null : value;
    }

}
