// Stand-in for Google Mobile Ads (AdMob): FullScreenContentCallback. Plain: never called, as no
// full-screen ad ever loads.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
