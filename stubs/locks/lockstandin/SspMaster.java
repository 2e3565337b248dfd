package lockstandin;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a lock's side of the SSP secure session (the phone side is the SDK's SspLayer); shared
 * by the NFC reader and BLE lock stand-ins, whatever carries the packets. It turns plain JustIN
 * commands into SSP packets and back, as SspLayer speaks:
 * <ul>
 * <li>packet byte 0 is the flag: bit 0x02 encrypted, bit 0x01 control (opcode in the next byte);
 * plain data packets are 00 | command;</li>
 * <li>encrypted: flag | AES-CBC/NoPadding(pad(content | crc(content))), where pad appends 0x80 then
 * zeros to a whole block (a whole block more if already whole) and crc is CRC-16 init 0x6363,
 * low byte first;</li>
 * <li>one IV chain for both ways: it starts as zeros and after every encrypted packet, sent or
 * received, it is that packet's last cipher block;</li>
 * <li>step 1: 01 01 plain, answered 03 | enc_Kn(01 | B); step 2: 03 | enc_Kn(02 | A | rotr(B)),
 * answered 03 | enc_Kn(02 | rotr(A)); the session key is then A[0..4] B[0..4] A[12..16] B[12..16];</li>
 * <li>data: 02 | enc(command), answered 02 | enc(response).</li>
 * </ul>
 * Kn is the key's tag-2 secret. A wrong answer throws {@link SecurityException}.
 */
public class SspMaster {

    private final byte[] kn;
    private byte[] key;
    private byte[] iv = new byte[16];
    private byte[] randomA;
    private byte[] randomB;

    public SspMaster(byte[] kn) {
        this.kn = kn.clone();
    }

    /** The plain OPENSESS step 1 packet. */
    public byte[] step1() {
        key = kn;
        iv = new byte[16];
        return new byte[] {0x01, 0x01};
    }

    /** Reads the phone's random B from its step-1 answer and gives the step-2 packet. */
    public byte[] step2(byte[] step1Answer) {
        byte[] content = open(step1Answer, (byte) 0x03);
        if (content.length != 17 || content[0] != 0x01) {
            throw new SecurityException("SSP step 1 answer not understood");
        }
        randomB = Arrays.copyOfRange(content, 1, 17);
        randomA = new byte[16];
        new SecureRandom().nextBytes(randomA);
        return seal((byte) 0x03, concat(new byte[] {0x02}, concat(randomA, rotateRight(randomB))));
    }

    /** Checks the phone's step-2 answer (rotated A) and switches to the session key. */
    public void finish(byte[] step2Answer) {
        byte[] content = open(step2Answer, (byte) 0x03);
        if (content.length != 17 || content[0] != 0x02
                || !Arrays.equals(Arrays.copyOfRange(content, 1, 17), rotateRight(randomA))) {
            throw new SecurityException("SSP step 2: the phone did not prove the session");
        }
        key = new byte[16];
        System.arraycopy(randomA, 0, key, 0, 4);
        System.arraycopy(randomB, 0, key, 4, 4);
        System.arraycopy(randomA, 12, key, 8, 4);
        System.arraycopy(randomB, 12, key, 12, 4);
    }

    /** A plain data packet, for commands before the session (OPEN). */
    public byte[] plain(byte[] command) {
        return concat(new byte[] {0x00}, command);
    }

    /** The response in a plain data packet. */
    public byte[] unplain(byte[] packet) {
        return Arrays.copyOfRange(packet, 1, packet.length);
    }

    /** An encrypted data packet in the session. */
    public byte[] encrypt(byte[] command) {
        return seal((byte) 0x02, command);
    }

    /** The response in an encrypted data packet. */
    public byte[] decrypt(byte[] packet) {
        return open(packet, (byte) 0x02);
    }

    private byte[] seal(byte flag, byte[] content) {
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, pad(concat(content, crc(content))));
        iv = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
        return concat(new byte[] {flag}, cipher);
    }

    private byte[] open(byte[] packet, byte flag) {
        if (packet.length < 17 || (packet.length - 1) % 16 != 0 || packet[0] != flag) {
            throw new SecurityException("Not an SSP packet with flag " + flag);
        }
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(packet, 1, packet.length));
        iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);
        int end = plain.length - 1;
        while (end > 0 && plain[end] == 0) {
            end--;
        }
        if ((plain[end] & 0xFF) != 0x80 || end < 2) {
            throw new SecurityException("SSP padding wrong");
        }
        byte[] content = Arrays.copyOf(plain, end - 2);
        if (!Arrays.equals(crc(content), Arrays.copyOfRange(plain, end - 2, end))) {
            throw new SecurityException("SSP CRC wrong");
        }
        return content;
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    static byte[] crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            int hi = (crc ^ b) & 0xFF;
            hi = (hi ^ (hi << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (hi << 8) ^ (hi << 3) ^ (hi >> 4)) & 0xFFFF;
        }
        return new byte[] {(byte) crc, (byte) (crc >> 8)};
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] rotateRight(byte[] data) {
        byte[] rotated = new byte[data.length];
        rotated[0] = data[data.length - 1];
        System.arraycopy(data, 0, rotated, 1, data.length - 1);
        return rotated;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }
}
