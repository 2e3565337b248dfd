/*
 * Wraps Android Base64 with default flags: encode joins its arguments with ':' and encodes the
 * UTF-8 bytes, while decodeToString returns the decoded bytes as uppercase hex rather than text.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Base64;

import org.apache.commons.lang3.StringUtils;

import java.nio.charset.Charset;

public class Base64Utils {

    public static String encode(String... elements) {
        return Base64.encodeToString(StringUtils.join(elements, ":").getBytes(Charset.forName("UTF8")), Base64.DEFAULT);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String decodeToString(String data) {
        return ByteUtils.toHexString(decode(data));
    }
}
