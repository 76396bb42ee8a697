/*
 * Builds the main screen around a DrawerLayout with two child fragments: a toilet list and
 * FilterDrawerFragment. The list type depends on the online mode setting when the children are
 * first created: with maps when online, plain when offline. The toolbar's navigation button opens
 * the drawer. Each close of the drawer sends the drawer's criteria to MainActivity.searchToilets.
 * Activity results and permission results that reach this fragment are passed on to every child.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.mainfragment.FilterDrawerFragment;
import com.raltavik.toiletrush.ui.fragments.mainfragment.ToiletListFragment;
import com.raltavik.toiletrush.ui.fragments.mainfragment.ToiletListWithMapsFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import java.util.List;

/**
 * The main screen: the toilet list (with a map header while online) and the filter drawer. Closing
 * the drawer searches with the drawer's criteria.
 */
public class MainFragment extends Fragment {

    private static final String TAG = "MainFragment";

    private MainActivity mMainActivity;
    private DrawerLayout mDrawerLayout;
    private FilterDrawerFragment mFilterDrawerFragment;

    /**
     * Returns null if creating or committing fails; the error is only printed.
     */
    public static MainFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
        MainFragment fragment = null;
        try {
            fragment = new MainFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment, TAG);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * Runs on every close, including one made through closeDrawer, so each close starts a search.
     */
    private DrawerLayout.SimpleDrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            search();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.main_fragment_toolbar);
        mMainActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }
        // The navigation button opens the filter drawer from the start edge.
        toolbar.setNavigationIcon(R.drawable.ic_action_next_item);
        toolbar.setNavigationContentDescription(R.string.description_open_filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.main_drawer_layout);
        // Added here and removed in onDestroyView, so each view has exactly one listener.
        mDrawerLayout.addDrawerListener(mDrawerListener);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // Children are created only the first time. After recreation the fragment manager restores
        // them, and only the drawer fragment's reference is fetched again.
        if (childFragmentManager.findFragmentById(R.id.main_fragment_list_container) == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
            boolean isOnline = settings.getBoolean(PreferenceKeys.IS_ONLINE_MODE, DefaultValue.IS_ONLINE_MODE);
            if (isOnline) {
                ToiletListWithMapsFragment.newInstance(true, childFragmentManager, R.id.main_fragment_list_container, false);
            } else {
                ToiletListFragment.newInstance(false, childFragmentManager, R.id.main_fragment_list_container, false);
            }
            mFilterDrawerFragment = FilterDrawerFragment.newInstance(childFragmentManager, R.id.main_fragment_drawer_container, false);
        } else {
            mFilterDrawerFragment = (FilterDrawerFragment) childFragmentManager.findFragmentById(R.id.main_fragment_drawer_container);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onViewCreated.
        super.onDestroyView();
        mDrawerLayout.removeDrawerListener(mDrawerListener);
    }

    /**
     * Does nothing before onViewCreated has found the drawer.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public FilterDrawerFragment getFilterDrawerFragment() {
        return mFilterDrawerFragment;
    }

    /**
     * Shows the toilets that meet the drawer's criteria, or the nearby ones when no criterion is
     * set.
     */
    private void search() {
        mMainActivity.searchToilets(mFilterDrawerFragment.getSearchCriteria());
    }
}
