/*
 * Static helper that turns any exception into a JSONObject for event payloads. Callers always get
 * an object back, even when filling it fails part way.
 */
package com.elsarix.extension.firebase.auth.util;

import com.google.firebase.auth.FirebaseAuthException;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtils
{
    /**
     * The exception as an event's "error" object: its message and, for an auth exception, its
     * error code.
     */
    public static JSONObject exceptionToErrorObject( Exception exception )
    {
        JSONObject error = new JSONObject();
        try
        {
            // org.json drops a key whose value is put as null, so an exception without a message
            // yields an object with no "message" key.
            error.put( "message", exception.getMessage() );
            if (exception instanceof FirebaseAuthException)
            {
                error.put( "errorCode", ((FirebaseAuthException)exception).getErrorCode() );
            }
        }
        catch (JSONException e)
        {
            // A JSONException is only printed. The method still returns whatever was put before
            // the failure, possibly an empty object.
            e.printStackTrace();
        }
        return error;
    }
}
