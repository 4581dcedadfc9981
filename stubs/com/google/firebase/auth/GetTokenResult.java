// Stand-in for Firebase Authentication (not served): an ID token the sign-in service issued.
package com.google.firebase.auth;

public class GetTokenResult
{
    private final String _token;

    GetTokenResult( String token )
    {
        _token = token;
    }

    public String getToken()
    {
        return _token;
    }
}
