package com.oblevex.justinmobile.obscured;

import android.os.Build;

public class SdkUtils {

    /** BLUEnet locks are found with the BluetoothLeScanner of Lollipop and later. */
    public static boolean isBluenetSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
