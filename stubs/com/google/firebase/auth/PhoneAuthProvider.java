// Stand-in for Firebase Authentication (not served): phone verification. The SMS code goes to the
// log, as no SMS can be sent here; codeSent carries the verification id the credential needs.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider
{
    public static abstract class OnVerificationStateChangedCallbacks
    {
        public abstract void onVerificationCompleted( PhoneAuthCredential credential );

        public abstract void onVerificationFailed( FirebaseException e );

        public abstract void onCodeSent( String verificationId, ForceResendingToken token );

        public abstract void onCodeAutoRetrievalTimeOut( String verificationId );
    }

    public static class ForceResendingToken
    {
    }

    private static final PhoneAuthProvider _instance = new PhoneAuthProvider();
    /** verification id -> { phone number, SMS code } */
    static final Map<String, String[]> sent = new HashMap<String, String[]>();

    public static PhoneAuthProvider getInstance()
    {
        return _instance;
    }

    public static PhoneAuthCredential getCredential( String verificationId, String smsCode )
    {
        return new PhoneAuthCredential( verificationId, smsCode );
    }

    public void verifyPhoneNumber( String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                   OnVerificationStateChangedCallbacks callbacks )
    {
        if (phoneNumber == null || !phoneNumber.matches( "\\+\\d+" ))
        {
            FirebaseAuth.post( activity, 0, () -> callbacks.onVerificationFailed(
                    FirebaseAuth.error( "ERROR_INVALID_PHONE_NUMBER", "The phone number must be \"+\" and digits: " + phoneNumber ) ) );
            return;
        }
        String id = FirebaseAuth.code( phoneNumber, 8 ), sms = FirebaseAuth.code( id, 6 );
        sent.put( id, new String[]{ phoneNumber, sms } );
        Log.i( "PhoneAuthProvider", "SMS code " + sms + " sent to " + phoneNumber );
        // onVerificationCompleted is never called here, unlike Firebase, which calls it on instant
        // verification or SMS auto-retrieval.
        FirebaseAuth.post( activity, 0, () -> callbacks.onCodeSent( id, new ForceResendingToken() ) );
        FirebaseAuth.post( activity, unit.toMillis( timeout ), () -> callbacks.onCodeAutoRetrievalTimeOut( id ) );
    }
}
