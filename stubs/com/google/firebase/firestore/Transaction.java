// Stand-in for Cloud Firestore (Firebase Android SDK, not served): reads from the server and writes committed when the function returns.
package com.google.firebase.firestore;

public class Transaction extends Writes<Transaction>
{
    public interface Function<TResult>
    {
        TResult apply( Transaction transaction ) throws FirebaseFirestoreException;
    }

    Transaction( FirebaseFirestore firestore )
    {
        super( firestore );
    }

    /**
     * Unlike the SDK, a read after a write is not refused.
     */
    public DocumentSnapshot get( DocumentReference reference ) throws FirebaseFirestoreException
    {
        _firestore.reach( Source.SERVER );
        return _firestore.snapshot( reference.getPath() );
    }
}
