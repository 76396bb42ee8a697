package com.raltavik.toiletrush;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.koushikdutta.ion.Ion;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for runs on the Robolectric host: the API stand-in on this machine reached
 * through Ion's proxy setting, location permission and a location fix, the Play services
 * package, and the launcher intent.
 */
public final class AppHost {

    /** Central, Hong Kong: near the seed data. */
    public static final double LATITUDE = 22.2830;
    public static final double LONGITUDE = 114.1550;

    private AppHost() {
    }

    /** Starts the API stand-in on a free port of 127.0.0.1 and points Ion's proxy setting at it. */
    public static ApiServer startApiServer() throws Exception {
        ApiServer server = new ApiServer();
        int port = server.start(0);
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("127.0.0.1", port);
        return server;
    }

    /** Grants location, installs the Play services package and gives the device a location fix. */
    public static void prepareDevice(boolean hasPlayServices) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasPlayServices) {
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            shadowOf(application.getPackageManager()).installPackage(playServices);
        }
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Launches the activity that the launcher intent names, as the launcher does. */
    public static ActivityController<MainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The fragment the main container shows. */
    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /** The dialog fragment shown under the tag in the given fragment manager, once it shows. */
    public static DialogFragment dialog(FragmentManager fragmentManager, String tag) {
        waitFor(() -> fragmentManager.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) fragmentManager.findFragmentByTag(tag)).getDialog() != null, 10);
        return (DialogFragment) fragmentManager.findFragmentByTag(tag);
    }

    /** Taps a view, then lets the app handle it. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app online against the stand-in and waits for the first list. */
    public static MainActivity startOnline() {
        prepareDevice(true);
        MainActivity activity = launch().get();
        if (!waitFor(() -> !rows(activity).isEmpty(), 60)) {
            throw new AssertionError("the list did not fill");
        }
        return activity;
    }

    /** Taps the row of the toilet list whose toilet has the given area name. */
    public static void tapToilet(MainActivity activity, String areaName) {
        ListView listView = activity.findViewById(R.id.listview_toilet);
        for (int position = listView.getHeaderViewsCount(); position < listView.getCount(); position++) {
            if (((Toilet) listView.getItemAtPosition(position)).getAreaName().equals(areaName)) {
                listView.performItemClick(null, position, position);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + areaName);
    }

    /** The map of the first map fragment among the fragment's children, once it is ready. */
    public static GoogleMap map(Fragment parent) {
        GoogleMap[] map = new GoogleMap[1];
        waitFor(() -> {
            for (Fragment child : parent.getChildFragmentManager().getFragments()) {
                if (child instanceof SupportMapFragment && map[0] == null) {
                    ((SupportMapFragment) child).getMapAsync(googleMap -> map[0] = googleMap);
                }
            }
            return map[0] != null;
        }, 10);
        return map[0];
    }

    /** Lets the main looper run what is due in the next moment. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) {
        long wallEnd = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The rows the toilet list shows: name, distance and address of each. */
    public static List<String[]> rows(MainActivity activity) {
        List<String[]> rows = new ArrayList<>();
        ListView listView = activity.findViewById(R.id.listview_toilet);
        if (listView == null || listView.getVisibility() != View.VISIBLE) {
            return rows;
        }
        ListAdapter adapter = listView.getAdapter();
        for (int i = listView.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            rows.add(new String[] {
                    ((TextView) row.findViewById(R.id.txt_toilet_name)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txt_toilet_distance)).getText().toString(),
                    ((TextView) row.findViewById(R.id.txt_toilet_address)).getText().toString()});
        }
        return rows;
    }
}
