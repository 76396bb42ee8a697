/*
 * Keeps the device location, syncs toilet data and runs the searches whose results the list
 * fragments show. Startup restores the last saved coordinates, opens MainFragment, asks for
 * location updates and checks Google Play services before loadToilets. Loading either searches the
 * local database at once or runs a chained sync: districts, then basic toilet info, then, if the
 * comments setting is on, extended info. Each step starts from the previous step's callback, and
 * each branch shown ends in onSyncCompleted. Searches go through DataStorage and land in
 * displayToilets. mSearchCriteria holds the last criteria, and a new location fix or the end of a
 * sync searches with them again.
 */
package com.raltavik.toiletrush.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import com.raltavik.toiletrush.storage.SearchCriteria;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.SettingsFragment;
import com.raltavik.toiletrush.ui.fragments.dialogs.GooglePlayServicesErrorDialogFragment;
import com.raltavik.toiletrush.ui.fragments.dialogs.NoDataDialogFragment;
import com.raltavik.toiletrush.ui.fragments.dialogs.NoDataDialogWithSettingsFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.PreferenceKeys;
import com.raltavik.toiletrush.utilities.Utilities;
import com.raltavik.toiletrush.zoro.Zoro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The launcher activity. It hosts every screen in main_activity_container, keeps the device
 * location, syncs the toilets from the API while online mode is on and holds the toilets that the
 * list shows.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    /**
     * Also serves as the provider name of the Location rebuilt from the preferences in onCreate.
     */
    private static final String TAG = "MainActivity";

    /**
     * Receives each list that displayToilets is given. Only one listener is held at a time, so
     * setting another replaces the previous one.
     */
    public interface OnDisplayToiletsChangedListener extends Serializable {
        public void onDisplayToiletsChanged(ArrayList<Toilet> toilets);
    }

    private SharedPreferences mSettings;
    private LocationManager mLocationManager;
    /**
     * Null until a saved or live fix exists. While it is null, searchToilets passes 0, 0 as the
     * coordinates.
     */
    private Location mCurrentLocation;
    /**
     * Stays null until the first displayToilets call.
     */
    private ArrayList<Toilet> mToilets;
    private OnDisplayToiletsChangedListener mOnDisplayToiletsChangedListener;
    /**
     * The last criteria passed to searchToilets. Null until then, which searchToilets treats like
     * empty criteria and answers with a nearby search.
     */
    private SearchCriteria mSearchCriteria;
    /**
     * Created only in online mode. It is dismissed by onSyncCompleted, or by onDestroy if it is
     * still showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * True only between onResume and onPause.
     */
    private boolean mIsRunning = false;
    /**
     * Read only in onPrepareOptionsMenu, so a change takes effect after invalidateOptionsMenu.
     */
    private boolean mIsMenuItemsEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Until a new fix arrives, the last one kept in the preferences stands for the location.
        if (mSettings.contains(PreferenceKeys.LAST_KNOWN_LOCATION_LATITUDE)
                && mSettings.contains(PreferenceKeys.LAST_KNOWN_LOCATION_LONGITUDE)) {
            // A Location built this way has time 0, so in requestLocationUpdates any last-known
            // fix with a later time replaces it. The getFloat defaults of 0 never apply, because
            // both keys were checked first.
            mCurrentLocation = new Location(TAG);
            mCurrentLocation.setLatitude(mSettings.getFloat(PreferenceKeys.LAST_KNOWN_LOCATION_LATITUDE, 0));
            mCurrentLocation.setLongitude(mSettings.getFloat(PreferenceKeys.LAST_KNOWN_LOCATION_LONGITUDE, 0));
        }

        // Only on first creation. After recreation the fragment manager restores MainFragment
        // itself, and replacing it here would discard the restored one.
        if (savedInstanceState == null) {
            MainFragment.newInstance(getSupportFragmentManager(), R.id.main_activity_container, false);
        }

        // Only fine location is checked. When it is missing, both permissions are requested and
        // onRequestPermissionsResult starts the updates once they are granted.
        if (hasLocationPermission()) {
            requestLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, DefaultValue.PERMISSIONS_REQUEST_LOCATION_MAIN_ACTIVITY);
        }

        // loadToilets runs straight away when the services are available. Otherwise it runs only
        // after the user dismisses the error dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesErrorDialogFragment.newInstance(resultCode, new GooglePlayServicesErrorDialogFragment.OnDialogDismissedListener() {
                private static final long serialVersionUID = -3961870617440436722L;

                @Override
                public void onDialogDismissed() {
                    loadToilets();
                }
            }, getSupportFragmentManager());
        } else {
            loadToilets();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Failures are only printed, so the dialog below is still dismissed.
            mLocationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A dialog still showing when the activity is destroyed would leak its window.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's request code counts. On denial nothing is registered, and the saved
        // location, or null, stays in use.
        if (requestCode == DefaultValue.PERMISSIONS_REQUEST_LOCATION_MAIN_ACTIVITY && hasLocationPermission()) {
            requestLocationUpdates();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // All items share one flag, so they are enabled or disabled together.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(mIsMenuItemsEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows Settings with the menu items disabled; SettingsFragment enables them when it leaves.
     */
    private void openSettings() {
        // The flag is set before invalidateOptionsMenu so that onPrepareOptionsMenu reads the new
        // value.
        setMenuItemsEnabled(false);
        invalidateOptionsMenu();
        SettingsFragment.newInstance(getSupportFragmentManager(), R.id.main_activity_container, true);
    }

    /**
     * Has no visible effect until invalidateOptionsMenu runs.
     */
    public void setMenuItemsEnabled(boolean isEnabled) {
        mIsMenuItemsEnabled = isEnabled;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public ArrayList<Toilet> getToilets() {
        return mToilets;
    }

    public void setOnDisplayToiletsChangedListener(OnDisplayToiletsChangedListener listener) {
        mOnDisplayToiletsChangedListener = listener;
    }

    /**
     * Makes the given toilets the shown ones and tells the list.
     */
    public void displayToilets(ArrayList<Toilet> toilets) {
        mToilets = toilets;
        if (mOnDisplayToiletsChangedListener != null) {
            mOnDisplayToiletsChangedListener.onDisplayToiletsChanged(toilets);
        }
    }

    /**
     * One listener serves both search paths in searchToilets, so either kind of result goes to
     * displayToilets.
     */
    private DataStorage.OnGetToiletsListener mOnGetToiletsListener = new DataStorage.OnGetToiletsListener() {
        @Override
        public void beforeDoingAnything() {
        }

        @Override
        public void onGetToiletsCompleted(ArrayList<Toilet> toilets) {
            displayToilets(toilets);
        }
    };

    /**
     * Shows the toilets that meet the criteria around the current location, or the nearby ones
     * when no criterion is set. A new location fix runs the same search again.
     */
    public void searchToilets(SearchCriteria searchCriteria) {
        mSearchCriteria = searchCriteria;
        // Without a location the search is centred on 0, 0.
        double latitude = mCurrentLocation != null ? mCurrentLocation.getLatitude() : 0;
        double longitude = mCurrentLocation != null ? mCurrentLocation.getLongitude() : 0;
        if (searchCriteria == null || searchCriteria.isEmpty()) {
            DataStorage.getBasicToiletsByLocation(this, latitude, longitude, mOnGetToiletsListener);
        } else {
            DataStorage.searchToilets(this, latitude, longitude, searchCriteria, mOnGetToiletsListener);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored, and the previous location and search are kept.
        if (location == null) {
            return;
        }
        mCurrentLocation = location;
        // Stored as floats because SharedPreferences has no double type; onCreate reads these keys
        // back on the next launch. commit writes synchronously.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putFloat(PreferenceKeys.LAST_KNOWN_LOCATION_LATITUDE, (float) location.getLatitude());
        editor.putFloat(PreferenceKeys.LAST_KNOWN_LOCATION_LONGITUDE, (float) location.getLongitude());
        editor.commit();
        // Repeats the last search at the new position so the list follows the device.
        searchToilets(mSearchCriteria);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Callers check or have just been granted the permission. A SecurityException still falls into
     * the catch below.
     */
    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdates() {
        try {
            // Only enabled providers are registered, each with the same interval and distance.
            // Their last-known fixes are compared by time, and the newest is kept. For example, a
            // network fix from a minute ago beats an older GPS fix and always beats the restored
            // preference location, whose time is 0.
            for (String provider : mLocationManager.getProviders(true)) {
                mLocationManager.requestLocationUpdates(provider, DefaultValue.LOCATION_INTERVAL, DefaultValue.LOCATION_DISTANCE, this);
                Location lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null && (mCurrentLocation == null || lastKnownLocation.getTime() > mCurrentLocation.getTime())) {
                    mCurrentLocation = lastKnownLocation;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Online, the toilets are synced from the API first; offline, the database is shown as it is,
     * or the no-data dialog with its way to Settings when it is empty.
     */
    private void loadToilets() {
        // Final, so the callback below sees the mode that was read when loading began.
        final boolean isOnline = mSettings.getBoolean(PreferenceKeys.IS_ONLINE_MODE, DefaultValue.IS_ONLINE_MODE);
        if (isOnline) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.dialog_download_title));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        // Emptiness is checked first, because the sync resets an empty database instead of
        // upserting into it.
        DataStorage.checkIfToiletEmpty(this, new DataStorage.OnCheckIfEmptyListener() {
            @Override
            public void beforeDoingAnything() {
            }

            @Override
            public void onCheckIfEmptyCompleted(boolean isEmpty) {
                if (isOnline) {
                    // The sync decides what is shown, because its onSyncCompleted runs the search.
                    syncDistricts(isEmpty);
                    return;
                }
                // Offline with an empty database, the user is offered Settings. Either way the
                // search below still runs.
                if (isEmpty) {
                    NoDataDialogWithSettingsFragment.newInstance(getSupportFragmentManager(), new NoDataDialogWithSettingsFragment.OnOkClickListener() {
                        private static final long serialVersionUID = 5517870214356470741L;

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            openSettings();
                        }
                    }, new NoDataDialogWithSettingsFragment.OnCancelClickListener() {
                        private static final long serialVersionUID = -1454394969712356151L;

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                }
                searchToilets(mSearchCriteria);
            }
        });
    }

    /**
     * Posts to the API with the language and the Info parameters for the given last update.
     */
    private void post(String api, String lastUpdated, FutureCallback<JsonObject> callback) {
        // The body carries the language, the last update time, a token that Zoro.getToken builds
        // from that time and Values.IV, and Values.IV itself. The callback gets either an
        // exception or the parsed JSON object.
        Ion.with(this).load(Api.GetApi(api).toString())
                .setBodyParameter(Parameters.LANGUAGE, getString(R.string.value_lang))
                .setBodyParameter(Parameters.Info.LAST_UPDATED, lastUpdated)
                .setBodyParameter(Parameters.Info.TOKEN, Zoro.getToken(lastUpdated, Values.IV))
                .setBodyParameter(Parameters.Info.IV, Values.IV)
                .asJsonObject()
                .setCallback(callback);
    }

    /**
     * The "result" object of an answer, or null when the request failed or the server answered an
     * error.
     */
    private JsonObject getResult(Exception e, JsonObject answer) {
        // The exception is only logged, so the checks below still decide the result.
        if (e != null) {
            Log.e(TAG, "request failed", e);
        }
        // A result that is missing or is not an object, such as an array, counts as a failure.
        // Missing error fields log as "null".
        if (answer == null || !answer.has(Results.RESULT) || !answer.get(Results.RESULT).isJsonObject()) {
            if (answer != null) {
                Log.e(TAG, "error " + answer.get(Results.ERROR_CODE) + ": " + answer.get(Results.ERROR_MESSAGE));
            }
            return null;
        }
        return answer.getAsJsonObject(Results.RESULT);
    }

    /**
     * Hears a sync step's store, whether it reset an empty database or upserted into it.
     */
    private abstract static class StoreListener implements DataStorage.OnResetToiletListener,
            DataStorage.OnInsertOrReplaceToiletInfoListener {
        @Override
        public void beforeDoingAnything() {
        }

        @Override
        public void onResetToiletCompleted(boolean isSuccessed) {
            onStored(isSuccessed);
        }

        @Override
        public void onInsertOrReplaceToiletInfoCompleted(boolean isSuccessed) {
            onStored(isSuccessed);
        }

        abstract void onStored(boolean isSuccessed);
    }

    private void syncDistricts(final boolean isDatabaseEmpty) {
        // Always posts the default last update, never a stored one, so the whole district list is
        // requested on each sync.
        post(Api.DISTRICT_DEFINITION, DefaultValue.LAST_UPDATED, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject answer) {
                JsonObject result = getResult(e, answer);
                if (result == null) {
                    onSyncCompleted(false);
                    return;
                }
                ArrayList<District> districts = new ArrayList<>();
                JsonArray array = result.getAsJsonArray(Results.District.DISTRICTS);
                for (int i = 0; array != null && i < array.size(); i++) {
                    // Entries that Utilities.extractDistrict returns as null are skipped.
                    District district = Utilities.extractDistrict(array.get(i).getAsJsonObject());
                    if (district != null) {
                        districts.add(district);
                    }
                }
                DataStorage.resetDistrict(MainActivity.this, districts, new DataStorage.OnResetDistrictListener() {
                    @Override
                    public void beforeDoingAnything() {
                    }

                    @Override
                    public void onResetDistrictCompleted(boolean isSuccessed) {
                        // Basic info is synced whatever resetDistrict reports.
                        syncToiletBasicInfo(isDatabaseEmpty);
                    }
                });
            }
        });
    }

    private void syncToiletBasicInfo(final boolean isDatabaseEmpty) {
        // Taken before the request is sent and saved only after a successful store, so the next
        // sync asks for changes from the moment this one started.
        final String now = Utilities.getTimestamp(new Date());
        syncToilets(Api.BASIC_INFO, PreferenceKeys.LAST_TOILET_BASIC_INFO_UPDATED, isDatabaseEmpty, new StoreListener() {
            @Override
            void onStored(boolean isSuccessed) {
                onToiletBasicInfoStored(isSuccessed, isDatabaseEmpty, now);
            }
        });
    }

    /**
     * One toilet step of the sync: posts with the stored last update, reads the toilets of the
     * answer and resets an empty database with them or upserts them. An empty answer means that
     * nothing changed: the step is done with nothing stored.
     */
    private void syncToilets(final String api, String lastUpdatedKey, final boolean isDatabaseEmpty, final StoreListener listener) {
        // With no stored time, as on the first sync, DefaultValue.LAST_UPDATED is sent.
        String lastUpdated = mSettings.getString(lastUpdatedKey, DefaultValue.LAST_UPDATED);
        post(api, lastUpdated, new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject answer) {
                JsonObject result = getResult(e, answer);
                if (result == null) {
                    onSyncCompleted(false);
                    return;
                }
                // The api string chooses both the array key and the extractor.
                boolean isBasicInfo = api.equals(Api.BASIC_INFO);
                ArrayList<Toilet> toilets = new ArrayList<>();
                JsonArray array = result.getAsJsonArray(isBasicInfo ? Results.ToiletBasicInfo.TOILETS : Results.ToiletExtendedInfo.TOILET_EXTS);
                for (int i = 0; array != null && i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    toilets.add(isBasicInfo ? extractToiletBasicInfo(object) : extractToiletExtendedInfo(object));
                }
                // An empty answer still reports success, so the caller saves the new timestamp.
                // Otherwise there are four cases: basic and empty database resets the toilets,
                // basic alone upserts basic info, extended and empty database resets the extended
                // info, and anything else upserts extended info. For example, a first run with an
                // empty database and 3 toilets in the basic answer goes to resetToilet.
                if (toilets.isEmpty()) {
                    listener.onStored(true);
                } else if (isBasicInfo && isDatabaseEmpty) {
                    DataStorage.resetToilet(MainActivity.this, toilets, listener);
                } else if (isBasicInfo) {
                    DataStorage.insertOrReplaceToiletBasicInfo(MainActivity.this, toilets, listener);
                } else if (isDatabaseEmpty) {
                    DataStorage.resetToiletExtendedInfo(MainActivity.this, toilets, listener);
                } else {
                    DataStorage.insertOrReplaceToiletExtendedInfo(MainActivity.this, toilets, listener);
                }
            }
        });
    }

    /**
     * Continues the chain after the basic store.
     */
    private void onToiletBasicInfoStored(boolean isSuccessed, boolean isDatabaseEmpty, String now) {
        if (!isSuccessed) {
            onSyncCompleted(false);
            return;
        }
        // On failure the old timestamp stays, so the next sync asks again from the earlier point.
        mSettings.edit().putString(PreferenceKeys.LAST_TOILET_BASIC_INFO_UPDATED, now).commit();
        // The extended step runs only when the comments setting is on; otherwise the sync ends
        // here as a success.
        if (mSettings.getBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, DefaultValue.IS_DOWNLOAD_COMMENTS)) {
            syncToiletExtendedInfo(isDatabaseEmpty);
        } else {
            onSyncCompleted(true);
        }
    }

    /**
     * Same steps as the basic sync, with the extended info endpoint and timestamp key.
     */
    private void syncToiletExtendedInfo(final boolean isDatabaseEmpty) {
        final String now = Utilities.getTimestamp(new Date());
        syncToilets(Api.EXTENDED_INFO, PreferenceKeys.LAST_TOILET_EXTENDED_INFO_UPDATED, isDatabaseEmpty, new StoreListener() {
            @Override
            void onStored(boolean isSuccessed) {
                onToiletExtendedInfoStored(isSuccessed, now);
            }
        });
    }

    /**
     * Last step of the chain. Its timestamp is saved only on success, and the result goes to
     * onSyncCompleted.
     */
    private void onToiletExtendedInfoStored(boolean isSuccessed, String now) {
        if (isSuccessed) {
            mSettings.edit().putString(PreferenceKeys.LAST_TOILET_EXTENDED_INFO_UPDATED, now).commit();
        }
        onSyncCompleted(isSuccessed);
    }

    /**
     * Ends the sync: the list shows the toilets again (nearby, or the last search), and a failed
     * sync that leaves the database empty shows the no-data dialog.
     */
    private void onSyncCompleted(boolean isSuccessed) {
        // The progress dialog closes on both success and failure.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (isSuccessed) {
            searchToilets(mSearchCriteria);
            return;
        }
        // After a failure the database is checked again, so the dialog appears only if nothing is
        // stored. The search runs either way and shows whatever is stored.
        DataStorage.checkIfToiletEmpty(this, new DataStorage.OnCheckIfEmptyListener() {
            @Override
            public void beforeDoingAnything() {
            }

            @Override
            public void onCheckIfEmptyCompleted(boolean isEmpty) {
                if (isEmpty) {
                    NoDataDialogFragment.newInstance(getSupportFragmentManager(), new NoDataDialogFragment.OnOkClickListener() {
                        private static final long serialVersionUID = 2293016958395146020L;

                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                }
                searchToilets(mSearchCriteria);
            }
        });
    }

    /**
     * A missing field or a JSON null gives null. The two helpers below give 0 and false in the
     * same cases.
     */
    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static double getDouble(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? 0 : element.getAsDouble();
    }

    private static boolean getBoolean(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    /**
     * Builds a Toilet from one basic-info object. Missing fields become null, 0 or false, and the
     * last update date is parsed through Utilities.
     */
    private static Toilet extractToiletBasicInfo(JsonObject object) {
        Toilet toilet = new Toilet();
        toilet.setId(getString(object, Results.ToiletBasicInfo.TOILET_ID));
        toilet.setLastUpdatedDate(Utilities.getServerDateByTimestamp(getString(object, Results.ToiletBasicInfo.LAST_UPDATE_DATE)));
        toilet.setToiletName(getString(object, Results.ToiletBasicInfo.TOILET_NAME));
        toilet.setCategory(getString(object, Results.ToiletBasicInfo.TOILET_TYPE));
        toilet.setDetailLocation(getString(object, Results.ToiletBasicInfo.DETAIL_LOCATION));
        toilet.setAreaName(getString(object, Results.ToiletBasicInfo.AREA_NAME));
        toilet.setDistrictCode(getString(object, Results.ToiletBasicInfo.DISTRICT_CODE));
        toilet.setKeyRetrievalMethod(getString(object, Results.ToiletBasicInfo.KEY_RETRIEVAL_METHOD));
        toilet.setRemarks(getString(object, Results.ToiletBasicInfo.REMARKS));
        toilet.setLatitude(getDouble(object, Results.ToiletBasicInfo.LATITUDE));
        toilet.setLongitude(getDouble(object, Results.ToiletBasicInfo.LONGITUDE));
        toilet.setCreateBy(getString(object, Results.ToiletBasicInfo.CREATE_BY));
        toilet.setKeyRequired(getBoolean(object, Results.ToiletBasicInfo.IS_KEY_REQUIRED));
        toilet.setFemaleToilet(getBoolean(object, Results.ToiletBasicInfo.IS_FEMALE_TOILET));
        toilet.setMaleToilet(getBoolean(object, Results.ToiletBasicInfo.IS_MALE_TOILET));
        toilet.setDisabledToilet(getBoolean(object, Results.ToiletBasicInfo.IS_DISABLED_TOILET));
        toilet.setToiletPaper(getBoolean(object, Results.ToiletBasicInfo.HAS_TOILET_PAPER));
        toilet.setDrinkingWater(getBoolean(object, Results.ToiletBasicInfo.HAS_DRINKING_WATER));
        toilet.setShower(getBoolean(object, Results.ToiletBasicInfo.HAS_SHOWER));
        toilet.setBabyChange(getBoolean(object, Results.ToiletBasicInfo.HAS_BABY_CHANGE));
        return toilet;
    }

    /**
     * Builds a Toilet holding only its id, its averages and its comments; the id matches the
     * record it belongs to.
     */
    private static Toilet extractToiletExtendedInfo(JsonObject object) {
        Toilet toilet = new Toilet();
        toilet.setId(getString(object, Results.ToiletExtendedInfo.TOILET_ID));
        toilet.setScoreOverall(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_OVERALL));
        toilet.setScoreClean(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_CLEAN));
        toilet.setScoreSize(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_SIZE));
        toilet.setScoreOutlook(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_OUTLOOK));
        toilet.setScoreLight(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_LIGHT));
        toilet.setScoreFacility(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_FACILITY));
        toilet.setScoreConvenience(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_CONVENIENCE));
        toilet.setScoreVentilation(getDouble(object, Results.ToiletExtendedInfo.AVG_SCORE_VENTILATION));
        toilet.setWaitingTimeMale(getDouble(object, Results.ToiletExtendedInfo.AVG_WAITING_TIME_MALE));
        toilet.setWaitingTimeFemale(getDouble(object, Results.ToiletExtendedInfo.AVG_WAITING_TIME_FEMALE));
        // Gson returns null for a missing array, and then the loop adds no comments.
        JsonArray comments = object.getAsJsonArray(Results.ToiletExtendedInfo.COMMENTS);
        for (int i = 0; comments != null && i < comments.size(); i++) {
            JsonObject commentObject = comments.get(i).getAsJsonObject();
            // Comment is an inner class, so each instance is created through the toilet that it is
            // added to.
            Toilet.Comment comment = toilet.new Comment();
            comment.setUserName(getString(commentObject, Results.ToiletComment.USERNAME));
            comment.setSubmitDate(Utilities.getServerDateByTimestamp(getString(commentObject, Results.ToiletComment.SUBMIT_DATE)));
            comment.setAverageScore(getDouble(commentObject, Results.ToiletComment.AVG_SCORE));
            comment.setContent(getString(commentObject, Results.ToiletComment.CONTENT));
            toilet.addComment(comment);
        }
        return toilet;
    }
}
