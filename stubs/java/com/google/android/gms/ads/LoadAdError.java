// Stand-in for Google Mobile Ads (AdMob): LoadAdError. Plain: the error every load reports.
package com.google.android.gms.ads;

public class LoadAdError {

    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
