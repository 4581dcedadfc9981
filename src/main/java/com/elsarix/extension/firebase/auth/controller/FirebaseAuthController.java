/*
 * Wraps Firebase Authentication so an extension host can drive it through plain calls and receive
 * results as named events. Each public operation checks for a FirebaseAuth instance, starts an
 * asynchronous Firebase call and returns at once: true means the request was issued, not that it
 * succeeded. The real outcome comes later, through a completion listener that dispatches an
 * "auth:...:complete" style event with a payload built by the FirebaseAuthEvent helpers. The
 * constructor registers the controller as auth-state and ID-token listener on the shared
 * FirebaseAuth instance, and dispose removes those registrations. Phone verification hands an
 * auto-verified credential straight to signInWithCredential, and the user sub-controller is
 * created lazily and then reused.
 */
package com.elsarix.extension.firebase.auth.controller;

import android.util.Log;

import androidx.annotation.NonNull;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.auth.events.FirebaseAuthEvent;
import com.elsarix.extension.firebase.auth.events.FirebaseAuthMethodsEvent;
import com.elsarix.extension.firebase.auth.util.ErrorUtils;
import com.elsarix.extension.firebase.auth.util.Errors;
import com.elsarix.extension.firebase.auth.util.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;

import java.util.concurrent.TimeUnit;

/**
 * Doubles as the FirebaseAuth.AuthStateListener that turns sign-in and sign-out transitions into
 * "user:signin" and "user:signout" events, besides forwarding individual auth requests.
 */
public class FirebaseAuthController extends ActivityStateListener
        implements FirebaseAuth.AuthStateListener, FirebaseAuth.IdTokenListener
{
    private static final String TAG = FirebaseAuthController.class.getSimpleName();


    /**
     * Listener registration happens here rather than in a separate start call, so auth-state
     * callbacks can arrive as soon as the object exists.
     */
    public FirebaseAuthController( IExtensionContext context )
    {
        // The context is assigned before the listeners are registered because onAuthStateChanged
        // dispatches through _extContext; registering first could run a callback while the field
        // is still null.
        _extContext = context;
        _auth = FirebaseAuth.getInstance();
        _auth.addAuthStateListener(this);
        _auth.addIdTokenListener(this);
    }


    /**
     * Only the two listener registrations are undone; _auth stays set, so the other methods still
     * work after dispose but no more "auth:authstate:changed", "user:signin" or "user:signout"
     * events are sent.
     */
    public void dispose()
    {
        if (_auth != null)
        {
            _auth.removeAuthStateListener(this);
            _auth.removeIdTokenListener(this);
        }
    }

    /**
     * The FirebaseUserController is built on the first call with the same extension context and
     * cached in _user, so later calls return the same instance.
     */
    public FirebaseUserController user()
    {
        if (_user == null)
        {
            _user = new FirebaseUserController(_extContext);
        }
        return _user;
    }


    /**
     * Returns null both when no FirebaseAuth instance exists and when nobody is signed in, so
     * callers cannot tell those two cases apart from the result.
     */
    public FirebaseUser getCurrentUser()
    {
        Logger.d(TAG, "getCurrentUser()" );
        if (_auth == null)
        {
            return null;
        }
        return _auth.getCurrentUser();
    }


    /**
     * A synchronous check with no network request: the result is true only when a current
     * FirebaseUser exists at the moment of the call.
     */
    public boolean isSignedIn()
    {
        if (_auth != null)
        {
            FirebaseUser firebaseUser = _auth.getCurrentUser();
            if (firebaseUser != null)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Starts SMS verification and returns true once the request is issued. Results arrive through
     * the callbacks below: an instant or auto-retrieved verification signs in directly, a failure
     * sends "auth:verifyPhoneNumber:failed", and a sent code sends
     * "auth:verifyPhoneNumber:codeSent" with the verification id that the caller needs to build a
     * credential from the typed code.
     */
    public boolean verifyPhoneNumber( String phoneNumber, int timeoutSeconds )
    {
        Logger.d(TAG, "verifyPhoneNumber( %s, %d )", phoneNumber, timeoutSeconds);

        if (_auth != null)
        {
            // The activity passed here ties the verification callbacks to that activity, so the
            // host's current activity must be available when this is called.
            PhoneAuthProvider.getInstance()
                    .verifyPhoneNumber(phoneNumber,
                                       timeoutSeconds,
                                       TimeUnit.SECONDS,
                                       _extContext.getActivity(),
                                       new PhoneAuthProvider.OnVerificationStateChangedCallbacks()
                                       {
                                           @Override
                                           public void onVerificationCompleted( PhoneAuthCredential phoneAuthCredential )
                                           {
                                               Logger.d(TAG, "verifyPhoneNumber():onVerificationCompleted()");
                                               // On the automatic path the caller does not see a
                                               // verifyPhoneNumber event for success; the outcome
                                               // arrives as "auth:signInWithCredential:complete"
                                               // from this nested sign-in.
                                               signInWithCredential(phoneAuthCredential);
                                           }

                                           @Override
                                           public void onVerificationFailed( FirebaseException e )
                                           {
                                               Logger.d(TAG, "verifyPhoneNumber():onVerificationFailed(): %s", e.getMessage());

                                               // The payload carries success false, the exception
                                               // message, an empty verification id and an error
                                               // object built from the exception.
                                               _extContext.dispatchEvent("auth:verifyPhoneNumber:failed",
                                                                         FirebaseAuthEvent.formatForEvent(false, e.getMessage(), "", ErrorUtils.exceptionToErrorObject(e)));
                                           }

                                           @Override
                                           public void onCodeSent( String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken )
                                           {
                                               Logger.d(TAG, "verifyPhoneNumber():onCodeSent()");
                                               // The verification id goes in the third payload
                                               // field with an empty message and no error object,
                                               // matching the argument order used for the failed
                                               // event.
                                               _extContext.dispatchEvent("auth:verifyPhoneNumber:codeSent",
                                                                         FirebaseAuthEvent.formatForEvent(true, "", verificationId, null));
                                           }

                                           @Override
                                           public void onCodeAutoRetrievalTimeOut( String verificationId )
                                           {
                                               // No event is dispatched on auto-retrieval timeout,
                                               // so the caller keeps relying on the id from the
                                               // codeSent event and must finish with a manually
                                               // entered code.
                                               Logger.d(TAG, "verifyPhoneNumber():onCodeAutoRetrievalTimeOut()");
                                           }
                                       }
                                      );
            return true;
        }

        return false;
    }


    public boolean createUserWithEmailAndPassword( String email, String password )
    {
        // The password is replaced with a fixed mask in the log; only the email is written out.
        Logger.d(TAG, "createUserWithEmailAndPassword( %s, %s )", email, "XXXXXXXX");
        if (_auth != null)
        {
            // Binding the listener to the activity means the Tasks API removes it when that
            // activity stops, so a request still running at that point dispatches no completion
            // event.
            _auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(_extContext.getActivity(), new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<AuthResult> task )
                        {
                            Logger.d(TAG, "createUserWithEmailAndPassword():onComplete: %s", task.isSuccessful() ? "true" : "false");
                            if (!task.isSuccessful())
                            {
                                // A failure is logged with its exception, but the same completion
                                // event is dispatched either way; the formatted payload is what
                                // tells success from failure.
                                Log.w(TAG, "createUserWithEmailAndPassword", task.getException());
                            }

                            _extContext.dispatchEvent("auth:createUserWithEmailAndPassword:complete",
                                                      FirebaseAuthEvent.formatAuthResultTaskForEvent(task));
                        }
                    });
            return true;
        }
        return false;
    }

    public boolean fetchSignInMethodsForEmail( String email )
    {
        Logger.d(TAG, "fetchSignInMethodsForEmail( %s, ... )", email);

        if (_auth != null)
        {
            // The listener here is not bound to an activity, unlike the sign-in calls, so the
            // completion event is dispatched even if the activity has stopped.
            _auth.fetchSignInMethodsForEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>()
                                           {
                                               @Override
                                               public void onComplete( @NonNull Task<SignInMethodQueryResult> task )
                                               {
                                                   Logger.d(TAG, "fetchSignInMethodsForEmail():onComplete: " + task.isSuccessful());

                                                   if (!task.isSuccessful())
                                                   {
                                                       Logger.d(TAG, "fetchSignInMethodsForEmail():ERROR:%s", task.getException().getLocalizedMessage());
                                                   }

                                                   // Both success and failure use this single event
                                                   // name, with the payload built from the whole task
                                                   // by FirebaseAuthMethodsEvent.
                                                   _extContext.dispatchEvent("auth:fetchSignInMethodsForEmail:complete",
                                                                             FirebaseAuthMethodsEvent.formatMethodsForEvent(task));
                                               }
                                           }
                                          );
            return true;
        }
        return false;
    }

    public boolean sendPasswordResetEmail( String email, com.google.firebase.auth.ActionCodeSettings actionCodeSettings )
    {
        Logger.d(TAG, "sendPasswordResetEmail( %s, ... )", email);
        if (_auth != null)
        {
            // The ActionCodeSettings are passed through unchanged and decide how the reset link is
            // built; the caller constructs them.
            _auth.sendPasswordResetEmail(email, actionCodeSettings)
                    .addOnCompleteListener(_extContext.getActivity(), new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<Void> task )
                        {
                            Logger.d(TAG, "sendPasswordResetEmail():onComplete:" + task.isSuccessful());

                            // The task carries no result value, so formatResultForEvent is used
                            // instead of the AuthResult formatter used by the sign-in methods.
                            _extContext.dispatchEvent("auth:sendPasswordResetEmail:complete",
                                                      FirebaseAuthEvent.formatResultForEvent(task));
                        }
                    });
            return true;
        }

        return false;
    }


    public boolean signInAnonymously()
    {
        Logger.d(TAG, "signInAnonymously()");
        if (_auth != null)
        {
            // Uses the same activity-bound listener and event pattern as the other sign-in
            // methods; only the event name differs.
            _auth.signInAnonymously()
                    .addOnCompleteListener(_extContext.getActivity(), new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<AuthResult> task )
                        {
                            Logger.d(TAG, "signInAnonymously():onComplete:" + task.isSuccessful());

                            _extContext.dispatchEvent("auth:signInAnonymously:complete",
                                                      FirebaseAuthEvent.formatAuthResultTaskForEvent(task));
                        }
                    });
            return true;
        }

        return false;
    }

    /**
     * Used both by callers directly and by verifyPhoneNumber's automatic path, so a phone
     * credential and any other AuthCredential end in the same event.
     */
    public boolean signInWithCredential( AuthCredential credential )
    {
        Logger.d(TAG, "signInWithCredential()" );
        if (_auth != null)
        {
            _auth.signInWithCredential(credential)
                    .addOnCompleteListener(_extContext.getActivity(), new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<AuthResult> task )
                        {
                            Logger.d(TAG, "signInWithCredential():onComplete:" + task.isSuccessful());

                            _extContext.dispatchEvent("auth:signInWithCredential:complete",
                                                      FirebaseAuthEvent.formatAuthResultTaskForEvent(task));
                        }
                    });
            return true;
        }
        return false;
    }

    public boolean signInWithCustomToken( String token )
    {
        // The token is never logged; a fixed mask is written in its place.
        Logger.d(TAG, "signInWithCustomToken( %s )", "XXXXXXXX" );
        if (_auth != null)
        {
            _auth.signInWithCustomToken(token)
                    .addOnCompleteListener(_extContext.getActivity(), new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete( @NonNull Task<AuthResult> task )
                        {
                            Logger.d(TAG, "signInWithCustomToken():onComplete:" + task.isSuccessful());

                            _extContext.dispatchEvent("auth:signInWithCustomToken:complete",
                                                      FirebaseAuthEvent.formatAuthResultTaskForEvent(task));
                        }
                    });
            return true;
        }
        return false;
    }


    public boolean signInWithEmailAndPassword( String email, String password )
    {
        Logger.d(TAG, "signInWithEmailAndPassword( %s, %s )", email, "XXXXXXXX");
        if (_auth != null)
        {
            // Follows the same shape as createUserWithEmailAndPassword: an activity-bound
            // listener, a warning log on failure, and one completion event for both outcomes.
            _auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(_extContext.getActivity(),
                                           new OnCompleteListener<AuthResult>()
                                           {
                                               @Override
                                               public void onComplete( @NonNull Task<AuthResult> task )
                                               {
                                                   Logger.d(TAG, "signInWithEmailAndPassword():onComplete:" + task.isSuccessful());

                                                   if (!task.isSuccessful())
                                                   {
                                                       Log.w(TAG, "signInWithEmailAndPassword", task.getException());
                                                   }

                                                   _extContext.dispatchEvent("auth:signInWithEmailAndPassword:complete",
                                                                             FirebaseAuthEvent.formatAuthResultTaskForEvent(task));
                                               }
                                           });
            return true;
        }

        return false;
    }


    /**
     * Signing out is synchronous and dispatches no completion event of its own; the change reaches
     * the host through onAuthStateChanged as "user:signout". Any exception thrown here makes the
     * method return false.
     */
    public boolean signOut()
    {
        try
        {
            if (_auth != null)
            {
                _auth.signOut();
                return true;
            }
        }
        catch (Exception e) { }
        return false;
    }


    /**
     * A synchronous check of the link's form with no network call; an exception is passed to
     * Errors.handleException and the method then returns false.
     */
    public boolean isSignInWithEmailLink( String link )
    {
        Logger.d(TAG, "isSignInWithEmailLink( %s )", link);
        try
        {
            if (_auth != null)
            {
                return _auth.isSignInWithEmailLink(link);
            }
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        return false;
    }


    public boolean sendSignInLinkToEmail( String email, ActionCodeSettings actionCodeSettings )
    {
        Logger.d(TAG, "sendSignInLinkToEmail()" );
        try
        {
            if (_auth != null)
            {
                // Not bound to an activity, so the completion event is sent even if the activity
                // has stopped before the email request finishes.
                _auth.sendSignInLinkToEmail(email, actionCodeSettings)
                        .addOnCompleteListener(new OnCompleteListener<Void>()
                        {
                                                   @Override
                                                   public void onComplete( @NonNull Task<Void> task )
                                                   {
                                                       Logger.d(TAG, "sendSignInLinkToEmail():onComplete: " + task.isSuccessful());

                                                       _extContext.dispatchEvent("auth:sendSignInLinkToEmail:complete",
                                                                                 FirebaseAuthEvent.formatResultForEvent(task));
                                                   }
                                               }
                        );
                return true;
            }
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        return false;
    }


    /**
     * The link is checked first; when it is not a sign-in link the method returns false and
     * dispatches no event, so the caller must treat false as "no event will follow".
     */
    public boolean signInWithEmailLink( String email, String emailLink )
    {
        Logger.d(TAG, "signInWithEmailLink( %s, %s )", email, emailLink);
        try
        {
            if (_auth != null)
            {
                if (_auth.isSignInWithEmailLink(emailLink))
                {
                    // The email must be the same address the link was sent to; the check and the
                    // outcome are left to Firebase and reported through the completion event.
                    _auth.signInWithEmailLink(email, emailLink)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>()
                            {
                                @Override
                                public void onComplete( @NonNull Task<AuthResult> task )
                                {
                                    Logger.d(TAG, "signInWithEmailLink():onComplete: " + task.isSuccessful());

                                    _extContext.dispatchEvent("auth:signInWithEmailLink:complete",
                                                              FirebaseAuthEvent.formatAuthResultTaskForEvent(task));
                                }
                            }
                            );
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        return false;
    }




    //
    //  PROVIDERS
    //


    public boolean startSignInWithProvider( OAuthProvider provider )
    {
        // Signs in through an OAuth provider flow that runs outside the app. If a flow is already
        // in progress its pending result is attached to instead of starting a second one; both
        // paths dispatch "auth:signInWithProvider:complete", with an AuthResult payload on success
        // and an exception payload on failure, so the caller cannot tell which path ran.
        Logger.d(TAG, "startSignInWithProvider(): %s", provider.getProviderId());

        if (_auth != null)
        {
            // A non-null pending result means an earlier provider flow has not yet reported back,
            // which can happen when the activity was recreated while the external sign-in screen
            // was open.
            Task<AuthResult> pendingAuthResult = _auth.getPendingAuthResult();
            if (pendingAuthResult != null)
            {
                pendingAuthResult.addOnSuccessListener
                                         (
                                                 new OnSuccessListener<AuthResult>()
                                                 {
                                                     @Override
                                                     public void onSuccess( AuthResult authResult )
                                                     {
                                                         Logger.d(TAG, "startSignInWithProvider():getPendingAuthResult():onSuccess()");

                                                         _extContext.dispatchEvent("auth:signInWithProvider:complete",
                                                                                   FirebaseAuthEvent.formatAuthResultForEvent(authResult));
                                                     }
                                                 })
                                 .addOnFailureListener
                                         (
                                                 new OnFailureListener()
                                                 {
                                                     @Override
                                                     public void onFailure( @NonNull Exception e )
                                                     {
                                                         Logger.d(TAG, "startSignInWithProvider():getPendingAuthResult():onFailure(): %s", e.getLocalizedMessage());
                                                         // The stack trace is printed in addition to the
                                                         // event; the event is what the host receives.
                                                         e.printStackTrace();
                                                         _extContext.dispatchEvent("auth:signInWithProvider:complete",
                                                                                   FirebaseAuthEvent.formatExceptionForEvent(e));
                                                     }
                                                 }
                                         );
            }
            else
            {
                _extContext.getActivity().getApplicationContext();
                // Launches the provider's sign-in screen from the current activity; the success
                // and failure listeners below mirror the pending-result branch.
                _auth.startActivityForSignInWithProvider(_extContext.getActivity(), provider)
                        .addOnSuccessListener(
                                new OnSuccessListener<AuthResult>()
                                {
                                    @Override
                                    public void onSuccess( AuthResult authResult )
                                    {
                                        Logger.d(TAG, "startSignInWithProvider():startActivityForSignInWithProvider():onSuccess()");

                                        _extContext.dispatchEvent("auth:signInWithProvider:complete",
                                                                  FirebaseAuthEvent.formatAuthResultForEvent(authResult));
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener()
                                {
                                    @Override
                                    public void onFailure( @NonNull Exception e )
                                    {
                                        Logger.d(TAG, "startSignInWithProvider():startActivityForSignInWithProvider():onFailure(): %s", e.getLocalizedMessage());
                                        e.printStackTrace();
                                        _extContext.dispatchEvent("auth:signInWithProvider:complete",
                                                                  FirebaseAuthEvent.formatExceptionForEvent(e));
                                    }
                                });
            }

            // True here only means a flow was started or attached to, not that the user is signed
            // in.
            return true;
        }
        return false;
    }


    /**
     * Every auth-state change sends two events: the generic "auth:authstate:changed" first, then
     * either "user:signin" or "user:signout" depending on whether a current user exists
     * afterwards.
     */
    @Override
    public void onAuthStateChanged( @NonNull FirebaseAuth firebaseAuth )
    {
        Logger.d(TAG, "onAuthStateChanged()" );
        // The payload is an empty string; listeners that need the new state must use the follow-up
        // event or call getCurrentUser or isSignedIn.
        _extContext.dispatchEvent("auth:authstate:changed",
                                  "");

        if (firebaseAuth.getCurrentUser() != null)
        {
            // User is signed in
            Logger.d(TAG, "onAuthStateChanged(): signed in" );
            _extContext.dispatchEvent("user:signin",
                                      "");
        }
        else
        {
            // User is signed out
            Logger.d(TAG, "onAuthStateChanged(): signed out" );
            _extContext.dispatchEvent("user:signout",
                                      "");
        }
    }


    @Override
    public void onIdTokenChanged( @NonNull FirebaseAuth firebaseAuth )
    {
        Logger.d(TAG, "onIdTokenChanged()" );

    }


    /**
     * Supplies the activity used by the activity-bound listeners and the dispatcher every result
     * goes through.
     */
    private IExtensionContext    _extContext;
    /**
     * Assigned once in the constructor and never cleared, including by dispose.
     */
    private FirebaseAuth        _auth;
    /**
     * Filled in lazily by user(); stays null until that method is first called.
     */
    private FirebaseUserController _user = null;

}
