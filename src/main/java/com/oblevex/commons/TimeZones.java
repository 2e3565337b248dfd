/*
 * Holds the default time zone, UTC, looked up once at class load.
 */
package com.oblevex.commons;

import java.util.TimeZone;

public final class TimeZones {

    public static final TimeZone DEFAULT = TimeZone.getTimeZone("UTC");
}
