/*
 * Collects a new toilet entry from a form with a small map, checks it and posts it to the server
 * through Ion. Text fields, checkboxes and the map pin all fill one draft Toilet, mNewToilet.
 * onPause hands the draft to the parent NewToiletFragment and onResume reads it back, so the draft
 * lasts while district and category pickers take over the parent's container. The pin stays at the
 * camera centre, so panning the map sets the coordinates. Submitting runs a chain of checks,
 * builds the request body, then shows a success dialog or an error toast from the JSON reply.
 */
package com.raltavik.toiletrush.ui.fragments.newtoiletfragment;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.server.Api;
import com.raltavik.toiletrush.server.Parameters;
import com.raltavik.toiletrush.server.Results;
import com.raltavik.toiletrush.server.Values;
import com.raltavik.toiletrush.storage.DataStorage;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.NewToiletFragment;
import com.raltavik.toiletrush.ui.fragments.dialogs.NewToiletSuccessDialogFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Every helper uses mMainActivity and the fragment managers set in onCreate, so onCreate has to
 * run before anything else here.
 */
public class NewToiletFormFragment extends Fragment {

    /**
     * Serves both as the log tag and as the fragment tag in newInstance, so the form can be found
     * by its simple class name.
     */
    private static final String TAG = NewToiletFormFragment.class.getSimpleName();

    /**
     * Replaces whatever sits in the given container with a fresh form and commits at once. Any
     * exception from the transaction is printed and swallowed, and the new instance is still
     * returned even if it was never committed. Null comes back only when construction itself
     * throws.
     */
    public static NewToiletFormFragment newInstance(FragmentManager fragmentManager,
                                                    int fragmentPlaceHolderId, boolean addToBackStack) {
        NewToiletFormFragment newInstance = null;

        try {
            newInstance = new NewToiletFormFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(fragmentPlaceHolderId, newInstance, TAG);
            if (addToBackStack) {
                // The back-stack entry gets no name, so a back press simply restores the fragment
                // that was replaced.
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newInstance;
    }

    /**
     * Results delivered to this fragment are handed to each non-null child, so children such as
     * the map fragment see them too. getFragments can return null or hold null slots, hence both
     * checks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for (int i = 0; i < childFragments.size(); i++) {
                Fragment childFragment = childFragments.get(i);
                if (childFragment != null) {
                    childFragment.onActivityResult(requestCode, resultCode, data);

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Its own request code is handled here directly, and every other code is passed on to the
            // child fragments. Location is enabled only when both coarse and fine location were
            // granted (a cancelled request has empty arrays), and only if the map already exists.
            case DefaultValue.PERMISSIONS_REQUEST_LOCATION_NEW_TOILET_FORM_FRAGMENT:
                // A value of -1 marks a permission absent from the arrays. The loop records where
                // each permission sits so its grant can be read at the same index. For example,
                // permissions {coarse, fine} with grants {GRANTED, DENIED} leave the location
                // layer off.
                int idxAccessCoarseLocation = -1;
                int idxAccessFineLocation = -1;
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].contentEquals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        idxAccessCoarseLocation = i;
                    } else if (permissions[i].contentEquals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        idxAccessFineLocation = i;
                    }
                }

                if (idxAccessCoarseLocation >= 0 && idxAccessFineLocation >= 0
                        && grantResults[idxAccessCoarseLocation] == PackageManager.PERMISSION_GRANTED
                        && grantResults[idxAccessFineLocation] == PackageManager.PERMISSION_GRANTED) {
                    // setMyLocationEnabled needs the map object, and the permission is checked
                    // once more just before the call.
                    if (mGoogleMap != null) {
                        if (ActivityCompat.checkSelfPermission(mMainActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            mGoogleMap.setMyLocationEnabled(true);
                        }
                    }
                }
                break;

            default:
                // Any other request code belongs to a child that asked for it, so the arrays are
                // passed unchanged to every non-null child fragment.
                List<Fragment> childFragments = getChildFragmentManager().getFragments();
                if (childFragments != null) {
                    for (int i = 0; i < childFragments.size(); i++) {
                        Fragment childFragment = childFragments.get(i);
                        if (childFragment != null) {
                            childFragment.onRequestPermissionsResult(
                                    requestCode,
                                    permissions,
                                    grantResults
                            );
                        }
                    }
                }
                break;
        }
    }

    /**
     * Context for toasts, dialogs, Ion and permission checks; the cast in onCreate requires the
     * host to be MainActivity.
     */
    private MainActivity mMainActivity;
    /**
     * Keeps the draft Toilet while this form is paused: onPause stores it with setNewToilet and
     * onResume reads it with getNewToilet.
     */
    private NewToiletFragment mNewToiletFragment;
    /**
     * Activity-level manager: the success dialog is shown on it, and after a successful submit its
     * back stack is popped and its main container is inspected.
     */
    private FragmentManager mActivityFragmentManager;
    /**
     * The parent's child manager; the district and category pickers are placed into
     * new_toilet_container through it.
     */
    private FragmentManager mParentFragmentManager;
    /**
     * This fragment's own child manager, which holds the map fragment.
     */
    private FragmentManager mSelfFragmentManager;
    /**
     * Last success dialog shown, kept so a second reply does not open another one while the first
     * is visible.
     */
    private NewToiletSuccessDialogFragment mSuccessDialog;

    /**
     * Its text is stored as the draft's creator (setCreateBy) and sent as USERNAME.
     */
    private EditText mFieldSourceName;
    /**
     * District and category each have two views: a button shown while nothing is chosen, and a row
     * showing the choice. Only the visible one of the pair is given the click listener.
     */
    private Button mBtnSelectDistrict;
    private LinearLayout mLinearLayoutSelectedDistrict;
    private TextView mTxtSelectedDistrict;
    /**
     * Its text goes to setAreaName and is sent as AREA_NAME; the ADDRESS parameter itself is sent
     * empty.
     */
    private EditText mFieldToiletAddress;
    private EditText mFieldToiletName;
    private EditText mFieldToiletDetailLocation;
    /**
     * Each of the seven boxes is mirrored into one boolean of the draft by
     * mOnCheckedChangeListener. The first three are toilet types, and at least one of them must be
     * ticked to submit.
     */
    private CheckBox mCheckBoxMale;
    private CheckBox mCheckBoxFemale;
    private CheckBox mCheckBoxDisabled;
    private CheckBox mCheckBoxPaper;
    private CheckBox mCheckBoxBaby;
    private CheckBox mCheckBoxShower;
    private CheckBox mCheckBoxWater;
    private Button mBtnSelectCategory;
    private LinearLayout mLinearLayoutSelectedCategory;
    private TextView mTxtSelectedCategory;
    private EditText mFieldKeyRetrievalMethod;
    private EditText mFieldRemarks;
    private Button mBtnSubmit;

    /**
     * Draft shared with the parent fragment. It may be null until the first write, and every
     * writer creates it lazily before setting a value.
     */
    private Toilet mNewToilet;

    /**
     * Told to stop intercepting touches while the map is touched, so a drag on the map pans it
     * instead of scrolling the form.
     */
    private ScrollView mScrollViewNewToilet;

    /**
     * Null until onMapReady. setUpMapIfNeeded uses this to create the map fragment only while no
     * map has arrived.
     */
    private GoogleMap mGoogleMap;
    private UiSettings mUiSettings;
    /**
     * Added by setUpPin, so it stays null until the map is ready. onCameraChange then keeps it at
     * the camera target.
     */
    private Marker mToiletMarker;

    /**
     * Shared click handler: the district button and its selected row both open the district
     * picker, the category pair opens the category picker, and submit validates and posts.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_select_district:
                case R.id.linearlayout_selected_district:

                    selectDistrict();

                    break;

                case R.id.btn_select_category:
                case R.id.linearlayout_selected_category:

                    selectCategory();

                    break;

                case R.id.btn_submit:

                    // Field text is copied into the draft first, so the checks below see what is
                    // on screen now. Checkbox states and coordinates were already written by their
                    // own listeners.
                    retrieveToilet();

                    // The checks run in a fixed order and stop at the first failure, which shows
                    // one toast and, where a view fits, moves focus to it. The order is district
                    // code, coordinates, area name, toilet name, category, and then at least one
                    // of male, female or disabled. A null draft shows the same toast as a missing
                    // district.
                    if (mNewToilet != null) {
                        if (mNewToilet.getDistrictCode() != null && !mNewToilet.getDistrictCode().isEmpty()) {
                            // Only one coordinate has to be positive here, so latitude 0 with
                            // longitude 114 passes. A draft whose latitude and longitude are both
                            // 0 or below fails with the geo-location toast.
                            if (mNewToilet.getLatitude() > 0 || mNewToilet.getLongitude() > 0) {
                                if (mNewToilet.getAreaName() != null && !mNewToilet.getAreaName().isEmpty()) {
                                    if (mNewToilet.getToiletName() != null && !mNewToilet.getToiletName().isEmpty()) {
                                        if (mNewToilet.getCategory() != null) {
                                            if (mNewToilet.isMaleToilet() || mNewToilet.isFemaleToilet() || mNewToilet.isDisabledToilet()) {
                                                Log.d(TAG, "location name: " + mNewToilet.getAreaName());

                                                // Ion calls this when the request ends, with either
                                                // an exception or the parsed JSON object.
                                                FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                                                    @Override
                                                    public void onCompleted(Exception e, JsonObject result) {
                                                        // A failure is only logged here. When result is also
                                                        // null, the final else below shows the error toast.
                                                        if (e != null) {
                                                            Log.e(TAG, Api.GetApi(Api.FEEDBACK_SUBMIT).toString(), e);
                                                        }

                                                        if (result != null) {
                                                            // Each non-null error_code, error_message or
                                                            // action_type shows the same error toast, so one
                                                            // response can raise up to three toasts. An absent
                                                            // key is passed over.
                                                            try {
                                                                if (result.has(Results.ERROR_CODE) && !result.get(Results.ERROR_CODE).isJsonNull()) {
                                                                    String errorCode = result.get(Results.ERROR_CODE).getAsString();
                                                                    Log.e(TAG, "Error Code: " + errorCode);
                                                                    Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                                                }
                                                                if (result.has(Results.ERROR_MESSAGE) && !result.get(Results.ERROR_MESSAGE).isJsonNull()) {
                                                                    String errorMessage = result.get(Results.ERROR_MESSAGE).getAsString();
                                                                    Log.e(TAG, "Error Message: " + errorMessage);
                                                                    Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                                                }
                                                                if (result.has(Results.ACTION_TYPE) && !result.get(Results.ACTION_TYPE).isJsonNull()) {
                                                                    String actionType = result.get(Results.ACTION_TYPE).getAsString();
                                                                    Log.w(TAG, "Action Type: " + actionType);
                                                                    Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                                                }

                                                            } catch (Exception e1) {
                                                                e1.printStackTrace();
                                                            }

                                                            try {
                                                                // A non-null RESULT value counts as success, even if
                                                                // error keys above also raised toasts. If RESULT is
                                                                // missing, Gson's get returns null and the call
                                                                // throws, and the catch below shows the error toast.
                                                                // A JSON null value shows the same toast through the
                                                                // else branch.
                                                                if (!result.get(Results.RESULT).isJsonNull()) {
                                                                    // On OK the dialog is dismissed and the activity's
                                                                    // top back-stack entry is popped immediately. If the
                                                                    // main container then holds a MainFragment, its
                                                                    // drawer is closed.
                                                                    NewToiletSuccessDialogFragment.OnOkClickListener listener =
                                                                            new NewToiletSuccessDialogFragment.OnOkClickListener() {
                                                                                private static final long serialVersionUID = 3590083681480775816L;

                                                                                @Override
                                                                                public void onClick(Dialog dialog) {
                                                                                    dialog.dismiss();
                                                                                    mActivityFragmentManager.popBackStackImmediate();
                                                                                    if (mActivityFragmentManager.findFragmentById(R.id.main_activity_container) instanceof MainFragment) {
                                                                                        ((MainFragment) mActivityFragmentManager.findFragmentById(R.id.main_activity_container)).closeDrawer();
                                                                                    }
                                                                                }
                                                                            };

                                                                    // The dialog is shown only while
                                                                    // MainActivity.isRunning() is true. It is also
                                                                    // skipped when an earlier success dialog is still
                                                                    // visible, so repeated replies open only one.
                                                                    if (mMainActivity.isRunning()) {
                                                                        if (mSuccessDialog == null || !mSuccessDialog.isVisible()) {
                                                                            mSuccessDialog = NewToiletSuccessDialogFragment.newInstance(listener);
                                                                            mSuccessDialog.show(mActivityFragmentManager, NewToiletSuccessDialogFragment.FRAGMENT_TAG);
                                                                        }
                                                                    }

                                                                } else {
                                                                    Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                                                }
                                                            } catch (Exception e1) {
                                                                e1.printStackTrace();
                                                                Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                                            }
                                                        } else {
                                                            Toast.makeText(mMainActivity, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                };

                                                // Joins the ticked facilities with commas in a fixed
                                                // order: male, female, disabled, paper, baby change,
                                                // shower, drinking water. A comma is added only once
                                                // something is already in the builder. For example,
                                                // male and shower ticked gives MALE_TOILET's value,
                                                // a comma, then SHOWER's value.
                                                StringBuilder facilities = new StringBuilder();
                                                if (mNewToilet.isMaleToilet()) {
                                                    facilities.append(Values.Toilet.Facilities.MALE_TOILET);
                                                }
                                                if (mNewToilet.isFemaleToilet()) {
                                                    if (facilities.length() > 0) {
                                                        facilities.append(",");
                                                    }
                                                    facilities.append(Values.Toilet.Facilities.FEMALE_TOILET);
                                                }
                                                if (mNewToilet.isDisabledToilet()) {
                                                    if (facilities.length() > 0) {
                                                        facilities.append(",");
                                                    }
                                                    facilities.append(Values.Toilet.Facilities.DISABLED_TOILET);
                                                }
                                                if (mNewToilet.hasToiletPaper()) {
                                                    if (facilities.length() > 0) {
                                                        facilities.append(",");
                                                    }
                                                    facilities.append(Values.Toilet.Facilities.TOILET_PAPER);
                                                }
                                                if (mNewToilet.hasBabyChange()) {
                                                    if (facilities.length() > 0) {
                                                        facilities.append(",");
                                                    }
                                                    facilities.append(Values.Toilet.Facilities.BABY_CHANGE);
                                                }
                                                if (mNewToilet.hasShower()) {
                                                    if (facilities.length() > 0) {
                                                        facilities.append(",");
                                                    }
                                                    facilities.append(Values.Toilet.Facilities.SHOWER);
                                                }
                                                if (mNewToilet.hasDrinkingWater()) {
                                                    if (facilities.length() > 0) {
                                                        facilities.append(",");
                                                    }
                                                    facilities.append(Values.Toilet.Facilities.DRINKING_WATER);
                                                }

                                                // Handed to Ion for progress reporting; this code
                                                // itself never calls show or dismiss on it.
                                                ProgressDialog progressDialog = new ProgressDialog(mMainActivity);
                                                progressDialog.setMessage(getString(R.string.dialog_download_title));

                                                // Body values come from the draft, and
                                                // String.valueOf turns a null value into the text
                                                // "null" rather than failing. The location goes as
                                                // "latitude,longitude", so 22.28 and 114.15 become
                                                // "22.28,114.15". The language comes from the
                                                // value_lang string resource.
                                                Ion.with(mMainActivity)
                                                        .load(Api.GetApi(Api.NEW_TOILET_SUBMIT).toString())
                                                        .progressDialog(progressDialog)
                                                        .setBodyParameter(Parameters.NewToilet.LAT_LONG, "" + mNewToilet.getLatitude() + "," + mNewToilet.getLongitude())
                                                        .setBodyParameter(Parameters.NewToilet.TOILET_TYPE, String.valueOf(mNewToilet.getCategoryStr()))
                                                        .setBodyParameter(Parameters.NewToilet.DISTRICT_CODE, String.valueOf(mNewToilet.getDistrictCode()))
                                                        .setBodyParameter(Parameters.NewToilet.AREA_NAME, String.valueOf(mNewToilet.getAreaName()))
                                                        .setBodyParameter(Parameters.NewToilet.TOILET_NAME, String.valueOf(mNewToilet.getToiletName()))
                                                        .setBodyParameter(Parameters.NewToilet.DETAIL_LOCATION, String.valueOf(mNewToilet.getDetailsLocation()))
                                                        .setBodyParameter(Parameters.NewToilet.ADDRESS, "")
                                                        .setBodyParameter(Parameters.NewToilet.FACILITIES, facilities.toString())
                                                        .setBodyParameter(Parameters.NewToilet.KEY_RETRIEVAL_METHOD, String.valueOf(mNewToilet.getKeyRetrievalMethod()))
                                                        .setBodyParameter(Parameters.NewToilet.REMARKS, String.valueOf(mNewToilet.getRemarks()))
                                                        .setBodyParameter(Parameters.NewToilet.USERNAME, String.valueOf(mNewToilet.getCreateBy()))
                                                        .setBodyParameter(Parameters.LANGUAGE, getString(R.string.value_lang))
                                                        .asJsonObject()
                                                        .setCallback(callback);

                                            } else {
                                                // No toilet type ticked; focus goes to the male box,
                                                // the first of the three.
                                                Toast.makeText(mMainActivity, R.string.toast_new_toilet_type, Toast.LENGTH_LONG).show();
                                                mCheckBoxMale.requestFocus();
                                            }
                                        } else {
                                            // The form has no field for category, so focus moves
                                            // to the button that opens the category picker.
                                            Toast.makeText(mMainActivity, R.string.toast_new_toilet_category, Toast.LENGTH_LONG).show();
                                            mBtnSelectCategory.requestFocus();
                                        }
                                    } else {
                                        Toast.makeText(mMainActivity, R.string.toast_new_toilet_name, Toast.LENGTH_LONG).show();
                                        mFieldToiletName.requestFocus();
                                    }
                                } else {
                                    Toast.makeText(mMainActivity, R.string.toast_new_toilet_address, Toast.LENGTH_LONG).show();
                                    mFieldToiletAddress.requestFocus();
                                }
                            } else {
                                // The map has no focusable field, so only the toast is shown.
                                Toast.makeText(mMainActivity, R.string.toast_new_toilet_geo_location, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // An empty or null district code gets the same toast as a null draft,
                            // with focus on the district button.
                            Toast.makeText(mMainActivity, R.string.toast_new_toilet_location, Toast.LENGTH_LONG).show();
                            mBtnSelectDistrict.requestFocus();
                        }
                    } else {
                        Toast.makeText(mMainActivity, R.string.toast_new_toilet_location, Toast.LENGTH_LONG).show();
                        mBtnSelectDistrict.requestFocus();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Writes each checkbox state straight into the draft as it changes, so retrieveToilet never
     * reads the boxes. initForm removes this listener while it clears the boxes and reattaches it
     * before onResume restores them.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.checkbox_male:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setMaleToilet(isChecked);
                    break;

                case R.id.checkbox_female:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setFemaleToilet(isChecked);
                    break;

                case R.id.checkbox_disabled:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setDisabledToilet(isChecked);
                    break;

                case R.id.checkbox_paper:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setToiletPaper(isChecked);
                    break;

                case R.id.checkbox_baby:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setBabyChange(isChecked);
                    break;

                case R.id.checkbox_shower:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setShower(isChecked);
                    break;

                case R.id.checkbox_water:
                    if (mNewToilet == null) {
                        mNewToilet = new Toilet();
                    }
                    mNewToilet.setDrinkingWater(isChecked);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Every camera change moves the pin to the new target and stores that latitude and longitude
     * in the draft. The user therefore places the toilet by panning the map. setUpPin attaches
     * this listener only after mToiletMarker exists, which setPosition needs.
     */
    private GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            LatLng latLng = cameraPosition.target;
            mToiletMarker.setPosition(latLng);

            if (mNewToilet == null) {
                mNewToilet = new Toilet();
            }

            mNewToilet.setLatitude(latLng.latitude);
            mNewToilet.setLongitude(latLng.longitude);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both casts assume the host is MainActivity and the parent is NewToiletFragment; any
        // other host throws ClassCastException here.
        mMainActivity = (MainActivity) getActivity();
        mNewToiletFragment = (NewToiletFragment) getParentFragment();
        mActivityFragmentManager = mMainActivity.getSupportFragmentManager();
        mParentFragmentManager = mNewToiletFragment.getChildFragmentManager();
        mSelfFragmentManager = getChildFragmentManager();

        // Initialises the Maps library, which BitmapDescriptorFactory and CameraUpdateFactory need
        // before setUpPin uses them.
        MapsInitializer.initialize(mMainActivity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_new_toilet_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mScrollViewNewToilet = (ScrollView) view.findViewById(R.id.scroll_view_new_toilet);
        mFieldSourceName = (EditText) view.findViewById(R.id.field_source_name);
        mBtnSelectDistrict = (Button) view.findViewById(R.id.btn_select_district);
        mLinearLayoutSelectedDistrict = (LinearLayout) view.findViewById(R.id.linearlayout_selected_district);
        mTxtSelectedDistrict = (TextView) view.findViewById(R.id.txt_selected_district);
        // Only needed for sizing below, so it stays local.
        FrameLayout mapContainer = (FrameLayout) view.findViewById(R.id.new_toilet_map_container);
        mFieldToiletAddress = (EditText) view.findViewById(R.id.field_toilet_address);
        mFieldToiletName = (EditText) view.findViewById(R.id.field_toilet_name);
        mFieldToiletDetailLocation = (EditText) view.findViewById(R.id.field_details_location);
        mCheckBoxMale = (CheckBox) view.findViewById(R.id.checkbox_male);
        mCheckBoxFemale = (CheckBox) view.findViewById(R.id.checkbox_female);
        mCheckBoxDisabled = (CheckBox) view.findViewById(R.id.checkbox_disabled);
        mCheckBoxPaper = (CheckBox) view.findViewById(R.id.checkbox_paper);
        mCheckBoxBaby = (CheckBox) view.findViewById(R.id.checkbox_baby);
        mCheckBoxShower = (CheckBox) view.findViewById(R.id.checkbox_shower);
        mCheckBoxWater = (CheckBox) view.findViewById(R.id.checkbox_water);
        mBtnSelectCategory = (Button) view.findViewById(R.id.btn_select_category);
        mLinearLayoutSelectedCategory = (LinearLayout) view.findViewById(R.id.linearlayout_selected_category);
        mTxtSelectedCategory = (TextView) view.findViewById(R.id.txt_selected_category);
        mFieldKeyRetrievalMethod = (EditText) view.findViewById(R.id.field_key_retrieval_method);
        mFieldRemarks = (EditText) view.findViewById(R.id.field_remarks);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // The map container gets a quarter of the display height, so a display 1920 px tall gives
        // 480 px. If that works out to zero or less, 300 px is used instead.
        Display display = mMainActivity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int height = size.y / 4;
        if (height <= 0) {
            height = 300;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mapContainer.setLayoutParams(layoutParams);

        // All views are bound and the container is sized before the map is requested, and the map
        // callbacks rely on both.
        setUpMapIfNeeded();
    }

    /**
     * Loads districts through DataStorage. When the list is non-empty, the district picker opens
     * in the parent's container with a back-stack entry. A null or empty list does nothing and
     * shows no message.
     */
    private void selectDistrict() {
        DataStorage.OnGetDistrictsListener listener = new DataStorage.OnGetDistrictsListener() {
            @Override
            public void onGetDistrictsCompleted(ArrayList<District> arrayList) {
                if (arrayList != null && !arrayList.isEmpty()) {
                    NewToiletDistrictFragment.newInstance(arrayList,
                            mParentFragmentManager, R.id.new_toilet_container, true
                    );
                }
            }

            // No step is needed before loading starts.
            @Override
            public void beforeDoingAnything() {

            }
        };

        DataStorage.getDistricts(mMainActivity, listener);
    }

    /**
     * Opens the category picker the same way: in the parent's container, with a back-stack entry.
     */
    private void selectCategory() {
        NewToiletCategoryFragment.newInstance(mParentFragmentManager, R.id.new_toilet_container, true);
    }

    /**
     * Hides the keyboard for every text field. It then copies the field texts into the draft and
     * hands the draft to the parent, which keeps it while other screens replace this one.
     */
    @Override
    public void onPause() {
        super.onPause();

        Utilities.hideSoftKeyboard(mMainActivity, mFieldSourceName);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldToiletAddress);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldToiletName);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldToiletDetailLocation);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldKeyRetrievalMethod);
        Utilities.hideSoftKeyboard(mMainActivity, mFieldRemarks);

        retrieveToilet();
        mNewToiletFragment.setNewToilet(mNewToilet);
    }

    /**
     * Copies each text field, and the pin position when valid, into the draft, creating the draft
     * if needed. Each value has its own try block, so an exception on one is printed and the rest
     * are still copied. District, category and checkbox values are not touched here.
     */
    private void retrieveToilet() {
        try {
            // Empty text is stored as an empty string rather than skipped, so clearing a field
            // also clears the draft value.
            String sourceName = mFieldSourceName.getEditableText().toString();
            if (sourceName != null) {
                if (mNewToilet == null) {
                    mNewToilet = new Toilet();
                }
                mNewToilet.setCreateBy(sourceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String address = mFieldToiletAddress.getEditableText().toString();
            if (address != null) {
                if (mNewToilet == null) {
                    mNewToilet = new Toilet();
                }
                mNewToilet.setAreaName(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String toiletName = mFieldToiletName.getEditableText().toString();
            if (toiletName != null) {
                if (mNewToilet == null) {
                    mNewToilet = new Toilet();
                }
                mNewToilet.setToiletName(toiletName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String toiletDetailLocation = mFieldToiletDetailLocation.getEditableText().toString();
            if (toiletDetailLocation != null) {
                if (mNewToilet == null) {
                    mNewToilet = new Toilet();
                }
                mNewToilet.setDetailLocation(toiletDetailLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String keyRetrievalMethod = mFieldKeyRetrievalMethod.getEditableText().toString();
            if (keyRetrievalMethod != null) {
                if (mNewToilet == null) {
                    mNewToilet = new Toilet();
                }
                mNewToilet.setKeyRetrievalMethod(keyRetrievalMethod);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String remarks = mFieldRemarks.getEditableText().toString();
            if (remarks != null) {
                if (mNewToilet == null) {
                    mNewToilet = new Toilet();
                }
                mNewToilet.setRemarks(remarks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marker coordinates are copied only when both are positive. For example, 22.3 and 114.2
        // are copied, while a pin at latitude -33.9 is not. onCameraChange writes the same values
        // on every camera move.
        try {
            if (mToiletMarker != null) {
                if (mToiletMarker.getPosition() != null) {
                    if (mToiletMarker.getPosition().latitude > 0 && mToiletMarker.getPosition().longitude > 0) {
                        if (mNewToilet == null) {
                            mNewToilet = new Toilet();
                        }
                        mNewToilet.setLatitude(mToiletMarker.getPosition().latitude);
                        mNewToilet.setLongitude(mToiletMarker.getPosition().longitude);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the form from the parent's draft. initForm first clears every view and resets the
     * listeners, then each non-null value is put back.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The parent's draft, possibly null, replaces the local one. A null draft leaves a blank
        // form, and the listeners create a new draft on the first edit.
        mNewToilet = mNewToiletFragment.getNewToilet();
        initForm();
        if (mNewToilet != null) {
            if (mNewToilet.getCreateBy() != null) {
                mFieldSourceName.setText(mNewToilet.getCreateBy());
            }
            // A district is shown only when both its code and its name are set. The selected row
            // then replaces the button and takes over the click, and both open the picker again.
            if (mNewToilet.getDistrictCode() != null) {
                if (mNewToilet.getDistrictName() != null) {
                    mTxtSelectedDistrict.setText(mNewToilet.getDistrictName());
                    mBtnSelectDistrict.setOnClickListener(null);
                    mLinearLayoutSelectedDistrict.setOnClickListener(mOnClickListener);
                    mBtnSelectDistrict.setVisibility(View.GONE);
                    mLinearLayoutSelectedDistrict.setVisibility(View.VISIBLE);
                }
            }
            if (mNewToilet.getAreaName() != null) {
                mFieldToiletAddress.setText(mNewToilet.getAreaName());
            }
            if (mNewToilet.getToiletName() != null) {
                mFieldToiletName.setText(mNewToilet.getToiletName());
            }
            if (mNewToilet.getDetailsLocation() != null) {
                mFieldToiletDetailLocation.setText(mNewToilet.getDetailsLocation());
            }
            // These run after initForm reattached the checkbox listener, so each box that turns on
            // writes the same value back into the draft.
            mCheckBoxMale.setChecked(mNewToilet.isMaleToilet());
            mCheckBoxFemale.setChecked(mNewToilet.isFemaleToilet());
            mCheckBoxDisabled.setChecked(mNewToilet.isDisabledToilet());
            mCheckBoxPaper.setChecked(mNewToilet.hasToiletPaper());
            mCheckBoxBaby.setChecked(mNewToilet.hasBabyChange());
            mCheckBoxShower.setChecked(mNewToilet.hasShower());
            mCheckBoxWater.setChecked(mNewToilet.hasDrinkingWater());
            // Each category shows its own label and icon and switches the selector from button to
            // row in the same way. A category outside these five cases leaves the button showing.
            if (mNewToilet.getCategory() != null) {
                switch (mNewToilet.getCategory()) {
                    case MallHotel:
                        mTxtSelectedCategory.setText(getString(R.string.category_mall_hotel));
                        mTxtSelectedCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_shop, 0, 0, 0);
                        mBtnSelectCategory.setOnClickListener(null);
                        mLinearLayoutSelectedCategory.setOnClickListener(mOnClickListener);
                        mBtnSelectCategory.setVisibility(View.GONE);
                        mLinearLayoutSelectedCategory.setVisibility(View.VISIBLE);
                        break;

                    case Building:
                        mTxtSelectedCategory.setText(getString(R.string.category_building));
                        mTxtSelectedCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_building, 0, 0, 0);
                        mBtnSelectCategory.setOnClickListener(null);
                        mLinearLayoutSelectedCategory.setOnClickListener(mOnClickListener);
                        mBtnSelectCategory.setVisibility(View.GONE);
                        mLinearLayoutSelectedCategory.setVisibility(View.VISIBLE);
                        break;

                    case Restaurant:
                        mTxtSelectedCategory.setText(getString(R.string.category_restaurant));
                        mTxtSelectedCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_food, 0, 0, 0);
                        mBtnSelectCategory.setOnClickListener(null);
                        mLinearLayoutSelectedCategory.setOnClickListener(mOnClickListener);
                        mBtnSelectCategory.setVisibility(View.GONE);
                        mLinearLayoutSelectedCategory.setVisibility(View.VISIBLE);
                        break;

                    case Public:
                        mTxtSelectedCategory.setText(getString(R.string.category_public));
                        mTxtSelectedCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_public, 0, 0, 0);
                        mBtnSelectCategory.setOnClickListener(null);
                        mLinearLayoutSelectedCategory.setOnClickListener(mOnClickListener);
                        mBtnSelectCategory.setVisibility(View.GONE);
                        mLinearLayoutSelectedCategory.setVisibility(View.VISIBLE);
                        break;

                    case Temporary:
                        mTxtSelectedCategory.setText(getString(R.string.category_temporary));
                        mTxtSelectedCategory.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_temporary, 0, 0, 0);
                        mBtnSelectCategory.setOnClickListener(null);
                        mLinearLayoutSelectedCategory.setOnClickListener(mOnClickListener);
                        mBtnSelectCategory.setVisibility(View.GONE);
                        mLinearLayoutSelectedCategory.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
            if (mNewToilet.getKeyRetrievalMethod() != null) {
                mFieldKeyRetrievalMethod.setText(mNewToilet.getKeyRetrievalMethod());
            }
            if (mNewToilet.getRemarks() != null) {
                mFieldRemarks.setText(mNewToilet.getRemarks());
            }
            // The pin and camera are restored only when both coordinates are positive. The camera
            // move also reaches onCameraChange, which stores the same position in the draft.
            if (mNewToilet.getLatitude() > 0 && mNewToilet.getLongitude() > 0) {
                mToiletMarker.setPosition(new LatLng(mNewToilet.getLatitude(), mNewToilet.getLongitude()));

                CameraPosition.Builder builder = new CameraPosition.Builder();
                builder.target(new LatLng(
                        mToiletMarker.getPosition().latitude,
                        mToiletMarker.getPosition().longitude)
                );
                builder.zoom(DefaultValue.DEFAULT_ZOOM);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
                mGoogleMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * Creates the map fragment while mGoogleMap is still null. Compass, rotation, tilt, zoom
     * buttons and toolbar are off; only panning and pinch zoom are on. The map arrives later in
     * onMapReady, and until then mGoogleMap and mToiletMarker stay null.
     */
    private void setUpMapIfNeeded() {
        if (mGoogleMap == null) {
            try {
                GoogleMapOptions googleMapOptions = new GoogleMapOptions();
                googleMapOptions.compassEnabled(false);
                googleMapOptions.rotateGesturesEnabled(false);
                googleMapOptions.scrollGesturesEnabled(true);
                googleMapOptions.tiltGesturesEnabled(false);
                googleMapOptions.zoomControlsEnabled(false);
                googleMapOptions.zoomGesturesEnabled(true);
                googleMapOptions.compassEnabled(false);
                googleMapOptions.mapToolbarEnabled(false);
                WorkaroundMapFragment mapFragment = WorkaroundMapFragment.newInstance(googleMapOptions);
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mGoogleMap = googleMap;
                        if (mGoogleMap != null) {
                            mUiSettings = mGoogleMap.getUiSettings();
                            mUiSettings.setIndoorLevelPickerEnabled(false);
                            mUiSettings.setMyLocationButtonEnabled(true);
                            // Clears earlier markers and overlays, so the pin added by setUpPin is
                            // the only one.
                            mGoogleMap.clear();

                            // The my-location layer is switched on here when fine location is
                            // already granted. Otherwise location is asked for, and the result
                            // for its own request code switches the layer on.
                            if (!mGoogleMap.isMyLocationEnabled()) {
                                if (ActivityCompat.checkSelfPermission(mMainActivity,
                                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    String[] permissions = new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    };
                                    requestPermissions(permissions, DefaultValue.PERMISSIONS_REQUEST_LOCATION_NEW_TOILET_FORM_FRAGMENT);
                                } else {
                                    mGoogleMap.setMyLocationEnabled(true);
                                }
                            }
                        }
                        // Places the pin from the saved draft or, failing that, from the
                        // activity's current location.
                        setUpMap(mMainActivity.getCurrentLocation());
                    }
                });
                // Touching the map stops the scroll view from taking over the gesture, so vertical
                // drags pan the map instead of scrolling the form.
                mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                    @Override
                    public void onTouch() {
                        mScrollViewNewToilet.requestDisallowInterceptTouchEvent(true);
                    }
                });
                // The map goes into this fragment's child manager, so activity and permission
                // results reach it only through the forwarding above.
                FragmentTransaction ft = mSelfFragmentManager.beginTransaction();
                ft.replace(R.id.new_toilet_map_container, mapFragment, WorkaroundMapFragment.class.getSimpleName());
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the draft's coordinates only when both are positive, for example 22.3 and 114.2.
     * Otherwise it passes null so setUpPin falls back.
     */
    private void setUpMap(Location location) {
        LatLng markerLatLng = null;
        if (mNewToilet != null) {
            if (mNewToilet.getLatitude() > 0 && mNewToilet.getLongitude() > 0) {
                markerLatLng = new LatLng(mNewToilet.getLatitude(), mNewToilet.getLongitude());
            }
        }
        setUpPin(markerLatLng, location);
    }

    /**
     * Chooses the pin position in order: the given toilet location, then the device location, then
     * the DefaultValue coordinates. It adds a non-draggable pin and centres the camera on it at
     * DefaultValue.DEFAULT_ZOOM.
     */
    private void setUpPin(LatLng toiletLocation, Location currentLocation) {
        if (toiletLocation == null) {
            if (currentLocation != null) {
                toiletLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                // default position when neither a saved nor a current location is known
                toiletLocation = new LatLng(DefaultValue.LATITUDE, DefaultValue.LONGITUDE);
            }
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(toiletLocation);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
        mToiletMarker = mGoogleMap.addMarker(markerOptions);
        mToiletMarker.setDraggable(false);

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(
                mToiletMarker.getPosition().latitude,
                mToiletMarker.getPosition().longitude)
        );
        builder.zoom(DefaultValue.DEFAULT_ZOOM);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build());
        mGoogleMap.moveCamera(cameraUpdate);

        // Attached last, after the marker exists, because the listener moves mToiletMarker on
        // every change.
        mGoogleMap.setOnCameraChangeListener(mOnCameraChangeListener);
    }

    /**
     * Returns every view to its empty state: text cleared, selection rows hidden, selector buttons
     * shown and boxes unticked. Then only the visible selector buttons and submit react to clicks,
     * and onResume hands the click to a row when it shows a selection.
     */
    private void initForm() {
        mFieldSourceName.setText(new String());
        mBtnSelectDistrict.setVisibility(View.VISIBLE);
        mLinearLayoutSelectedDistrict.setVisibility(View.GONE);
        mTxtSelectedDistrict.setText(new String());
        mFieldToiletAddress.setText(new String());
        mFieldToiletName.setText(new String());
        mFieldToiletDetailLocation.setText(new String());
        // The listeners are detached first, so clearing the boxes of views that are kept across a
        // pause does not write into mNewToilet.
        mCheckBoxMale.setOnCheckedChangeListener(null);
        mCheckBoxFemale.setOnCheckedChangeListener(null);
        mCheckBoxDisabled.setOnCheckedChangeListener(null);
        mCheckBoxPaper.setOnCheckedChangeListener(null);
        mCheckBoxBaby.setOnCheckedChangeListener(null);
        mCheckBoxShower.setOnCheckedChangeListener(null);
        mCheckBoxWater.setOnCheckedChangeListener(null);
        mCheckBoxMale.setChecked(false);
        mCheckBoxFemale.setChecked(false);
        mCheckBoxDisabled.setChecked(false);
        mCheckBoxPaper.setChecked(false);
        mCheckBoxBaby.setChecked(false);
        mCheckBoxShower.setChecked(false);
        mCheckBoxWater.setChecked(false);
        mBtnSelectCategory.setVisibility(View.VISIBLE);
        mLinearLayoutSelectedCategory.setVisibility(View.GONE);
        mTxtSelectedCategory.setText(new String());
        mFieldKeyRetrievalMethod.setText(new String());
        mFieldRemarks.setText(new String());

        // The selected rows get no click listener here; onResume gives one back when it makes a
        // row visible.
        mBtnSelectDistrict.setOnClickListener(mOnClickListener);
        mLinearLayoutSelectedDistrict.setOnClickListener(null);
        // Checkbox listeners are attached again only after the boxes are cleared above.
        mCheckBoxMale.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxFemale.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxDisabled.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxPaper.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxBaby.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxShower.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxWater.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mBtnSelectCategory.setOnClickListener(mOnClickListener);
        mLinearLayoutSelectedCategory.setOnClickListener(null);
        mBtnSubmit.setOnClickListener(mOnClickListener);
    }
}
