// Stand-in for Cloud Firestore (Firebase Android SDK, not served): a document's path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference
{
    private final FirebaseFirestore _firestore;
    private final String _path;

    DocumentReference( FirebaseFirestore firestore, String path )
    {
        _firestore = firestore;
        _path = path;
    }

    public String getPath()
    {
        return _path;
    }

    public String getId()
    {
        return _path.substring( _path.lastIndexOf( '/' ) + 1 );
    }

    public CollectionReference collection( String path )
    {
        return new CollectionReference( _firestore, FirebaseFirestore.path( _path + "/" + path, 1 ) );
    }

    public Task<DocumentSnapshot> get( Source source )
    {
        return _firestore.read( source, () -> _firestore.snapshot( _path ) );
    }

    public Task<Void> set( Map<String, Object> data )
    {
        return _firestore.batch().set( this, data ).commit();
    }

    public Task<Void> set( Map<String, Object> data, SetOptions options )
    {
        return _firestore.batch().set( this, data, options ).commit();
    }

    public Task<Void> update( Map<String, Object> data )
    {
        return _firestore.batch().update( this, data ).commit();
    }

    public Task<Void> delete()
    {
        return _firestore.batch().delete( this ).commit();
    }

    public ListenerRegistration addSnapshotListener( MetadataChanges changes, EventListener<DocumentSnapshot> listener )
    {
        // The changes argument is ignored, so the listener hears only data changes, while the
        // library with MetadataChanges.INCLUDE also calls it on metadata-only changes.
        return _firestore.watch( () -> _firestore.snapshot( _path ), listener );
    }
}
