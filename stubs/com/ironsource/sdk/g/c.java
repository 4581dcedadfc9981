// Stand-in for the ad SDK classes that InitFailedRunnable names (the SDK is not rebuilt here).
// An ad product; b is its name.
package com.ironsource.sdk.g;

public class c
{
    public String b;

    public c( String b )
    {
        this.b = b;
    }
}
