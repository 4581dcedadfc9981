// Stand-in for the Firebase Cloud Storage Android SDK (not served): a failed storage operation.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

/**
 * Unlike the SDK's exception, it carries no error code.
 */
public class StorageException extends FirebaseException
{
    public StorageException( String message )
    {
        super( message );
    }

    public StorageException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
