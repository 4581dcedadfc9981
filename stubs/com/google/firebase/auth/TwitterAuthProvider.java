// Stand-in for Firebase Authentication (not served): Twitter credentials, named by their token.
package com.google.firebase.auth;

public class TwitterAuthProvider
{
    public static AuthCredential getCredential( String token, String secret )
    {
        return new AuthCredential( "twitter.com", token, secret );
    }
}
