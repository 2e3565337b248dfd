package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileKeyTest {

    @Test
    public void parsesKeyFromHex() throws Exception {
        String hex = "000401020304" + "0103AABBCC" + "0210000102030405060708090A0B0C0D0E0F";
        MobileKey key = new MobileKey(hex);
        assertTrue(key.isValid());
        assertEquals(hex, key.buildHexData());
        System.out.println(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
    }
}
