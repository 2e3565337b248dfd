/*
 * Static helpers for the connection flows. One checks a version against the two supported protocol
 * strings, one builds the ProtocolSession for a version, and one returns the IntentFilter of GATT
 * broadcast actions that the flow receivers listen for.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.IntentFilter;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public class ProtocolHelper {
    private static Logger logger = LoggerFactory.getLogger(ProtocolHelper.class);
    public static final String VERSION_0100 = "0100";
    public static final String VERSION_0200 = "0200";
    // Constants
    public static final String[] SUPPORTED_VERSIONS = new String[]{
            VERSION_0100,
            VERSION_0200
    };

    /**
     * Walks the list from last to first, comparing without regard to case; a null version gives
     * false, because equalsIgnoreCase(null) is false.
     */
    public static boolean isSupportedVersion(String version) {
        int i = SUPPORTED_VERSIONS.length - 1;
        while (i >= 0) {
            if (SUPPORTED_VERSIONS[i].equalsIgnoreCase(version)) {
                return true;
            }
            i--;
        }
        return false;
    }

    /**
     * Matching is exact: "0100" gives a ProtocolV1KeyHandler, "0200" a ProtocolV2KeyHandler, and
     * any other string null. Each handler gets the same callback and shared connection state as
     * the flow.
     */
    public static ProtocolSession createProtocol(String protocolVersion, Context context, JustinBleService bleService, ConnectionCallback callback, ConnectionState connectionState) {
        switch (protocolVersion) {
            case VERSION_0100:
                logger.info("SALTO_BLUETOOTH_VERSION_0100");
                return new ProtocolV1KeyHandler(context, bleService, callback, connectionState);
            case VERSION_0200:
                logger.info("SALTO_BLUETOOTH_VERSION_0200");
                return new ProtocolV2KeyHandler(context, bleService, callback, connectionState);
            default:
                return null;
        }
    }

    /**
     * Lists six actions; LegacyConnectionFlow acts on four of them and passes the descriptor-write
     * and write-finished actions to its default case.
     */
    public static IntentFilter getGattIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED");
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        filter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE");
        filter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED");
        return filter;
    }
}
