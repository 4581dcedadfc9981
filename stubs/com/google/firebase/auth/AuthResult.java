// Stand-in for Firebase Authentication (not served): the result of a sign-in or link.
package com.google.firebase.auth;

/**
 * Empty here, unlike Firebase's AuthResult, which has getUser.
 */
public interface AuthResult
{
}
