/*
 * Chooses a scanner implementation for each scan and forwards stop and pause to it. startScan
 * first stops any running scanner. It then builds a BluenetScanner when SdkUtils reports support,
 * otherwise a LegacyScanner, and starts it with the timeout and callback. Before the first scan,
 * stop and pause do nothing.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public class DeviceScanner {
    private BleScanner scanner;

    private Context context;

    public DeviceScanner(Context context) {
        this.context = context;
    }

    public void stop() {
        if (scanner != null) {
            scanner.stop();
        }
    }

    public void pause() {
        if (scanner != null) {
            scanner.pause();
        }
    }

    public void startScan(int scanTimeout, DeviceCallback callback) throws JustinException {
        stop();
        if (SdkUtils.isBluenetSupported()) {
            this.scanner = new BluenetScanner(this.context);
        } else {
            this.scanner = new LegacyScanner(this.context);
        }
        this.scanner.startScan(scanTimeout, callback);
    }

    public interface DeviceCallback {
        void onDeviceFound(AdvertisedDevice device);
    }

}
