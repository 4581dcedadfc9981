/*
 * Runs the auth extension end to end on Robolectric through the AirRuntime host. Each test creates
 * an "auth" context, calls its functions by name and waits for the events they dispatch, whose
 * payloads are JSON strings. Asynchronous functions answer true when a request starts, and when()
 * pairs that call with its completion event. Emailed links and SMS codes are read back from the
 * Android log captured by ShadowLog. setUp signs out first, so every test begins with no user.
 */
package com.elsarix.extension.firebase.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import host.AirRuntime;

/** Each job through AuthExtension, AuthContext and its functions; each test uses its own emails. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest
{
    /**
     * A fresh host for each test; tearDown closes it so no context outlives its test.
     */
    private AirRuntime rt;

    @Before
    public void setUp() throws Exception
    {
        rt = new AirRuntime( null );
        rt.create( "auth", AuthExtension.class.getName() );
        // Signing out and then idling lets the sign-out's events settle, so tests that count
        // events or check isSignedIn start from a signed-out state.
        call( "signOut" );
        rt.idle();
    }

    @After
    public void tearDown()
    {
        rt.close();
    }

    private Object call( String function, Object... args ) throws Exception
    {
        // Synchronous call that answers the function's return value as a Java object, for example
        // a Boolean for isSignedIn or a JSON string for getCurrentUser.
        return rt.callValue( "auth", function, args );
    }

    /** Calls a function that starts a request, and answers the payload of its event. */
    private JSONObject when( String event, String function, Object... args ) throws Exception
    {
        // A request function answers true at once. Anything else fails the assertion before
        // waitFor is reached, so a refused request does not wait for an event.
        assertEquals( true, call( function, args ) );
        return new JSONObject( rt.waitFor( event ) );
    }

    private static String errorCode( JSONObject payload ) throws Exception
    {
        // Checked first so that a successful payload fails with a clear assertion rather than a
        // missing-key exception from getJSONObject.
        assertFalse( payload.getBoolean( "success" ) );
        return payload.getJSONObject( "error" ).getString( "errorCode" );
    }

    private void signUp( String email ) throws Exception
    {
        // Every account gets the password secret1, which later sign-in and reauthenticate steps
        // rely on.
        assertTrue( when( "auth:createUserWithEmailAndPassword:complete", "createUserWithEmailAndPassword", email, "secret1" ).getBoolean( "success" ) );
    }

    private JSONObject user() throws Exception
    {
        // getCurrentUser answers a JSON string while a user is signed in and null after sign-out,
        // so this helper is only meaningful with a user present.
        return new JSONObject( (String)call( "getCurrentUser" ) );
    }

    private JSONObject provider() throws Exception
    {
        // Takes the first linked provider. Anonymous users have none, so getJSONObject(0) throws
        // for them.
        return user().getJSONArray( "providers" ).getJSONObject( 0 );
    }

    private static String lastLog( String tag )
    {
        // Newest message logged under the tag; with nothing logged, get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( tag );
        return logs.get( logs.size() - 1 ).msg;
    }

    @Test
    public void supportVersionImplementation() throws Exception
    {
        assertEquals( true, call( "isSupported" ) );
        assertEquals( AuthContext.VERSION, call( "version" ) );
        assertEquals( "Android", call( "implementation" ) );
    }

    @Test
    public void createAccount() throws Exception
    {
        signUp( "create@t.example" );
        assertEquals( "create@t.example", user().getString( "email" ) );
        assertEquals( "password", provider().getString( "providerId" ) );
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception
    {
        signUp( "signin@t.example" );
        call( "signOut" );
        // A wrong password yields ERROR_WRONG_PASSWORD in the failure payload, and the same
        // account then signs in with the right one.
        assertEquals( "ERROR_WRONG_PASSWORD", errorCode( when( "auth:signInWithEmailAndPassword:complete", "signInWithEmailAndPassword", "signin@t.example", "wrong1" ) ) );
        assertTrue( when( "auth:signInWithEmailAndPassword:complete", "signInWithEmailAndPassword", "signin@t.example", "secret1" ).getBoolean( "success" ) );
        assertEquals( "signin@t.example", user().getString( "email" ) );
    }

    @Test
    public void signedInStateCurrentUserAndSignOut() throws Exception
    {
        // rt.events() keeps every event recorded so far, so only events after this index belong to
        // signUp. The auth-state change must come before user:signin.
        int before = rt.events().size();
        signUp( "state@t.example" );
        List<String[]> events = rt.events().subList( before, rt.events().size() );
        assertEquals( "auth:authstate:changed", events.get( 0 )[0] );
        assertEquals( "user:signin", events.get( 1 )[0] );
        assertEquals( true, call( "isSignedIn" ) );
        assertEquals( true, call( "signOut" ) );
        // signOut answers true at once; user:signout follows with an empty payload, after which
        // getCurrentUser answers null.
        assertEquals( "", rt.waitFor( "user:signout" ) );
        assertEquals( false, call( "isSignedIn" ) );
        assertNull( call( "getCurrentUser" ) );
    }

    @Test
    public void passwordResetEmail() throws Exception
    {
        signUp( "reset@t.example" );
        // The null second argument sends without action settings. The reset link shows up in the
        // FirebaseAuth log, which is what the prefix check reads.
        assertTrue( when( "auth:sendPasswordResetEmail:complete", "sendPasswordResetEmail", "reset@t.example", null ).getBoolean( "success" ) );
        assertTrue( lastLog( "FirebaseAuth" ).startsWith( "resetPassword link for reset@t.example: " ) );
        // An address without an account fails with ERROR_USER_NOT_FOUND in the completion payload.
        assertEquals( "ERROR_USER_NOT_FOUND", errorCode( when( "auth:sendPasswordResetEmail:complete", "sendPasswordResetEmail", "nobody@t.example", null ) ) );
    }

    @Test
    public void emailLinkSignIn() throws Exception
    {
        // Settings are written as relaxed JSON with single quotes. handleCodeInApp must be true,
        // as emailLinkNeedsCodeInAppAndALink shows.
        Object settings = AirRuntime.json( "{url: 'https://app.example/finish', handleCodeInApp: true, androidPackageName: 'com.example'}" );
        assertTrue( when( "auth:sendSignInLinkToEmail:complete", "sendSignInLinkToEmail", "link@t.example", settings ).getBoolean( "success" ) );
        // The link is everything after the first ": " in the log line; for example, a line ending
        // "link for x: L" yields L.
        String log = lastLog( "FirebaseAuth" ), link = log.substring( log.indexOf( ": " ) + 2 );
        // The link itself is the failure message, so a malformed link is shown when the check
        // fails.
        assertTrue( link, link.startsWith( "https://app.example/finish?" ) && link.contains( "apn=com.example" ) );
        assertEquals( true, call( "isSignInWithEmailLink", link ) );
        // A link is bound to the address it was sent to: another address gets
        // ERROR_INVALID_ACTION_CODE, while the right one signs in with a verified email.
        assertEquals( "ERROR_INVALID_ACTION_CODE", errorCode( when( "auth:signInWithEmailLink:complete", "signInWithEmailLink", "other@t.example", link ) ) );
        assertTrue( when( "auth:signInWithEmailLink:complete", "signInWithEmailLink", "link@t.example", link ).getBoolean( "success" ) );
        assertTrue( provider().getBoolean( "isEmailVerified" ) );
    }

    @Test
    public void emailLinkNeedsCodeInAppAndALink() throws Exception
    {
        // Without handleCodeInApp the send is refused at once with false. A plain URL is likewise
        // refused by both link checks, and idling then shows that no completion event was
        // dispatched.
        assertEquals( false, call( "sendSignInLinkToEmail", "nolink@t.example", AirRuntime.json( "{url: 'https://app.example/finish'}" ) ) );
        assertEquals( false, call( "isSignInWithEmailLink", "https://app.example/finish" ) );
        assertEquals( false, call( "signInWithEmailLink", "nolink@t.example", "https://app.example/finish" ) );
        rt.idle();
        assertNull( rt.event( "auth:signInWithEmailLink:complete" ) );
    }

    @Test
    public void signInMethodsForEmail() throws Exception
    {
        signUp( "methods@t.example" );
        JSONObject result = when( "auth:fetchSignInMethodsForEmail:complete", "fetchSignInMethodsForEmail", "methods@t.example" );
        // The methods array is compared as serialised JSON, so both order and exact spelling
        // matter.
        assertEquals( "[\"password\"]", result.getJSONArray( "methods" ).toString() );
    }

    @Test
    public void anonymousSignIn() throws Exception
    {
        assertTrue( when( "auth:signInAnonymously:complete", "signInAnonymously" ).getBoolean( "success" ) );
        assertEquals( true, call( "isSignedIn" ) );
        assertEquals( 0, user().getJSONArray( "providers" ).length() );
    }

    @Test
    public void signInWithCredentialOfEachProvider() throws Exception
    {
        signUp( "cred@t.example" );
        // One credential per provider, signed into in turn; each sign-in must report that provider
        // as the first one.
        String[] credentials = {
                "{providerId: 'password', email: 'cred@t.example', password: 'secret1'}",
                "{providerId: 'google.com', idToken: '', accessToken: 'cred-google'}",
                "{providerId: 'facebook.com', accessToken: 'cred-facebook'}",
                "{providerId: 'twitter.com', token: 'cred-twitter', secret: 's'}",
                "{providerId: 'github.com', token: 'cred-github'}" };
        for (String credential : credentials)
        {
            JSONObject c = new JSONObject( credential );
            assertTrue( credential, when( "auth:signInWithCredential:complete", "signInWithCredential", c ).getBoolean( "success" ) );
            assertEquals( c.getString( "providerId" ), provider().getString( "providerId" ) );
            // For non-email credentials the provider identifier must be the token value: "cred-"
            // plus the provider id without ".com". For example, google.com gives cred-google, the
            // accessToken above.
            if (!c.has( "email" )) assertEquals( "cred-" + c.getString( "providerId" ).replace( ".com", "" ), provider().getString( "identifier" ) );
        }
    }

    @Test
    public void phoneVerificationAndSignIn() throws Exception
    {
        // A number without a leading + fails through the verifyPhoneNumber:failed event with
        // ERROR_INVALID_PHONE_NUMBER. The + form reaches codeSent and answers a verificationId.
        assertEquals( "ERROR_INVALID_PHONE_NUMBER", errorCode( when( "auth:verifyPhoneNumber:failed", "verifyPhoneNumber", "5551234", 30 ) ) );
        String id = when( "auth:verifyPhoneNumber:codeSent", "verifyPhoneNumber", "+15551234", 30 ).getString( "verificationId" );
        // Replaces the whole log line with the captured digits. A line not in that form is left
        // unchanged and passed on as the code.
        String sms = lastLog( "PhoneAuthProvider" ).replaceAll( "SMS code (\\d+) sent to \\+15551234", "$1" );
        JSONObject credential = new JSONObject().put( "providerId", "phone" ).put( "verificationId", id ).put( "smsCode", sms );
        assertTrue( when( "auth:signInWithCredential:complete", "signInWithCredential", credential ).getBoolean( "success" ) );
        assertEquals( "+15551234", user().getString( "phoneNumber" ) );
    }

    @Test
    public void customTokenSignIn() throws Exception
    {
        // Builds an unsigned JWT: URL-safe, unpadded Base64 of a header with alg none and of a
        // payload with the uid, then an empty signature after the last dot. The uid becomes the
        // user identifier.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString( "{\"alg\":\"none\"}".getBytes( StandardCharsets.UTF_8 ) ) + "."
                       + b64.encodeToString( "{\"uid\":\"custom-test-uid\"}".getBytes( StandardCharsets.UTF_8 ) ) + ".";
        assertTrue( when( "auth:signInWithCustomToken:complete", "signInWithCustomToken", token ).getBoolean( "success" ) );
        assertEquals( "custom-test-uid", user().getString( "identifier" ) );
    }

    @Test
    public void providerSignIn() throws Exception
    {
        // customParametersJSON is a JSON string inside the provider object, and its login_hint
        // turns up as the provider identifier checked below.
        Object provider = AirRuntime.json( "{providerId: 'yahoo.com', scopes: ['openid'], customParametersJSON: '{\"login_hint\":\"p@t.example\"}'}" );
        assertTrue( when( "auth:signInWithProvider:complete", "startSignInWithProvider", provider ).getBoolean( "success" ) );
        assertEquals( "yahoo.com", provider().getString( "providerId" ) );
        assertEquals( "p@t.example", provider().getString( "identifier" ) );
    }

    @Test
    public void userIsAnonymousAndIdToken() throws Exception
    {
        signUp( "token@t.example" );
        assertEquals( false, call( "user_isAnonymous" ) );
        // Two tokens without a forced refresh must match, and a forced refresh must produce a
        // different one.
        String token = when( "user:getToken:complete", "user_getToken", false ).getString( "data" );
        assertEquals( token, when( "user:getToken:complete", "user_getToken", false ).getString( "data" ) );
        assertNotEquals( token, when( "user:getToken:complete", "user_getToken", true ).getString( "data" ) );
    }

    @Test
    public void userUpdateEmailPasswordProfile() throws Exception
    {
        signUp( "update@t.example" );
        // Profile, email and password are changed in turn. Signing back in with the new email and
        // password then shows that both updates were kept.
        assertTrue( when( "user:updateProfile:complete", "user_updateProfile", "Ada", "https://app.example/ada.png" ).getBoolean( "success" ) );
        assertTrue( when( "user:updateEmail:complete", "user_updateEmail", "update2@t.example" ).getBoolean( "success" ) );
        assertTrue( when( "user:updatePassword:complete", "user_updatePassword", "secret2" ).getBoolean( "success" ) );
        JSONObject user = user();
        assertEquals( "Ada", user.getString( "displayName" ) );
        assertEquals( "https://app.example/ada.png", user.getString( "photoUrl" ) );
        call( "signOut" );
        assertTrue( when( "auth:signInWithEmailAndPassword:complete", "signInWithEmailAndPassword", "update2@t.example", "secret2" ).getBoolean( "success" ) );
    }

    @Test
    public void userEmailVerification() throws Exception
    {
        signUp( "verify@t.example" );
        assertTrue( when( "user:sendEmailVerification:complete", "user_sendEmailVerification" ).getBoolean( "success" ) );
        // The verification link goes to the FirebaseAuth log, addressed to the signed-up email.
        assertTrue( lastLog( "FirebaseAuth" ).startsWith( "verifyEmail link for verify@t.example: " ) );
    }

    @Test
    public void userDelete() throws Exception
    {
        signUp( "delete@t.example" );
        assertTrue( when( "user:deleteUser:complete", "user_deleteUser" ).getBoolean( "success" ) );
        // Deleting signs the user out and removes the account, so the old password now fails with
        // ERROR_USER_NOT_FOUND.
        assertEquals( false, call( "isSignedIn" ) );
        assertEquals( "ERROR_USER_NOT_FOUND", errorCode( when( "auth:signInWithEmailAndPassword:complete", "signInWithEmailAndPassword", "delete@t.example", "secret1" ) ) );
    }

    @Test
    public void userReauthenticate() throws Exception
    {
        signUp( "reauth@t.example" );
        Object right = AirRuntime.json( "{providerId: 'password', email: 'reauth@t.example', password: 'secret1'}" );
        Object wrong = AirRuntime.json( "{providerId: 'password', email: 'reauth@t.example', password: 'secret2'}" );
        assertTrue( when( "user:reauthenticate:complete", "user_reauthenticate", right ).getBoolean( "success" ) );
        // Reauthentication checks the password: the right one succeeds and the wrong one fails
        // with ERROR_WRONG_PASSWORD.
        assertEquals( "ERROR_WRONG_PASSWORD", errorCode( when( "user:reauthenticate:complete", "user_reauthenticate", wrong ) ) );
    }

    @Test
    public void userLinkAndUnlink() throws Exception
    {
        // The anonymous sign-in's payload is not checked; linking below turns the anonymous user
        // into a github.com user.
        when( "auth:signInAnonymously:complete", "signInAnonymously" );
        assertTrue( when( "user:linkWithCredential:complete", "user_linkWithCredential", AirRuntime.json( "{providerId: 'github.com', token: 'link-github'}" ) ).getBoolean( "success" ) );
        assertEquals( false, call( "user_isAnonymous" ) );
        assertEquals( "github.com", provider().getString( "providerId" ) );
        // Unlinking removes the provider, so a second unlink of the same provider fails with
        // ERROR_NO_SUCH_PROVIDER.
        assertTrue( when( "user:unlink:complete", "user_unlink", "github.com" ).getBoolean( "success" ) );
        assertEquals( 0, user().getJSONArray( "providers" ).length() );
        assertEquals( "ERROR_NO_SUCH_PROVIDER", errorCode( when( "user:unlink:complete", "user_unlink", "github.com" ) ) );
    }

    @Test
    public void userFunctionsNeedASignedInUser() throws Exception
    {
        // setUp left no user, so these answer false at once instead of starting requests.
        assertEquals( false, call( "user_getToken", true ) );
        assertEquals( false, call( "user_updateEmail", "nouser@t.example" ) );
        assertEquals( false, call( "user_unlink", "github.com" ) );
    }

    @Test
    public void unknownCredentialProviderIsReportedAsAnError() throws Exception
    {
        // An unrecognised providerId makes the call answer null and dispatch an error event,
        // unlike refused requests, which answer false.
        assertNull( call( "signInWithCredential", AirRuntime.json( "{providerId: 'example.com', token: 't'}" ) ) );
        assertNotNull( rt.event( "error" ) );
    }
}
