// Stand-in for Cloud Firestore (Firebase Android SDK, not served): field values, dotted field
// paths and Firestore's ordering of values (null, booleans, numbers, timestamps, strings, arrays, maps).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Fields
{
    static final Object MISSING = new Object();

    /** A deep copy in which each FieldValue.serverTimestamp() becomes the time of the write. */
    @SuppressWarnings("unchecked")
    static <T> T copy( T value )
    {
        Object copy = value;
        if (value instanceof FieldValue) copy = new Timestamp( new Date() );
        else if (value instanceof Map)
        {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) map.put( (String)entry.getKey(), copy( entry.getValue() ) );
            copy = map;
        }
        else if (value instanceof List)
        {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>)value) list.add( copy( item ) );
            copy = list;
        }
        return (T)copy;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object get( Map<String, Object> data, String path )
    {
        Object value = data;
        for (String name : path.split( "\\." ))
        {
            if (!(value instanceof Map) || !((Map<?, ?>)value).containsKey( name )) return MISSING;
            value = ((Map<?, ?>)value).get( name );
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static void put( Map<String, Object> data, String path, Object value )
    {
        String[] names = path.split( "\\." );
        for (int i = 0; i < names.length - 1; i++)
        {
            if (!(data.get( names[i] ) instanceof Map)) data.put( names[i], new HashMap<String, Object>() );
            data = (Map<String, Object>)data.get( names[i] );
        }
        data.put( names[names.length - 1], value );
    }

    /** Merges data into target, map into map at every depth. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> merge( Map<String, Object> target, Map<String, Object> data )
    {
        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            Object old = target.get( entry.getKey() );
            if (old instanceof Map && entry.getValue() instanceof Map) merge( (Map<String, Object>)old, (Map<String, Object>)entry.getValue() );
            else target.put( entry.getKey(), copy( entry.getValue() ) );
        }
        return target;
    }

    static int rank( Object value )
    {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof Timestamp ? 3
                : value instanceof String ? 4 : value instanceof List ? 5 : 6;
    }

    @SuppressWarnings("unchecked")
    static int compare( Object a, Object b )
    {
        int c = Integer.compare( rank( a ), rank( b ) );
        if (c != 0 || a == null) return c;
        // NaN sorts after every other number here, while Firestore puts NaN before all other
        // numbers.
        if (a instanceof Number) return Double.compare( ((Number)a).doubleValue(), ((Number)b).doubleValue() );
        if (a instanceof List)
        {
            List<?> x = (List<?>)a, y = (List<?>)b;
            for (int i = 0; i < Math.min( x.size(), y.size() ); i++)
            {
                c = compare( x.get( i ), y.get( i ) );
                if (c != 0) return c;
            }
            return Integer.compare( x.size(), y.size() );
        }
        // Maps compare by their sorted text form, unlike Firestore's key-then-value order: {a=10}
        // sorts before {a=9} because the character 1 precedes 9, though Firestore puts 9 first.
        if (a instanceof Map) return new TreeMap<>( (Map<String, ?>)a ).toString().compareTo( new TreeMap<>( (Map<String, ?>)b ).toString() );
        return ((Comparable<Object>)a).compareTo( b );
    }
}
