// Stand-in for Firebase Authentication (not served): Google credentials, named by their token.
package com.google.firebase.auth;

public class GoogleAuthProvider
{
    public static AuthCredential getCredential( String idToken, String accessToken )
    {
        return new AuthCredential( "google.com", idToken != null ? idToken : accessToken, null );
    }
}
