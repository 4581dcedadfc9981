// Stand-in for the ad SDK classes that InitFailedRunnable names (the SDK is not rebuilt here).
// The listener of an ad unit: a(unit, product name, message) reports a failed initialization.
package com.ironsource.sdk.j.a;

import com.ironsource.sdk.g.d.e;

public interface a
{
    void a( e adUnit, String productName, String message );
}
