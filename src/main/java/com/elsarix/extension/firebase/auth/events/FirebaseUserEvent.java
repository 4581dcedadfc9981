/*
 * Defines the event names that user operations dispatch and turns completed Firebase Tasks into
 * JSON strings for those events. Every formatter writes a boolean "success" and a "message", which
 * is either "success" or the exception's localized message. On failure each adds an "error" object
 * built by ErrorUtils, and the token formatter also adds "data". If building the JSON throws, the
 * stack trace is printed and the fixed string "{ success: false }" is returned instead.
 */
package com.elsarix.extension.firebase.auth.events;

import com.elsarix.extension.firebase.auth.util.ErrorUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GetTokenResult;

import org.json.JSONObject;

public class FirebaseUserEvent
{

    public static final String SIGN_OUT = "user:signout";

    public static final String SIGN_IN = "user:signin";

    /**
     * Deletes the user representing the user account.
     */
    public static final String DELETE_USER_COMPLETE = "user:deleteUser:complete";


    /**
     * Retrieves an ID token for the user.
     */
    public static final String GET_TOKEN_COMPLETE = "user:getToken:complete";


    /**
     * Links a user account from a third-party identity provider to this user account.
     */
    public static final String LINK_WITH_CREDENTIAL_COMPLETE = "user:linkWithCredential:complete";


    /**
     * Re-authenticates a user using a fresh credential.
     */
    public static final String REAUTHENTICATE_COMPLETE = "user:reauthenticate:complete";


    /**
     * Send an email verification to the user.
     */
    public static final String SEND_EMAIL_VERIFICATION_COMPLETE = "user:sendEmailVerification:complete";


    /**
     * Unlinks a provider from the user account.
     */
    public static final String UNLINK_COMPLETE = "user:unlink:complete";


    /**
     * Updates the email address of the user.
     */
    public static final String UPDATE_EMAIL_COMPLETE = "user:updateEmail:complete";


    /**
     * Updates the password of the user.
     */
    public static final String UPDATE_PASSWORD_COMPLETE = "user:updatePassword:complete";


    /**
     * Updates the user profile.
     */
    public static final String UPDATE_PROFILE_COMPLETE = "user:updateProfile:complete";





    /**
     * Formats result Task<AuthResult> for dispatch.
     */
    public static String formatAuthResultForEvent( Task<AuthResult> task )
    {
        // Any exception thrown while building the object skips to the fallback literal at the end
        // of the method rather than reaching the caller.
        try
        {
            JSONObject result = new JSONObject();
            result.put( "success", task.isSuccessful() );
            if (!task.isSuccessful())
            {
                // On failure the error object and the message both come from task.getException().
                result.put( "error", ErrorUtils.exceptionToErrorObject( task.getException() ) );
                result.put( "message", task.getException().getLocalizedMessage() );
            }
            else
            {
                // A successful link or unlink produces success true with message "success" and no
                // "error" key.
                result.put( "message", "success" );
            }
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }


    /**
     * Formats result Task<GetTokenResult> (token id) for dispatch.
     */
    public static String formatGetTokenResultForEvent( Task<GetTokenResult> task )
    {
        try
        {
            JSONObject result = new JSONObject();
            result.put( "success", task.isSuccessful() );
            if (!task.isSuccessful())
            {
                // Failure still sets "data" to an empty string, so the key is present in both
                // outcomes.
                result.put( "data", "" );
                result.put( "message", task.getException().getLocalizedMessage() );
                result.put( "error", ErrorUtils.exceptionToErrorObject( task.getException() ) );
            }
            else
            {
                // getResult is read only on the success branch, because Task.getResult throws for
                // a failed task.
                result.put( "data", task.getResult().getToken() );
                result.put( "message", "success" );
            }
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }


    /**
     * Used for the Void tasks: delete, reauthenticate, email verification, email, password and
     * profile. Its output has the same shape as formatAuthResultForEvent, since neither reads a
     * result value.
     */
    public static String formatResultForEvent( Task<Void> task )
    {
        try
        {
            JSONObject result = new JSONObject();
            result.put( "success", task.isSuccessful() );
            if (!task.isSuccessful())
            {
                result.put( "error", ErrorUtils.exceptionToErrorObject( task.getException() ) );
                result.put( "message", task.getException().getLocalizedMessage() );
            }
            else
            {
                result.put( "message", "success" );
            }
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Fallback when JSON building fails; it carries no message or error detail.
        return "{ success: false }";
    }


}
