// Stand-in for Firebase Authentication (not served): an account of the sign-in service, with its
// password, linked providers (provider id -> the identity there) and current ID token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseUser extends UserInfo
{
    String password;
    boolean anonymous, emailLink;
    private String _token;
    private final Map<String, String> _providers = new LinkedHashMap<String, String>();

    FirebaseUser( String uid )
    {
        super( "firebase", uid != null ? uid : UUID.randomUUID().toString().replace( "-", "" ).substring( 0, 28 ), null, null );
    }

    public boolean isAnonymous()
    {
        return anonymous;
    }

    /**
     * Lists only the linked providers, unlike Firebase, whose list also holds a "firebase" entry
     * for the account itself.
     */
    public List<UserInfo> getProviderData()
    {
        List<UserInfo> data = new ArrayList<UserInfo>();
        for (Map.Entry<String, String> p : _providers.entrySet())
        {
            boolean mail = p.getKey().equals( "password" );
            UserInfo info = new UserInfo( p.getKey(), mail ? email : p.getValue(), mail ? email : null, p.getKey().equals( "phone" ) ? phoneNumber : null );
            info.emailVerified = mail && emailVerified;
            data.add( info );
        }
        return data;
    }

    boolean has( String providerId )
    {
        return _providers.containsKey( providerId );
    }

    /** Who this account is at the provider: the email for "password". */
    String identity( String providerId )
    {
        return providerId.equals( "password" ) ? email : _providers.get( providerId );
    }

    void attach( String providerId, String key )
    {
        _providers.put( providerId, key );
        if (providerId.equals( "password" )) email = key;
        if (providerId.equals( "phone" )) phoneNumber = key;
        anonymous = false;
    }

    void refresh()
    {
        _token = FirebaseAuth.token( uid );
    }

    private static FirebaseAuth auth()
    {
        return FirebaseAuth.getInstance();
    }

    public Task<Void> delete()
    {
        return FirebaseAuth.task( () -> {
            auth()._accounts.remove( this );
            if (auth().getCurrentUser() == this) auth().signOut();
            return null;
        } );
    }

    public Task<GetTokenResult> getIdToken( boolean forceRefresh )
    {
        return FirebaseAuth.task( () -> {
            // Without forceRefresh the token issued at sign-in is returned every time, as tokens
            // never expire here; Firebase renews an ID token once it is about an hour old.
            if (forceRefresh)
            {
                refresh();
                auth().tokenChanged();
            }
            return new GetTokenResult( _token );
        } );
    }

    public Task<AuthResult> linkWithCredential( AuthCredential credential )
    {
        return FirebaseAuth.task( () -> {
            auth().link( this, credential, auth().key( credential ) );
            return FirebaseAuth.RESULT;
        } );
    }

    public Task<Void> reauthenticate( AuthCredential credential )
    {
        return FirebaseAuth.task( () -> {
            if (!auth().key( credential ).equals( identity( credential.provider ) ))
                throw FirebaseAuth.error( "ERROR_USER_MISMATCH", "The credential is not this user's." );
            FirebaseAuth.check( this, credential );
            return null;
        } );
    }

    public Task<Void> sendEmailVerification()
    {
        return FirebaseAuth.task( () -> auth().mail( "verifyEmail", email, null ) );
    }

    public Task<AuthResult> unlink( String provider )
    {
        return FirebaseAuth.task( () -> {
            if (_providers.remove( provider ) == null)
                throw FirebaseAuth.error( "ERROR_NO_SUCH_PROVIDER", "No " + provider + " account is linked to this user." );
            if (provider.equals( "password" ))
            {
                password = null;
                emailLink = false;
            }
            if (provider.equals( "phone" )) phoneNumber = null;
            return FirebaseAuth.RESULT;
        } );
    }

    public Task<Void> updateEmail( String newEmail )
    {
        // No recent sign-in is asked for here, nor by delete or updatePassword, unlike Firebase,
        // which fails these with ERROR_REQUIRES_RECENT_LOGIN when the last sign-in is too old.
        return FirebaseAuth.task( () -> {
            FirebaseUser owner = auth().owner( "password", FirebaseAuth.email( newEmail ) );
            if (owner != null && owner != this)
                throw FirebaseAuth.error( "ERROR_EMAIL_ALREADY_IN_USE", "The email address is already used by another account." );
            email = newEmail;
            emailVerified = false;
            return null;
        } );
    }

    public Task<Void> updatePassword( String newPassword )
    {
        return FirebaseAuth.task( () -> {
            password = FirebaseAuth.password( newPassword );
            return null;
        } );
    }

    public Task<Void> updateProfile( UserProfileChangeRequest request )
    {
        return FirebaseAuth.task( () -> {
            if (request.nameSet) displayName = request.displayName;
            if (request.photoSet) photoUrl = request.photoUri;
            return null;
        } );
    }
}
