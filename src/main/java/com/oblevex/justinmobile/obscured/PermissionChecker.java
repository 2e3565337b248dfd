package com.oblevex.justinmobile.obscured;

import android.content.Context;

/**
 * Utility class that handles the runtime permission checking.
 *
 */
public class PermissionChecker {


    /**
     * Check if the Runtime Permission (Marshmallow) are supported and needed.
     *
     * @param context The application context.
     * @return true if the runtime permissions are supported.
     */
    public static boolean isRuntimePermissionSupported(Context context) {
        // Runtime permissions apply only when the app targets API 23 or later and the device also
        // runs Marshmallow or later.
        return targetsApi23OrLater(context) && SdkUtils.isMarshmallowOrLater();
    }


    /**
     * Check if the app targets API23 (Marshmallow) or later.
     *
     * @param context The application context.
     * @return true if the application targets API23 or more.
     */
    public static boolean targetsApi23OrLater(Context context) {
        // This reads the target declared by the app, not the device's API level.
        return context.getApplicationInfo().targetSdkVersion >= 23;
    }

}
