/*
 * Shows a student's header and a two-tab pager with the father's and mother's profiles. It reads a
 * serialized Child from the fragment arguments and fills the collapsing header with the name,
 * registration number, class and picture. The header is coloured by the child's status, and the
 * name moves into the toolbar title only when the app bar is fully collapsed. The inner adapter
 * keeps parallel lists of pages, titles and icons, and passes the same Child to each page through
 * its arguments.
 */
package com.zalmelix.tksforparents;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that must be created with a serialized Child under the "Child" argument key.
 */
public class StudentParents extends Fragment {

    /**
     * Child read in onCreateView; the offset listener and the pager adapter also use it.
     */
    protected Child objChild;

    public TabLayout tabLayout;
    public ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.student_parents, container, false);

        // Must run before the listener and the adapter are created, because both read objChild.
        objChild = (Child)getArguments().getSerializable("Child");

        final CollapsingToolbarLayout collapsingToolbar = view.findViewById(R.id.ctLayout);
        // A single-space title keeps the expanded header free of toolbar text until the bar
        // collapses.
        collapsingToolbar.setTitle(" ");

        // Show the student's name as title only while the app bar is collapsed
        AppBarLayout abLayout = view.findViewById(R.id.abLayout);
        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean collapsed = false;
            public int totalScrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first callback only and cached for every later
                // offset.
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // The offset is negative while scrolling up, so the bar is fully collapsed when
                // range plus offset is zero. For example, a range of 300 with an offset of -300
                // shows the name, and a later offset of -299 clears it. The collapsed flag limits
                // the reset to the first callback after leaving that state.
                if (totalScrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(objChild.sName);
                    collapsed = true;
                } else if (collapsed) {
                    collapsingToolbar.setTitle(" ");
                    collapsed = false;
                }
            }
        });

        TextView tvStudentName = collapsingToolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);

        TextView tvStudentRegNo = collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);

        TextView tvClassSection = collapsingToolbar.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Keying the cache on the picture URL reuses a stored image only for the same URL; any
        // gender other than "Male" gets the female placeholder.
        GlideApp.with(getActivity()).load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .dontAnimate()
                .into((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture));

        // Each status sets the same colour on the separator, the picture border and the collapsed
        // scrim; any unmatched status falls back to the last colour.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawan")) {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            collapsingToolbar.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        viewPager = view.findViewById(R.id.viewPager);
        ParentsPagerAdapter parentsPagerAdapter = new ParentsPagerAdapter(getChildFragmentManager());

        parentsPagerAdapter.addPage(new StudentParentsFather(), "Father Profile", R.drawable.tab_parents_father);
        parentsPagerAdapter.addPage(new StudentParentsMother(), "Mother Profile", R.drawable.tab_parents_mother);

        viewPager.setAdapter(parentsPagerAdapter);
        // Setting the limit to the page count keeps both profile pages alive, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(parentsPagerAdapter.getCount());

        tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views must be
        // attached after that call, in adapter order.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(parentsPagerAdapter.createTabView(i));
        }

        viewPager.setCurrentItem(0);

        return view;
    }

    /**
     * Pager adapter backed by three parallel lists indexed by page position; addPage is the only
     * method that adds to them, keeping them the same length.
     */
    public class ParentsPagerAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();
        public final List<Integer> icons = new ArrayList<>();

        public ParentsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void addPage(Fragment fragment, String title, int icon) {
            fragments.add(fragment);
            titles.add(title);
            icons.add(icon);
        }

        public View createTabView(int position) {
            // The tab layout is inflated without a parent, and its title and icon are taken from
            // the same position in the lists.
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab, null);

            TextView tvTitle = tab.findViewById(R.id.tvTitle);
            ImageView ivIcon = tab.findViewById(R.id.ivIcon);

            tvTitle.setText(titles.get(position));
            ivIcon.setImageResource(icons.get(position));

            return tab;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call attaches a fresh bundle holding the current Child, so every page reads the
            // same student under the "Child" key.
            Fragment fragment = fragments.get(position);

            Bundle bundle = new Bundle();
            bundle.putSerializable("Child", objChild);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
