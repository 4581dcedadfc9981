// Stand-in for Firebase Authentication (not served): GitHub credentials, named by their token.
package com.google.firebase.auth;

public class GithubAuthProvider
{
    public static AuthCredential getCredential( String token )
    {
        return new AuthCredential( "github.com", token, null );
    }
}
