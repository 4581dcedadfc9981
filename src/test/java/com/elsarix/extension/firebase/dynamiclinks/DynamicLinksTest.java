/*
 * Checks the dynamic links extension through the AIR host under Robolectric: building long links,
 * requesting short links, and delivering the link the app was opened with. Link parameters go in
 * as one JSON object wrapped under "@value". Short links and received links come back as events
 * read by code. An opening link is supplied by setting the host's intent and then moving the
 * activity state.
 */
package com.elsarix.extension.firebase.dynamiclinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.adobe.air.AndroidActivityWrapper.ActivityState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AirRuntime;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinksTest
{
    private final AirRuntime air = new AirRuntime( null );

    @Before
    public void create() throws Exception
    {
        air.create( "dl", DynamicLinksExtension.class.getName() );
    }

    @After
    public void close()
    {
        air.close();
    }

    private static Object params( String json ) throws Exception
    {
        // Same "@value" wrapper the extension expects for its parameter object.
        return AirRuntime.json( "{\"@value\":" + json + "}" );
    }

    @Test
    public void longLinkCarriesEveryParameterGroupAndNeedsADomain() throws Exception
    {
        // Each parameter group becomes query parameters of a long link on the domainUriPrefix
        // host. The target goes in as link, the Android package and minimum version as apn and
        // amv, and the iOS bundle id and version as ibi and imv. The campaign goes in as
        // utm_campaign, the campaign token as ct and the social title as st.
        Uri link = Uri.parse( (String)air.callValue( "dl", "createDynamicLink", params( "{\"url\":\"https://t.example/a?b=1\","
                + "\"domainUriPrefix\":\"https://t.page.link\",\"androidParameters\":{\"packageName\":\"t.app\",\"minimumVersion\":7},"
                + "\"iosParameters\":{\"bundleId\":\"t.ios\",\"minimumVersion\":\"1.2\"},\"googleAnalyticsParameters\":{\"campaign\":\"c\"},"
                + "\"itunesConnectAnalyticsParameters\":{\"campaignToken\":\"ct\"},\"socialMetaTagParameters\":{\"title\":\"T\"}}" ) ) );
        assertEquals( "t.page.link", link.getHost() );
        assertEquals( "https://t.example/a?b=1", link.getQueryParameter( "link" ) );
        assertEquals( "t.app", link.getQueryParameter( "apn" ) );
        assertEquals( "7", link.getQueryParameter( "amv" ) );
        assertEquals( "t.ios", link.getQueryParameter( "ibi" ) );
        assertEquals( "1.2", link.getQueryParameter( "imv" ) );
        assertEquals( "c", link.getQueryParameter( "utm_campaign" ) );
        assertEquals( "ct", link.getQueryParameter( "ct" ) );
        assertEquals( "T", link.getQueryParameter( "st" ) );

        // Without a domain the call answers null, and an error event mentions the domain.
        assertNull( air.call( "dl", "createDynamicLink", params( "{\"url\":\"https://t.example/nodomain\"}" ) ) );
        assertTrue( air.event( "error" ).contains( "domain" ) );
    }

    @Test
    public void shortLinkIsCreatedOnItsDomainOrFails() throws Exception
    {
        // The call answers true at once. The short link arrives in an event whose shortLink sits
        // on the given prefix and whose previewLink carries the target in its link parameter.
        assertEquals( true, air.callValue( "dl", "createShortDynamicLink", params( "{\"url\":\"https://t.example/s\",\"domainUriPrefix\":\"https://s.page.link\"}" ) ) );
        JSONObject created = new JSONObject( air.waitFor( "shortdynamiclink:created" ) );
        assertTrue( created.getString( "shortLink" ).startsWith( "https://s.page.link/" ) );
        assertEquals( "https://t.example/s", Uri.parse( created.getString( "previewLink" ) ).getQueryParameter( "link" ) );

        // A missing or empty url still answers true; the failure comes later as an error event
        // with the text "No link set".
        assertEquals( true, air.callValue( "dl", "createShortDynamicLink", params( "{\"domainUriPrefix\":\"https://s.page.link\"}" ) ) );
        assertEquals( "No link set", air.waitFor( "shortdynamiclink:error" ) );
        assertEquals( true, air.callValue( "dl", "createShortDynamicLink", params( "{\"url\":\"\",\"domainUriPrefix\":\"https://s.page.link\"}" ) ) );
        assertEquals( "No link set", air.waitFor( "shortdynamiclink:error" ) );
    }

    @Test
    public void linkTheAppWasOpenedWithIsReceivedOnStartAndResume() throws Exception
    {
        // This request names its domain with "domain" instead of domainUriPrefix. The short link
        // it creates becomes the app's opening intent.
        air.call( "dl", "createShortDynamicLink", params( "{\"url\":\"https://t.example/r\",\"domain\":\"r.page.link\",\"androidParameters\":{\"minimumVersion\":4}}" ) );
        air.intent( new JSONObject( air.waitFor( "shortdynamiclink:created" ) ).getString( "shortLink" ) );
        // Starting the activity delivers the link, with the Android minimum version reported as
        // minimumAppVersion.
        air.state( ActivityState.STARTED );
        JSONObject received = new JSONObject( air.waitFor( "dynamiclink:received" ) );
        assertEquals( "https://t.example/r", received.getString( "link" ) );
        assertEquals( 4, received.getInt( "minimumAppVersion" ) );
        // Resuming with the same intent delivers nothing new, so exactly one received event
        // exists.
        air.state( ActivityState.RESUMED );
        air.idle();
        assertEquals( 1, air.events().stream().filter( e -> e[0].equals( "dynamiclink:received" ) ).count() );

        // A new intent in long form, with the target URL-encoded in its link parameter, is
        // delivered decoded on resume.
        air.intent( "https://r.page.link/?link=https%3A%2F%2Ft.example%2Flong" );
        air.state( ActivityState.RESUMED );
        assertEquals( "https://t.example/long", new JSONObject( air.waitFor( "dynamiclink:received" ) ).getString( "link" ) );
    }

    @Test
    public void appOpenedWithoutADynamicLinkReceivesNothing() throws Exception
    {
        // A plain URL is not a dynamic link, so neither checkForDynamicLinks nor starting the
        // activity yields a received event.
        air.intent( "https://t.example/plain" );
        air.call( "dl", "checkForDynamicLinks" );
        air.state( ActivityState.STARTED );
        air.idle();
        assertNull( air.event( "dynamiclink:received" ) );
    }
}
