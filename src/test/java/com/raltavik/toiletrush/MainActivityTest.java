/*
 * Runs MainActivity under Robolectric against a local ApiServer, started on a free port before
 * each test and stopped after it. Tests read default shared preferences to see what the app
 * stored, and write them before launch to choose a mode. Most tests prepare the device, launch
 * from the launcher intent and poll the main looper until rows, a dialog or a preference appear.
 * tearDown clears the apiserver.key property, so a key set by one test does not reach the next.
 */
package com.raltavik.toiletrush;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.koushikdutta.ion.Ion;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.storage.DBUtil;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.SettingsFragment;
import com.raltavik.toiletrush.ui.fragments.mainfragment.ToiletListFragment;
import com.raltavik.toiletrush.ui.fragments.mainfragment.ToiletListWithMapsFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.PreferenceKeys;
import com.raltavik.toiletrush.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start, sync, the nearby list, the no-data dialogs and missing Play services. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced by tests that restart the server; tearDown stops whichever instance is current at
     * the end.
     */
    private ApiServer mServer;
    private SharedPreferences mSettings;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startApiServer();
        mSettings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Clears the key property that the rejected-token test sets.
        System.clearProperty("apiserver.key");
    }

    @Test
    public void startShowsMainScreenWithFirstLaunchPreferences() {
        AppHost.prepareDevice(true);
        MainActivity activity = AppHost.launch().get();

        assertTrue(AppHost.shown(activity) instanceof MainFragment);
        // Each default is the opposite of the expected value, so a key the app never wrote fails
        // the assertion.
        assertTrue(mSettings.getBoolean(PreferenceKeys.IS_ONLINE_MODE, false));
        assertTrue(mSettings.getBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, false));
        assertFalse(mSettings.getBoolean(PreferenceKeys.IS_FIRST_LAUNCH, true));
        assertEquals("1.1", mSettings.getString(PreferenceKeys.VERSION, null));
        assertEquals("en", mSettings.getString(PreferenceKeys.LOCALE, null));
    }

    @Test
    public void firstSyncFillsTheListNearestFirstWithinAKilometre() {
        MainActivity activity = AppHost.startOnline();

        // In online mode, the list container holds the list-with-maps fragment.
        assertTrue(AppHost.shown(activity).getChildFragmentManager()
                .findFragmentById(R.id.main_fragment_list_container) instanceof ToiletListWithMapsFragment);
        List<String[]> rows = AppHost.rows(activity);
        // Nine rows at the device's fix, nearest first: the first row is 94.2 m away and gives
        // name, distance and address.
        assertEquals(9, rows.size());
        assertEquals("Central Market", rows.get(0)[0]);
        assertEquals("94.2 m", rows.get(0)[1]);
        assertEquals("Central Market Toilet", rows.get(0)[2]);
        assertEquals("Hong Kong Park", rows.get(8)[0]);
        // Falling back to the default makes this pass only when sync stored a timestamp different
        // from the default.
        assertNotEquals(DefaultValue.LAST_UPDATED,
                mSettings.getString(PreferenceKeys.LAST_TOILET_BASIC_INFO_UPDATED, DefaultValue.LAST_UPDATED));
        assertNotEquals(DefaultValue.LAST_UPDATED,
                mSettings.getString(PreferenceKeys.LAST_TOILET_EXTENDED_INFO_UPDATED, DefaultValue.LAST_UPDATED));
        // Sync fills the database: two districts, and T001 with two comments.
        assertEquals(2, new DBUtil(activity).getDistricts().size());
        assertTrue(new DBUtil(activity).getToiletByToiletId("T001").getCommentsCount() == 2);
    }

    @Test
    public void withoutDownloadCommentsOnlyBasicInfoIsSynced() {
        // commit writes synchronously, so the setting is in place before the app reads it at
        // launch.
        mSettings.edit().putBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, false).commit();
        MainActivity activity = AppHost.startOnline();

        // With comment download off, the extended-info timestamp is never written and no comments
        // are stored.
        assertFalse(mSettings.contains(PreferenceKeys.LAST_TOILET_EXTENDED_INFO_UPDATED));
        assertEquals(0, new DBUtil(activity).getToiletByToiletId("T001").getCommentsCount());
    }

    @Test
    public void aSyncWithNoBasicChangeStillBringsCommentsOnceSwitchedOn() {
        mSettings.edit().putBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, false).commit();
        // The first launch syncs basic info only. The second launch, with comments switched on, is
        // expected to fetch the extended info even though basic info has not changed.
        AppHost.startOnline();
        mSettings.edit().putBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, true).commit();
        MainActivity activity = AppHost.launch().get();

        assertTrue(AppHost.waitFor(() -> mSettings.contains(PreferenceKeys.LAST_TOILET_EXTENDED_INFO_UPDATED), 30));
        Toilet statueSquare = new DBUtil(activity).getToiletByToiletId("T001");
        assertEquals(2, statueSquare.getCommentsCount());
        assertTrue(statueSquare.getScoreOverall() > 0);
        assertTrue(AppHost.waitFor(() -> !AppHost.rows(activity).isEmpty(), 30));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NoDataDialogFragment"));
    }

    @Test
    public void aNewLocationFixRefreshesTheNearbyList() {
        MainActivity activity = AppHost.startOnline();
        android.location.Location tsimShaTsui = new android.location.Location("gps");
        tsimShaTsui.setLatitude(22.2940);
        tsimShaTsui.setLongitude(114.1690);
        // Calls the activity's listener directly with a new fix. The list is expected to shrink to
        // one row, and the latitude is stored as a float.
        activity.onLocationChanged(tsimShaTsui);

        assertTrue(AppHost.waitFor(() -> AppHost.rows(activity).size() == 1, 20));
        assertEquals("Star Ferry Pier", AppHost.rows(activity).get(0)[0]);
        assertEquals(22.2940f, mSettings.getFloat(PreferenceKeys.LAST_KNOWN_LOCATION_LATITUDE, 0), 0.0001f);
    }

    @Test
    public void offlineWithEmptyDatabaseShowsNoDataDialogWhoseOkOpensSettings() {
        // Offline mode with an empty database: the plain list fragment is used, and a dialog
        // offers the settings.
        mSettings.edit().putBoolean(PreferenceKeys.IS_ONLINE_MODE, false).commit();
        AppHost.prepareDevice(true);
        MainActivity activity = AppHost.launch().get();

        assertTrue(AppHost.shown(activity).getChildFragmentManager()
                .findFragmentById(R.id.main_fragment_list_container) instanceof ToiletListFragment);
        DialogFragment dialog = AppHost.dialog(activity.getSupportFragmentManager(), "NoDataDialogWithSettingsFragment");
        assertNotNull(dialog);
        // OK on that dialog is expected to put SettingsFragment in the main container.
        AppHost.click(dialog.getDialog().findViewById(R.id.btn_ok));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(activity) instanceof SettingsFragment, 10));
    }

    @Test
    public void failedSyncWithEmptyDatabaseShowsNoDataDialog() throws Exception {
        // With the server down, sync fails and no basic-info timestamp is stored. A new server is
        // started at the end, and tearDown stops that one.
        mServer.stop();
        AppHost.prepareDevice(true);
        MainActivity activity = AppHost.launch().get();

        assertNotNull(AppHost.dialog(activity.getSupportFragmentManager(), "NoDataDialogFragment"));
        assertFalse(mSettings.contains(PreferenceKeys.LAST_TOILET_BASIC_INFO_UPDATED));
        mServer = AppHost.startApiServer();
    }

    @Test
    public void syncWithARejectedTokenStoresNothing() throws Exception {
        mServer.stop();
        // Set before the server starts, so the server uses a different key and the app's requests
        // are rejected. Nothing reaches the database.
        System.setProperty("apiserver.key", "ANOTHER_KEY_16B!");
        mServer = AppHost.startApiServer();
        AppHost.prepareDevice(true);
        MainActivity activity = AppHost.launch().get();

        assertNotNull(AppHost.dialog(activity.getSupportFragmentManager(), "NoDataDialogFragment"));
        assertNull(new DBUtil(activity).getToiletBasicInfo());
    }

    @Test
    public void missingPlayServicesShowsErrorDialogAndGoesOnWhenDismissed() {
        // Without the Play services package, an error dialog shows and the list stays empty until
        // its positive button is pressed.
        AppHost.prepareDevice(false);
        MainActivity activity = AppHost.launch().get();

        DialogFragment dialog = AppHost.dialog(activity.getSupportFragmentManager(), "GooglePlayServicesErrorDialogFragment");
        assertNotNull(dialog);
        assertTrue(AppHost.rows(activity).isEmpty());
        Dialog errorDialog = dialog.getDialog();
        Button ok = ((android.app.AlertDialog) errorDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        AppHost.click(ok);
        assertTrue(AppHost.waitFor(() -> !AppHost.rows(activity).isEmpty(), 60));
        // Dismissed for good: a recreated activity would not show it again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialogFragment"));
    }

    @Test
    public void syncTimestampsOfTheHourAfterMidnightSortBeforeLaterHours() throws Exception {
        // Timestamps are compared as strings, so the hour has to be two-digit 24-hour time in
        // GMT+08:00. Half past midnight gives a value ending in 003000, which sorts before 090000.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String afterMidnight = Utilities.getTimestamp(format.parse("2026-12-18 00:30"));
        assertEquals("20261218003000", afterMidnight);
        assertTrue(afterMidnight.compareTo(Utilities.getTimestamp(format.parse("2026-12-18 09:00"))) < 0);
    }
}
