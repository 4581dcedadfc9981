// Stand-in for Cloud Firestore (Firebase Android SDK, not served): the writes that a write batch
// or a transaction gathers before they are committed together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract class Writes<S>
{
    /** Computes a document's next data from its current data (null: no document). */
    interface Change
    {
        Map<String, Object> apply( Map<String, Object> current ) throws FirebaseFirestoreException;
    }

    record Write( String path, Change change ) {}

    final FirebaseFirestore _firestore;
    final List<Write> _writes = new ArrayList<>();

    Writes( FirebaseFirestore firestore )
    {
        _firestore = firestore;
    }

    public S set( DocumentReference reference, Map<String, Object> data )
    {
        return add( reference, current -> Fields.copy( data ) );
    }

    public S set( DocumentReference reference, Map<String, Object> data, SetOptions options )
    {
        options.check( data );
        return add( reference, current -> options.apply( current, data ) );
    }

    public S update( final DocumentReference reference, Map<String, Object> data )
    {
        return add( reference, current -> {
            if (current == null)
            {
                throw new FirebaseFirestoreException( "No document to update: " + reference.getPath(), FirebaseFirestoreException.Code.NOT_FOUND );
            }
            Map<String, Object> next = Fields.copy( current );
            for (Map.Entry<String, Object> entry : data.entrySet()) Fields.put( next, entry.getKey(), Fields.copy( entry.getValue() ) );
            return next;
        } );
    }

    public S delete( DocumentReference reference )
    {
        return add( reference, current -> null );
    }

    @SuppressWarnings("unchecked")
    private S add( DocumentReference reference, Change change )
    {
        _writes.add( new Write( reference.getPath(), change ) );
        return (S)this;
    }
}
