// Stand-in for Firebase Authentication (not served): a verification id with its SMS code.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential
{
    PhoneAuthCredential( String verificationId, String smsCode )
    {
        super( "phone", verificationId, smsCode );
    }
}
