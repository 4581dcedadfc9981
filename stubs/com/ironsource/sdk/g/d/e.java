// Stand-in for the ad SDK classes that InitFailedRunnable names (the SDK is not rebuilt here).
// The ad unit kinds.
package com.ironsource.sdk.g.d;

public enum e
{
    RewardedVideo, Interstitial, Banner, OfferWall, OfferWallCredits
}
