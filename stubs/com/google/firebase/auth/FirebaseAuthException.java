// Stand-in for Firebase Authentication (com.google.firebase.auth, not served): a failure with its error code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException
{
    private final String _code;

    public FirebaseAuthException( String code, String message )
    {
        super( message );
        _code = code;
    }

    public String getErrorCode()
    {
        return _code;
    }
}
