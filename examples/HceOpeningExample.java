import com.oblevex.justinmobile.obscured.KeyChangeCallback;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.hce.HceSettings;
import com.oblevex.justinmobile.sdk.hce.JustinHceService;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lockstandin.NfcLockReader;

/**
 * HCE opening, the app's part: it sets HceSettings (a key retriever over the mobile key it holds,
 * read/write mode, a result callback), Android starts the SDK's HCE service, and a lock's NFC reader
 * (the stand-in {@link NfcLockReader}) taps the phone. Prints what the callback hears.
 * <pre>
 * mvn -B -q test -Dtest=HceOpeningExample -Dsurefire.failIfNoSpecifiedTests=false \
 *     [-Dhce.key=HEX] [-Dhce.keyId=ID] [-Dhce.rw=true] [-Dhce.readerKey=HEX] [-Dhce.readerKeyId=ID]
 * </pre>
 * hce.key / hce.keyId: the mobile key and the id the app holds it under; hce.rw: read/write mode;
 * hce.readerKey / hce.readerKeyId: the key the reader was programmed for (default: the app's).
 */
@RunWith(RobolectricTestRunner.class)
public class HceOpeningExample {

    /** Tags 0, 1 (access data), 2 (secret) and a readable, writable use counter 20 in a tag 3. */
    static final String KEY = "00084A55535449E00001" + "0104A1B2C3D4" + "02102B7E151628AED2A6ABF7158809CF4F3C"
            + "03070C200400000000";
    /** Its identifier 4A55535449E00001 with the two CRC bytes, encoded as the SDK names keys. */
    static final String KEY_ID = "IbLJL4dW006le1";

    @Test
    public void open() throws Exception {
        String keyHex = System.getProperty("hce.key", KEY);
        String keyId = System.getProperty("hce.keyId", KEY_ID);
        MobileKey key = new MobileKey(keyHex);
        HceSettings.setKeyRetriever(id -> id.equals(keyId) ? key : null);
        HceSettings.setMobileKeyInRWMode(Boolean.parseBoolean(System.getProperty("hce.rw", "false")));
        HceSettings.setResultCallback(new KeyChangeCallback() {
            @Override
            public void onResult(Result result, String id) {
                System.out.println("onResult: status " + result.getStatus() + ", data " + result.getData() + ", key " + id);
            }

            @Override
            public void onError(JustinException e, String id) {
                System.out.println("onError: " + e.getErrorCode() + " " + e.getMessage() + ", key " + id);
            }

            @Override
            public void onKeyUpdated(MobileKey mobileKey, String id) {
                System.out.println("onKeyUpdated: " + mobileKey.buildHexData() + ", key " + id);
            }
        });
        JustinHceService service = Robolectric.setupService(JustinHceService.class);
        NfcLockReader reader = new NfcLockReader(System.getProperty("hce.readerKeyId", keyId),
                System.getProperty("hce.readerKey", keyHex));
        System.out.println("Lock reader: " + reader.tap(service));
    }
}
