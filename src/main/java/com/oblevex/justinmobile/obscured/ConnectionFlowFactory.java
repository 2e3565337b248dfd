/*
 * Builds the connection flow for a scanned device: the BLUEnet flow when the device is null or
 * advertises BLUEnet, the legacy flow otherwise. Each call makes a new flow, stores it in a shared
 * static map under its type, and passes it the device before returning it.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

import java.util.concurrent.ConcurrentHashMap;

public class ConnectionFlowFactory {
    /**
     * Holds at most one flow per type, the one from the latest create call for that type.
     */
    private static ConcurrentHashMap<AdvertisementType, ConnectionFlow> instances = new ConcurrentHashMap<>();

    public static ConnectionFlow create(Context context, JustinBleService bleService, AdvertisedDevice device) {
        Logger logger = LoggerFactory.getLogger(ConnectionFlowFactory.class);
        ConnectionFlow flow;
        if (device == null || device.isBluenet()) {
            logger.info("BLUEnet advertisement");
            instances.put(AdvertisementType.BLUENET, new BleLockConnection(context, bleService, device));
            flow = instances.get(AdvertisementType.BLUENET);
        } else {
            logger.info("Legacy advertisement");
            instances.put(AdvertisementType.LEGACY, new LegacyConnectionFlow(context, bleService, device));
            flow = instances.get(AdvertisementType.LEGACY);
        }
        // The device reaches the flow through its setter as well as its constructor, even when it
        // is null.
        flow.setDevice(device);
        return flow;
    }

    private enum AdvertisementType {
        LEGACY,
        BLUENET;
    }
}
