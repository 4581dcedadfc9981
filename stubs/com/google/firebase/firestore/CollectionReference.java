// Stand-in for Cloud Firestore (Firebase Android SDK, not served): a collection's path, itself a query of all its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Map;

public class CollectionReference extends Query
{
    private static final String ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference( FirebaseFirestore firestore, String path )
    {
        super( firestore, path );
    }

    public String getPath()
    {
        return _path;
    }

    /** The document that holds this collection; null for a root collection. */
    public DocumentReference getParent()
    {
        int slash = _path.lastIndexOf( '/' );
        return slash < 0 ? null : new DocumentReference( _firestore, _path.substring( 0, slash ) );
    }

    /** A document with a new random id of 20 characters. */
    public DocumentReference document()
    {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append( ID_CHARACTERS.charAt( RANDOM.nextInt( ID_CHARACTERS.length() ) ) );
        return document( id.toString() );
    }

    public DocumentReference document( String path )
    {
        return new DocumentReference( _firestore, FirebaseFirestore.path( _path + "/" + path, 0 ) );
    }

    public Task<DocumentReference> add( Map<String, Object> data )
    {
        DocumentReference reference = document();
        // The write has finished before add returns, even offline, while the library's task
        // completes only when the server acknowledges the write.
        Exception exception = reference.set( data ).getException();
        return FirebaseFirestore.done( exception == null ? reference : null, exception );
    }
}
