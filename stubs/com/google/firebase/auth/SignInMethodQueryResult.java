// Stand-in for Firebase Authentication (not served): the sign-in methods of an email.
package com.google.firebase.auth;

import java.util.List;

public class SignInMethodQueryResult
{
    private final List<String> _methods;

    SignInMethodQueryResult( List<String> methods )
    {
        _methods = methods;
    }

    public List<String> getSignInMethods()
    {
        return _methods;
    }
}
