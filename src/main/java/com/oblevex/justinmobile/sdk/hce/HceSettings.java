/*
 * Process-wide NFC settings kept in static volatile fields, so a value set on one thread is seen
 * by other threads that read it. Unset references read as null and the read-write flag as false.
 */
package com.oblevex.justinmobile.sdk.hce;

import com.oblevex.justinmobile.obscured.KeyRetriever;
import com.oblevex.justinmobile.obscured.ResultCallback;

/**
 * What the app sets for NFC openings.
 */
public class HceSettings {

    private static volatile KeyRetriever keyRetriever;
    private static volatile boolean mobileKeyInRWMode;
    private static volatile ResultCallback resultCallback;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    /**
     * Autoboxes the primitive flag, so the result is never null.
     */
    public static Boolean isMobileKeyInRWMode() {
        return mobileKeyInRWMode;
    }

    public static void setMobileKeyInRWMode(boolean rwMode) {
        mobileKeyInRWMode = rwMode;
    }

    public static ResultCallback getResultCallback() {
        return resultCallback;
    }

    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }
}
