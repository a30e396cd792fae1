// Stand-in for Google Mobile Ads (AdMob): AdSize. Plain: no banner is ever shown, so the size is not kept.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(0, 0);

    /** Width and height in dp; AppPrefs.getAdSize builds the banner size for the screen with it. */
    public AdSize(int width, int height) {
    }
}
