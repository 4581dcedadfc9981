// Stand-in for Firebase Authentication (not served): what a sign-in method was given. method is
// the sign-in method ("emailLink" for the password provider's links), a and b its two inputs.
package com.google.firebase.auth;

public class AuthCredential
{
    final String provider, method, a, b;

    AuthCredential( String method, String a, String b )
    {
        this.provider = method.equals( "emailLink" ) ? "password" : method;
        this.method = method;
        this.a = a;
        this.b = b;
    }

    public String getProvider()
    {
        return provider;
    }
}
