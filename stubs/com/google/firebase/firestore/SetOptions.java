// Stand-in for Cloud Firestore (Firebase Android SDK, not served): a set that merges all fields of the data, or only the listed field paths.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SetOptions
{
    /** null: merge every field of the data. */
    private final List<String> _fields;

    private SetOptions( List<String> fields )
    {
        _fields = fields;
    }

    public static SetOptions merge()
    {
        return new SetOptions( null );
    }

    public static SetOptions mergeFields( List<String> fields )
    {
        return new SetOptions( fields );
    }

    void check( Map<String, Object> data )
    {
        if (_fields == null) return;
        for (String field : _fields)
        {
            if (Fields.get( data, field ) == Fields.MISSING) throw new IllegalArgumentException( "Field '" + field + "' is in the field mask but not in the data" );
        }
    }

    Map<String, Object> apply( Map<String, Object> current, Map<String, Object> data )
    {
        Map<String, Object> next = current == null ? new HashMap<>() : Fields.copy( current );
        if (_fields == null) return Fields.merge( next, data );
        for (String field : _fields) Fields.put( next, field, Fields.copy( Fields.get( data, field ) ) );
        return next;
    }
}
