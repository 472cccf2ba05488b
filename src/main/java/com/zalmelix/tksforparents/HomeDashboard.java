package com.zalmelix.tksforparents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Home's first screen: the children, notices and posts as tabs, starting at the "Tab" argument.
 */
public class HomeDashboard extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.tabs_pager, container, false);
        new PagesAdapter(getChildFragmentManager(),
                new Fragment[]{new HomeChilds(), new HomeNotices(), new HomePosts()},
                new String[]{"Children", "Notices", "Posts"}).show(vRoot, getArguments().getInt("Tab", 0));
        return vRoot;
    }
}
