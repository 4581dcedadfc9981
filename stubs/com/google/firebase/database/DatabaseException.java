// Stand-in for the Firebase Realtime Database SDK (not served): a refused call.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException
{
    public DatabaseException( String message )
    {
        super( message );
    }
}
