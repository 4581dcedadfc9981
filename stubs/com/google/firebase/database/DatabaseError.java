// Stand-in for the Firebase Realtime Database SDK (not served): why an operation failed.
package com.google.firebase.database;

public class DatabaseError
{
    public static final int WRITE_CANCELED = -25;

    private final int _code;
    private final String _message;

    DatabaseError( int code, String message )
    {
        _code = code;
        _message = message;
    }

    public int getCode()
    {
        return _code;
    }

    public String getMessage()
    {
        return _message;
    }
}
