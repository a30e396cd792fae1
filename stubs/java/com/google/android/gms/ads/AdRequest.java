// Stand-in for Google Mobile Ads (AdMob): AdRequest. Plain: a request carries nothing, no ad ever fills.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
