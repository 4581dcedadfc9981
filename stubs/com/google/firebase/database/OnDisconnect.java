// Stand-in for the Firebase Realtime Database SDK (not served): writes kept per location that
// FirebaseDatabase applies when the connection goes offline.
package com.google.firebase.database;

import java.util.Map;

public class OnDisconnect
{
    private final DatabaseReference _ref;

    OnDisconnect( DatabaseReference ref )
    {
        _ref = ref;
    }

    public void setValue( Object value, Object priority, DatabaseReference.CompletionListener listener )
    {
        // Runs only on goOffline here; the server also runs it when the connection drops
        // otherwise.
        _ref.db.onDisconnect( _ref, _ref.setter( value, priority ), listener );
    }

    public void updateChildren( Map<String, Object> update, DatabaseReference.CompletionListener listener )
    {
        _ref.db.onDisconnect( _ref, _ref.updater( update ), listener );
    }

    public void removeValue( DatabaseReference.CompletionListener listener )
    {
        setValue( null, null, listener );
    }

    /** Drops the writes kept for this location and those below it. */
    public void cancel( DatabaseReference.CompletionListener listener )
    {
        _ref.db.onDisconnect( _ref, null, listener );
    }
}
