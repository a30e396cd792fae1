// Stand-in for ViewPagerIndicator (com.viewpagerindicator, not served for androidx): PageIndicator.
// Working: an indicator bound to an androidx ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager viewPager);
}
