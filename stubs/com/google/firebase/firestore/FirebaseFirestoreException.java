// Stand-in for Cloud Firestore (Firebase Android SDK, not served): a failed Firestore operation.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException
{
    public enum Code
    {
        ABORTED, NOT_FOUND, UNAVAILABLE
    }

    public FirebaseFirestoreException( String message, Code code )
    {
        // The code is dropped; the library keeps it for getCode().
        super( message );
    }
}
