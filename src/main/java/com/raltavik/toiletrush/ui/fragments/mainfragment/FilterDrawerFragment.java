/*
 * Keeps a drawer of toilet-search filters (toilet type, facilities, district and keyword) and
 * turns the widget state into a SearchCriteria object. Click listeners on the text labels flip the
 * matching RadioButtons. A checked-change listener then shows either the "select all" or the
 * "clear" button of each group. onPause stores the widgets' state in mSearchCriteria,
 * onSaveInstanceState serializes it, and onCreate restores it for onResume to draw again. District
 * choice is delegated: data is loaded through DataStorage, the drawer is closed on the parent
 * MainFragment, and a SearchDistrictFragment is opened in the activity's container. The chosen
 * district comes back through setDistrict.
 */
package com.raltavik.toiletrush.ui.fragments.mainfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.storage.DataStorage;
import com.raltavik.toiletrush.storage.SearchCriteria;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.NewToiletFragment;
import com.raltavik.toiletrush.ui.fragments.SearchDistrictFragment;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class FilterDrawerFragment extends Fragment {
    /**
     * Used both as the fragment tag for the transaction in newInstance and as the log tag in
     * selectDistrict.
     */
    private static final String TAG = "FilterDrawerFragment";
    // StateInstance
    private static final String EXTRA_STATE_KEY_SEARCH_CRITERIA = "StateSearchCriteria";

    /**
     * Host activity, cast in onCreate; needed for the fragment manager and for hiding the
     * keyboard.
     */
    private MainActivity mMainActivity;
    /**
     * Parent fragment, cast in onCreate; selectDistrict asks it to close the drawer, so this
     * fragment must be a child of a MainFragment.
     */
    private MainFragment mMainFragment;
    /**
     * The activity's own manager, not the child manager, so new pages replace the whole
     * main_activity_container rather than a view inside the drawer.
     */
    private FragmentManager mActivityFragmentManager;

    // Type
    private Button mBtnTypeSelectAll;
    /**
     * Together with mBtnTypeSelectAll it acts as one toggle: controlTypesButton shows exactly one
     * of the two at a time.
     */
    private Button mBtnTypeClear;
    private RadioButton mRadioTypeMale;
    private RadioButton mRadioTypeFemale;
    private RadioButton mRadioTypeDisabled;

    // Facilities
    private Button mBtnFacilitiesSelectAll;
    private Button mBtnFacilitiesClear;
    private RadioButton mRadioFacilitiesPaper;
    private RadioButton mRadioFacilitiesBaby;
    private RadioButton mRadioFacilitiesShower;
    private RadioButton mRadioFacilitiesWater;

    // District
    private TextView mTxtSelectedDistrict;
    /**
     * District held apart from the widgets; onPause and getSearchCriteria copy it into each new
     * SearchCriteria, and resetSearchCriteria clears it.
     */
    private District mDistrict;

    // Search
    private EditText mFieldSearch;

    // SearchCriteria [object]
    private SearchCriteria mSearchCriteria;

    /**
     * Creates the fragment and puts it into containerViewId under TAG, optionally on the back
     * stack. If any step throws, the exception is only printed and whatever was built is returned,
     * so a caller can get a fragment whose transaction did not commit.
     */
    public static FilterDrawerFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
        FilterDrawerFragment fragment = null;
        try {
            fragment = new FilterDrawerFragment();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment, TAG);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fragment;
    }

    /**
     * A single handler for every clickable view. It hides the keyboard first so the search field
     * loses the IME before any toggle or navigation.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();

            int id = v.getId();
            switch (id) {
                case R.id.btn_reset: {
                    resetSearchCriteria();
                    break;
                }

                // Each setChecked that changes a box fires mOnCheckedChangeListener, so after this
                // case controlTypesButton swaps the visible button to "clear".
                case R.id.btn_type_select_all: {
                    mRadioTypeMale.setChecked(true);
                    mRadioTypeFemale.setChecked(true);
                    mRadioTypeDisabled.setChecked(true);
                    break;
                }
                case R.id.btn_type_clear: {
                    mRadioTypeMale.setChecked(false);
                    mRadioTypeFemale.setChecked(false);
                    mRadioTypeDisabled.setChecked(false);
                    break;
                }
                // radio_male is the TextView label (see onViewCreated), not the RadioButton;
                // tapping the label inverts the box beside it. The same holds for the other
                // radio_* label cases.
                case R.id.radio_male: {
                    mRadioTypeMale.setChecked(!mRadioTypeMale.isChecked());
                    break;
                }
                case R.id.radio_female: {
                    mRadioTypeFemale.setChecked(!mRadioTypeFemale.isChecked());
                    break;
                }
                case R.id.radio_disabled: {
                    mRadioTypeDisabled.setChecked(!mRadioTypeDisabled.isChecked());
                    break;
                }

                case R.id.btn_facilities_select_all: {
                    mRadioFacilitiesPaper.setChecked(true);
                    mRadioFacilitiesBaby.setChecked(true);
                    mRadioFacilitiesShower.setChecked(true);
                    mRadioFacilitiesWater.setChecked(true);
                    break;
                }
                case R.id.btn_facilities_clear: {
                    mRadioFacilitiesPaper.setChecked(false);
                    mRadioFacilitiesBaby.setChecked(false);
                    mRadioFacilitiesShower.setChecked(false);
                    mRadioFacilitiesWater.setChecked(false);
                    break;
                }
                case R.id.radio_paper: {
                    mRadioFacilitiesPaper.setChecked(!mRadioFacilitiesPaper.isChecked());
                    break;
                }
                case R.id.radio_baby: {
                    mRadioFacilitiesBaby.setChecked(!mRadioFacilitiesBaby.isChecked());
                    break;
                }
                case R.id.radio_shower: {
                    mRadioFacilitiesShower.setChecked(!mRadioFacilitiesShower.isChecked());
                    break;
                }
                case R.id.radio_water: {
                    mRadioFacilitiesWater.setChecked(!mRadioFacilitiesWater.isChecked());
                    break;
                }

                // The button and the district label open the same district picker.
                case R.id.btn_district_select: {
                    selectDistrict();
                    break;
                }
                case R.id.txt_selected_district: {
                    selectDistrict();
                    break;
                }

                // Opens the add-toilet page over the whole activity container and adds it to the
                // back stack, so Back returns to the main screen.
                case R.id.btn_new_toilet: {
                    NewToiletFragment.newInstance(mActivityFragmentManager, R.id.main_activity_container, true);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Fires only for the RadioButtons with radio_type_* and radio_facilities_* ids, whether they
     * change by tap, by a label click or by displaySearchCriteria.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            hideSoftKeyboard();

            int id = buttonView.getId();
            switch (id) {
                // The empty blocks have no break, so the male and female ids fall through to the
                // disabled case and all three run controlTypesButton; the facility ids below work
                // the same way.
                case R.id.radio_type_male : {}
                case R.id.radio_type_female : {}
                case R.id.radio_type_disabled : {
                    controlTypesButton();
                    break;
                }
                case R.id.radio_facilities_paper : {}
                case R.id.radio_facilities_baby : {}
                case R.id.radio_facilities_shower : {}
                case R.id.radio_facilities_water : {
                    controlFacilitiesButton();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Handles only the IME search action on field_search. Returning true consumes it; any other
     * view or action returns false so the platform's default handling runs.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (v.getId()) {
                case R.id.field_search : {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH : {
                            // A null mSearchCriteria gets a new object holding only the keyword.
                            // Otherwise the keyword is written into the existing snapshot, so the
                            // other criteria it holds are kept.
                            String keyword = mFieldSearch.getEditableText().toString();
                            if (mSearchCriteria == null) {
                                mSearchCriteria = new SearchCriteria(null, null, null, keyword);
                            } else {
                                mSearchCriteria.setKeyword(keyword);
                            }
                            Utilities.hideSoftKeyboard(mMainActivity, mFieldSearch);
                            return true;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            return false;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the result to each child fragment so results for requests started by nested
        // fragments reach them; null entries in the list are skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (int idx = 0; idx < fragments.size(); idx++) {
                Fragment fragment = fragments.get(idx);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Same forwarding as onActivityResult, for permission results.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (int idx = 0; idx < fragments.size(); idx++) {
                Fragment fragment = fragments.get(idx);
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The casts assume the host is a MainActivity and the parent a MainFragment; any other
        // host fails here with ClassCastException.
        mMainActivity = (MainActivity) getActivity();
        mMainFragment = (MainFragment) getParentFragment();
        mActivityFragmentManager = mMainActivity.getSupportFragmentManager();

        // Get back the mutable state data
        if (savedInstanceState != null) {
            // Restores the snapshot saved by onSaveInstanceState; it is drawn in onResume, once
            // the views exist. The value can be null if the criteria had been reset.
            mSearchCriteria = (SearchCriteria) savedInstanceState.getSerializable(EXTRA_STATE_KEY_SEARCH_CRITERIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBtnTypeSelectAll = (Button) view.findViewById(R.id.btn_type_select_all);
        mBtnTypeClear = (Button) view.findViewById(R.id.btn_type_clear);
        // The ids are crossed on purpose: radio_male is a TextView label and radio_type_male is
        // the RadioButton. Labels get click listeners and buttons get checked-change listeners.
        TextView txtTypeMale = (TextView) view.findViewById(R.id.radio_male);
        mRadioTypeMale = (RadioButton) view.findViewById(R.id.radio_type_male);
        TextView txtTypeFemale = (TextView) view.findViewById(R.id.radio_female);
        mRadioTypeFemale = (RadioButton) view.findViewById(R.id.radio_type_female);
        TextView txtTypeDisabled = (TextView) view.findViewById(R.id.radio_disabled);
        mRadioTypeDisabled = (RadioButton) view.findViewById(R.id.radio_type_disabled);

        mBtnFacilitiesSelectAll = (Button) view.findViewById(R.id.btn_facilities_select_all);
        mBtnFacilitiesClear = (Button) view.findViewById(R.id.btn_facilities_clear);
        TextView txtFacilitiesPaper = (TextView) view.findViewById(R.id.radio_paper);
        mRadioFacilitiesPaper = (RadioButton) view.findViewById(R.id.radio_facilities_paper);
        TextView txtFacilitiesBaby = (TextView) view.findViewById(R.id.radio_baby);
        mRadioFacilitiesBaby = (RadioButton) view.findViewById(R.id.radio_facilities_baby);
        TextView txtFacilitiesShower = (TextView) view.findViewById(R.id.radio_shower);
        mRadioFacilitiesShower = (RadioButton) view.findViewById(R.id.radio_facilities_shower);
        TextView txtFacilitiesWater = (TextView) view.findViewById(R.id.radio_water);
        mRadioFacilitiesWater = (RadioButton) view.findViewById(R.id.radio_facilities_water);

        Button btnDistrictSelect = (Button) view.findViewById(R.id.btn_district_select);
        mTxtSelectedDistrict = (TextView) view.findViewById(R.id.txt_selected_district);

        mFieldSearch = (EditText) view.findViewById(R.id.field_search);

        Button btnReset = (Button) view.findViewById(R.id.btn_reset);
        Button btnNewToilet = (Button) view.findViewById(R.id.btn_new_toilet);

        // Only the RadioButtons get the checked-change listener; clicks on them are not routed
        // through mOnClickListener, so a label and its button never both toggle on one tap.
        mBtnTypeSelectAll.setOnClickListener(mOnClickListener);
        mBtnTypeClear.setOnClickListener(mOnClickListener);
        txtTypeMale.setOnClickListener(mOnClickListener);
        mRadioTypeMale.setOnCheckedChangeListener(mOnCheckedChangeListener);
        txtTypeFemale.setOnClickListener(mOnClickListener);
        mRadioTypeFemale.setOnCheckedChangeListener(mOnCheckedChangeListener);
        txtTypeDisabled.setOnClickListener(mOnClickListener);
        mRadioTypeDisabled.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mBtnFacilitiesSelectAll.setOnClickListener(mOnClickListener);
        mBtnFacilitiesClear.setOnClickListener(mOnClickListener);
        txtFacilitiesPaper.setOnClickListener(mOnClickListener);
        mRadioFacilitiesPaper.setOnCheckedChangeListener(mOnCheckedChangeListener);
        txtFacilitiesBaby.setOnClickListener(mOnClickListener);
        mRadioFacilitiesBaby.setOnCheckedChangeListener(mOnCheckedChangeListener);
        txtFacilitiesShower.setOnClickListener(mOnClickListener);
        mRadioFacilitiesShower.setOnCheckedChangeListener(mOnCheckedChangeListener);
        txtFacilitiesWater.setOnClickListener(mOnClickListener);
        mRadioFacilitiesWater.setOnCheckedChangeListener(mOnCheckedChangeListener);

        btnDistrictSelect.setOnClickListener(mOnClickListener);
        mTxtSelectedDistrict.setOnClickListener(mOnClickListener);

        mFieldSearch.setOnEditorActionListener(mOnEditorActionListener);

        btnReset.setOnClickListener(mOnClickListener);

        btnNewToilet.setOnClickListener(mOnClickListener);
    }

    /**
     * Clearing both fields and drawing null unchecks every box and blanks the district label and
     * keyword; the checked-change listeners then reset the group buttons.
     */
    private void resetSearchCriteria() {
        mDistrict = null;
        mSearchCriteria = null;
        displaySearchCriteria(mSearchCriteria);
    }
    /**
     * Mirrors a criteria object into the widgets; a null criteria clears everything. Each checkbox
     * is set on its own from list membership. For example, a type list of [Female] leaves male and
     * disabled unchecked and female checked, so controlTypesButton shows "select all".
     */
    private void displaySearchCriteria(SearchCriteria searchCriteria) {
        if (searchCriteria != null) {
            // A null list and an empty list are treated the same, because onPause builds null
            // rather than an empty list when nothing is checked.
            if (searchCriteria.getTypeCriteria() == null || (searchCriteria.getTypeCriteria() != null && searchCriteria.getTypeCriteria().isEmpty())) {
                mRadioTypeMale.setChecked(false);
                mRadioTypeFemale.setChecked(false);
                mRadioTypeDisabled.setChecked(false);
            } else {
                ArrayList<SearchCriteria.TypeCriteria> typeCriterias = searchCriteria.getTypeCriteria();
                if (typeCriterias.contains(SearchCriteria.TypeCriteria.Male)) {
                    mRadioTypeMale.setChecked(true);
                } else {
                    mRadioTypeMale.setChecked(false);
                }
                if (typeCriterias.contains(SearchCriteria.TypeCriteria.Female)) {
                    mRadioTypeFemale.setChecked(true);
                } else {
                    mRadioTypeFemale.setChecked(false);
                }
                if (typeCriterias.contains(SearchCriteria.TypeCriteria.Disabled)) {
                    mRadioTypeDisabled.setChecked(true);
                } else {
                    mRadioTypeDisabled.setChecked(false);
                }
            }

            if (searchCriteria.getFacilityCriteria() == null || (searchCriteria.getFacilityCriteria() != null && searchCriteria.getFacilityCriteria().isEmpty())) {
                mRadioFacilitiesPaper.setChecked(false);
                mRadioFacilitiesBaby.setChecked(false);
                mRadioFacilitiesShower.setChecked(false);
                mRadioFacilitiesWater.setChecked(false);
            } else {
                ArrayList<SearchCriteria.FacilityCriteria> facilityCriterias = searchCriteria.getFacilityCriteria();
                if (facilityCriterias.contains(SearchCriteria.FacilityCriteria.Paper)) {
                    mRadioFacilitiesPaper.setChecked(true);
                } else {
                    mRadioFacilitiesPaper.setChecked(false);
                }
                if (facilityCriterias.contains(SearchCriteria.FacilityCriteria.Baby)) {
                    mRadioFacilitiesBaby.setChecked(true);
                } else {
                    mRadioFacilitiesBaby.setChecked(false);
                }
                if (facilityCriterias.contains(SearchCriteria.FacilityCriteria.Shower)) {
                    mRadioFacilitiesShower.setChecked(true);
                } else {
                    mRadioFacilitiesShower.setChecked(false);
                }
                if (facilityCriterias.contains(SearchCriteria.FacilityCriteria.Water)) {
                    mRadioFacilitiesWater.setChecked(true);
                } else {
                    mRadioFacilitiesWater.setChecked(false);
                }
            }

            // Use to display which district you have selected on "District" text view.
            String districtName = new String();
            // A district is shown, and copied into mDistrict, only when its code is non-empty; a
            // district with a null name still counts but gives an empty label.
            if (searchCriteria.getDistrict() != null) {
                if (searchCriteria.getDistrict().getDistrictCode() != null && !searchCriteria.getDistrict().getDistrictCode().isEmpty()) {
                    mDistrict = searchCriteria.getDistrict();
                    if (mDistrict.getDistrictName() != null) {
                        districtName = mDistrict.getDistrictName();
                    }
                }
            }
            mTxtSelectedDistrict.setText(districtName);

            String keyword = new String();
            if (searchCriteria.getKeyword() != null && !searchCriteria.getKeyword().isEmpty()) {
                keyword = searchCriteria.getKeyword();
            }
            mFieldSearch.setText(keyword);
        } else {
            mRadioTypeMale.setChecked(false);
            mRadioTypeFemale.setChecked(false);
            mRadioTypeDisabled.setChecked(false);

            mRadioFacilitiesPaper.setChecked(false);
            mRadioFacilitiesBaby.setChecked(false);
            mRadioFacilitiesShower.setChecked(false);
            mRadioFacilitiesWater.setChecked(false);

            mTxtSelectedDistrict.setText(new String());

            mFieldSearch.setText(new String());
        }
    }

    /**
     * Loads the districts through DataStorage and opens the picker from the completion callback,
     * not right away, so the page is only shown once the list exists.
     */
    private void selectDistrict() {
        // Load the districts, then open the district search page
        DataStorage.OnGetDistrictsListener onGetDistrictsListener = new DataStorage.OnGetDistrictsListener() {
            @Override
            public void beforeDoingAnything() {

            }

            @Override
            public void onGetDistrictsCompleted(ArrayList<District> districts) {
                // A null list means nothing is opened; the failure is only logged and the drawer
                // stays open.
                if (districts != null) {
                    // Close drawer before go to next page
                    mMainFragment.closeDrawer();

                    // The picker is pushed onto the activity's container with back stack; its
                    // selection is expected to return through setDistrict.
                    SearchDistrictFragment.newInstance(districts, mActivityFragmentManager, R.id.main_activity_container, true);
                } else {
                    Log.e(TAG, "districts == null");
                }
            }
        };
        DataStorage.getDistricts(mMainActivity, onGetDistrictsListener);
    }

    /**
     * Shows "clear" only when all three type boxes are checked and "select all" in every other
     * case. For example, male and female checked with disabled unchecked shows "select all".
     */
    private void controlTypesButton() {
        if (mRadioTypeMale.isChecked() && mRadioTypeFemale.isChecked() && mRadioTypeDisabled.isChecked()) {
            mBtnTypeSelectAll.setVisibility(View.GONE);
            mBtnTypeClear.setVisibility(View.VISIBLE);
        } else {
            mBtnTypeClear.setVisibility(View.GONE);
            mBtnTypeSelectAll.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same rule as controlTypesButton over the four facility boxes.
     */
    private void controlFacilitiesButton() {
        if (mRadioFacilitiesPaper.isChecked() && mRadioFacilitiesBaby.isChecked() && mRadioFacilitiesShower.isChecked() && mRadioFacilitiesWater.isChecked()) {
            mBtnFacilitiesSelectAll.setVisibility(View.GONE);
            mBtnFacilitiesClear.setVisibility(View.VISIBLE);
        } else {
            mBtnFacilitiesClear.setVisibility(View.GONE);
            mBtnFacilitiesSelectAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds mSearchCriteria from the widgets so a later onSaveInstanceState, and onResume after
     * it, work from the state at pause time. This replaces any object built by the search action.
     */
    @Override
    public void onPause() {
        super.onPause();

        Utilities.hideSoftKeyboard(mMainActivity, mFieldSearch);

        District district = mDistrict;
        String keyword = mFieldSearch.getEditableText().toString();

        // The list stays null unless at least one box is checked. Entries are added in the order
        // Male, Female, Disabled. For example, female and disabled checked gives [Female,
        // Disabled].
        ArrayList<SearchCriteria.TypeCriteria> typeCriterias = null;
        if (mRadioTypeMale.isChecked()) {
            typeCriterias = new ArrayList<>();
            typeCriterias.add(SearchCriteria.TypeCriteria.Male);
        }
        if (mRadioTypeFemale.isChecked()) {
            if (typeCriterias == null) {
                typeCriterias = new ArrayList<>();
            }
            typeCriterias.add(SearchCriteria.TypeCriteria.Female);
        }
        if (mRadioTypeDisabled.isChecked()) {
            if (typeCriterias == null) {
                typeCriterias = new ArrayList<>();
            }
            typeCriterias.add(SearchCriteria.TypeCriteria.Disabled);
        }

        // Same pattern for facilities, in the order Paper, Baby, Shower, Water; none checked gives
        // null.
        ArrayList<SearchCriteria.FacilityCriteria> facilityCriterias = null;
        if (mRadioFacilitiesPaper.isChecked()) {
            facilityCriterias = new ArrayList<>();
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Paper);
        }
        if (mRadioFacilitiesBaby.isChecked()) {
            if (facilityCriterias == null) {
                facilityCriterias = new ArrayList<>();
            }
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Baby);
        }
        if (mRadioFacilitiesShower.isChecked()) {
            if (facilityCriterias == null) {
                facilityCriterias = new ArrayList<>();
            }
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Shower);
        }
        if (mRadioFacilitiesWater.isChecked()) {
            if (facilityCriterias == null) {
                facilityCriterias = new ArrayList<>();
            }
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Water);
        }

        // The keyword is read from the field text as it is now, so typing without pressing the
        // search action is still kept.
        mSearchCriteria = new SearchCriteria(typeCriterias, facilityCriterias, district, keyword);
    }
    /**
     * Redraws the snapshot from onPause or from the restored state; a null snapshot shows an empty
     * filter.
     */
    @Override
    public void onResume() {
        super.onResume();

        displaySearchCriteria(mSearchCriteria);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mutable state data
        if (outState == null) {
            outState = new Bundle();
        }

        // Stores the snapshot made in onPause; SearchCriteria must stay Serializable for this and
        // for the cast in onCreate.
        outState.putSerializable(EXTRA_STATE_KEY_SEARCH_CRITERIA, mSearchCriteria);
    }

    /**
     * Builds a fresh criteria from the live widgets, with the same steps as onPause, then stores
     * and returns it. It needs the views created in onViewCreated. Changes to how criteria are
     * built should be made here and in onPause together.
     */
    public SearchCriteria getSearchCriteria() {
        District district = mDistrict;
        String keyword = mFieldSearch.getEditableText().toString();

        ArrayList<SearchCriteria.TypeCriteria> typeCriterias = null;
        if (mRadioTypeMale.isChecked()) {
            typeCriterias = new ArrayList<>();
            typeCriterias.add(SearchCriteria.TypeCriteria.Male);
        }
        if (mRadioTypeFemale.isChecked()) {
            if (typeCriterias == null) {
                typeCriterias = new ArrayList<>();
            }
            typeCriterias.add(SearchCriteria.TypeCriteria.Female);
        }
        if (mRadioTypeDisabled.isChecked()) {
            if (typeCriterias == null) {
                typeCriterias = new ArrayList<>();
            }
            typeCriterias.add(SearchCriteria.TypeCriteria.Disabled);
        }

        ArrayList<SearchCriteria.FacilityCriteria> facilityCriterias = null;
        if (mRadioFacilitiesPaper.isChecked()) {
            facilityCriterias = new ArrayList<>();
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Paper);
        }
        if (mRadioFacilitiesBaby.isChecked()) {
            if (facilityCriterias == null) {
                facilityCriterias = new ArrayList<>();
            }
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Baby);
        }
        if (mRadioFacilitiesShower.isChecked()) {
            if (facilityCriterias == null) {
                facilityCriterias = new ArrayList<>();
            }
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Shower);
        }
        if (mRadioFacilitiesWater.isChecked()) {
            if (facilityCriterias == null) {
                facilityCriterias = new ArrayList<>();
            }
            facilityCriterias.add(SearchCriteria.FacilityCriteria.Water);
        }

        mSearchCriteria = new SearchCriteria(typeCriterias, facilityCriterias, district, keyword);

        return mSearchCriteria;
    }

    /**
     * Replaces the snapshot and redraws it at once; the views must already exist.
     */
    public void setSearchCriteria(SearchCriteria searchCriteria) {
        this.mSearchCriteria = searchCriteria;
        displaySearchCriteria(mSearchCriteria);
    }

    /**
     * The field and the snapshot taken in onPause change here, so the label shows the new district
     * the next time displaySearchCriteria runs, as when onResume redraws the snapshot.
     */
    public void setDistrict(District district) {
        mDistrict = district;
        if (mSearchCriteria != null) {
            mSearchCriteria.setDistrict(district);
        }
    }

    /**
     * Exposed so the host can dismiss the keyboard tied to the search field; the listeners above
     * call it for every click and checked change.
     */
    public void hideSoftKeyboard() {
        Utilities.hideSoftKeyboard(mMainActivity, mFieldSearch);
    }
}
