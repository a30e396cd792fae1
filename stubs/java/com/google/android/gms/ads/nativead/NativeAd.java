// Stand-in for Google Mobile Ads (AdMob): NativeAd. Plain: no native ad ever loads, so there are no
// instances.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract Image getIcon();

    public abstract MediaContent getMediaContent();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
