/*
 * Opens settings from the main screen's options menu and checks what each control does. Stored
 * choices are read back from the default SharedPreferences. Robolectric's record of started
 * activities shows the restart a setting asks for. The language tests also check whether the local
 * database still holds toilets and what the next sync brings.
 */
package com.raltavik.toiletrush;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import com.raltavik.toiletrush.storage.DBUtil;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.MainFragment;
import com.raltavik.toiletrush.ui.fragments.SettingsFragment;
import com.raltavik.toiletrush.ui.fragments.WebViewFragment;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ApiServer mServer;
    private MainActivity mActivity;
    private SharedPreferences mSettings;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startApiServer();
        mActivity = AppHost.startOnline();
        mSettings = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // clickMenuItem returns whether the menu handled the click, so this also asserts the
        // settings item was there to click.
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.action_settings));
        AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof SettingsFragment, 10);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * PopupMenu serves only as a source of an empty Menu; running the activity's create and
     * prepare callbacks on it gives the item state for whatever fragment shows now.
     */
    private boolean isSettingsItemEnabled() {
        Menu menu = new PopupMenu(mActivity, mActivity.findViewById(R.id.main_activity_container)).getMenu();
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_settings).isEnabled();
    }

    private Intent restartIntent() {
        // Takes the next recorded activity start and checks that it relaunches MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return intent;
    }

    @Test
    public void menuItemsAreDisabledWhileSettingsShowAndEnabledAgainAfter() {
        assertFalse(isSettingsItemEnabled());
        // Popping the back stack right away leaves settings without a round trip through the UI.
        mActivity.getSupportFragmentManager().popBackStackImmediate();
        AppHost.idle();
        assertTrue(AppHost.shown(mActivity) instanceof MainFragment);
        assertTrue(isSettingsItemEnabled());
    }

    @Test
    public void onlineModeSwitchIsStoredAndRestartsTheActivity() {
        AppHost.click(mActivity.findViewById(R.id.switch_online_mode));
        // The default true means this passes only when false was stored.
        assertFalse(mSettings.getBoolean(PreferenceKeys.IS_ONLINE_MODE, true));
        restartIntent();

        AppHost.click(mActivity.findViewById(R.id.switch_download_comments));
        assertFalse(mSettings.getBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, true));
    }

    @Test
    public void cancellingALanguagePutsTheOldChoiceBack() {
        AppHost.click(mActivity.findViewById(R.id.radio_lang_sc));
        // Choosing a different language does not apply it at once; it opens a confirmation dialog
        // in the settings fragment's child manager.
        DialogFragment dialog = AppHost.dialog(AppHost.shown(mActivity).getChildFragmentManager(), "ChangeLanguageDialogFragment");
        AppHost.click(dialog.getDialog().findViewById(R.id.btn_cancel));

        // Cancel puts the English radio back, keeps the stored locale and leaves the toilets in
        // the database.
        assertTrue(((RadioButton) mActivity.findViewById(R.id.radio_lang_en)).isChecked());
        assertEquals("en", mSettings.getString(PreferenceKeys.LOCALE, null));
        assertTrue(new DBUtil(mActivity).hasToilet());
    }

    @Test
    public void confirmingALanguageClearsTheDatabaseStoresItAndTheNextSyncSpeaksIt() {
        AppHost.click(mActivity.findViewById(R.id.radio_lang_tc));
        DialogFragment dialog = AppHost.dialog(AppHost.shown(mActivity).getChildFragmentManager(), "ChangeLanguageDialogFragment");
        AppHost.click(dialog.getDialog().findViewById(R.id.btn_ok));
        // The locale is stored after the OK click, so the test waits for it before checking.
        AppHost.waitFor(() -> "zh_TW".equals(mSettings.getString(PreferenceKeys.LOCALE, null)), 10);

        assertEquals("zh_TW", mSettings.getString(PreferenceKeys.LOCALE, null));
        // Confirming empties the toilet table, so the next sync must fill it again in the new
        // language.
        assertFalse(new DBUtil(mActivity).hasToilet());
        restartIntent();
        MainActivity restarted = AppHost.launch().get();
        assertTrue(AppHost.waitFor(() -> !AppHost.rows(restarted).isEmpty(), 30));
        // The first row's name now comes in the newly chosen language.
        assertEquals("中環街市", AppHost.rows(restarted).get(0)[0]);
    }

    @Test
    public void termsShowTheTermsPageAndAccessibilityItsDialog() {
        // Accessibility shows a plain dialog, while terms open a web page fragment below.
        AppHost.click(mActivity.findViewById(R.id.btn_accessibility));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AppHost.click(mActivity.findViewById(R.id.btn_tnc));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof WebViewFragment, 10));
        WebView webView = mActivity.findViewById(R.id.webview);
        // The web view must have loaded the URL from the url_tnc resource.
        assertEquals(mActivity.getString(R.string.url_tnc), shadowOf(webView).getLastLoadedUrl());
    }
}
