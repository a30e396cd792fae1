// Stand-in for Google Mobile Ads (AdMob): VideoOptions. Plain: no video ad ever plays, so the options
// are not kept.
package com.google.android.gms.ads;

public class VideoOptions {

    private VideoOptions() {
    }

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
