/*
 * Stand-in for the ad service's listener interface, written for this program from its callers:
 * the ad service itself is not part of this program.
 */
package com.google.ads;

public interface AdViewListener {
    void onStartFetchAd();

    void onFinishFetchAd();

    void onClickAd();

    void onAdFetchFailure();
}
