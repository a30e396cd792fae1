// Stand-in for Google Mobile Ads (AdMob): MediaContent of a native ad. Plain: no native ad ever loads.
package com.google.android.gms.ads;

public interface MediaContent {
}
