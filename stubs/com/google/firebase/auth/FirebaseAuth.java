// Stand-in for Firebase Authentication (com.google.firebase.auth, not served): an in-memory sign-in
// service keeping accounts, passwords, linked providers, one-time email codes and the tokens it
// issues. Emailed links go to the log. Tasks complete at once; their listeners run on the main
// looper, as do the auth-state and ID-token listeners (when added and at each sign-in and sign-out).
package com.google.firebase.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth
{
    public interface AuthStateListener
    {
        void onAuthStateChanged( @NonNull FirebaseAuth auth );
    }

    public interface IdTokenListener
    {
        void onIdTokenChanged( @NonNull FirebaseAuth auth );
    }

    static final AuthResult RESULT = new AuthResult() {};
    private static final String TAG = "FirebaseAuth";
    private static FirebaseAuth _instance;
    private static int _serial;

    final List<FirebaseUser> _accounts = new ArrayList<FirebaseUser>();
    /** one-time code -> "mode:email" */
    private final Map<String, String> _codes = new HashMap<String, String>();
    private final List<AuthStateListener> _stateListeners = new ArrayList<AuthStateListener>();
    private final List<IdTokenListener> _tokenListeners = new ArrayList<IdTokenListener>();
    private FirebaseUser _current;

    /**
     * Needs no FirebaseApp here, unlike Firebase, whose getInstance throws IllegalStateException
     * when no default FirebaseApp has been initialized.
     */
    public static synchronized FirebaseAuth getInstance()
    {
        if (_instance == null) _instance = new FirebaseAuth();
        return _instance;
    }

    public FirebaseUser getCurrentUser()
    {
        return _current;
    }

    public void addAuthStateListener( @NonNull AuthStateListener listener )
    {
        _stateListeners.add( listener );
        tell( listener );
    }

    public void removeAuthStateListener( @NonNull AuthStateListener listener )
    {
        _stateListeners.remove( listener );
    }

    public void addIdTokenListener( @NonNull IdTokenListener listener )
    {
        _tokenListeners.add( listener );
        tell( listener );
    }

    public void removeIdTokenListener( @NonNull IdTokenListener listener )
    {
        _tokenListeners.remove( listener );
    }

    public Task<AuthResult> createUserWithEmailAndPassword( @NonNull String email, @NonNull String password )
    {
        AuthCredential credential = EmailAuthProvider.getCredential( email, password );
        return task( () -> signIn( link( new FirebaseUser( null ), credential, key( credential ) ) ) );
    }

    public Task<AuthResult> signInWithEmailAndPassword( @NonNull String email, @NonNull String password )
    {
        return signInWithCredential( EmailAuthProvider.getCredential( email, password ) );
    }

    public Task<AuthResult> signInWithEmailLink( @NonNull String email, @NonNull String link )
    {
        return signInWithCredential( EmailAuthProvider.getCredentialWithLink( email, link ) );
    }

    /** Signs in the credential's account; a new one for an identity no account holds, but a password. */
    public Task<AuthResult> signInWithCredential( @NonNull AuthCredential credential )
    {
        String providerId = credential.getProvider();
        return task( () -> {
            String key = key( credential );
            FirebaseUser owner = owner( providerId, key );
            if (owner == null && credential.method.equals( "password" ))
                throw error( "ERROR_USER_NOT_FOUND", "There is no account with the email " + key + "." );
            return signIn( owner == null ? link( new FirebaseUser( null ), credential, key ) : check( owner, credential ) );
        } );
    }

    public Task<AuthResult> signInAnonymously()
    {
        return task( () -> {
            FirebaseUser user = _current;
            if (user == null || !user.anonymous)
            {
                user = new FirebaseUser( null );
                user.anonymous = true;
                _accounts.add( user );
            }
            return signIn( user );
        } );
    }

    /** The token is a JWT whose payload names the uid; an account with that uid is made if none exists. */
    public Task<AuthResult> signInWithCustomToken( @NonNull String token )
    {
        return task( () -> {
            String uid;
            try
            {
                // Only the payload is read and its signature is never checked, unlike Firebase,
                // whose server rejects a custom token not signed with a service account key.
                uid = new JSONObject( new String( Base64.getUrlDecoder().decode( token.split( "\\." )[1] ), StandardCharsets.UTF_8 ) ).getString( "uid" );
            }
            catch (Exception e)
            {
                throw error( "ERROR_INVALID_CUSTOM_TOKEN", "The custom token is not a JWT whose payload names a uid." );
            }
            for (FirebaseUser user : _accounts)
            {
                if (user.getUid().equals( uid )) return signIn( user );
            }
            FirebaseUser user = new FirebaseUser( uid );
            _accounts.add( user );
            return signIn( user );
        } );
    }

    public Task<AuthResult> getPendingAuthResult()
    {
        // Always null here; Firebase returns a task when a provider sign-in flow started earlier
        // is still pending.
        return null;
    }

    /**
     * No consent screen can be shown here: the provider's account (its "login_hint" parameter, else
     * its id) is signed in at once with the scopes asked for.
     */
    public Task<AuthResult> startActivityForSignInWithProvider( @NonNull Activity activity, @NonNull OAuthProvider provider )
    {
        String hint = provider.parameters.get( "login_hint" );
        Log.i( TAG, provider.getProviderId() + " granted the scopes " + provider.scopes );
        return signInWithCredential( new AuthCredential( provider.getProviderId(), hint != null ? hint : provider.getProviderId(), null ) );
    }

    public void signOut()
    {
        if (_current != null)
        {
            _current = null;
            stateChanged();
        }
    }

    public boolean isSignInWithEmailLink( @NonNull String link )
    {
        Uri uri = Uri.parse( link );
        return "signIn".equals( uri.getQueryParameter( "mode" ) ) && uri.getQueryParameter( "oobCode" ) != null;
    }

    public Task<Void> sendSignInLinkToEmail( @NonNull String email, @NonNull ActionCodeSettings settings )
    {
        if (!settings.handleCodeInApp) throw new IllegalArgumentException( "An email sign-in link needs handleCodeInApp set to true" );
        return task( () -> mail( "signIn", email, settings ) );
    }

    public Task<Void> sendPasswordResetEmail( @NonNull String email, ActionCodeSettings settings )
    {
        return task( () -> {
            if (owner( "password", email( email ) ) == null) throw error( "ERROR_USER_NOT_FOUND", "There is no account with the email " + email + "." );
            return mail( "resetPassword", email, settings );
        } );
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail( @NonNull String email )
    {
        return task( () -> {
            List<String> methods = new ArrayList<String>();
            FirebaseUser user = owner( "password", email( email ) );
            if (user != null && user.password != null) methods.add( "password" );
            if (user != null && user.emailLink) methods.add( "emailLink" );
            return new SignInMethodQueryResult( methods );
        } );
    }

    //
    // The service's rules, shared with FirebaseUser
    //

    /** Checks the credential and answers who it names at its provider (the email for a password). */
    String key( AuthCredential credential ) throws Exception
    {
        switch (credential.method)
        {
            case "password":
                return email( credential.a );
            case "emailLink":
                if (!_codes.remove( Uri.parse( credential.b ).getQueryParameter( "oobCode" ), "signIn:" + credential.a ))
                    throw error( "ERROR_INVALID_ACTION_CODE", "The sign-in link is not one sent to " + credential.a + ", or was used already." );
                return credential.a;
            case "phone":
                String[] sent = PhoneAuthProvider.sent.get( credential.a );
                if (sent == null) throw error( "ERROR_INVALID_VERIFICATION_ID", "No SMS code was sent with this verification id." );
                if (!sent[1].equals( credential.b )) throw error( "ERROR_INVALID_VERIFICATION_CODE", "The SMS code is wrong." );
                return sent[0];
            default:
                if (credential.a == null || credential.a.isEmpty())
                    throw error( "ERROR_INVALID_CREDENTIAL", "The " + credential.provider + " credential holds no token." );
                return credential.a;
        }
    }

    FirebaseUser owner( String providerId, String key )
    {
        for (FirebaseUser user : _accounts)
        {
            if (key.equals( user.identity( providerId ) )) return user;
        }
        return null;
    }

    /** Links the checked credential (its key) to the user, which joins the accounts if new. */
    FirebaseUser link( FirebaseUser user, AuthCredential credential, String key ) throws Exception
    {
        String providerId = credential.provider;
        if (user.has( providerId ))
            throw error( "ERROR_PROVIDER_ALREADY_LINKED", "The user has a " + providerId + " account linked already." );
        FirebaseUser owner = owner( providerId, key );
        if (owner != null && owner != user)
            throw error( providerId.equals( "password" ) ? "ERROR_EMAIL_ALREADY_IN_USE" : "ERROR_CREDENTIAL_ALREADY_IN_USE",
                         "This " + providerId + " identity belongs to another account." );
        if (credential.method.equals( "password" )) user.password = password( credential.b );
        user.attach( providerId, key );
        if (!_accounts.contains( user )) _accounts.add( user );
        return check( user, credential );
    }

    /** The password must match; an email link marks the email verified. */
    static FirebaseUser check( FirebaseUser user, AuthCredential credential ) throws FirebaseAuthException
    {
        if (credential.method.equals( "password" ) && (user.password == null || !user.password.equals( credential.b )))
            throw error( "ERROR_WRONG_PASSWORD", "The password is wrong." );
        if (credential.method.equals( "emailLink" )) user.emailLink = user.emailVerified = true;
        return user;
    }

    private AuthResult signIn( FirebaseUser user )
    {
        _current = user;
        user.refresh();
        stateChanged();
        return RESULT;
    }

    private void stateChanged()
    {
        for (AuthStateListener listener : _stateListeners) tell( listener );
        tokenChanged();
    }

    void tokenChanged()
    {
        for (IdTokenListener listener : _tokenListeners) tell( listener );
    }

    /** A listener is called on the main looper, if it is still registered by then. */
    private void tell( AuthStateListener listener )
    {
        post( null, 0, () -> { if (_stateListeners.contains( listener )) listener.onAuthStateChanged( this ); } );
    }

    private void tell( IdTokenListener listener )
    {
        post( null, 0, () -> { if (_tokenListeners.contains( listener )) listener.onIdTokenChanged( this ); } );
    }

    /** Writes the emailed link to the log: the settings' URL with the mode and a one-time code. */
    Void mail( String mode, String email, ActionCodeSettings settings ) throws Exception
    {
        String code = code( mode + email( email ), 8 );
        _codes.put( code, mode + ":" + email );
        Uri.Builder link = Uri.parse( settings != null && settings.url != null ? settings.url : "https://localhost/" ).buildUpon()
                .appendQueryParameter( "mode", mode ).appendQueryParameter( "oobCode", code );
        if (settings != null && settings.androidPackageName != null)
            link.appendQueryParameter( "apn", settings.androidPackageName ).appendQueryParameter( "afl", String.valueOf( settings.androidInstallApp ) );
        if (settings != null && settings.androidMinimumVersion != null) link.appendQueryParameter( "amv", settings.androidMinimumVersion );
        if (settings != null && settings.iOSBundleId != null) link.appendQueryParameter( "ibi", settings.iOSBundleId );
        Log.i( TAG, mode + " link for " + email + ": " + link );
        return null;
    }

    static String email( String email ) throws FirebaseAuthException
    {
        if (email == null || !email.matches( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" )) throw error( "ERROR_INVALID_EMAIL", "The email address is badly formatted: " + email );
        return email;
    }

    static String password( String password ) throws FirebaseAuthException
    {
        if (password == null || password.length() < 6) throw error( "ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more." );
        return password;
    }

    static FirebaseAuthException error( String code, String message )
    {
        // Only FirebaseAuthInvalidCredentialsException and FirebaseAuthException are ever built.
        // Firebase throws FirebaseAuthInvalidUserException for ERROR_USER_NOT_FOUND,
        // FirebaseAuthUserCollisionException for ERROR_EMAIL_ALREADY_IN_USE and
        // ERROR_CREDENTIAL_ALREADY_IN_USE, and FirebaseAuthWeakPasswordException for
        // ERROR_WEAK_PASSWORD. Catch blocks for those subclasses therefore never run against this
        // stub, while getErrorCode still gives the same codes.
        return code.startsWith( "ERROR_INVALID" ) || code.equals( "ERROR_WRONG_PASSWORD" )
               ? new FirebaseAuthInvalidCredentialsException( code, message ) : new FirebaseAuthException( code, message );
    }

    /** A code of that many digits, from the seed and the count of codes and tokens issued so far. */
    static synchronized String code( String seed, int digits )
    {
        int bound = (int)Math.pow( 10, digits );
        return String.format( "%0" + digits + "d", Math.floorMod( (seed + ":" + ++_serial).hashCode(), bound ) );
    }

    /** An unsigned JWT naming the uid, new at each call. */
    static synchronized String token( String uid )
    {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"uid\":\"" + uid + "\",\"iat\":" + System.currentTimeMillis() / 1000 + ",\"n\":" + ++_serial + "}";
        return b64.encodeToString( "{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes( StandardCharsets.UTF_8 ) ) + "."
               + b64.encodeToString( payload.getBytes( StandardCharsets.UTF_8 ) ) + ".";
    }

    static <T> Task<T> task( Callable<T> job )
    {
        TaskCompletionSource<T> source = new TaskCompletionSource<T>();
        try
        {
            source.setResult( job.call() );
        }
        catch (Exception e)
        {
            source.setException( e );
        }
        return source.getTask();
    }

    /** Runs on the main looper after the delay, unless the activity given is destroyed by then. */
    static void post( Activity activity, long delayMillis, Runnable r )
    {
        new Handler( Looper.getMainLooper() ).postDelayed( () -> { if (activity == null || !activity.isDestroyed()) r.run(); }, delayMillis );
    }
}
