package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * A lock protocol run over the BLE service once the flow has read the lock's version.
 */
public abstract class ProtocolSession {

    protected final Context applicationContext;
    protected final JustinBleService bleService;
    protected final ConnectionState connectionState;
    protected BroadcastReceiver receiver;
    protected MobileKey mobileKey;
    protected boolean exchanging;

    public ProtocolSession(Context applicationContext, JustinBleService bleService, ConnectionState connectionState) {
        this.applicationContext = applicationContext;
        this.bleService = bleService;
        this.connectionState = connectionState;
    }

    public abstract String[] getSupportedVersions();

    public abstract void startExchange(MobileKey mobileKey);

    public void reset() {
        exchanging = false;
        unregisterGattReceiver();
    }

    /**
     * A protocol is usable again when it holds a valid key and no exchange is running.
     */
    public boolean isUsable() {
        return !exchanging && hasValidKey();
    }

    protected boolean hasValidKey() {
        return mobileKey != null && mobileKey.isValid();
    }

    protected void unregisterGattReceiver() {
        try {
            applicationContext.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }
}
