/*
 * Drives the HCE service through simulated NFC reader taps and raw APDUs, then checks what the
 * reader concludes and what the HceSettings callbacks report. setUp installs a key retriever that
 * knows one key id and turns read/write mode off. It also records each callback as a line of text
 * in heard. Each test then taps with a reader programmed for the same or another key, or feeds
 * APDUs itself. HceSettings is set statically, so tests that change it rely on setUp restoring it
 * before the next test.
 */
package com.oblevex.justinmobile.sdk.hce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblevex.justinmobile.obscured.KeyChangeCallback;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import lockstandin.NfcLockReader;

/** A lock's NFC reader (stand-in) taps the phone; the SDK's HCE service answers. */
@RunWith(RobolectricTestRunner.class)
public class JustinHceServiceTest {

    private static final String HEAD = "00084A55535449E00001" + "0104A1B2C3D4" + "0210";
    private static final String COUNTER = "03070C2004";
    private static final String KEY_BASE = HEAD + "2B7E151628AED2A6ABF7158809CF4F3C" + COUNTER;
    private static final String KEY = KEY_BASE + "000000FF";
    private static final String OTHER_KEY = HEAD + "000102030405060708090A0B0C0D0E0F" + COUNTER + "000000FF";
    private static final String ID = "IbLJL4dW006le1";

    /**
     * Callback log in arrival order; tests compare it whole, so an extra or reordered callback
     * fails them.
     */
    private final List<String> heard = new ArrayList<>();
    private final JustinHceService service = Robolectric.setupService(JustinHceService.class);

    @Before
    public void setUp() throws Exception {
        MobileKey key = new MobileKey(KEY);
        // Any id other than ID yields null, which is how the tap with another key id gets OPEN
        // answered 02.
        HceSettings.setKeyRetriever(id -> ID.equals(id) ? key : null);
        HceSettings.setMobileKeyInRWMode(false);
        HceSettings.setResultCallback(new KeyChangeCallback() {
            @Override
            public void onResult(Result result, String keyId) {
                // The " data" suffix appears only when the result carries data, so an accepted tap
                // logs it and a rejected one does not.
                heard.add("result " + result.getStatus() + " " + keyId + (result.getData() == null ? "" : " data"));
            }

            @Override
            public void onError(JustinException e, String keyId) {
                heard.add("error " + e.getErrorCode());
            }

            @Override
            public void onKeyUpdated(MobileKey mobileKey, String keyId) {
                heard.add("updated " + mobileKey.buildHexData());
            }
        });
    }

    private String tap(String keyId, String keyHex) throws Exception {
        return new NfcLockReader(keyId, keyHex).tap(service);
    }

    @Test
    public void opensWithTheKeyTheReaderWasProgrammedFor() throws Exception {
        assertEquals("accepted", tap(ID, KEY));
        assertEquals(List.of("result 0 " + ID + " data"), heard);
    }

    @Test
    public void readWriteKeyChangedByTheReaderIsReported() throws Exception {
        HceSettings.setMobileKeyInRWMode(true);
        assertEquals("accepted", tap(ID, KEY));
        // In read/write mode the reader adds one, with carry, to each writable counter tag of the
        // key, so the trailing 000000FF comes back as 00000100; the update is reported before the
        // result.
        assertEquals(List.of("updated " + KEY_BASE + "00000100", "result 0 " + ID + " data"), heard);
    }

    @Test
    public void readerProgrammedForAnotherKeyRejects() throws Exception {
        assertTrue(tap(ID, OTHER_KEY).startsWith("rejected: the phone did not prove"));
        assertEquals(List.of("result 2 " + ID), heard);
    }

    @Test
    public void failuresBeforeTheSession() throws Exception {
        NfcLockReader reader = new NfcLockReader(ID, KEY);
        // A reader announcing a stack version other than 0100 is refused at SELECT.
        reader.stackVersion = "0200";
        assertEquals("SELECT answered 6F00", reader.tap(service));
        assertEquals("OPEN answered 02", tap("IbLJL4dW008qa3", KEY));
        // With no retriever even the usual SELECT is refused, and none of the three failures
        // reaches a callback.
        HceSettings.setKeyRetriever(null);
        assertEquals("SELECT answered 6600", tap(ID, KEY));
        assertEquals(List.of(), heard);
    }

    @Test
    public void apdusOutOfTheReadersUsualOrder() {
        assertEquals("9000", apdu("00A4040009F04A555354494E0100" + "00"));
        // OPEN of a key the app does not hold leaves the session closed: CLOSE is refused, OPEN may follow
        assertEquals("00029000", apdu("00C200000A0000" + "0000000000000000" + "20"));
        assertEquals("00019000", apdu("00C2000003000101" + "20"));
        assertEquals("00009000", apdu("00C200000A0000" + "4A55535449E00001" + "20"));
        // SSP step 1 answered in parts; a new request instead of GET RESPONSE is refused
        assertTrue(apdu("00C2000002010110").endsWith("6111"));
        assertEquals("6F00", apdu("00C2000002010110"));
    }

    /**
     * Calls processCommandApdu directly with no onDeactivated in between, so session state carries
     * from one call to the next within a test.
     */
    private String apdu(String hex) {
        return HexFormat.of().withUpperCase().formatHex(service.processCommandApdu(HexFormat.of().parseHex(hex), null));
    }
}
