package com.zalmelix.tksforparents;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The pages of a tabbed screen (layout tabs_pager), each with its tab title. The old adapter
 * behaviour is kept on purpose: it tells each page through setUserVisibleHint.
 */
public class PagesAdapter extends FragmentPagerAdapter {
    protected final Fragment[] fragments;
    protected final String[] titles;

    public PagesAdapter(FragmentManager fragmentManager, Fragment[] fragments, String[] titles) {
        super(fragmentManager);
        this.fragments = fragments;
        this.titles = titles;
    }

    public void show(View vRoot, int iPage) {
        ViewPager vpPages = vRoot.findViewById(R.id.vpPages);
        vpPages.setAdapter(this);
        vpPages.setCurrentItem(iPage);
        ((TabLayout) vRoot.findViewById(R.id.tlPages)).setupWithViewPager(vpPages);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
