// Stand-in for the Firebase Android SDK (not served): the exception of a request refused for its rate.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException
{
    public FirebaseTooManyRequestsException( String message )
    {
        super( message );
    }
}
