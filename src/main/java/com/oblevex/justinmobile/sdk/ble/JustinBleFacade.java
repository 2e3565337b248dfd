/*
 * Declares the Bluetooth LE opening entry points as overloads that vary in three ways: the
 * callback type, optional LockOpeningParams, and whether the key is given up front or through a
 * retriever. startLockOpening overloads take the singular callback types, whose onSuccess gets the
 * lock's status byte. startOpening overloads take the plural types, whose onSuccess gets a Result.
 * The discover variants add onPeripheralFound.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * What an app calls to open a lock over Bluetooth LE.
 */
public interface JustinBleFacade {

    void startLockOpening(MobileKey mobileKey, IJustinBleResultCallback resultCallback);

    void startOpening(MobileKey mobileKey, IJustinBleResultCallbacks resultCallbacks);

    void startLockOpening(MobileKey mobileKey, IJustinBleResultCallback resultCallback, LockOpeningParams lockOpeningParams);

    void startOpening(MobileKey mobileKey, IJustinBleResultCallbacks resultCallbacks, LockOpeningParams lockOpeningParams);

    void startLockOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallback resultCallback);

    void startOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallbacks resultCallbacks);

    void startLockOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallback resultCallback, LockOpeningParams lockOpeningParams);

    void startOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallbacks resultCallbacks, LockOpeningParams lockOpeningParams);

    /**
     * Retriever overloads come only with the discover callback types, never with the plain ones.
     */
    void startLockOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallback resultCallback);

    void startOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallbacks resultCallbacks);

    void startLockOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallback resultCallback, LockOpeningParams lockOpeningParams);

    void startOpening(IJustinBleMobileKeyRetriever retriever, IJustinBleResultAndDiscoverCallbacks resultCallbacks, LockOpeningParams lockOpeningParams);
}
