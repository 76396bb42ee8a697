/*
 * Runs the settings screen: two switches (online mode, downloading comments), a three-way language
 * choice, a terms button that opens a web page and an accessibility info dialog. onResume copies
 * the stored default SharedPreferences values into the widgets, writing defaults for absent keys,
 * and only then attaches the listeners; onPause detaches them again. Because of that order, the
 * setChecked calls made while loading never trigger the save handlers. A switch change commits its
 * boolean and restarts MainActivity. A language pick shows a confirmation dialog: OK clears the
 * database, stores the locale, applies it and restarts, while Cancel puts the radio selection back
 * to the stored locale.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.ToiletRushApplication;
import com.raltavik.toiletrush.storage.DataStorage;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.dialogs.ChangeLanguageDialogFragment;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.Log;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import java.util.List;
import java.util.Locale;

/**
 * Must be hosted by MainActivity, because onCreate casts the host activity to it.
 */
public class SettingsFragment extends Fragment {

	private static final String TAG = "SettingsFragment";

	private MainActivity mMainActivity;
	private ToiletRushApplication mToiletRushApplication;

	/**
	 * Manager used to push the terms WebViewFragment into the activity's main container.
	 */
	private FragmentManager mActivityFragmentManager;
	/**
	 * Child manager that hosts the language dialog, which is why activity and permission results
	 * are forwarded to child fragments.
	 */
	private FragmentManager mSelfFragmentManager;

	private SharedPreferences mSettings;
	/**
	 * Locale names from a resource array, used by index: 0 pairs with radio_lang_en, 1 with
	 * radio_lang_tc and 2 with radio_lang_sc, in both directions (radio to preference and
	 * preference to radio).
	 */
	private String[] mLocaleList;

	/**
	 * Kept so a second tap cannot open another accessibility dialog while one is already showing.
	 */
	private AlertDialog mAccessibilityDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Latest language dialog, kept so onPause can dismiss it if it is visible.
	 */
	private ChangeLanguageDialogFragment mChangeLanguageDialog;

	private Switch mSwitchOnlineMode;
	private Switch mSwitchDownloadComments;
	private RadioGroup mRadioGroupLanguage;
	private RadioButton mRadioLangEn;
	private RadioButton mRadioLangTc;
	private RadioButton mRadioLangSc;
	private Button mBtnTnc;
	private Button mBtnAccessibility;

	/**
	 * Replaces whatever sits in containerViewId with a new instance tagged TAG and commits. Any
	 * exception is printed and swallowed, and the instance is still returned because it is created
	 * before the transaction starts.
	 */
	public static SettingsFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
		SettingsFragment result = null;
		try {
			result = new SettingsFragment();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(containerViewId, result, TAG);
			if (addToBackStack) {
				fragmentTransaction.addToBackStack(null);
			}
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass to child fragments
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Pass to child fragments
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if (fragment != null) {
					fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) getActivity();
		mActivityFragmentManager = mMainActivity.getSupportFragmentManager();
		mSelfFragmentManager = getChildFragmentManager();
		mToiletRushApplication = (ToiletRushApplication) mMainActivity.getApplication();
		mSettings = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
		mLocaleList = mMainActivity.getResources().getStringArray(R.array.preferences_entryvalues_list_locale);

		setHasOptionsMenu(true);

		try {
			Locale currentLocale = Locale.getDefault();
			// Obtain the shared Tracker instance.
			ToiletRushApplication application = (ToiletRushApplication) mMainActivity.getApplication();
			Tracker tracker = application.getTracker(
					ToiletRushApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName(getString(R.string.ga_screen_name_settings_page));
			tracker.setLanguage(currentLocale.toString());
			tracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shared by both switches and dispatched on the view id. The activity is restarted only when
	 * commit() reports success, so a failed write leaves the current screen in place.
	 */
	private CompoundButton.OnCheckedChangeListener mOnSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.switch_online_mode: {
				SharedPreferences.Editor preferenceEditor = mSettings.edit();
				preferenceEditor.putBoolean(PreferenceKeys.IS_ONLINE_MODE, isChecked);
				if (preferenceEditor.commit()) {
					// Reads the value back only to log it. The restart does not depend on it.
					boolean isOnlineMode = mSettings.getBoolean(PreferenceKeys.IS_ONLINE_MODE, DefaultValue.IS_ONLINE_MODE);
					Log.d(TAG, "isOnlineMode: " + String.valueOf(isOnlineMode));
					resetActivity();
				}
				break;
			}
			case R.id.switch_download_comments: {
				SharedPreferences.Editor preferenceEditor = mSettings.edit();
				preferenceEditor.putBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, isChecked);
				if (preferenceEditor.commit()) {
					resetActivity();
				}
				break;
			}
			}
		}
	};

	/**
	 * Maps the checked radio id to a locale name. Any unrecognised id falls through to index 0,
	 * the same as radio_lang_en.
	 */
	private RadioGroup.OnCheckedChangeListener mOnRadioGroupCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (group.getId()) {
			case R.id.radiogroup_language: {
				String selectedLocaleName;
				switch (checkedId) {
				case R.id.radio_lang_tc:
					selectedLocaleName = mLocaleList[1];
					break;
				case R.id.radio_lang_sc:
					selectedLocaleName = mLocaleList[2];
					break;
				case R.id.radio_lang_en:
				default:
					selectedLocaleName = mLocaleList[0];
					break;
				}
				// Copied to a final local so the anonymous listeners below can capture it.
				final String selectedLocale = selectedLocaleName;

				ChangeLanguageDialogFragment.OnOkClickListener okClickListener = new ChangeLanguageDialogFragment.OnOkClickListener() {

					private static final long serialVersionUID = -3579063814051040722L;

					@Override
					public void onClick(Dialog dialog) {
						// Dismisses the confirmation before the database clear begins, so the
						// progress dialog is the only dialog left on screen.
						dialog.dismiss();

						DataStorage.OnClearDatabaseListener clearDatabaseListener = new DataStorage.OnClearDatabaseListener() {

							@Override
							public void onClearDatabaseCompleted(boolean isSuccessful) {
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}

								SharedPreferences.Editor preferenceEditor = mSettings.edit();
								preferenceEditor.putString(PreferenceKeys.LOCALE, selectedLocale);
								if (preferenceEditor.commit()) {
									mToiletRushApplication.changeApplicationLocale(selectedLocale);
									resetActivity();
								}
							}

							@Override
							public void beforeDoingAnything() {
								mProgressDialog = new ProgressDialog(mMainActivity);
								mProgressDialog.setMessage(getString(R.string.dialog_download_title));

								if (mMainActivity.isRunning()) {
									if (!mProgressDialog.isShowing()) {
										mProgressDialog.show();
									}
								}
							}
						};
						DataStorage.clearDatabase(mMainActivity, clearDatabaseListener);
					}
				};

				ChangeLanguageDialogFragment.OnCancelClickListener cancelClickListener = new ChangeLanguageDialogFragment.OnCancelClickListener() {

					private static final long serialVersionUID = -7981403219442382412L;

					@Override
					public void onClick(Dialog dialog) {
						// Reset back the radiobutton
						mRadioGroupLanguage.setOnCheckedChangeListener(null);
						String currentLocale = mSettings.getString(PreferenceKeys.LOCALE, DefaultValue.LOCALE_NAME);
						if (currentLocale.contentEquals(mLocaleList[1])) {

							mRadioLangTc.setChecked(true);

						} else if (currentLocale.contentEquals(mLocaleList[2])) {

							mRadioLangSc.setChecked(true);

						} else {

							mRadioLangEn.setChecked(true);

						}
						mRadioGroupLanguage.setOnCheckedChangeListener(mOnRadioGroupCheckedChangeListener);

						dialog.dismiss();
					}
				};

				// A new dialog is created on every selection change, and only the latest reference
				// is kept for onPause.
				mChangeLanguageDialog = ChangeLanguageDialogFragment.newInstance(mSelfFragmentManager, okClickListener, cancelClickListener);

				break;
			}
			}
		}
	};

	/**
	 * Handles both buttons by view id. The terms button pushes a WebViewFragment onto the back
	 * stack, so Back returns to this screen.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_tnc: {
				WebViewFragment.newInstance(getString(R.string.url_tnc), mActivityFragmentManager, R.id.main_activity_container, true);
				break;
			}
			case R.id.btn_accessibility: {
				AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
				builder.setMessage(R.string.dialog_accessibility_features_message);
				builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// Creates and shows a new dialog only when none exists or the previous one has
				// closed.
				if (mAccessibilityDialog == null || !mAccessibilityDialog.isShowing()) {
					mAccessibilityDialog = builder.create();
					mAccessibilityDialog.show();
				}
				break;
			}
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.settings_fragment_toolbar);
		mMainActivity.setSupportActionBar(toolbar);

		ActionBar supportActionBar = mMainActivity.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(new String());
			supportActionBar.setLogo(R.drawable.icon_title);
		}

		mSwitchOnlineMode = (Switch) view.findViewById(R.id.switch_online_mode);
		mSwitchDownloadComments = (Switch) view.findViewById(R.id.switch_download_comments);
		mRadioGroupLanguage = (RadioGroup) view.findViewById(R.id.radiogroup_language);
		mRadioLangEn = (RadioButton) view.findViewById(R.id.radio_lang_en);
		mRadioLangTc = (RadioButton) view.findViewById(R.id.radio_lang_tc);
		mRadioLangSc = (RadioButton) view.findViewById(R.id.radio_lang_sc);
		mBtnTnc = (Button) view.findViewById(R.id.btn_tnc);
		mBtnAccessibility = (Button) view.findViewById(R.id.btn_accessibility);
	}

	/**
	 * Starts MainActivity with CLEAR_TASK and NEW_TASK, so the existing task is cleared and a
	 * fresh activity is created after a settings change. Exceptions are printed and otherwise
	 * ignored.
	 */
	private void resetActivity() {
		try {
			Intent i = new Intent(mMainActivity, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mMainActivity.startActivity(i);

			if (mMainActivity.isFinishing()) {
				mMainActivity.finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		mSwitchOnlineMode.setOnCheckedChangeListener(null);
		mSwitchDownloadComments.setOnCheckedChangeListener(null);
		mRadioGroupLanguage.setOnCheckedChangeListener(null);
		mBtnTnc.setOnClickListener(null);
		mBtnAccessibility.setOnClickListener(null);

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mChangeLanguageDialog != null && mChangeLanguageDialog.isVisible()) {
			mChangeLanguageDialog.dismiss();
		}

		mMainActivity.setMenuItemsEnabled(true);
		mMainActivity.invalidateOptionsMenu();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// When a locale is stored, the matching radio is checked. Any value that equals neither
		// index 1 nor index 2 shows English.
		if (mSettings.contains(PreferenceKeys.LOCALE)) {

			String currentLocale = mSettings.getString(PreferenceKeys.LOCALE, DefaultValue.LOCALE_NAME);
			if (currentLocale.contentEquals(mLocaleList[1])) {

				mRadioLangTc.setChecked(true);

			} else if (currentLocale.contentEquals(mLocaleList[2])) {

				mRadioLangSc.setChecked(true);

			} else {

				mRadioLangEn.setChecked(true);

			}

		} else {
			// Set application locale, default is English
			Locale locale = Locale.getDefault();
			String deviceLocaleLanguage = locale.getLanguage();
			String deviceLocaleCountry = locale.getCountry();
			SharedPreferences.Editor preferenceEditor = mSettings.edit();
			// Only English or Chinese devices reach the country checks. For example, zh_TW matches
			// the TRADITIONAL_CHINESE country "TW" and gives index 1, zh_CN gives index 2, and
			// zh_HK or en_US give index 0.
			if (deviceLocaleLanguage.contentEquals(Locale.ENGLISH.getLanguage()) || deviceLocaleLanguage.contentEquals(Locale.CHINESE.getLanguage())) {

				if (deviceLocaleCountry.contentEquals(Locale.TRADITIONAL_CHINESE.getCountry())) {

					preferenceEditor.putString(PreferenceKeys.LOCALE, mLocaleList[1]);
					mRadioLangTc.setChecked(true);

				} else if (deviceLocaleCountry.contentEquals(Locale.SIMPLIFIED_CHINESE.getCountry())) {

					preferenceEditor.putString(PreferenceKeys.LOCALE, mLocaleList[2]);
					mRadioLangSc.setChecked(true);

				} else {

					preferenceEditor.putString(PreferenceKeys.LOCALE, mLocaleList[0]);
					mRadioLangEn.setChecked(true);

				}
				// In this branch the locale is stored but not applied to the application, and the
				// commit result is not checked.
				preferenceEditor.commit();

			} else {
				// Any other device language, such as fr_FR, stores index 0 and applies it to the
				// application once the commit succeeds.
				preferenceEditor.putString(PreferenceKeys.LOCALE, mLocaleList[0]);
				mRadioLangEn.setChecked(true);
				if (preferenceEditor.commit()) {
					mToiletRushApplication.changeApplicationLocale(mLocaleList[0]);
				}
			}
		}

		// The stored online-mode value is shown when present. Otherwise the default is written and
		// the switch is checked.
		if (mSettings.contains(PreferenceKeys.IS_ONLINE_MODE)) {
			boolean isOnlineMode = mSettings.getBoolean(PreferenceKeys.IS_ONLINE_MODE, DefaultValue.IS_ONLINE_MODE);
			Log.d(TAG, "onResume isOnlineMode: " + String.valueOf(isOnlineMode));
			mSwitchOnlineMode.setChecked(isOnlineMode);

		} else {
			SharedPreferences.Editor preferenceEditor = mSettings.edit();
			preferenceEditor.putBoolean(PreferenceKeys.IS_ONLINE_MODE, DefaultValue.IS_ONLINE_MODE);
			preferenceEditor.commit();
			mSwitchOnlineMode.setChecked(true);
		}

		// Same pattern for downloading comments: the stored value is shown, or the default is
		// written and the switch is checked.
		if (mSettings.contains(PreferenceKeys.IS_DOWNLOAD_COMMENTS)) {
			boolean isDownloadComments = mSettings.getBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, DefaultValue.IS_DOWNLOAD_COMMENTS);
			mSwitchDownloadComments.setChecked(isDownloadComments);

		} else {
			SharedPreferences.Editor preferenceEditor = mSettings.edit();
			preferenceEditor.putBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, DefaultValue.IS_DOWNLOAD_COMMENTS);
			preferenceEditor.commit();
			mSwitchDownloadComments.setChecked(true);
		}

		// Listeners are attached last, after all the programmatic state changes above, and onPause
		// removes them again.
		mSwitchOnlineMode.setOnCheckedChangeListener(mOnSwitchCheckedChangeListener);
		mSwitchDownloadComments.setOnCheckedChangeListener(mOnSwitchCheckedChangeListener);
		mRadioGroupLanguage.setOnCheckedChangeListener(mOnRadioGroupCheckedChangeListener);
		mBtnTnc.setOnClickListener(mOnClickListener);
		mBtnAccessibility.setOnClickListener(mOnClickListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
