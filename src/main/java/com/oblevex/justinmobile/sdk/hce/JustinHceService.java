package com.oblevex.justinmobile.sdk.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.oblevex.justinmobile.obscured.Iso7816Layer;
import com.oblevex.justinmobile.obscured.IsoLayer;
import com.oblevex.justinmobile.obscured.ProtocolException;
import com.oblevex.justinmobile.obscured.StackVersionDetector;

/**
 * Answers a lock's NFC reader: the SELECT announces the stack version, the APDUs that follow go
 * through the ISO-7816-4 layer, and the result is delivered when the reader goes away.
 */
public class JustinHceService extends HostApduService {

    private IsoLayer isoLayer;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (isoLayer != null) {
            return isoLayer.exchange(apdu);
        }
        StackVersionDetector.StackVersion version = new StackVersionDetector().detectVersion(apdu);
        if (version == StackVersionDetector.StackVersion.STACK_0100) {
            try {
                isoLayer = new Iso7816Layer(version);
            } catch (ProtocolException e) {
                return Iso7816Layer.failureResponse();
            }
        }
        return version.getStatusBytes();
    }

    @Override
    public void onDeactivated(int reason) {
        if (isoLayer != null) {
            isoLayer.onProcessComplete();
            isoLayer.reset();
            isoLayer = null;
        }
    }
}
