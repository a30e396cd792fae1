/*
 * Backs a ViewPager with a fixed list of fragments: getItem and getCount read that list directly,
 * and only the page on screen is moved to the resumed state.
 */
package com.mivelor.cam;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * SlideShow's pages, in the order given.
 */
public class SlidePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public SlidePagerAdapter(Context context, FragmentManager fragmentManager, List<Fragment> fragments) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pages next to the current one stop at
        // STARTED and are resumed only when shown.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The caller's list object itself is kept, so later changes to it change the pages.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
