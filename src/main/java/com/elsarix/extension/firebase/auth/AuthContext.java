/*
 * Connects the AIR native extension to the Android Firebase authentication code. The constructor
 * registers this context with the AIR activity wrapper for activity results and lifecycle changes,
 * and getFunctions hands AIR the table of callable names. A FirebaseAuthController is created
 * lazily by controller(). Results and lifecycle states are forwarded only once that controller
 * exists, and until then they are dropped. dispatchEvent sends status events back to ActionScript
 * and retries once on the main thread if sending throws. dispose removes both listeners and
 * disposes the controller, in that order.
 */
package com.elsarix.extension.firebase.auth;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.auth.controller.FirebaseAuthController;
import com.elsarix.extension.firebase.auth.functions.CreateUserWithEmailAndPasswordFunction;
import com.elsarix.extension.firebase.auth.functions.FetchSignInMethodsForEmailFunction;
import com.elsarix.extension.firebase.auth.functions.GetCurrentUserFunction;
import com.elsarix.extension.firebase.auth.functions.ImplementationFunction;
import com.elsarix.extension.firebase.auth.functions.IsSignInWithEmailLinkFunction;
import com.elsarix.extension.firebase.auth.functions.IsSignedInFunction;
import com.elsarix.extension.firebase.auth.functions.IsSupportedFunction;
import com.elsarix.extension.firebase.auth.functions.SendPasswordResetEmailFunction;
import com.elsarix.extension.firebase.auth.functions.SendSignInLinkToEmailFunction;
import com.elsarix.extension.firebase.auth.functions.SignInAnonymouslyFunction;
import com.elsarix.extension.firebase.auth.functions.SignInWithCredentialFunction;
import com.elsarix.extension.firebase.auth.functions.SignInWithCustomTokenFunction;
import com.elsarix.extension.firebase.auth.functions.SignInWithEmailAndPasswordFunction;
import com.elsarix.extension.firebase.auth.functions.SignInWithEmailLinkFunction;
import com.elsarix.extension.firebase.auth.functions.SignOutFunction;
import com.elsarix.extension.firebase.auth.functions.StartSignInWithProviderFunction;
import com.elsarix.extension.firebase.auth.functions.VerifyPhoneNumberFunction;
import com.elsarix.extension.firebase.auth.functions.VersionFunction;
import com.elsarix.extension.firebase.auth.functions.user.DeleteUserFunction;
import com.elsarix.extension.firebase.auth.functions.user.GetIdTokenFunction;
import com.elsarix.extension.firebase.auth.functions.user.IsAnonymousFunction;
import com.elsarix.extension.firebase.auth.functions.user.LinkWithCredentialFunction;
import com.elsarix.extension.firebase.auth.functions.user.ReauthenticateFunction;
import com.elsarix.extension.firebase.auth.functions.user.SendEmailVerificationFunction;
import com.elsarix.extension.firebase.auth.functions.user.UnlinkFunction;
import com.elsarix.extension.firebase.auth.functions.user.UpdateEmailFunction;
import com.elsarix.extension.firebase.auth.functions.user.UpdatePasswordFunction;
import com.elsarix.extension.firebase.auth.functions.user.UpdateProfileFunction;

import java.util.HashMap;
import java.util.Map;

public class AuthContext
        extends FREContext
        implements ActivityResultCallback, StateChangeCallback, IExtensionContext
{
    /**
     * Logging tag 
     */
    public static final String TAG               = "AuthContext";
    public static final String IMPLEMENTATION   = "Android";
    public static final String VERSION          = "1.0";

    /**
     * Starts true, and nothing in this class changes it.
     */
    public boolean initialised = true;

    /**
     * Null until controller() is first called, and null again after dispose.
     */
    private FirebaseAuthController _controller = null;
    /**
     * Kept so that dispose can remove exactly the listeners the constructor added. It is set to
     * null once they are removed.
     */
    private AndroidActivityWrapper _aaw = null;

    public AuthContext()
    {
        // Registering here means callbacks arrive from the moment the context exists, even before
        // any controller has been created. Every listener added here must be removed in dispose.
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener( this );
        _aaw.addActivityStateChangeListner( this );
    }

    /**
     * Lazily creates the controller, passing this context to it. Later calls return the same
     * instance until dispose clears the field, after which the next call builds a new one.
     * Activity results and state changes are forwarded only after this has run at least once.
     */
    public FirebaseAuthController controller()
    {
        if (_controller == null)
        {
            _controller = new FirebaseAuthController( this );
        }
        return _controller;
    }
    
    @Override
    public void dispatchEvent( final String code, final String data )
    {
        try {
            // Sends the event asynchronously to the ActionScript side, with code as the event code
            // and data as its payload.
            this.dispatchStatusEventAsync( code, data );
        } catch (Exception e)
        {
            // so if the dispatchEvent fails, try again after a small period of time
            Handler handler = new Handler(Looper.getMainLooper());
            // On failure the same code and data are posted to the main looper and sent again after
            // 500 ms. The retry goes through AuthExtension.context rather than this instance.
            handler.postDelayed( new Runnable() {
                @Override
                public void run()
                {
                    AuthExtension.context.dispatchEvent( code, data );
                }

            }, 500L);  // 500 = half a second
        }
    }
    
    /**
     * Clears any resources within the context ready to be unloaded
     */
    @Override
    public void dispose()
    {
        // The null check makes dispose safe to repeat. A second call finds both fields null and
        // does nothing.
        if (_aaw != null)
        {
            _aaw.removeActivityResultListener( this );
            _aaw.removeActivityStateChangeListner( this );
            _aaw = null;
        }
        
        // The controller is disposed only after the listeners are removed, so no callback can
        // reach it mid-disposal through this context.
        if (_controller != null)
        {
            _controller.dispose();
            _controller = null;
        }
        
    }
    
    /**
     * A new map with new function objects is built on each call. The keys are the exact names the
     * ActionScript side invokes. PREFIX is empty, so "signOut" is stored as "signOut". Operations
     * on the current user use a "user_" prefix. A repeated key would silently replace the earlier
     * entry, because the map is a HashMap.
     */
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        
        final String PREFIX = "";
        
        functionMap.put( PREFIX + "isSupported",                        new IsSupportedFunction() );
        functionMap.put( PREFIX + "version",                            new VersionFunction() );
        functionMap.put( PREFIX + "implementation",                     new ImplementationFunction() );

        functionMap.put( PREFIX + "isSignedIn",                         new IsSignedInFunction() );
        functionMap.put( PREFIX + "getCurrentUser",                     new GetCurrentUserFunction() );
        functionMap.put( PREFIX + "signOut",                            new SignOutFunction() );

        functionMap.put( PREFIX + "createUserWithEmailAndPassword",     new CreateUserWithEmailAndPasswordFunction() );
        functionMap.put( PREFIX + "signInWithEmailAndPassword",         new SignInWithEmailAndPasswordFunction() );
        functionMap.put( PREFIX + "sendPasswordResetEmail",             new SendPasswordResetEmailFunction() );
        functionMap.put( PREFIX + "sendSignInLinkToEmail",              new SendSignInLinkToEmailFunction() );
        functionMap.put( PREFIX + "isSignInWithEmailLink",              new IsSignInWithEmailLinkFunction() );
        functionMap.put( PREFIX + "signInWithEmailLink",                new SignInWithEmailLinkFunction() );
        functionMap.put( PREFIX + "fetchSignInMethodsForEmail",         new FetchSignInMethodsForEmailFunction() );

        functionMap.put( PREFIX + "signInAnonymously",                  new SignInAnonymouslyFunction() );
        functionMap.put( PREFIX + "signInWithCredential",               new SignInWithCredentialFunction() );
        functionMap.put( PREFIX + "verifyPhoneNumber",                  new VerifyPhoneNumberFunction() );
        functionMap.put( PREFIX + "signInWithCustomToken",              new SignInWithCustomTokenFunction() );

        functionMap.put( PREFIX + "startSignInWithProvider",            new StartSignInWithProviderFunction() );


        functionMap.put( PREFIX + "user_isAnonymous",                   new IsAnonymousFunction() );
        functionMap.put( PREFIX + "user_getToken",                      new GetIdTokenFunction() );
        functionMap.put( PREFIX + "user_updateEmail",                   new UpdateEmailFunction() );
        functionMap.put( PREFIX + "user_updatePassword",                new UpdatePasswordFunction() );
        functionMap.put( PREFIX + "user_updateProfile",                 new UpdateProfileFunction() );
        functionMap.put( PREFIX + "user_sendEmailVerification",         new SendEmailVerificationFunction() );
        functionMap.put( PREFIX + "user_deleteUser",                    new DeleteUserFunction() );
        functionMap.put( PREFIX + "user_reauthenticate",                new ReauthenticateFunction() );
        functionMap.put( PREFIX + "user_linkWithCredential",            new LinkWithCredentialFunction() );
        functionMap.put( PREFIX + "user_unlink",                        new UnlinkFunction() );
        
        return functionMap;
    }
    
    /**
     * Configuration changes are deliberately ignored and are not passed to the controller.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // If controller() has never been called, the activity result is discarded.
        if (_controller != null)
        {
            _controller.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
    {
        if ( _controller != null )
        {
            // Each of the six handled lifecycle states maps to the controller method of the same
            // name, for example STOPPED calls onStop. Any other state falls to default and is
            // ignored.
            switch ( state )
            {
                case STARTED:       _controller.onStart();      break;
                case STOPPED:       _controller.onStop();       break;
                case PAUSED:        _controller.onPause();      break;
                case RESTARTED:     _controller.onRestart();    break;
                case DESTROYED:     _controller.onDestroy();    break;
                case RESUMED:       _controller.onResume();     break;
                default:                        break;

            }
        }
    }
    
    
}
