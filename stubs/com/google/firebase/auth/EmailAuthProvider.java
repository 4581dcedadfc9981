// Stand-in for Firebase Authentication (not served): email credentials, by password or by link.
package com.google.firebase.auth;

public class EmailAuthProvider
{
    public static AuthCredential getCredential( String email, String password )
    {
        return new AuthCredential( "password", email, password );
    }

    public static AuthCredential getCredentialWithLink( String email, String emailLink )
    {
        return new AuthCredential( "emailLink", email, emailLink );
    }
}
