/*
 * Implements a secure-session layer above a JustinProtocolLayer. processPacket takes one incoming
 * packet, decrypts it and checks its CRC when the header marks it as encrypted, then dispatches it
 * either as a control packet, which drives a three-state handshake, or as a data packet, which is
 * passed to the lower layer's handleCommand and answered, encrypted again when the request was
 * encrypted. The handshake exchanges 16-byte randoms under the lower layer's key and then derives
 * a session key from them. AES-CBC uses one iv chained across packets: after each decryption it
 * takes the last block received, and after each encryption the last block sent, so packets must be
 * handled strictly in order on one instance.
 */
package com.oblevex.justinmobile.obscured;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This layer contains the Security Protocol (SSP).
 */
public class SspLayer {

    private enum SessionState implements ExchangeStateType {
        READY,          //Base state, no exchange in progress.
        AUTH_STEP_1,    //Step 1 in progress.
        IN_SESSION;     //Session open.
    }

    private enum SessionEvent implements Event { openSessStep1, openSessCompleted, openSessError }

    private class SessionMachine extends BaseExchangeData { }

    private Logger log = LoggerFactory.getLogger(SspLayer.class);
    private StateMachine<SessionMachine> stateMachine;
    /**
     * Exchange data whose getState the control and data handlers compare against;
     * buildStateMachine registers it with stateMachine.
     */
    private SessionMachine sessionMachine;

    /**
     * Source of randomB in step 1; assigned in the constructor and public, so callers can replace
     * it.
     */
    public SecureRandom random;
    /**
     * AES key for encryptAes and decryptAes: taken from lowerLayer.getKn() at step 1, replaced by
     * the derived key after step 2, and overwritten by an encrypted SetKeyValue.
     */
    private byte[] sessionKey;
    /**
     * Starts as 16 zero bytes and afterwards always holds the last 16-byte ciphertext block
     * received or sent.
     */
    private byte[] iv; //Initialization Vector (IV), used for data encryption / decryption

    //Step 1 & 2 related storage
    private byte[] randomA;
    /**
     * randomB is this side's challenge from step 1 and randomA is the peer's from step 2; both
     * feed the session key.
     */
    private byte[] randomB;

    //Lower layer
    public JustinProtocolLayer lowerLayer;

    /**
     * Control opcodes, read from payload byte 1.
     */
    private static final byte OPCODE_ERROR              = 0x00;
    private static final byte OPCODE_STEP_1             = 0x01;
    private static final byte OPCODE_STEP_2             = 0x02;
    private static final byte OPCODE_SET_KEY_ENCRYPTED  = 0x03;
    private static final byte OPCODE_SET_KEY            = 0x04;

    /**
     * Header flags in byte 0: bit 0x01 marks a control packet and bit 0x02 an encrypted one, so
     * 0x03 marks an encrypted control packet.
     */
    private static final byte FLAG_CONTROL  = 0x01;
    private static final byte FLAG_ENCRYPTED = 0x03;

    public SspLayer(JustinProtocolLayer lowerLayer) {
        log.info("Initializing Acme Security Protocol layer");
        buildStateMachine();
        this.lowerLayer = lowerLayer;
        iv = new byte[16];
        Arrays.fill(iv, (byte) 0x0);
        random = new SecureRandom();
        log.info("Acme Security Protocol layer initialized");
    }

    private void buildStateMachine() {
        // From READY, openSessStep1 leads to AUTH_STEP_1; from there, openSessError returns to
        // READY and openSessCompleted leads to IN_SESSION. No transition is declared leaving
        // IN_SESSION.
        stateMachine = StateMachineBuilder.from(SessionState.READY)
                .withTransitions(
                        StateMachineBuilder.on(SessionEvent.openSessStep1).to(SessionState.AUTH_STEP_1)
                            .withSubTransitions(
                                    StateMachineBuilder.on(SessionEvent.openSessError).to(SessionState.READY)
                                            .withSubTransitions(),
                                    StateMachineBuilder.on(SessionEvent.openSessCompleted).to(SessionState.IN_SESSION)
                                )
                ).build(new StateListener());
        sessionMachine = new SessionMachine();
        stateMachine.setExchangeData(sessionMachine);
    }

    //PUBLIC  METHODS
    @SuppressWarnings("Duplicates")
    public byte[] processPacket(@NonNull byte[] data) {
        log.info("SSP layer, treating packet: " + ByteUtils.toHexString(data));
        // Needs a header byte plus at least one more byte, because control handling reads
        // payload[1].
        if (data.length < 2) {
            throw new ProtocolException("SSP Error - Invalid SSP packet size");
        }

        byte[] payload;

        //1st - Determine if this is a plain package or encrypted, and manage it accordingly
        boolean isEncrypted = !isPlainPacket(data);

        if (isEncrypted) {
            // Order matters: decrypt (which also advances iv), strip the 0x80 padding, then check
            // and drop the two CRC bytes; the header byte stays at payload[0] throughout.
            payload = decryptPayload(data);
            payload = unpad(payload);
            if (!isValidCrc(payload)) throw new ProtocolException("SSP Error - Invalid CRC");
            payload = removeCrc(payload);
        } else {
            payload = data;
        }

        byte[] result;
        // The control flag is read from the header kept in clear at payload[0], never from
        // decrypted bytes.
        if (isControlPacket(payload)) {
            result = handleControlPacket(payload, isEncrypted);
        } else {
            result = handleDataPacket(payload, isEncrypted);
        }

        log.info("SSP layer, responding packet: " + ByteUtils.toHexString(result));
        return result;
    }

    // PRIVATE DATA HANDLERS
    private boolean isPlainPacket(byte[] data) {
        // Bit 0x02 of the header marks encryption, e.g. header 0x03 is encrypted, while 0x01 and
        // 0x00 are plain.
        return (data[0] & 0x02) != 0x02;
    }

    private boolean isControlPacket(byte[] payload) {
        return (payload[0] & FLAG_CONTROL) == FLAG_CONTROL;
    }

    @SuppressWarnings("Duplicates")
    private byte[] handleControlPacket(@NonNull byte[] payload, boolean isEncrypted) {
        byte[] result;
        byte opCode = payload[1];

        switch(opCode) {
            case OPCODE_STEP_1:

                //Step 1 OPENSESS attempt try to open a secure session
                if (sessionMachine.getState() != SessionState.READY) {
                    throw new ProtocolException("SSP Error - Inconsistent machine state");
                }
                if (isEncrypted) {
                    throw new ProtocolException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted");
                }

                // Step 1 runs under the lower layer's key; the derived session key replaces it
                // only after step 2.
                sessionKey = lowerLayer.getKn();

                //Generate random "B"
                randomB = new byte[16];
                // randomB is kept for the step 2 comparison and for key derivation.
                random.nextBytes(randomB);
                log.info("SSP layer, Step 1, RandomB generated");

                //Build 0x01 | B x 16
                byte[] step1Data = new byte[17];
                step1Data[0] = OPCODE_STEP_1;
                System.arraycopy(randomB, 0, step1Data, 1, randomB.length);

                byte[] step1crc = computeCrc(step1Data);
                log.info("SSP layer, Step 1, crc: " + ByteUtils.toHexString(step1crc));

                //build 0x01 | B x 16 | CRC16
                byte[] preStep1 = new byte[19];
                System.arraycopy(step1Data, 0, preStep1, 0, 17);
                System.arraycopy(step1crc, 0, preStep1, 17, step1crc.length);

                // The plaintext is 1 opcode + 16 random + 2 CRC = 19 bytes; pad brings it to 32,
                // so the ciphertext is two blocks and the reply is 1 + 32 = 33 bytes.
                byte[] encryptedStep1 = encryptAes(pad(preStep1));

                // iv becomes the last ciphertext block sent, and the peer's next encrypted packet
                // is chained from it.
                System.arraycopy(encryptedStep1, encryptedStep1.length - 16, iv, 0, 16);
                log.info("SSP layer, Step 1, IV is now: " + ByteUtils.toHexString(iv));

                result = new byte[33];
                result[0] = FLAG_ENCRYPTED;
                System.arraycopy(encryptedStep1, 0, result, 1, encryptedStep1.length);

                try {
                    // The state changes only after the reply is built; if any earlier step throws,
                    // the machine stays in READY.
                    stateMachine.handleEvent(SessionEvent.openSessStep1, sessionMachine);
                } catch (Exception e) {
                    throw new ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                break;
            case OPCODE_STEP_2:

                if (sessionMachine.getState() != SessionState.AUTH_STEP_1) {
                    throw new ProtocolException("SSP Error - Inconsistent machine state");
                }
                if (!isEncrypted) {
                    throw new ProtocolException("SSP Error - SSPOpenSessionStep2 should've been encrypted");
                }

                randomA = new byte[16];
                // Decrypted payload layout: header, opcode, randomA at bytes 2 to 17, randomB' at
                // 18 to 33; the CRC has already been removed.
                System.arraycopy(payload, 2, randomA, 0, 16);
                log.info("SSP layer, Step 2, RandomA received");

                byte[] randomBprime = new byte[16];
                System.arraycopy(payload, 18, randomBprime, 0, 16);
                log.info("SSP layer, Step 2, RandomB' received");

                //Compute randomB'
                byte[] b = ByteUtils.rotate(randomB, Rotation.Direction.RIGHT);
                //Compare and check if randomB' == rotate(b) to achieve step 2
                for (int i = 0; i < 16; i++) {
                    // Any mismatched byte moves the machine back to READY before throwing, so a
                    // fresh step 1 can be attempted.
                    if (b[i] != randomBprime[i]) {
                        stateMachine.handleEvent(SessionEvent.openSessError, sessionMachine);
                        throw new ProtocolException("SSP Error - RandomB' mismatch");
                    }
                }

                //Now build the answer to step 2 of key creation (client)
                byte[] aPrime = ByteUtils.rotate(randomA, Rotation.Direction.RIGHT);
                log.info("SSP layer, Step 2, built RandomA'");

                byte[] step2Data;
                step2Data = new byte[17];
                // The reply returns randomA rotated right, the same rotation used to check
                // randomB'.
                step2Data[0] = OPCODE_STEP_2;
                System.arraycopy(aPrime, 0, step2Data, 1, aPrime.length);

                byte[] step2crc = computeCrc(step2Data);
                log.info("SSP layer, Step 2, crc: " + ByteUtils.toHexString(step2crc));

                byte[] preStep2 = new byte[19];
                System.arraycopy(step2Data, 0, preStep2, 0, 17);
                System.arraycopy(step2crc, 0, preStep2, 17, step2crc.length);

                byte[] encryptedStep2 = encryptAes(pad(preStep2));

                //Update IV based on step 2 result.
                System.arraycopy(encryptedStep2, encryptedStep2.length - 16, iv, 0, 16);
                log.info("SSP layer, Step 2, IV is now: " + ByteUtils.toHexString(iv));

                result = new byte[33];
                result[0] = FLAG_ENCRYPTED;
                System.arraycopy(encryptedStep2, 0, result, 1, encryptedStep2.length);

                try {
                    stateMachine.handleEvent(SessionEvent.openSessCompleted, sessionMachine);
                } catch (Exception e) {
                    throw new ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }

                // The session key is A[0..3], B[0..3], A[12..15], B[12..15]. It is set after the
                // reply is encrypted, so the step 2 reply still uses the step 1 key.
                sessionKey = new byte[16];
                System.arraycopy(randomA, 0, sessionKey, 0, 4);
                System.arraycopy(randomB, 0, sessionKey, 4, 4);
                System.arraycopy(randomA, 12, sessionKey, 8, 4);
                System.arraycopy(randomB, 12, sessionKey, 12, 4);

                log.info("SSP layer, Step 2, SessionKey built");
                break;
            case OPCODE_SET_KEY_ENCRYPTED:
                //Encrypted SetKeyValue: the received bytes replace the session key

                if (sessionMachine.getState() != SessionState.IN_SESSION) {
                    throw new ProtocolException("SSP Error - Inconsistent machine state");
                }
                if (!isEncrypted) {
                    throw new ProtocolException("SSP Error - SSPSetKeyValue should've been encrypted");
                }

                //Copy the received key bytes to the sessionKey byte[].
                System.arraycopy(payload, 3, sessionKey, 0, 16);
                // Bytes 3 to 18 of the decrypted payload became the key; byte 2 is not read.
                // sessionKey changes before encryptAes, so the reply below is encrypted with the
                // new key.
                log.info("SSP layer, SetKeyValue, key updated");

                //Now build the answer
                byte[] setKeyNack = new byte[]{ OPCODE_SET_KEY_ENCRYPTED };
                byte[] crc = computeCrc(setKeyNack);

                // The reply plaintext is 1 opcode + 2 CRC = 3 bytes, padded to one 16-byte block,
                // so only 1 + 16 bytes of the 33-byte result are filled and the remaining bytes
                // stay zero.
                byte[] setKeyData = new byte[3];
                System.arraycopy(setKeyNack, 0, setKeyData, 0, 1);
                System.arraycopy(crc, 0, setKeyData, 1, crc.length);

                //Encrypt packet
                byte[] encryptedEmptySetKey = encryptAes(pad(setKeyData));
                //Update IV based on previous operation result.
                System.arraycopy(encryptedEmptySetKey, encryptedEmptySetKey.length - 16, iv, 0, 16);
                log.info("SSP layer, SetKeyValue, IV is now: " + ByteUtils.toHexString(iv));

                result = new byte[33];
                result[0] = FLAG_ENCRYPTED;
                System.arraycopy(encryptedEmptySetKey, 0, result, 1, encryptedEmptySetKey.length);
                break;
            case OPCODE_SET_KEY:
                //Plain SetKeyValue is answered with a fixed control packet
                if (isEncrypted) {
                    throw new ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                // Plain SetKeyValue needs no session state and changes nothing; this fixed reply
                // is returned unencrypted.
                result = new byte[]{ FLAG_CONTROL, OPCODE_SET_KEY, 0x01, 0x02 };
                break;
            case OPCODE_ERROR:
                throw new ProtocolException("SSP Error - Received SSPError Control packet");
            default:
                throw new ProtocolException("SSP Error - Unknown Control OpCode 0x" + ByteUtils.toHexByte(opCode));
        }
        return result;
    }

    @SuppressWarnings("Duplicates")
    private byte[] handleDataPacket(@NonNull byte[] payload, boolean isEncrypted) {
        byte[] result;
        // Plain data is accepted in any state; encrypted data only in IN_SESSION.
        if (isEncrypted && sessionMachine.getState() != SessionState.IN_SESSION) {
            throw new ProtocolException("SSP Error - Encrypted data received without a session in progress");
        }

        byte opCode;
        byte[] cmdPayload;
        byte[] response;
        if (isEncrypted) {
            // payload[0] is the header byte. It is echoed as the first byte of the reply, and the
            // rest goes to the lower layer with a flag telling whether it arrived encrypted.
            opCode = payload[0];
            cmdPayload = new byte[payload.length - 1];
            System.arraycopy(payload, 1, cmdPayload, 0, payload.length - 1);
            response = lowerLayer.handleCommand(cmdPayload, true);

            // The CRC covers only the response, matching isValidCrc, which skips the header; the
            // reply is the clear header followed by the ciphertext of response, CRC and padding.
            byte[] packet = new byte[response.length + 2];
            System.arraycopy(response, 0, packet, 0, response.length);
            byte[] crc = computeCrc(response);
            System.arraycopy(crc, 0, packet, response.length, crc.length);

            //Encrypt packet
            byte[] responseEncrypted = encryptAes(pad(packet));
            //Update IV based on previous operation result.
            System.arraycopy(responseEncrypted, responseEncrypted.length - 16, iv, 0, 16);

            log.info("SSP layer, encrypted data processing, IV is now: " + ByteUtils.toHexString(iv));

            result = new byte[responseEncrypted.length + 1];
            result[0] = opCode;
            System.arraycopy(responseEncrypted, 0, result, 1, responseEncrypted.length);
        } else {
            opCode = payload[0];
            cmdPayload = new byte[payload.length - 1];
            System.arraycopy(payload, 1, cmdPayload, 0, payload.length - 1);

            response = lowerLayer.handleCommand(cmdPayload, false);

            result = new byte[response.length + 1];
            result[0] = opCode;
            System.arraycopy(response, 0, result, 1, response.length);
        }
        return result;
    }

    // SSP Related
    @SuppressWarnings("Duplicates")
    private byte[] decryptPayload(byte[] payload) {
        // Byte 0 is the clear header and everything after it is ciphertext; the result keeps the
        // header in place, so it has the packet's own length.
        byte[] bytesForCiphering = new byte[payload.length - 1];
        System.arraycopy(payload, 1, bytesForCiphering, 0, payload.length - 1);

        byte[] decrypted;
        try {
            decrypted = decryptAes(bytesForCiphering);
            byte[] result = new byte[payload.length];
            result[0] = payload[0];
            System.arraycopy(decrypted, 0, result, 1, decrypted.length);
            decrypted = result;

        } catch (Exception e) {
            throw new ProtocolException("SSP Error - Cannot decrypt package");
        }
        //Update IV
        System.arraycopy(payload, payload.length - 16, iv, 0, 16);
        return decrypted;
    }

    private byte[] encryptAes(byte[] packet) {
        try {
            // With NoPadding, callers pass data already padded by pad to a multiple of 16 bytes.
            return AesUtils.encrypt(packet, sessionKey, iv, AesUtils.AesMode.CBC, AesUtils.AesPadding.NoPadding);
        } catch (Exception e) {
            throw new ProtocolException("SSP Error - encrypt error");
        }
    }

    private byte[] decryptAes(byte[] ciphertext) {
        try {
            return AesUtils.decrypt(ciphertext, sessionKey, iv, AesUtils.AesMode.CBC, AesUtils.AesPadding.NoPadding);
        } catch (Exception e) {
            throw new ProtocolException("SSP Error - decrypt error");
        }
    }

    @SuppressWarnings("Duplicates")
    private byte[] computeCrc(byte[] packet) {

        // A 16-bit CRC computed one byte at a time without a table, starting from 0x6363; the two
        // result bytes are low byte first.
        int crc = 0x6363;
        int i;
        byte hi;

        for (i = 0; i < packet.length; i++) {
            hi = (byte) (crc ^ packet[i]);
            hi = (byte) (hi ^ ((byte) (hi << 4)));
            crc = ((crc >> 8) ^ (((hi & 0xFF) << 8)) ^ (((hi & 0xFF) << 3)) ^ ((hi & 0xFF) >> 4));
        }

        crc = crc & 0xFFFF;
        byte[] response = new byte[2];
        response[0] = (byte) (crc & 0xFF);
        response[1] = (byte) ((crc >> 8) & 0xFF);

        return response;
    }

    @SuppressWarnings("Duplicates")
    private boolean isValidCrc(byte[] payload) {
        byte[] receivedCrc = new byte[2];
        // Expects header, content and a 2-byte CRC with the low byte first; the CRC covers only
        // the content, e.g. for 20 bytes the CRC is at 18 and 19 and the content is bytes 1 to 17.
        System.arraycopy(payload, payload.length - 2, receivedCrc, 0, 2);
        log.info("SSP layer, isValidCRC - receivedCRC': " + ByteUtils.toHexString(receivedCrc));

        byte[] receivedContent = new byte[payload.length - 3];
        System.arraycopy(payload, 1, receivedContent, 0, payload.length - 3);
        log.info("SSP layer, isValidCRC - receivedContent length: " + receivedContent.length);

        byte[] calculatedCrc = computeCrc(receivedContent);
        log.info("SSP layer, isValidCRC - calculatedCRC': " + ByteUtils.toHexString(calculatedCrc));

        for (int i = 0; i < 2; i++) {
            if (receivedCrc[i] != calculatedCrc[i]) return false;
        }
        return true;
    }

    private byte[] removeCrc(byte[] payload) {
        // Drops the last two bytes and keeps the header.
        byte[] result = new byte[payload.length - 2];
        System.arraycopy(payload, 0, result, 0, payload.length - 2);
        return result;
    }

    @VisibleForTesting
    public byte[] padForTesting(byte[] data) { return pad(data); }

    private byte[] pad(byte[] data) {
        byte[] result;
        // Always adds 0x80 and then zeros, between 1 and 16 bytes: 19 bytes become 32 with 0x80 at
        // index 19, 3 bytes become 16, and 32 bytes become 48 with a full extra block.
        if (data.length % 16 != 0) {
            int paddings = 16 - (data.length % 16);
            result = new byte[data.length + paddings];
            Arrays.fill(result, (byte) 0x0);
            System.arraycopy(data, 0, result, 0, data.length);
            result[data.length] = (byte) 0x80;
        } else {
            byte[] padding = new byte[16];
            Arrays.fill(padding, (byte) 0x0);
            padding[0] = (byte) 0x80;
            result = ByteUtils.concat(data, padding);
        }
        return result;
    }

    private byte[] unpad(byte[] data) {
        int i = data.length - 1;
        // Strips trailing zeros and then one 0x80 if present, undoing pad: ... 0x45 0x80 0x00 0x00
        // gives ... 0x45.
        while (i >= 0 && data[i] == 0) {
            --i;
        }

        if ((data[i] & 0xff) == 0x80) {
            i--;
        }

        return Arrays.copyOf(data, i + 1);
    }
}
