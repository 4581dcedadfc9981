// Stand-in for the ad SDK classes that InitFailedRunnable names (the SDK is not rebuilt here).
// The SDK's controller: its log tag a_3, the offerwall listener P, and the listeners of the other
// ad units, which the host registers with setAdUnitListener and access$47600 looks up.
package com.ironsource.sdk.controller;

import com.ironsource.sdk.g.d.e;
import com.ironsource.sdk.j.a.a;

import java.util.EnumMap;
import java.util.Map;

public class w
{
    public interface OfferwallListener
    {
        void onOfferwallInitFail( String message );

        void onGetOWCreditsFailed( String message );
    }

    public String a_3 = "AdsController";
    public OfferwallListener P;
    private final Map<e, a> _listeners = new EnumMap<e, a>( e.class );

    public w( OfferwallListener offerwallListener )
    {
        P = offerwallListener;
    }

    public void setAdUnitListener( e adUnit, a listener )
    {
        _listeners.put( adUnit, listener );
    }

    static a access$47600( w controller, e adUnit )
    {
        return controller._listeners.get( adUnit );
    }
}
