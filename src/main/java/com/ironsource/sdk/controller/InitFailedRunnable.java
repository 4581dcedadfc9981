/*
 * Delivers an init-failure message for a single ad unit type. Rewarded video, interstitial and
 * banner failures go to a listener looked up from the owner. Offerwall and offerwall credits
 * failures go to the owner's P callbacks. Any other type is ignored.
 */
package com.ironsource.sdk.controller;

import android.text.TextUtils;
import android.util.Log;

/**
 * Reports a failed ad product initialization to the listener of the matching product type.
 */
final class InitFailedRunnable implements Runnable {
    private w owner;
    private com.ironsource.sdk.g.d.e adUnit;
    private com.ironsource.sdk.g.c adProduct;
    private String errorMessage;


    InitFailedRunnable(w owner, com.ironsource.sdk.g.d.e adUnit, com.ironsource.sdk.g.c adProduct, String errorMessage) {
        this.owner = owner;
        this.adUnit = adUnit;
        this.adProduct = adProduct;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        if (com.ironsource.sdk.g.d.e.RewardedVideo == this.adUnit || com.ironsource.sdk.g.d.e.Interstitial == this.adUnit
                || com.ironsource.sdk.g.d.e.Banner == this.adUnit) {
            // The three listener-based types need a product with a non-empty b value; without it
            // nothing is logged or reported.
            if (this.adProduct != null && !TextUtils.isEmpty(this.adProduct.b)) {
                com.ironsource.sdk.j.a.a adUnitListener = w.access$47600(this.owner, this.adUnit);

                Log.d(owner.a_3, "onAdProductInitFailed (message:" + errorMessage + ")(" + adUnit + ")");

                // The lookup may return no listener for the type, in which case only the log line
                // is written.
                if (adUnitListener != null) {
                    adUnitListener.a(this.adUnit, this.adProduct.b, this.errorMessage);
                }
            }

        } else if (com.ironsource.sdk.g.d.e.OfferWall == this.adUnit) {
            this.owner.P.onOfferwallInitFail(this.errorMessage);

        } else if (com.ironsource.sdk.g.d.e.OfferWallCredits == this.adUnit) {
            this.owner.P.onGetOWCreditsFailed(this.errorMessage);
        }
    }
}
