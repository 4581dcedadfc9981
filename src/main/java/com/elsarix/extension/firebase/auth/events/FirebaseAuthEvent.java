package com.elsarix.extension.firebase.auth.events;

import com.elsarix.extension.firebase.auth.util.ErrorUtils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import org.json.JSONObject;

/**
 * Event type names and JSON payload formatters for auth-level operations. Every formatter falls
 * back to the fixed string "{ success: false }" if building the payload throws.
 */
public class FirebaseAuthEvent
{

    public static final String AUTHSTATE_CHANGED = "auth:authstate:changed";


    /**
     * Signs in with the specified OAuth provider.
     */
    public static final String SIGNIN_WITH_PROVIDER_COMPLETE = "auth:signInWithProvider:complete";


    /**
     * Signs in using the supplied credential, the credential is created using a third-party identity provider service login result.
     */
    public static final String SIGNIN_WITH_CREDENTIAL_COMPLETE = "auth:signInWithCredential:complete";


    /**
     * Asynchronously creates and becomes a signed in Firebase user with the specified email address and password. Existing signed in user state is cleared.
     */
    public static final String CREATE_USER_WITH_EMAIL_COMPLETE = "auth:createUserWithEmailAndPassword:complete";


    /**
     * Asynchronously signs in using an email address and password. Existing signed in user state is cleared.
     */
    public static final String SIGNIN_WITH_EMAIL_COMPLETE = "auth:signInWithEmailAndPassword:complete";


    /**
     * Sends a password reset email to the user's email address.
     */
    public static final String SEND_PASSWORD_RESET_EMAIL_COMPLETE = "auth:sendPasswordResetEmail:complete";


    /**
     * Asynchronously signs in using a custom auth token minted from a trusted server.
     */
    public static final String SIGNIN_WITH_CUSTOMTOKEN_COMPLETE = "auth:signInWithCustomToken:complete";


    /**
     * Asynchronously signs in anonymously. If the user is already signed-in no action will be taken.
     */
    public static final String SIGNIN_ANONYMOUSLY_COMPLETE = "auth:signInAnonymously:complete";


    /**
     * Asynchronously signs in using an email and email sign-in link.
     */
    public static final String SIGNIN_WITH_EMAILLINK_COMPLETE = "auth:signInWithEmailLink:complete";

    /**
     * Sends a sign-in link to an email address.
     */
    public static final String SEND_SIGNIN_LINK_TO_EMAIL_COMPLETE = "auth:sendSignInLinkToEmail:complete";


    /**
     * Phone verification reports through three separate events (complete, failed, code sent)
     * rather than one completion event with a success flag.
     */
    public static final String VERIFY_PHONE_NUMBER_COMPLETE = "auth:verifyPhoneNumber:complete";
    public static final String VERIFY_PHONE_NUMBER_FAILED = "auth:verifyPhoneNumber:failed";
    public static final String VERIFY_PHONE_NUMBER_CODE_SENT = "auth:verifyPhoneNumber:codeSent";





    /**
     * Formats result Task<AuthResult> for dispatch.
     */
    public static String formatAuthResultTaskForEvent( Task<AuthResult> task )
    {
        try
        {
            // A cancelled task is unsuccessful but carries no exception. The failure branch then
            // throws, and the fallback string is returned.
            if (task.isSuccessful())
            {
                return formatAuthResultForEvent( task.getResult() );
            }
            else
            {
                return formatExceptionForEvent( task.getException() );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }

    /**
     * Formats result AuthResult for dispatch.
     */
    public static String formatAuthResultForEvent( AuthResult result )
    {
        try
        {
            // The result argument is not read. The payload is always success with message
            // "success" and an empty verificationId.
            return formatForEvent( true, "success", "", null );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }


    public static String formatExceptionForEvent( Exception exception )
    {
        try
        {
            // getLocalizedMessage() may return null. JSONObject.put with a null value leaves the
            // key out, so "message" can be missing from failure payloads.
            return formatForEvent(
                    false,
                    exception.getLocalizedMessage(),
                    "",
                    ErrorUtils.exceptionToErrorObject( exception ) );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }


    public static String formatForEvent( boolean success, String message, String verificationId, JSONObject error )
    {
        try
        {
            JSONObject result = new JSONObject();
            result.put( "success", success );
            result.put( "message", message );
            // Added only when non-null. Every caller here passes "", so these payloads always
            // contain an empty "verificationId" key.
            if (verificationId != null)
            {
                result.put( "verificationId", verificationId );
            }
            // A null error leaves the "error" key out entirely, as happens on success.
            if (error != null)
            {
                result.put( "error", error );
            }
            return result.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }


    public static String formatResultForEvent( Task<Void> task )
    {
        try
        {
            if (task.isSuccessful())
            {
                // isSuccessful() is always true in this branch. The same goes for false in the
                // branch below.
                return formatForEvent( task.isSuccessful(), "success", "", null );
            }
            else
            {
                // For a cancelled task getException() is null, so this throws and the fallback
                // string is returned instead.
                return formatForEvent( task.isSuccessful(),
                                       task.getException().getLocalizedMessage(),
                                       "",
                                       ErrorUtils.exceptionToErrorObject( task.getException() ) );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "{ success: false }";
    }


}
