/*
 * Runs account operations on the signed-in Firebase user for an extension host. Each operation
 * method checks that FirebaseAuth has a current user, starts the matching asynchronous
 * FirebaseUser call, and returns at once. The result does not come back through the return value.
 * An Activity-scoped listener logs the outcome, formats the completed Task into a JSON string with
 * FirebaseUserEvent, and passes the event name and that string to the extension context's
 * dispatchEvent. The only shared state is the context and the FirebaseAuth instance captured in
 * the constructor. isAnonymous is the one synchronous query.
 */
package com.elsarix.extension.firebase.auth.controller;

import androidx.annotation.NonNull;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.auth.events.FirebaseUserEvent;
import com.elsarix.extension.firebase.auth.util.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserProfileChangeRequest;

/**
 * Every method except isAnonymous returns true when a request was started and false when there is
 * no signed-in user. In the false case no event is dispatched, so callers must wait for the event
 * to learn whether the operation succeeded or failed.
 */
public class FirebaseUserController
{
    /**
     * Tag used for every log line from this class; its value is the simple class name
     * "FirebaseUserController".
     */
    public static final String TAG                       = FirebaseUserController.class.getSimpleName();


    public FirebaseUserController( IExtensionContext extContext )
    {
        // The context supplies two things: the Activity that scopes each completion listener, and
        // dispatchEvent, the only way results leave this class.
        _extContext = extContext;
        // The default FirebaseAuth instance is fetched once. getCurrentUser is read again on every
        // call, so a sign-in or sign-out between calls changes which user the next operation acts
        // on.
        _auth = FirebaseAuth.getInstance();
    }



    //
    //
    // Methods
    //
    //


    /**
     * Deletes the user representing the user account.
     *
     */
    public boolean deleteUser()
    {
        Logger.d( TAG, "deleteUser()" );
        // With no current user the method returns false right away and no DELETE_USER_COMPLETE
        // event is sent.
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            // The Activity overload of addOnCompleteListener removes the listener when that
            // Activity stops, so if the Activity stops before the delete finishes, no event is
            // dispatched. The listener runs on the main thread.
            _auth.getCurrentUser().delete()
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d( TAG, "deleteUser():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                // The exception is only logged here. Its message and error object
                                // also reach the caller through formatResultForEvent.
                                Logger.d( TAG, "deleteUser", task.getException() );
                            }
                            // Dispatched on success and failure alike; the JSON "success" field
                            // tells them apart. For example, a successful delete yields success
                            // true with message "success".
                            _extContext.dispatchEvent( FirebaseUserEvent.DELETE_USER_COMPLETE, FirebaseUserEvent.formatResultForEvent( task ) );
                        }
                    } );
            // true only means the delete request was issued, not that the account has been
            // removed.
            return true;
        }
        return false;
    }


    /**
     * Requests an ID token for the user; the result is dispatched as an event.
     *
     */
    public boolean getIdToken( boolean forceRefresh )
    {
        // With no user the method returns false and no GET_TOKEN_COMPLETE event follows. Unlike
        // the other operations, nothing is logged before this check.
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            // forceRefresh is passed straight to FirebaseUser.getIdToken; true asks Firebase for a
            // new token even when the cached one is still valid.
            _auth.getCurrentUser().getIdToken( forceRefresh )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<GetTokenResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<GetTokenResult> task )
                        {
                            Logger.d( TAG, "getIdToken():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "getIdToken", task.getException() );
                            }
                            // formatGetTokenResultForEvent puts the token string under "data" on
                            // success and an empty string there on failure.
                            _extContext.dispatchEvent( FirebaseUserEvent.GET_TOKEN_COMPLETE, FirebaseUserEvent.formatGetTokenResultForEvent( task ) );
                        }
                    } );
            return true;
        }
        return false;
    }


    /**
     * Whether the current user is an anonymous user.
     * @return True if the current user is an anonymous user; false if the current user is a non-anonymous user or if there is no user currently signed-in.
     */
    public boolean isAnonymous()
    {
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            // Answered synchronously from the current user object; no event is dispatched, and
            // false is also the answer when nobody is signed in.
            return _auth.getCurrentUser().isAnonymous();
        }
        return false;
    }


    /**
     * Links a user account from a third-party identity provider to this user account.
     *
     */
    public boolean linkWithCredential( AuthCredential credential )
    {
        // credential must be non-null, because its provider is read for logging before the user
        // check runs.
        Logger.d( TAG, "linkWithCredential( %s )", credential.getProvider() );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            _auth.getCurrentUser().linkWithCredential( credential )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<AuthResult> task )
                        {
                            Logger.d( TAG, "linkWithCredential():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "linkWithCredential", task.getException() );
                            }
                            // The AuthResult formatter reports only success plus message or error.
                            // The linked user carried in the AuthResult is not included in the
                            // event.
                            _extContext.dispatchEvent( FirebaseUserEvent.LINK_WITH_CREDENTIAL_COMPLETE, FirebaseUserEvent.formatAuthResultForEvent( task ) );
                        }
                    } );

            return true;
        }
        return false;
    }


    /**
     * Re-authenticates a user using a fresh credential.
     *
     */
    public boolean reauthenticate( AuthCredential credential )
    {
        // As with linking, credential is read for logging before the user check, so it must be
        // non-null.
        Logger.d( TAG, "reauthenticate( %s )", credential.getProvider() );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            _auth.getCurrentUser().reauthenticate( credential )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d( TAG, "reauthenticate():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "reauthenticate", task.getException() );
                            }
                            // Reauthentication yields a Void task, so the generic formatter is
                            // used and the event carries only success, message and, on failure,
                            // error.
                            _extContext.dispatchEvent( FirebaseUserEvent.REAUTHENTICATE_COMPLETE, FirebaseUserEvent.formatResultForEvent( task ) );
                        }
                    } );

            return true;
        }
        return false;
    }


    /**
     * Send an email verification to the user.
     *
     */
    public boolean sendEmailVerification()
    {
        Logger.d( TAG, "sendEmailVerification()" );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            // Takes no address argument; Firebase sends the message to the email on the current
            // user's account.
            _auth.getCurrentUser().sendEmailVerification()
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d( TAG, "sendEmailVerification():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "sendEmailVerification", task.getException() );
                            }
                            _extContext.dispatchEvent( FirebaseUserEvent.SEND_EMAIL_VERIFICATION_COMPLETE, FirebaseUserEvent.formatResultForEvent( task ) );
                        }
                    } );

            return true;
        }
        return false;
    }


    /**
     * Unlinks a provider from a user account, identified by provider ID
     *
     */
    public boolean unlink( String provider )
    {
        // provider is a provider ID string, passed through unchanged to FirebaseUser.unlink.
        Logger.d( TAG, "unlink( %s )", provider );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            _auth.getCurrentUser().unlink( provider )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<AuthResult> task )
                        {
                            Logger.d( TAG, "unlink():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "unlink", task.getException() );
                            }
                            // Same AuthResult formatter as linkWithCredential, so the updated user
                            // is not part of the event.
                            _extContext.dispatchEvent( FirebaseUserEvent.UNLINK_COMPLETE, FirebaseUserEvent.formatAuthResultForEvent( task ) );
                        }
                    } );
            return true;
        }
        return false;
    }


    /**
     * Updates the email address of the user.
     *
     */
    public boolean updateEmail( String email )
    {
        Logger.d( TAG, "updateEmail( %s )", email );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            // The address is not checked here. An address Firebase rejects comes back as a failed
            // task and an event with success false.
            _auth.getCurrentUser().updateEmail( email )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d( TAG, "updateEmail():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "updateEmail", task.getException() );
                            }
                            _extContext.dispatchEvent( FirebaseUserEvent.UPDATE_EMAIL_COMPLETE, FirebaseUserEvent.formatResultForEvent( task ) );
                        }
                    } );
            return true;
        }
        return false;
    }


    /**
     * Update the password of the user.
     *
     */
    public boolean updatePassword( String password )
    {
        // A fixed mask is logged in place of the argument, so the password itself never reaches
        // the log.
        Logger.d( TAG, "updatePassword( %s )", "XXXXXXXX" );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            _auth.getCurrentUser().updatePassword( password )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d( TAG, "updatePassword():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "updatePassword", task.getException() );
                            }
                            // A failure here, such as Firebase requiring a recent sign-in, arrives
                            // only through this event. The method has already returned true.
                            _extContext.dispatchEvent( FirebaseUserEvent.UPDATE_PASSWORD_COMPLETE, FirebaseUserEvent.formatResultForEvent( task ) );
                        }
                    } );
            return true;
        }
        return false;
    }


    /**
     * Updates the user's profile data.
     *
     */
    public boolean updateProfile( UserProfileChangeRequest request )
    {
        Logger.d( TAG, "updateProfile()" );
        if (_auth != null && _auth.getCurrentUser() != null)
        {
            // request is built by the caller, usually with UserProfileChangeRequest.Builder; only
            // the fields set on it are changed.
            _auth.getCurrentUser().updateProfile( request )
                    .addOnCompleteListener( _extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d( TAG, "updateProfile():onComplete():" + task.isSuccessful());
                            if (!task.isSuccessful())
                            {
                                Logger.d( TAG, "updateProfile", task.getException() );
                            }
                            _extContext.dispatchEvent( FirebaseUserEvent.UPDATE_PROFILE_COMPLETE, FirebaseUserEvent.formatResultForEvent( task ) );
                        }
                    } );
            return true;
        }
        return false;
    }




    //
    //
    //  VARIABLES
    //
    //

    private IExtensionContext _extContext;
    /**
     * Both fields are assigned only in the constructor and read by every method.
     */
    private FirebaseAuth      _auth;

}
