/*
 * Reads and writes the app's saved settings through two stores. The local-times flag lives in the
 * default shared preferences, while first-run, terms-of-service, analytics and registration values
 * go through PreferenceStorage. The registration id is saved together with the installed version
 * code. Reading it back yields absent when the id is empty or the version has changed since it was
 * saved, so an app update invalidates it. getTimeZone uses the local-times flag to choose between
 * the device zone and TimeZones.DEFAULT. Clearing affects only PreferenceStorage, and
 * resetPreservingTos restores an accepted terms flag afterwards.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.oblevex.commons.TimeZones;

import java.util.TimeZone;

public class AppPreferences {

    public static final String KEY_SIM_SERIAL_NUMBER = "SIM_SERIAL_NUMBER";
    public static final String KEY_PHONE_VERIFIED = "PHONE_VERIFIED";

    private static Logger logger = LoggerFactory.getLogger(AppPreferences.class);

    public static boolean useLocalTimes(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_LOCAL_TIMES, false);
    }

    public static void setUseLocalTimes(Context context, boolean flag) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_LOCAL_TIMES, flag).commit();
    }

    public static TimeZone getTimeZone(Context context) {
        TimeZone timeZone = TimeZone.getDefault();

        // Unless the user opted into local times, the fixed TimeZones.DEFAULT is used, so with the
        // flag off the device zone is ignored; a missing device zone falls back the same way.
        if (!useLocalTimes(context) || timeZone == null) {
            timeZone = TimeZones.DEFAULT;
        }
        return timeZone;
    }

    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    public static final String KEY_TOS_ACCEPTED = "pref_tos_accepted";
    public static final String KEY_ANALYTICS_ENABLED = "pref_analytics_enabled";
    public static final String KEY_LOCAL_TIMES = "pref_local_times";

    public static int getAppVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown unchecked, so both registration methods that
            // call this propagate it instead of handling it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isFirstRun(Context context) {
        // Defaults to true, so a fresh install counts as a first run until false is stored through
        // setFirstRun.
        return PreferenceStorage.getBoolean(context, "is_first_run", true);
    }

    public static void setFirstRun(Context context, boolean firstRun) {
        PreferenceStorage.putBoolean(context, "is_first_run", firstRun);
    }

    public static Optional<String> getRegistrationId(Context context) {
        String registrationId = PreferenceStorage.getString(context, KEY_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            logger.info("Registration not found.");
            return Optional.absent();
        }
        // Integer.MIN_VALUE as the default makes a missing saved version fail the comparison
        // below; a saved version 5 against an installed 6 also returns absent.
        int registeredVersion = PreferenceStorage.getInt(context, KEY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            logger.info("App version changed.");
            return Optional.absent();
        }
        return Optional.of(registrationId);
    }

    public static void storeRegistrationId(Context context, String regId) {
        // The current version code is saved beside the id so that getRegistrationId can tell when
        // the app has been updated since registration.
        int appVersion = getAppVersionCode(context);
        logger.debug("Saving regId on app version " + appVersion);

        PreferenceStorage.putString(context, KEY_REGISTRATION_ID, regId);
        PreferenceStorage.putInt(context, KEY_APP_VERSION,
                appVersion);
    }

    public static boolean isTosAccepted(Context context) {
        return PreferenceStorage.getBoolean(context, KEY_TOS_ACCEPTED, false);
    }

    public static void setTosAccepted(Context context) {
        PreferenceStorage.putBoolean(context, KEY_TOS_ACCEPTED, true);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        // Analytics counts as enabled until false is stored under this key.
        return PreferenceStorage.getBoolean(context, KEY_ANALYTICS_ENABLED, true);
    }

    public static void clearPreferences(Context context) {
        PreferenceStorage.clear(context);
    }

    public static void resetPreservingTos(Context context) {
        // The flag must be read before clearing, because clear erases it; it is written back only
        // when it was true.
        boolean tosAccepted = isTosAccepted(context);
        PreferenceStorage.clear(context);
        if (tosAccepted) {
            setTosAccepted(context);
        }
    }
}
