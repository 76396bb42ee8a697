/*
 * Walks through adding a new toilet: setUp opens the drawer, taps the new-toilet button and keeps
 * the fragment it shows. That fragment's child manager holds the declaration dialog and the
 * current page in new_toilet_container; continuing on the declaration shows the form, and the
 * district and category pickers replace it for a while. The form test submits after each step, so
 * each missing field's toast comes up in turn: location, address, category and type. It then
 * submits, confirms the success dialog, and relaunches to see the toilet arrive with the next
 * sync.
 */
package com.raltavik.toiletrush;

import android.app.Instrumentation;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.NewToiletFragment;
import com.raltavik.toiletrush.ui.fragments.newtoiletfragment.NewToiletFormFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Submitting a new toilet from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class NewToiletTest {

    private ApiServer mServer;
    private MainActivity mActivity;
    /**
     * Captured once in setUp; the helpers reach the dialog and the pages through its child
     * fragment manager.
     */
    private NewToiletFragment mNewToiletFragment;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startApiServer();
        mActivity = AppHost.startOnline();
        DrawerLayout drawerLayout = mActivity.findViewById(R.id.main_drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        AppHost.idle();
        AppHost.click(mActivity.findViewById(R.id.btn_new_toilet));
        // The cast on the next line needs this wait; before it, shown may still return the main
        // fragment.
        AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof NewToiletFragment, 10);
        mNewToiletFragment = (NewToiletFragment) AppHost.shown(mActivity);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void declaration(int button) {
        // The declaration dialog is found by its tag in the new toilet fragment's own child
        // manager, not the activity's.
        DialogFragment declaration = AppHost.dialog(mNewToiletFragment.getChildFragmentManager(), "NewToiletDeclarationDialogFragment");
        AppHost.click(declaration.getDialog().findViewById(button));
    }

    private Fragment page() {
        // Whatever page the container holds right now; it changes as the pickers replace the form.
        return mNewToiletFragment.getChildFragmentManager().findFragmentById(R.id.new_toilet_container);
    }

    /**
     * Waits for the picker's list to be attached, then builds each row through the adapter so that
     * rows never laid out can still be matched. Each row must be a TextView. It clicks the first
     * row whose text equals the given text and fails with an AssertionError when none does.
     */
    private void pick(int listViewId, String text) {
        AppHost.waitFor(() -> mActivity.findViewById(listViewId) != null, 10);
        ListView listView = mActivity.findViewById(listViewId);
        for (int position = 0; position < listView.getCount(); position++) {
            android.view.View row = listView.getAdapter().getView(position, null, listView);
            if (((TextView) row).getText().toString().equals(text)) {
                listView.performItemClick(row, position, position);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Checks only the latest toast's text against the string resource.
     */
    private void submitExpecting(int toast) {
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        assertEquals(mActivity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declarationBackLeavesTheScreen() {
        // Back on the declaration leaves the whole new toilet screen, not just the dialog.
        declaration(R.id.btn_back);
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof MainFragment, 10));
    }

    @Test
    public void boxesTickedBeforeLeavingTheAppStayTickedOnReturn() {
        declaration(R.id.btn_continue);
        assertTrue(AppHost.waitFor(() -> page() instanceof NewToiletFormFragment, 10));
        AppHost.click(mActivity.findViewById(R.id.checkbox_paper));
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause followed by a resume stands in for leaving the app and coming back.
        instrumentation.callActivityOnPause(mActivity);
        instrumentation.callActivityOnResume(mActivity);
        AppHost.idle();
        // The tick has to survive in both the view and the draft the fragment holds.
        assertTrue(((CheckBox) mActivity.findViewById(R.id.checkbox_paper)).isChecked());
        assertTrue(mNewToiletFragment.getNewToilet().hasToiletPaper());
    }

    @Test
    public void formAsksForEachFieldKeepsTheDraftAcrossPickersAndSubmits() {
        declaration(R.id.btn_continue);
        assertTrue(AppHost.waitFor(() -> page() instanceof NewToiletFormFragment, 10));

        // With nothing filled in, location is the first field the form asks for.
        submitExpecting(R.string.toast_new_toilet_location);
        ((EditText) mActivity.findViewById(R.id.field_toilet_name)).setText("Pedder Street Toilet");
        AppHost.click(mActivity.findViewById(R.id.btn_select_district));
        // Three clicks go down the district tree, region, then area, then the leaf; picking the
        // leaf brings the form back.
        pick(R.id.listview_district, "Hong Kong Island");
        pick(R.id.listview_district, "Central and Western");
        pick(R.id.listview_district, "Central");
        // The form is rebuilt after the picker, so the wait covers both the page type and its
        // district label existing.
        assertTrue(AppHost.waitFor(() -> page() instanceof NewToiletFormFragment
                && mActivity.findViewById(R.id.txt_selected_district) != null, 10));
        assertEquals("Central", ((TextView) mActivity.findViewById(R.id.txt_selected_district)).getText().toString());
        assertEquals("Pedder Street Toilet", ((EditText) mActivity.findViewById(R.id.field_toilet_name)).getText().toString());

        // With name and district set, the next missing field is the address.
        submitExpecting(R.string.toast_new_toilet_address);
        ((EditText) mActivity.findViewById(R.id.field_toilet_address)).setText("Pedder Street");
        submitExpecting(R.string.toast_new_toilet_category);
        AppHost.click(mActivity.findViewById(R.id.btn_select_category));
        pick(R.id.listview_category, mActivity.getString(R.string.category_public));
        AppHost.waitFor(() -> page() instanceof NewToiletFormFragment && mActivity.findViewById(R.id.txt_selected_category) != null, 10);
        assertEquals(mActivity.getString(R.string.category_public),
                ((TextView) mActivity.findViewById(R.id.txt_selected_category)).getText().toString());
        // Category set; the last check left is a toilet type, met by the female box.
        submitExpecting(R.string.toast_new_toilet_type);
        AppHost.click(mActivity.findViewById(R.id.checkbox_female));

        // The user pans the map so that the pin stands on the toilet.
        AppHost.map(page()).moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(22.2818, 114.1570), 15)));
        // Every field is now filled, so this submit reaches the success dialog, which sits in the
        // activity's own manager.
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        DialogFragment success = AppHost.dialog(mActivity.getSupportFragmentManager(), "NewToiletSuccessDialogFragment");
        AppHost.click(success.getDialog().findViewById(R.id.btn_ok));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof MainFragment, 10));
        AppHost.idle();
        DrawerLayout drawerLayout = mActivity.findViewById(R.id.main_drawer_layout);
        // After the success dialog, the app lands on the main screen with the drawer closed.
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));

        // The next start's sync brings the new toilet into the nearby list.
        MainActivity restarted = AppHost.launch().get();
        // Ten rows: the nine nearby toilets plus the one just sent.
        assertTrue(AppHost.waitFor(() -> AppHost.rows(restarted).size() == 10, 30));
        boolean found = false;
        for (String[] row : AppHost.rows(restarted)) {
            // The |= keeps scanning every row; one row with the typed address in column 0 and the
            // typed name in column 2 is enough.
            found |= row[0].equals("Pedder Street") && row[2].equals("Pedder Street Toilet");
        }
        assertTrue(found);
    }
}
