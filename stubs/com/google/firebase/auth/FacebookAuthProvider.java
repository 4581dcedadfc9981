// Stand-in for Firebase Authentication (not served): Facebook credentials, named by their token.
package com.google.firebase.auth;

public class FacebookAuthProvider
{
    public static AuthCredential getCredential( String accessToken )
    {
        return new AuthCredential( "facebook.com", accessToken, null );
    }
}
