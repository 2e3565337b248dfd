package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.obscured.AbstractBleLockOpener;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * The facade an app creates to open locks over Bluetooth LE.
 */
public class JustinBle extends AbstractBleLockOpener {

    /**
     * @throws JustinException 404 when the app lacks the Bluetooth permissions
     */
    public JustinBle(Context context) throws JustinException {
        super(context);
    }
}
