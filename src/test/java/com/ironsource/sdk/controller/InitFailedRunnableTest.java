/*
 * Checks where InitFailedRunnable routes a failure: each run gets a w, an e value, a c built from
 * a name, and a message. The helper installs one OfferwallListener and one ad-unit listener per e
 * given, each adding a line to heard. Logs are read through ShadowLog under the tag in
 * controller.a_3.
 */
package com.ironsource.sdk.controller;

import static org.junit.Assert.assertEquals;

import com.ironsource.sdk.g.c;
import com.ironsource.sdk.g.d.e;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitFailedRunnableTest
{
    /**
     * All listeners share this list, so the assertions also check the order of calls across them.
     */
    private final List<String> heard = new ArrayList<String>();

    private w controller( e... withListener )
    {
        w controller = new w( new w.OfferwallListener()
        {
            @Override
            public void onOfferwallInitFail( String message )
            {
                heard.add( "offerwall " + message );
            }

            @Override
            public void onGetOWCreditsFailed( String message )
            {
                heard.add( "credits " + message );
            }
        } );
        for (e unit : withListener)
        {
            controller.setAdUnitListener( unit, ( adUnit, name, message ) -> heard.add( adUnit + " " + name + " " + message ) );
        }
        return controller;
    }

    @Test
    public void eachUnitReachesItsListener()
    {
        w controller = controller( e.RewardedVideo, e.Interstitial, e.Banner );
        for (e unit : e.values())
        {
            // Naming each c "p-" plus the value lets every expected line be traced to its run.
            new InitFailedRunnable( controller, unit, new c( "p-" + unit ), "failed" ).run();
        }
        // The three values with a listener report in loop order; all the other values together
        // must yield just the offerwall line, then the credits line.
        assertEquals( List.of( "RewardedVideo p-RewardedVideo failed", "Interstitial p-Interstitial failed",
                               "Banner p-Banner failed", "offerwall failed", "credits failed" ), heard );
    }

    @Test
    public void noProductOrNameReachesNoListener()
    {
        w controller = controller( e.Banner );
        // A null c, or one with an empty name, reaches no listener and writes no log line.
        new InitFailedRunnable( controller, e.Banner, null, "failed" ).run();
        new InitFailedRunnable( controller, e.Banner, new c( "" ), "failed" ).run();
        assertEquals( List.of(), heard );
        assertEquals( 0, ShadowLog.getLogsForTag( controller.a_3 ).size() );
    }

    @Test
    public void unitWithoutListenerStillLogs()
    {
        w controller = controller();
        // With no listener set for this value, the run still writes its log line.
        new InitFailedRunnable( controller, e.Interstitial, new c( "p" ), "no fill" ).run();
        assertEquals( List.of(), heard );
        assertEquals( "onAdProductInitFailed (message:no fill)(Interstitial)", ShadowLog.getLogsForTag( controller.a_3 ).get( 0 ).msg );
    }
}
