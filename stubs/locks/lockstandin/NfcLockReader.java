package lockstandin;

import android.nfc.cardemulation.HostApduService;

import com.oblevex.justinmobile.obscured.ByteStringCodec;
import com.oblevex.justinmobile.obscured.Tag;
import com.oblevex.justinmobile.obscured.TagId;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Stand-in for a lock's NFC reader, the device a phone is tapped on. It talks to the SDK's HCE
 * service as Android's NFC stack hands over a reader's APDUs (processCommandApdu for each, then
 * onDeactivated when the phone leaves the field), and speaks what Iso7816Layer, SspLayer and
 * JustinProtocolLayer expect:
 * <ul>
 * <li>SELECT 00 A4 04 00 Lc F04A555354494E + stack version (0100), no Le;</li>
 * <li>SSP packets in APDUs of at most 32 data bytes: 10 C2 00 00 Lc data for all parts but the
 * last, 00 C2 00 00 Lc data Le; a longer answer comes as data 61xx, fetched by 00 C0 00 00 Le;</li>
 * <li>OPEN 00 + the 8-byte identifier (the key id without its two CRC bytes) in a plain packet,
 * then the SSP session ({@link SspMaster}), READ TAG 02 01 (access data), for a granted opening
 * READ TAG / WRITE TAG of each writable general-purpose tag of the key (a use counter, plus one),
 * WRITE TAG 03 0B with the audit (status, record 1 the identifier, record 2 the time in seconds),
 * and CLOSE 01 status.</li>
 * </ul>
 * It is programmed with one key (its id and hex): it grants (status 0) when the phone proves the
 * key's tag-2 secret in the SSP session and sends the key's access data (tag 1), rejects (status 2)
 * otherwise. When the phone fails the session it can only say so by a plain CLOSE 01 02.
 */
public class NfcLockReader {

    private static final String AID = "F04A555354494E";
    private static final int FRAME = 32;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final byte[] identifier;
    private final MobileKey key;
    /** The stack version the reader announces in the SELECT. */
    public String stackVersion = "0100";

    public NfcLockReader(String keyId, String keyHex) throws Exception {
        identifier = Arrays.copyOf(ByteStringCodec.decode(keyId), 8);
        key = new MobileKey(keyHex);
    }

    /** Taps the phone: returns what the reader decided, or where it stopped. */
    public String tap(HostApduService phone) {
        try {
            return session(phone);
        } catch (RuntimeException e) {
            return "stopped: " + e.getMessage();
        } finally {
            phone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    private String session(HostApduService phone) {
        byte[] select = SspMaster.concat(HEX.parseHex("00A40400" + HEX.toHexDigits((byte) 9)), HEX.parseHex(AID + stackVersion));
        byte[] answer = phone.processCommandApdu(select, null);
        if (!Arrays.equals(answer, new byte[] {(byte) 0x90, 0x00})) {
            return "SELECT answered " + HEX.formatHex(answer);
        }
        SspMaster ssp = new SspMaster(tag(TagId.ID_TWO).getData());
        byte[] opened = ssp.unplain(send(phone, ssp.plain(SspMaster.concat(new byte[] {0x00}, identifier))));
        if (opened[0] != 0) {
            return "OPEN answered " + HEX.formatHex(opened);
        }
        try {
            ssp.finish(send(phone, ssp.step2(send(phone, ssp.step1()))));
        } catch (SecurityException e) {
            send(phone, ssp.plain(new byte[] {0x01, 0x02}));
            return "rejected: the phone did not prove the key's secret (" + e.getMessage() + ")";
        }
        byte[] access = command(phone, ssp, new byte[] {0x02, 0x01});
        boolean granted = access[0] == 0 && Arrays.equals(Arrays.copyOfRange(access, 1, access.length), tag(TagId.ID_ONE).getData());
        if (granted) {
            for (TagId id : key.getTagSet()) {
                Tag tag = key.getKeyTag(id);
                if (id.bytes.length == 1 && !tag.isSecured() && tag.getAccessRights().contains(Tag.AccessRight.WRITABLE)
                        && !Arrays.equals(id.bytes, TagId.ID_TEN) && !Arrays.equals(id.bytes, TagId.ID_ELEVEN)) {
                    byte[] count = command(phone, ssp, new byte[] {0x02, id.bytes[0]});
                    if (count[0] == 0 && count.length > 1) {
                        for (int i = count.length - 1; i > 0 && ++count[i] == 0; i--) { }
                        count[0] = id.bytes[0];
                        command(phone, ssp, SspMaster.concat(new byte[] {0x03}, count));
                    }
                }
            }
        }
        byte status = granted ? (byte) 0 : (byte) 2;
        long now = System.currentTimeMillis() / 1000;
        ByteArrayOutputStream audit = new ByteArrayOutputStream();
        audit.writeBytes(new byte[] {0x03, 0x0B, status, 0x01, 0x08});
        audit.writeBytes(identifier);
        audit.writeBytes(new byte[] {0x02, 0x04, (byte) (now >> 24), (byte) (now >> 16), (byte) (now >> 8), (byte) now});
        command(phone, ssp, audit.toByteArray());
        command(phone, ssp, new byte[] {0x01, status});
        return granted ? "accepted" : "rejected: access data differs";
    }

    private Tag tag(byte[] id) {
        return key.getKeyTag(new TagId(id));
    }

    private byte[] command(HostApduService phone, SspMaster ssp, byte[] command) {
        return ssp.decrypt(send(phone, ssp.encrypt(command)));
    }

    /** Sends one SSP packet in ISO-7816-4 APDUs and gathers the answer. */
    private byte[] send(HostApduService phone, byte[] packet) {
        byte[] answer;
        int at = 0;
        while (true) {
            int size = Math.min(FRAME, packet.length - at);
            boolean last = at + size == packet.length;
            byte[] apdu = SspMaster.concat(new byte[] {last ? 0x00 : (byte) 0x10, (byte) 0xC2, 0x00, 0x00, (byte) size},
                    Arrays.copyOfRange(packet, at, at + size));
            answer = phone.processCommandApdu(last ? SspMaster.concat(apdu, new byte[] {FRAME}) : apdu, null);
            at += size;
            if (last) {
                break;
            }
            expect(answer, 0x90);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            data.write(answer, 0, answer.length - 2);
            if (answer[answer.length - 2] != 0x61) {
                break;
            }
            answer = phone.processCommandApdu(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, FRAME}, null);
        }
        expect(answer, 0x90);
        return data.toByteArray();
    }

    private static void expect(byte[] answer, int sw1) {
        if (answer.length < 2 || (answer[answer.length - 2] & 0xFF) != sw1 || (sw1 == 0x90 && answer[answer.length - 1] != 0)) {
            throw new IllegalStateException("the phone answered " + HEX.formatHex(answer));
        }
    }
}
