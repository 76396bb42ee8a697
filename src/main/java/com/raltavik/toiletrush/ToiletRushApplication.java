package com.raltavik.toiletrush;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.raltavik.toiletrush.utilities.DefaultValue;
import com.raltavik.toiletrush.utilities.PreferenceKeys;

import java.util.HashMap;
import java.util.Locale;

/**
 * Set up when the process starts and before any activity. It applies the stored locale, seeds
 * preferences on first launch, records the app version in preferences and holds the analytics
 * trackers.
 */
public class ToiletRushApplication extends Application {

    private static final String TAG = "ToiletRushApplication";

    private Locale mLocale = null;
    private SharedPreferences mSettings = null;
    private Configuration mConfiguration = null;
    private DisplayMetrics mDisplayMetrics = null;

    private Resources mResources = null;
    private String mLocaleName = null;
    private String[] mLocaleList = null;
    private String mPreferencesVersionName = null;
    private String mCurrentVersionName = null;
    private boolean mIsFirstLaunch = true;

    //GA Classes
    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    // Called when application first starts up.
    // Called before any other application object is created; stays in memory as long as the program is running.
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize a shared preferences to be used in the application
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        // Get the activity's configuration
        mResources = getResources();
        mConfiguration = mResources.getConfiguration();
        mDisplayMetrics = mResources.getDisplayMetrics();
        // Get the locale list
        mLocaleList = mResources.getStringArray(R.array.preferences_entryvalues_list_locale);
        // Determine whether it's the first time the program is executed
        mIsFirstLaunch = mSettings.getBoolean(PreferenceKeys.IS_FIRST_LAUNCH, DefaultValue.IS_FIRST_LAUNCH);
        // Get the stored application locale from the preferences
        mLocaleName = mSettings.getString(PreferenceKeys.LOCALE, null);

        try {
            // If the lookup fails, mCurrentVersionName stays null and the version block below
            // handles it.
            mCurrentVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Retrieve user's preference version first
            mPreferencesVersionName = mSettings.getString(PreferenceKeys.VERSION, (String.valueOf(DefaultValue.VERSION)));
            // The default "1.0" (String.valueOf(DefaultValue.VERSION)) is used when no version is
            // stored. Any difference from the running version overwrites the stored one, whether
            // newer or older.
            if (mCurrentVersionName == null || !mCurrentVersionName.contentEquals(mPreferencesVersionName)) {
                // Then, update user's version since it has gone upgraded
                if (mCurrentVersionName == null) {
                    // A missing version name is stored as "1.0", the same value used as the
                    // default for a new install.
                    mCurrentVersionName = String.valueOf(DefaultValue.VERSION);
                }
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(PreferenceKeys.VERSION, mCurrentVersionName);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get the application's current locale
        Locale locale = Locale.getDefault();
        // Read before any Locale.setDefault below, so these hold the system locale, not the app's
        // override.
        String language = locale.getLanguage();
        String country = locale.getCountry();

        try {
            // mIsFirstLaunch was read before this write, so the defaults are seeded only on the
            // first start.
            if (mIsFirstLaunch) {
                // Since it's the first time the program is launched, initialise user preferences
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putBoolean(PreferenceKeys.IS_ONLINE_MODE, DefaultValue.IS_ONLINE_MODE);
                editor.putBoolean(PreferenceKeys.IS_DOWNLOAD_COMMENTS, DefaultValue.IS_DOWNLOAD_COMMENTS);

                editor.putBoolean(PreferenceKeys.IS_FIRST_LAUNCH, false);
                editor.commit();
            }

            // mLocaleList order is assumed to be English, Traditional Chinese, Simplified Chinese
            // at indexes 0 to 2. The English/Chinese branch only stores the choice: mLocale stays
            // null and the configuration is left as the system set it until the next start reads
            // the stored entry.
            if (mLocaleName == null) {
                // No locale has been stored yet, so

                // Check if current system locale is neither in english nor in chinese
                // i.e., The most basic point being which languages the program supports in general
                if (!(language.contentEquals(Locale.ENGLISH.getLanguage()) || language.contentEquals(Locale.CHINESE.getLanguage()))) {
                    // Then set locale to the most basic language, which is english
                    mLocale = Locale.ENGLISH;
                    Locale.setDefault(mLocale);
                    mConfiguration.locale = mLocale;
                    mResources.updateConfiguration(mConfiguration, mDisplayMetrics);

                    SharedPreferences.Editor editor = mSettings.edit();
                    // Any system language other than English or Chinese falls back to entry 0,
                    // English.
                    editor.putString(PreferenceKeys.LOCALE, mLocaleList[0]);
                    editor.commit();
                } else {
                    // Or else, it may be either in English or Chinese language

                    SharedPreferences.Editor editor = mSettings.edit();
                    // If language is Chinese
                    if (language.contentEquals(getString(R.string.locale_chinese))) {
                        // And if country is Taiwan, Hong Kong or Macao
                        if (country.contentEquals(getString(R.string.locale_taiwan)) || country.contentEquals(getString(R.string.locale_hong_kong)) || country.contentEquals(getString(R.string.locale_macao))) {
                            //Set Traditional Chinese as the program's locale
                            editor.putString(PreferenceKeys.LOCALE, mLocaleList[1]);
                        } else {
                            // Or else, set simplified chinese
                            editor.putString(PreferenceKeys.LOCALE, mLocaleList[2]);
                        }
                    } else {
                        // Or else it must be English language, so set the program's locale to english
                        editor.putString(PreferenceKeys.LOCALE, mLocaleList[0]);
                    }
                    editor.commit();
                }
            } else {
                // It was previously executed and a locale has been set

                // Set the appropriate locale according to the locale name retrieved from preferences
                if (mLocaleName.contentEquals(mLocaleList[1])) {
                    mLocale = Locale.TRADITIONAL_CHINESE;
                } else if (mLocaleName.contentEquals(mLocaleList[2])) {
                    mLocale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    mLocale = Locale.ENGLISH;
                }
                Locale.setDefault(mLocale);
                mConfiguration.locale = mLocale;
                mResources.updateConfiguration(mConfiguration, mDisplayMetrics);
            }

        } catch (Exception e) {
            // On any failure while choosing the locale, the app falls back to English and stores
            // entry 0.
            mLocale = Locale.ENGLISH;
            Locale.setDefault(mLocale);
            mConfiguration.locale = mLocale;
            mResources.updateConfiguration(mConfiguration, mDisplayMetrics);

            // Set the error preference to English
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString(PreferenceKeys.LOCALE, mLocaleList[0]);
            editor.commit();
        }

        //Google Analytics
        // Analytics App Tracking
        try {
            // The language sent is the system locale captured above, not the app's chosen one.
            // Analytics failures are only printed, so they never stop startup.
            Tracker t = getTracker(TrackerName.APP_TRACKER);
            //Set the Screen Name to track
            t.setScreenName(getString(R.string.ga_screen_name_launch_app));
            //Set the User Language
            t.setLanguage(locale.toString());
            //Send the Hit to google Analytics
            t.send(new HitBuilders.AppViewBuilder().setNewSession().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the {@link Tracker} for the given {@link TrackerName}, creating it on first use.
     * @return tracker
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        // Synchronized so concurrent callers get a single tracker per name. Each tracker is
        // created once per process and reused afterwards.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            // Only APP_TRACKER is built from the property id string. Any name other than
            // APP_TRACKER and GLOBAL_TRACKER gets the ecommerce XML configuration.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(getString(R.string.ga_property_id));
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A system configuration change would otherwise replace the app locale. When an override
        // was applied at startup (mLocale set), it is written back into newConfig. When mLocale is
        // null, the system configuration passes through unchanged.
        super.onConfigurationChanged(newConfig);
        // Whenever the activity's configuration instance is changed,
        // the current application locale and newConfig locale must be forced
        // to be the same. This is the solution when some localized UIs can
        // not be strings' translated as expected.
        if (mLocale != null) {
            try {
                mResources = getResources();
                newConfig.locale = mLocale;
                Locale.setDefault(mLocale);
                DisplayMetrics displayMetrics = mResources.getDisplayMetrics();
                mResources.updateConfiguration(newConfig, displayMetrics);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a locale preference entry to a Locale; anything unmatched gives English. A null param
     * throws. Neither the preference nor mLocale is updated, so onConfigurationChanged keeps
     * reapplying the startup locale.
     */
    public void changeApplicationLocale(String param) {
        Locale locale;

        // Change locale to traditional chinese
        if (param.contentEquals(mLocaleList[1])) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (param.contentEquals(mLocaleList[2])) {
            //Change locale to simplified chinese
            locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            //By default, change locale to english
            locale = Locale.ENGLISH;
        }

        // Update the application locale
        Locale.setDefault(locale);
        // mResources is set in onCreate, so this must not run before it.
        Configuration config = mResources.getConfiguration();
        config.locale = locale;
        DisplayMetrics metrics = mResources.getDisplayMetrics();
        getBaseContext().getResources().updateConfiguration(config, metrics);
    }

    /**
     * Applies the locale for this process only; nothing is stored, and mLocale is unchanged.
     */
    public void changeApplicationLocale(Locale locale) {
        // Update the application locale
        Locale.setDefault(locale);
        Configuration config = mResources.getConfiguration();
        config.locale = locale;
        DisplayMetrics metrics = mResources.getDisplayMetrics();
        getBaseContext().getResources().updateConfiguration(config, metrics);
    }

    /**
     * Reflects whatever Locale.setDefault last received, which the methods above keep in step with
     * the applied configuration.
     */
    public Locale getCurrentLocale() {
        return Locale.getDefault();
    }
}
