/*
 * Static helpers that convert between AIR FREObjects and Firebase Auth types, and hold no state.
 * Incoming objects become an AuthCredential chosen by providerId, an OAuthProvider with optional
 * scopes and custom parameters, or ActionCodeSettings. A FirebaseUser goes the other way, into a
 * JSONObject for sending back to ActionScript. Optional properties are read as null or false when
 * absent, so callers can pass partially filled objects.
 */
package com.elsarix.extension.firebase.auth;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GithubAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUtils
{

    /**
     * Picks the Firebase provider by providerId and reads only that provider's fields. Each field
     * is null when its property is missing. providerId itself is read without a null check, so it
     * must be present. An unrecognised providerId such as "apple.com" matches no branch, and null
     * is returned.
     */
    public static AuthCredential authCredentialFromFREObject( FREObject credential ) throws Exception
    {
        String providerId = credential.getProperty( "providerId" ).getAsString();
        AuthCredential cred = null;

        if ( providerId.equals( "password" ) )
        {
            String email        = credential.getProperty( "email" ) == null     ? null : credential.getProperty( "email" ).getAsString();
            String password     = credential.getProperty( "password" ) == null  ? null : credential.getProperty( "password" ).getAsString();
            String emailLink    = credential.getProperty( "emailLink" ) == null ? null : credential.getProperty( "emailLink" ).getAsString();

            // A non-empty emailLink selects a link credential. An empty or missing one falls back
            // to email and password, so emailLink "" with password "abc" gives a password
            // credential.
            if ( emailLink != null && emailLink.length() > 0 )
            {
                cred = EmailAuthProvider.getCredentialWithLink( email, emailLink );
            }
            else
            {
                cred = EmailAuthProvider.getCredential( email, password );
            }

        }
        else if ( providerId.equals( "google.com" ) )
        {
            String idToken      = credential.getProperty( "idToken" ) == null ? null     : credential.getProperty( "idToken" ).getAsString();
            String accessToken  = credential.getProperty( "accessToken" ) == null ? null : credential.getProperty( "accessToken" ).getAsString();

            // Empty strings become null before the call. For example, idToken "" with accessToken
            // "xyz" is passed as (null, "xyz").
            cred = GoogleAuthProvider.getCredential( ( idToken != null && idToken.length() == 0 ? null : idToken ),
                                                     ( accessToken != null && accessToken.length() == 0 ? null : accessToken )  );

        }
        else if ( providerId.equals( "facebook.com" ) )
        {
            String accessToken  = credential.getProperty( "accessToken" ) == null ? null : credential.getProperty( "accessToken" ).getAsString();

            cred = FacebookAuthProvider.getCredential( accessToken );

        }
        else if ( providerId.equals( "twitter.com" ) )
        {
            // Twitter reads the "token" and "secret" properties, not "accessToken".
            String accessToken    = credential.getProperty( "token" ) == null     ? null : credential.getProperty( "token" ).getAsString();
            String secret         = credential.getProperty( "secret" ) == null    ? null : credential.getProperty( "secret" ).getAsString();

            cred = TwitterAuthProvider.getCredential( accessToken, secret );

        }
        else if ( providerId.equals( "github.com" ) )
        {
            // GitHub also reads "token", unlike Facebook's "accessToken".
            String accessToken  = credential.getProperty( "token" ) == null     ? null : credential.getProperty( "token" ).getAsString();

            cred = GithubAuthProvider.getCredential( accessToken );

        }
        else if ( providerId.equals( "phone" ) )
        {
            String verificationId   = credential.getProperty( "verificationId" ) == null    ? null : credential.getProperty( "verificationId" ).getAsString();
            String smsCode          = credential.getProperty( "smsCode" ) == null           ? null : credential.getProperty( "smsCode" ).getAsString();

            cred = PhoneAuthProvider.getCredential( verificationId, smsCode );

        }

        return cred;
    }


    /**
     * Only providerId is required. Scopes and custom parameters are each read in their own try
     * block. A missing or malformed one is printed and skipped, and the provider is still built.
     */
    public static OAuthProvider oAuthProviderFromFREObject( FREObject provider ) throws Exception
    {
        OAuthProvider.Builder builder = OAuthProvider.newBuilder( provider.getProperty( "providerId" ).getAsString() );

        try
        {
            ArrayList<String> scopes = new ArrayList<String>();

            FREArray scopedList = (FREArray)provider.getProperty( "scopes" );
            // getLength is re-read on every pass of the loop.
            for ( long s = 0; s < scopedList.getLength(); s++ )
            {
                String scope = scopedList.getObjectAt( s ).getAsString();
                scopes.add( scope );
            }

            // Scopes are set only after the whole array is read, so a failure on any element
            // leaves no scopes set.
            builder.setScopes( scopes );
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            // customParametersJSON must be a JSON object string. Keys are added one at a time, so
            // a failure partway through keeps the keys already added.
            String customParametersJSON = provider.getProperty( "customParametersJSON" ).getAsString();
            JSONObject customParameters = new JSONObject( customParametersJSON );
            Iterator<String> keys = customParameters.keys();
            while ( keys.hasNext() )
            {
                String key = keys.next();
                builder.addCustomParameter( key, customParameters.getString( key ) );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return builder.build();
    }

    /**
     * Builds the settings from url, handleCodeInApp, iOSBundleId, androidPackageName,
     * androidInstallApp and androidMinimumVersion; a null object gives null.
     */
    public static ActionCodeSettings actionCodeSettingsFromFREObject( FREObject settings ) throws Exception
    {
        // Returning null here lets callers pass an absent settings object straight through.
        if ( settings == null ) return null;

        String url              = settings.getProperty( "url" ) == null                     ? null : settings.getProperty( "url" ).getAsString();
        String iOSBundleId      = settings.getProperty( "iOSBundleId" ) == null             ? null : settings.getProperty( "iOSBundleId" ).getAsString();
        String packageName      = settings.getProperty( "androidPackageName" ) == null      ? null : settings.getProperty( "androidPackageName" ).getAsString();
        String minimumVersion   = settings.getProperty( "androidMinimumVersion" ) == null   ? null : settings.getProperty( "androidMinimumVersion" ).getAsString();
        // Both flags default to false when their property is absent.
        boolean handleCodeInApp = settings.getProperty( "handleCodeInApp" ) != null && settings.getProperty( "handleCodeInApp" ).getAsBool();
        boolean installApp      = settings.getProperty( "androidInstallApp" ) != null && settings.getProperty( "androidInstallApp" ).getAsBool();

        ActionCodeSettings.Builder builder = ActionCodeSettings.newBuilder()
                .setUrl( url )
                .setHandleCodeInApp( handleCodeInApp );
        if ( iOSBundleId != null ) builder.setIOSBundleId( iOSBundleId );
        // The install flag and minimum version are applied only together with a package name.
        // minimumVersion may still be null here.
        if ( packageName != null ) builder.setAndroidPackageName( packageName, installApp, minimumVersion );
        return builder.build();
    }

    /**
     * Builds the user JSON from the uid, profile fields and one entry per linked provider. With
     * org.json, putting a null email or displayName removes that key, so those keys are omitted
     * when null, just as the explicit checks below do. The photo URL is stored as a string.
     */
    public static JSONObject userToJSONObject( FirebaseUser object ) throws JSONException
    {
        JSONObject user = new JSONObject();
        user.put( "identifier",     object.getUid() );
        user.put( "email",          object.getEmail() );
        user.put( "displayName",          object.getDisplayName() );
        if ( object.getPhotoUrl() != null )    user.put( "photoUrl",    object.getPhotoUrl().toString() );
        if ( object.getPhoneNumber() != null ) user.put( "phoneNumber",    object.getPhoneNumber() );

        JSONArray jsonProviders = new JSONArray();
        for ( UserInfo p : object.getProviderData() )
        {
            JSONObject jsonProvider = new JSONObject();
            jsonProvider.put( "providerId",         p.getProviderId() );
            jsonProvider.put( "identifier",     p.getUid() );
            // isEmailVerified is always written for every provider, unlike the optional string
            // fields below.
            jsonProvider.put( "isEmailVerified",    p.isEmailVerified() );
            if ( p.getDisplayName() != null ) jsonProvider.put( "displayName", p.getDisplayName() );
            if ( p.getEmail() != null ) jsonProvider.put( "email", p.getEmail() );
            if ( p.getPhoneNumber() != null ) jsonProvider.put( "phoneNumber", p.getPhoneNumber() );
            if ( p.getPhotoUrl() != null )    jsonProvider.put( "photoUrl",    p.getPhotoUrl().toString() );
            jsonProviders.put( jsonProvider );
        }
        // "providers" is always present, and is an empty array when the user has no provider data.
        user.put( "providers", jsonProviders );

        return user;
    }

}
