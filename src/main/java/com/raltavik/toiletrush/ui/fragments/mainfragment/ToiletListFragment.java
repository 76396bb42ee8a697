/*
 * Shows the activity's current toilets as a list sorted by distance and opens a details screen
 * when a row is tapped. In onCreate the fragment fills mToilets from saved state or from
 * MainActivity, wraps that same list in ToiletsAdapter, and registers a listener so the activity
 * can push replacement lists. Each replacement is written into the shared list, the adapter is
 * notified and sorted, and a DataSetObserver swaps between the list and the "no toilet found" text
 * and closes the parent fragment's drawer. The listener is cleared again in onDestroy.
 */
package com.raltavik.toiletrush.ui.fragments.mainfragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.ToiletDetailsFragment;
import com.raltavik.toiletrush.ui.fragments.ToiletDetailsWithMapsFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Comparator;

public class ToiletListFragment
        extends Fragment {

    /**
     * Bundle key for the flag that newInstance writes and onCreate reads; it picks which details
     * fragment a tap opens.
     */
    protected static final String ARGUMENT_KEY_IS_ONLINE = "IsOnline";

    private static final String TAG = ToiletListFragment.class.getSimpleName();
    private static final String EXTRA_STATE_KEY_IS_ONLINE = "StateIsOnline";
    private static final String EXTRA_STATE_KEY_TOILETS = "StateToilets";

    private FragmentManager mActivityFragmentManager;
    private MainActivity mMainActivity;
    private MainFragment mMainFragment;
    /**
     * Backing list shared with mToiletAdapter; listener callbacks and sorting change it in place,
     * so it has to remain the same list object the adapter was built with.
     */
    private ArrayList<Toilet> mToilets;
    private ToiletsAdapter mToiletAdapter;
    private ListView mListViewToilet;
    private TextView mTxtNoToiletFound;
    private View mListViewHeader;

    /**
     * Ensures the observer is registered with the adapter once per fragment instance, even though
     * onViewCreated runs again each time the view is rebuilt, for example on return from the back
     * stack.
     */
    private boolean mIsRegisteredDataSetObserver = false;
    private boolean mIsOnline;

    /**
     * Receives each new list from MainActivity and rewrites mToilets in place rather than
     * assigning a new list, because the adapter keeps its reference to this one.
     */
    private MainActivity.OnDisplayToiletsChangedListener mOnDisplayToiletsChangedListener = new MainActivity.OnDisplayToiletsChangedListener() {
        private static final long serialVersionUID = 695040383552891442L;

        @Override
        public void onDisplayToiletsChanged(ArrayList<Toilet> toilets) {
            try {
                mToilets.clear();
                // A null list from the activity leaves the display empty, which the observer then
                // shows as the "no toilet found" text.
                if (toilets != null) {
                    mToilets.addAll(toilets);
                }
                mToiletAdapter.notifyDataSetChanged();
                // Sorting reorders the shared list and notifies the adapter again, so the rows end
                // up in distance order.
                mToiletAdapter.sort(mComparator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Orders toilets by ascending distance: with distances 250 and 1200, compare returns -1 and
     * the toilet at 250 is listed first; equal distances return 0 and keep no set order.
     */
    private Comparator mComparator = new Comparator<Toilet>() {

        @Override
        public int compare(Toilet toilet, Toilet otherToilet) {
            return toilet.getDistance() < otherToilet.getDistance() ? -1 : toilet.getDistance() > otherToilet.getDistance() ? 1 : 0;
        }
    };


    /**
     * Runs on every adapter change, including the notification from sorting, and shows either the
     * list or the empty-state text depending on whether mToilets has entries.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            try {
                if (mToilets.isEmpty()) {
                    mTxtNoToiletFound.setVisibility(View.VISIBLE);
                    mListViewToilet.setVisibility(View.GONE);
                } else {
                    mListViewToilet.setVisibility(View.VISIBLE);
                    mTxtNoToiletFound.setVisibility(View.GONE);
                }
                // The parent fragment can be null when this fragment sits directly in an activity
                // container, so closing the drawer is skipped there.
                if (mMainFragment != null) {
                    mMainFragment.closeDrawer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Creates the fragment with the online flag in its arguments and immediately commits a
     * transaction that replaces whatever is in containerViewId, tagged with TAG. If anything in
     * that sequence throws, the stack trace is printed and the instance, which may not have been
     * committed, is still returned.
     */
    public static ToiletListFragment newInstance(boolean isOnline, FragmentManager fragmentManager, int containerViewId,
                                                 boolean shouldAddToBackStack) {
        ToiletListFragment toiletListFragment = null;
        try {
            toiletListFragment = new ToiletListFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARGUMENT_KEY_IS_ONLINE, isOnline);
            toiletListFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, toiletListFragment, TAG);
            if (shouldAddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toiletListFragment;
    }

    /**
     * Forwards the activity result to every non-null child fragment so that nested fragments
     * receive results they requested; getFragments can also return null, which is checked first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for (int i = 0; i < childFragments.size(); i++) {
                Fragment fragment = childFragments.get(i);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Passes permission results on to every non-null child fragment in the same way as
     * onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for (int i = 0; i < childFragments.size(); i++) {
                Fragment fragment = childFragments.get(i);
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    /**
     * Needs an activity of type MainActivity; the cast fails for any other host. The parent
     * fragment cast likewise assumes any parent is a MainFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainActivity = (MainActivity) getActivity();
        mMainFragment = (MainFragment) getParentFragment();
        mActivityFragmentManager = mMainActivity.getSupportFragmentManager();

        // Arguments take priority: saved state is read only when the fragment has no arguments
        // bundle, so a fragment built by newInstance refills its list from the activity instead.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsOnline = bundle.getBoolean(ARGUMENT_KEY_IS_ONLINE, false);
        } else if (savedInstanceState != null) {
            mToilets = (ArrayList<Toilet>) savedInstanceState.getSerializable(EXTRA_STATE_KEY_TOILETS);
            mIsOnline = savedInstanceState.getBoolean(EXTRA_STATE_KEY_IS_ONLINE, false);
        }

        // When nothing was restored, the list is copied from the activity's current toilets, or
        // left empty if the activity has none.
        if (mToilets == null) {
            mToilets = new ArrayList<>();
            ArrayList<Toilet> toilets = mMainActivity.getToilets();
            if (toilets != null) {
                mToilets.addAll(toilets);
            }
        }
        // The adapter is created here rather than in onCreateView, so it and its list outlive view
        // rebuilds.
        mMainActivity.setOnDisplayToiletsChangedListener(mOnDisplayToiletsChangedListener);
        mToiletAdapter = new ToiletsAdapter(mMainActivity, mToilets, mIsOnline);
        mToiletAdapter.sort(mComparator);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toiletlist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views must exist in fragment_toiletlist; the list and the empty-state text are
        // shown alternately.
        mListViewToilet = (ListView) view.findViewById(R.id.listview_toilet);
        mTxtNoToiletFound = (TextView) view.findViewById(R.id.txt_no_toilet_found);

        LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListViewHeader = inflater.inflate(R.layout.layout_listview_header, null, false);
        // The header occupies position 0 of the ListView, so click positions are offset by one; a
        // tap on the header resolves to no item and is ignored in onItemClick.
        mListViewToilet.addHeaderView(mListViewHeader);

        // Sets the starting visibility directly, because the observer only reacts to later
        // changes.
        if (mToilets.isEmpty()) {
            mTxtNoToiletFound.setVisibility(View.VISIBLE);
            mListViewToilet.setVisibility(View.GONE);
        } else {
            mListViewToilet.setVisibility(View.VISIBLE);
            mTxtNoToiletFound.setVisibility(View.GONE);
        }
        if (!mIsRegisteredDataSetObserver) {
            mIsRegisteredDataSetObserver = true;
            mToiletAdapter.registerDataSetObserver(mDataSetObserver);
        }

        mListViewToilet.setAdapter(mToiletAdapter);
        // The adapter doubles as the click listener, so row taps go to ToiletsAdapter.onItemClick.
        mListViewToilet.setOnItemClickListener(mToiletAdapter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Saves the online flag and the current list under the keys that onCreate reads back when it
     * has no arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putBoolean(EXTRA_STATE_KEY_IS_ONLINE, mIsOnline);
        outState.putSerializable(EXTRA_STATE_KEY_TOILETS, mToilets);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The activity stops telling this fragment of new lists once it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMainActivity.setOnDisplayToiletsChangedListener(null);
    }

    /**
     * These accessors let subclasses in the same package reach the views, adapter and shared list
     * set up here.
     */
    protected DataSetObserver getDataSetObserver() {
        return mDataSetObserver;
    }

    protected View getListViewHeader() {
        return mListViewHeader;
    }

    protected TextView getTxtNoToiletFound() {
        return mTxtNoToiletFound;
    }

    protected ListView getListViewToilet() {
        return mListViewToilet;
    }

    protected MainActivity getMainActivity() {
        return mMainActivity;
    }

    protected ToiletsAdapter getToiletAdapter() {
        return mToiletAdapter;
    }


    protected ArrayList<Toilet> getToilets() {
        return mToilets;
    }

    /**
     * Binds each Toilet to a row of layout_toiletlist and handles row taps, using the outer
     * fragment's activity fragment manager to open details.
     */
    protected class ToiletsAdapter
            extends ArrayAdapter<Toilet>
            implements AdapterView.OnItemClickListener {

        private static final String TAG = "ToiletsAdapter";

        private LayoutInflater mInflater;
        /**
         * Read while binding each row to decide whether the rating bar is shown.
         */
        private SharedPreferences mSettings;
        private DecimalFormat mDecimalFormat;
        private boolean mIsOnline;

        public ToiletsAdapter(@NonNull Context context, @NonNull ArrayList<Toilet> objects, boolean isOnline) {
            super(context, R.layout.layout_toiletlist, objects);
            mSettings = PreferenceManager.getDefaultSharedPreferences(context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The distance number pattern comes from a string resource, so digits and rounding
            // follow that resource.
            mDecimalFormat = new DecimalFormat(context.getString(R.string.distance_format));
            mIsOnline = isOnline;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled through convertView, which is why every child view is first reset
            // to GONE below; otherwise a row could keep icons or a rating from the toilet it last
            // showed.
            View row = convertView == null ? mInflater.inflate(R.layout.layout_toiletlist, parent, false) : convertView;

            TextView txtToiletName = (TextView) row.findViewById(R.id.txt_toilet_name);
            TextView txtToiletDistance = (TextView) row.findViewById(R.id.txt_toilet_distance);
            TextView txtToiletAddress = (TextView) row.findViewById(R.id.txt_toilet_address);
            ImageView iconMale = (ImageView) row.findViewById(R.id.icon_male);
            ImageView iconFemale = (ImageView) row.findViewById(R.id.icon_female);
            ImageView iconDisabled = (ImageView) row.findViewById(R.id.icon_disabled);
            ImageView iconTissue = (ImageView) row.findViewById(R.id.icon_tissue);
            ImageView iconBabyCare = (ImageView) row.findViewById(R.id.icon_babycare);
            ImageView iconShower = (ImageView) row.findViewById(R.id.icon_facilities_shower);
            ImageView iconDrinkingWater = (ImageView) row.findViewById(R.id.icon_fountains);
            RatingBar ratingBar = (RatingBar) row.findViewById(R.id.ratingbar_overall);

            txtToiletName.setVisibility(View.GONE);
            txtToiletDistance.setVisibility(View.GONE);
            txtToiletAddress.setVisibility(View.GONE);
            iconMale.setVisibility(View.GONE);
            iconFemale.setVisibility(View.GONE);
            iconDisabled.setVisibility(View.GONE);
            iconTissue.setVisibility(View.GONE);
            iconBabyCare.setVisibility(View.GONE);
            iconShower.setVisibility(View.GONE);
            iconDrinkingWater.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);

            String toiletName, distance, address;
            Toilet toilet;
            try {
                toilet = getItem(position);
                // A null item leaves the row fully hidden.
                if (toilet == null) {
                    return row;
                }
                // Each text defaults to empty, so a missing name or distance clears the recycled
                // row's old text instead of leaving it.
                toiletName = new String();
                distance = new String();
                address = new String();

                if (toilet.getAreaName() != null) {
                    toiletName = toilet.getAreaName();
                }
                // A distance of zero or less leaves the distance text empty. Above 1000 the value
                // is shown in kilometres, so 1500 becomes 1.5 before formatting with
                // txt_distance_km. From 1 up to and including 1000 it is formatted unchanged with
                // txt_distance_m, so 800 stays 800.
                if (toilet.getDistance() > 0) {
                    double distanceVal = toilet.getDistance();
                    if (distanceVal > 1000) {
                        distance = getContext().getString(R.string.txt_distance_km, mDecimalFormat.format(distanceVal / 1000d));
                    } else {
                        distance = getContext().getString(R.string.txt_distance_m, mDecimalFormat.format(distanceVal));
                    }
                }
                // The address field shows the toilet's getToiletName value, while the name field
                // above shows getAreaName.
                if (toilet.getToiletName() != null) {
                    address = toilet.getToiletName();
                }

                txtToiletName.setText(toiletName);
                txtToiletDistance.setText(distance);
                txtToiletAddress.setText(address);

                txtToiletName.setVisibility(View.VISIBLE);
                txtToiletDistance.setVisibility(View.VISIBLE);
                txtToiletAddress.setVisibility(View.VISIBLE);

                // Each facility icon is shown only when its flag is set; all others stay GONE from
                // the reset above.
                if (toilet.isMaleToilet()) {
                    iconMale.setVisibility(View.VISIBLE);
                }
                if (toilet.isFemaleToilet()) {
                    iconFemale.setVisibility(View.VISIBLE);
                }
                if (toilet.isDisabledToilet()) {
                    iconDisabled.setVisibility(View.VISIBLE);
                }
                if (toilet.hasToiletPaper()) {
                    iconTissue.setVisibility(View.VISIBLE);
                }
                if (toilet.hasBabyChange()) {
                    iconBabyCare.setVisibility(View.VISIBLE);
                }
                if (toilet.hasShower()) {
                    iconShower.setVisibility(View.VISIBLE);
                }
                if (toilet.hasDrinkingWater()) {
                    iconDrinkingWater.setVisibility(View.VISIBLE);
                }

                // The overall score is shown only when the comment-download preference is on,
                // defaulting to DefaultValue.IS_DOWNLOAD_COMMENTS. The same score sets the star
                // rating and, through description_rating_overall, a content description for
                // accessibility.
                if (mSettings.getBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, DefaultValue.IS_DOWNLOAD_COMMENTS)) {
                    String ratingText = getContext().getString(R.string.description_rating_overall, toilet.getScoreOverall());
                    ratingBar.setRating((float) toilet.getScoreOverall());
                    ratingBar.setContentDescription(ratingText);
                    ratingBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition on the ListView accounts for the header, so positions line up with
            // the adapter's items and the header gives null.
            Toilet item = (Toilet) parent.getItemAtPosition(position);
            // Only toilets with an id open details. Online mode opens the variant with maps,
            // otherwise the plain details; both replace the activity's main container and go on
            // the back stack, so Back returns to this list.
            if (item != null && item.getId() != null) {
                if (mIsOnline) {
                    ToiletDetailsWithMapsFragment.newInstance(item, mActivityFragmentManager, R.id.main_activity_container, true);
                } else {
                    ToiletDetailsFragment.newInstance(item, mActivityFragmentManager, R.id.main_activity_container, true);
                }
            }
        }
    }
}
