/*
 * Checks what a tap on a toilet opens: the details page with its map preview, the full map with
 * one pin per toilet, the comments list, and the plain details screen shown offline. Each test
 * starts the local server and the activity online. The permission test denies location before
 * opening the full map and then replays the grant through the activity. The offline test writes
 * the mode to preferences before launching a second activity.
 */
package com.raltavik.toiletrush;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.CommentsFragment;
import com.raltavik.toiletrush.ui.fragments.MapsFragment;
import com.raltavik.toiletrush.ui.fragments.ToiletDetailsFragment;
import com.raltavik.toiletrush.ui.fragments.ToiletDetailsWithMapsFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Toilet details, the full map and the comments. */
@RunWith(RobolectricTestRunner.class)
public class ToiletDetailsTest {

    private ApiServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startApiServer();
        mActivity = AppHost.startOnline();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reads the text of a TextView by id from the activity's current views.
     */
    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void onlineRowOpensDetailsWithMapWhoseTapOpensTheFullMap() {
        AppHost.tapToilet(mActivity, "Statue Square");
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment, 10));
        assertEquals("Statue Square", text(R.id.txt_toilet_name));
        assertEquals("Statue Square Public Toilet", text(R.id.txt_toilet_address));

        // The details preview map carries a single pin, and a tap anywhere on it opens the full
        // map.
        GoogleMap preview = AppHost.map(AppHost.shown(mActivity));
        assertEquals(1, preview.getMarkers().size());
        preview.tapMap(new LatLng(22.281, 114.16));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof MapsFragment, 10));
    }

    @Test
    public void fullMapHasAPinPerToiletAndItsInfoWindowOpensDetails() {
        // The main fragment's list container holds a map here too; tapping it opens the full map.
        AppHost.map(AppHost.shown(mActivity).getChildFragmentManager()
                .findFragmentById(R.id.main_fragment_list_container)).tapMap(new LatLng(22.28, 114.15));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof MapsFragment, 10));

        GoogleMap map = AppHost.map(AppHost.shown(mActivity));
        // Nine pins, one for each toilet in the nearby list.
        assertEquals(9, map.getMarkers().size());
        Marker ifc = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals("IFC Mall")) {
                ifc = marker;
            }
        }
        // tapMarker returning false means the map keeps its default behaviour and shows the info
        // window; tapping that window then opens the toilet's details.
        assertFalse(map.tapMarker(ifc));
        map.tapInfoWindow(ifc);
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment, 10));
        assertEquals("IFC Mall", text(R.id.txt_toilet_name));
    }

    @Test
    public void fullMapAsksForLocationAndShowsItOnceGranted() {
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Denied before the map opens, so the map has to ask for location itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        AppHost.map(AppHost.shown(mActivity).getChildFragmentManager()
                .findFragmentById(R.id.main_fragment_list_container)).tapMap(new LatLng(22.28, 114.15));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof MapsFragment, 10));
        GoogleMap map = AppHost.map(AppHost.shown(mActivity));

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // The support library packs the fragment's index into the upper 16 bits of the request
        // code, so only the lower 16 bits are compared with the fragment's own code.
        assertEquals(DefaultValue.PERMISSIONS_REQUEST_LOCATION_MAPS_FRAGMENT, request.requestCode & 0xffff);
        assertFalse(map.isMyLocationEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // The grant reaches the map fragment only through the activity's callback, which passes it
        // on; after that, the my-location layer is on.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void commentsRowListsTheToiletsComments() {
        AppHost.tapToilet(mActivity, "Statue Square");
        AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment, 10);
        AppHost.click(mActivity.findViewById(R.id.btn_display_comments));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof CommentsFragment, 10));

        ListView comments = mActivity.findViewById(R.id.listview_comments);
        // Statue Square has two comments; the first row is checked field by field.
        assertEquals(2, comments.getCount());
        android.view.View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Amy", ((TextView) row.findViewById(R.id.txt_comment_user_name)).getText().toString());
        assertEquals("03/11/2026 09:15", ((TextView) row.findViewById(R.id.txt_comment_submit_date)).getText().toString());
        assertEquals("Clean and bright.", ((TextView) row.findViewById(R.id.txt_comment_content)).getText().toString());
    }

    @Test
    public void commentsRowOfAToiletWithoutCommentsStaysOnDetails() {
        AppHost.tapToilet(mActivity, "Chater Garden");
        AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment, 10);
        AppHost.click(mActivity.findViewById(R.id.btn_display_comments));
        // Chater Garden has no comments, so the button does nothing; idling first makes sure no
        // change of fragment was still pending.
        AppHost.idle();
        assertTrue(AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment);
    }

    @Test
    public void offlineRowOpensPlainDetailsWhereReportingIsDisabled() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // commit writes at once, so the activity launched next already reads offline mode.
        settings.edit().putBoolean(PreferenceKeys.IS_ONLINE_MODE, false).commit();
        MainActivity offline = AppHost.launch().get();
        // Offline, the rows come from local storage, so the test waits until the list is filled.
        assertTrue(AppHost.waitFor(() -> !AppHost.rows(offline).isEmpty(), 20));

        AppHost.tapToilet(offline, "Statue Square");
        // Offline, the same row opens the plain details fragment with no map.
        assertTrue(AppHost.waitFor(() -> AppHost.shown(offline) instanceof ToiletDetailsFragment, 10));
        assertFalse(AppHost.shown(offline) instanceof ToiletDetailsWithMapsFragment);
        AppHost.click(offline.findViewById(R.id.btn_report));
        // Reporting is refused offline with its own dialog instead of the report screen.
        assertNotNull(AppHost.dialog(AppHost.shown(offline).getChildFragmentManager(), "ReportDisabledDialogFragment"));
    }
}
