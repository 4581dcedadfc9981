// Stand-in for Firebase Authentication (not served): a failure of the credentials given.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException
{
    public FirebaseAuthInvalidCredentialsException( String code, String message )
    {
        super( code, message );
    }
}
