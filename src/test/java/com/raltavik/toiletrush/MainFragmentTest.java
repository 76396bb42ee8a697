/*
 * Drives the main screen's filter drawer against a local API server and checks which toilet names
 * the main list shows afterwards. Each test opens the drawer, changes facility types, the keyword
 * or the district, then closes it, which starts the search. The list is then polled until it
 * settles on the expected names in order. Every test gets its own server, started before the
 * activity and stopped after the test.
 */
package com.raltavik.toiletrush;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.SearchDistrictFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The filter drawer and its district picker. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * One server per test: setUp starts it and tearDown stops it, so no test shares it with the
     * next.
     */
    private ApiServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity so that the online start has a server to talk to.
        mServer = AppHost.startApiServer();
        mActivity = AppHost.startOnline();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Opens the drawer without animation, then lets AppHost.idle run the pending work so its views
     * exist before the test clicks them.
     */
    private DrawerLayout openDrawer() {
        DrawerLayout drawerLayout = mActivity.findViewById(R.id.main_drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        AppHost.idle();
        return drawerLayout;
    }

    /** Closes the drawer (Robolectric draws no animation frames) waits for the list to show the given names. */
    private void closeDrawerAndExpect(DrawerLayout drawerLayout, String... names) {
        // The result of waitFor is ignored here; if the list never matches within the bound of 20,
        // the assertEquals below fails and shows the names actually listed.
        drawerLayout.closeDrawer(GravityCompat.START, false);
        List<String> expected = java.util.Arrays.asList(names);
        AppHost.waitFor(() -> names().equals(expected), 20);
        assertEquals(expected, names());
    }

    /**
     * Takes column 0 of each row in list order, so the expected lists also check the order, not
     * just membership.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String[] row : AppHost.rows(mActivity)) {
            names.add(row[0]);
        }
        return names;
    }

    @Test
    public void closingTheDrawerSearchesWithTypesAndKeywordAndResetShowsNearbyAgain() {
        // Two type filters together: only one toilet has both the disabled and the shower
        // facility.
        DrawerLayout drawerLayout = openDrawer();
        AppHost.click(mActivity.findViewById(R.id.radio_disabled));
        AppHost.click(mActivity.findViewById(R.id.radio_shower));
        closeDrawerAndExpect(drawerLayout, "Hong Kong Park");

        openDrawer();
        // Reset clears the type boxes, so only the keyword narrows this search, to the two
        // markets.
        AppHost.click(mActivity.findViewById(R.id.btn_reset));
        ((EditText) mActivity.findViewById(R.id.field_search)).setText("Market");
        closeDrawerAndExpect(drawerLayout, "Central Market", "Western Market");

        openDrawer();
        AppHost.click(mActivity.findViewById(R.id.btn_reset));
        // A reset with no keyword brings back the full nearby list of nine names, in this order.
        closeDrawerAndExpect(drawerLayout, "Central Market", "Lan Kwai Fong", "IFC Mall", "Hollywood Road",
                "Chater Garden", "Statue Square", "Western Market", "Central Pier 7", "Hong Kong Park");
    }

    @Test
    public void aNewLocationFixKeepsTheSearch() {
        DrawerLayout drawerLayout = openDrawer();
        ((EditText) mActivity.findViewById(R.id.field_search)).setText("Market");
        closeDrawerAndExpect(drawerLayout, "Central Market", "Western Market");

        // A fix further west than the start position, so the distances and the order of the same
        // results change.
        android.location.Location sheungWan = new android.location.Location("gps");
        sheungWan.setLatitude(22.2865);
        sheungWan.setLongitude(114.1505);
        mActivity.onLocationChanged(sheungWan);
        // The size stays two, so the wait is on the first name changing; the keyword filter must
        // survive the new fix.
        AppHost.waitFor(() -> names().get(0).equals("Western Market"), 10);
        assertEquals(java.util.Arrays.asList("Western Market", "Central Market"), names());
    }

    @Test
    public void selectAllTurnsIntoClearOnlyWhenTheWholeGroupIsChecked() {
        openDrawer();
        View selectAll = mActivity.findViewById(R.id.btn_facilities_select_all);
        View clear = mActivity.findViewById(R.id.btn_facilities_clear);
        // Ticking every box in the group swaps the select-all button for the clear button.
        AppHost.click(selectAll);
        assertEquals(View.GONE, selectAll.getVisibility());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clicking one box in the full group unticks it, and the buttons swap back.
        AppHost.click(mActivity.findViewById(R.id.radio_water));
        assertEquals(View.VISIBLE, selectAll.getVisibility());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void pickingALeafDistrictShowsItInTheDrawerAndNarrowsTheSearch() {
        openDrawer();
        AppHost.click(mActivity.findViewById(R.id.btn_district_select));
        AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof SearchDistrictFragment, 10);

        // Walks the district tree one level per click; each click replaces the list's contents, so
        // the list view is looked up again every round.
        for (String name : new String[] {"Hong Kong Island", "Central and Western", "Sheung Wan"}) {
            ListView listView = mActivity.findViewById(R.id.listview_search_district);
            int position = 0;
            // Linear search with no bound: the name must be in the current level's list.
            while (!((District) listView.getItemAtPosition(position)).getDistrictName().equals(name)) {
                position++;
            }
            listView.performItemClick(listView.getChildAt(position), position, position);
            AppHost.idle();
        }
        // Picking the leaf district closes the picker and returns to the main fragment.
        assertTrue(AppHost.shown(mActivity) instanceof MainFragment);

        DrawerLayout drawerLayout = openDrawer();
        assertEquals("Sheung Wan", ((TextView) mActivity.findViewById(R.id.txt_selected_district)).getText().toString());
        // Sheung Wan narrows the search to these two toilets.
        closeDrawerAndExpect(drawerLayout, "Hollywood Road", "Western Market");
    }
}
