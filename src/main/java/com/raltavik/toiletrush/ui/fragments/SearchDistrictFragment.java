/*
 * Lets the user pick a district for the search, one level of the district tree per fragment, all
 * in the same activity-level container. Tapping a district that has sub-districts pushes a new
 * level onto the back stack. Tapping a leaf sets it as the filter drawer's district on the
 * fragment tagged MainFragment. The screen then pops entries while a SearchDistrictFragment still
 * fills the container, so every level closes at once. The list arrives as a serialized argument,
 * and an empty list is used when it is absent.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.mainfragment.FilterDrawerFragment;

import java.util.ArrayList;

/**
 * One level of the district tree for the search. A district with sub-districts opens the next
 * level; a leaf becomes the filter drawer's district and the screen goes back to the main screen.
 */
public class SearchDistrictFragment extends Fragment {

    private static final String TAG = "SearchDistrictFragment";
    private static final String ARGUMENT_KEY_DISTRICTS = "Districts";

    private MainActivity mMainActivity;
    /**
     * The activity's manager, not the child manager, because every level replaces the same
     * activity container.
     */
    private FragmentManager mActivityFragmentManager;
    /**
     * Taken in onCreateView from the parent the view is inflated into, so deeper levels replace
     * the same container.
     */
    private int mContainerViewId;
    private ArrayList<District> mDistricts;

    public static SearchDistrictFragment newInstance(ArrayList<District> districts, FragmentManager fragmentManager,
                                                     int containerViewId, boolean addToBackStack) {
        SearchDistrictFragment fragment = null;
        try {
            fragment = new SearchDistrictFragment();
            Bundle arguments = new Bundle();
            // Passed as an argument rather than a field, so the list comes back when the fragment
            // is recreated.
            arguments.putSerializable(ARGUMENT_KEY_DISTRICTS, districts);
            fragment.setArguments(arguments);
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

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            District district = (District) parent.getItemAtPosition(position);
            // Returns early on a null item.
            if (district == null) {
                return;
            }
            if (district.getSubDistrictsCount() > 0) {
                // For example, a district with three sub-districts opens a level listing those
                // three. It is added to the back stack, so Back returns to this level.
                newInstance(district.getSubDistricts(), mActivityFragmentManager, mContainerViewId, true);
                return;
            }
            try {
                // Found by the literal tag "MainFragment". If that is missing or of another type,
                // no district is set, but the levels still close.
                Fragment mainFragment = mActivityFragmentManager.findFragmentByTag("MainFragment");
                if (mainFragment instanceof MainFragment) {
                    FilterDrawerFragment filterDrawerFragment = ((MainFragment) mainFragment).getFilterDrawerFragment();
                    filterDrawerFragment.setDistrict(district);
                }
                // Each popBackStackImmediate removes one entry at once, so the container check
                // sees the result. With two levels above the main screen, two pops run, and the
                // check then fails. The loop also stops when there is nothing left to pop.
                while (mActivityFragmentManager.findFragmentById(mContainerViewId) instanceof SearchDistrictFragment
                        && mActivityFragmentManager.popBackStackImmediate()) {
                }
            } catch (Exception e) {
                // Any exception while setting the district or popping is printed, and the tap is
                // otherwise dropped.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
        // Reading the manager here depends on the host being MainActivity.
        mActivityFragmentManager = mMainActivity.getSupportFragmentManager();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // An unchecked cast of the ArrayList that newInstance stored.
            mDistricts = (ArrayList<District>) arguments.getSerializable(ARGUMENT_KEY_DISTRICTS);
        }
        // A missing argument becomes an empty list, so the adapter gets a non-null list as its
        // annotation demands.
        if (mDistricts == null) {
            mDistricts = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Falls back to main_activity_container when the view is inflated without a parent.
        mContainerViewId = container != null ? container.getId() : R.id.main_activity_container;
        return inflater.inflate(R.layout.fragment_search_district, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.search_district_fragment_toolbar);
        mMainActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }

        ListView listView = (ListView) view.findViewById(R.id.listview_search_district);
        // Built on the activity context with the list read in onCreate.
        listView.setAdapter(new DistrictsAdapter(mMainActivity, mDistricts));
        listView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Shows one row of layout_district per district, reusing convertView when the list hands one
     * back.
     */
    private static class DistrictsAdapter extends ArrayAdapter<District> {

        private LayoutInflater mInflater;

        DistrictsAdapter(@NonNull Context context, @NonNull ArrayList<District> districts) {
            super(context, R.layout.layout_district, districts);
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View row = convertView == null ? mInflater.inflate(R.layout.layout_district, parent, false) : convertView;
            TextView txtDistrict = (TextView) row.findViewById(R.id.txt_district);
            District district = getItem(position);
            txtDistrict.setText(district.getDistrictName());
            // The arrow on the right marks districts that open another level. Passing 0 clears it
            // on a reused row that showed one before.
            txtDistrict.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    district.getSubDistrictsCount() > 0 ? R.drawable.ic_action_next_item : 0, 0);
            return row;
        }
    }
}
