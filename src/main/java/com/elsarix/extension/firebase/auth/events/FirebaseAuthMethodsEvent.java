/*
 * Turns a finished fetch task into the event's JSON text. On success this is, for example,
 * {"success":true,"message":"success","methods":[...]}. On failure success is false, with the
 * exception's localized message and ErrorUtils' error object.
 */
package com.elsarix.extension.firebase.auth.events;

import com.elsarix.extension.firebase.auth.util.ErrorUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.SignInMethodQueryResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payload of "auth:fetchSignInMethodsForEmail:complete": success and the methods, or the message
 * and error of the failure.
 */
public class FirebaseAuthMethodsEvent
{

    public static String formatMethodsForEvent( Task<SignInMethodQueryResult> task )
    {
        try
        {
            JSONObject result = new JSONObject();
            result.put( "success", task.isSuccessful() );
            if (!task.isSuccessful())
            {
                result.put( "message", task.getException().getLocalizedMessage() );
                result.put( "error", ErrorUtils.exceptionToErrorObject( task.getException() ) );
            }
            else
            {
                result.put( "message", "success" );
                // The methods become a JSON array in the order getSignInMethods returns them.
                result.put( "methods", new JSONArray( task.getResult().getSignInMethods() ) );
            }
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any failure while building ends here with this fixed text, including a failed task that
        // carries no exception.
        return "{ success: false }";
    }

}
