// Stand-in for Google Mobile Ads (AdMob): RewardItem. Plain: no reward is ever earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
}
