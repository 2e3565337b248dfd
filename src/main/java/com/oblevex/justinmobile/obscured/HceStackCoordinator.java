/*
 * Connects the ISO-7816-4 layer to the JustinStack protocol engine and reports the outcome of each
 * session to the application. The constructor builds the stack only for STACK_0100 and passes
 * itself in both as key provider and as listener, so the stack calls selectKey when it needs a key
 * and onProcessComplete when it finishes. selectKey fetches the key through the KeyRetriever taken
 * from HceSettings and records the key's hex form. On completion, deliverResult compares the key
 * with that record, tells a KeyChangeCallback about any change, and hands either the audit result
 * or an error to the user's ResultCallback.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.hce.HceSettings;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Top protocol layer. Initializes the stack and redirects packets to the selected stack.
 * Also supervises process completions and delivers a result back to user.
 */
public class HceStackCoordinator implements KeyProvider, StackListener {

    private JustinStack stack;
    private KeyRetriever keyRetriever;

    private MobileKey mobileKey;
    private String expectedKeyHex;
    private String keyId;
    /**
     * Error code reported when the audit data is empty or its status matches no special case;
     * setErrorCode replaces this default of 400.
     */
    private int errorCode = 400;

    private Logger logger = LoggerFactory.getLogger(HceStackCoordinator.class);

    public HceStackCoordinator(StackVersionDetector.StackVersion version) {
        logger.debug("Initializing HceStackCoordinator layer");

        // For any version other than STACK_0100 the stack stays null, so every later forwardPacket
        // call throws ProtocolException.
        switch (version) {
            case STACK_0100:
                stack = new JustinStack(this, this);
                keyRetriever = HceSettings.getKeyRetriever();
                // A missing retriever makes construction itself fail, and the exception also
                // propagates out of the Iso7816Layer constructor that creates this object.
                if (keyRetriever == null) {
                    throw new ProtocolException("Cannot retrieve Key: No KeyRetriever defined");
                }

                logger.debug("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;
            case STACK_UNKNOWN:
            default:
                logger.error("HceStackCoordinator error: Unknown stack version");
        }

        logger.debug("HceStackCoordinator layer initialized");
    }

    public byte[] forwardPacket(byte[] data) {
        if (stack == null) {
            throw new ProtocolException("HceStackCoordinator error: NO stack initialized");
        }
        return stack.transform(data);
    }

    public void resetStack() {
        // Only the constructor assigns the stack, so after this call every forwardPacket on this
        // object throws ProtocolException.
        stack = null;
    }

    @Override
    public void onProcessComplete() {
        deliverResult();
    }

    @Override
    public MobileKey getKey() {
        throw new UnsupportedOperationException("This version only supports rw keys");
    }

    @Override
    public Pair<MobileKey, Boolean> selectKey(String keyId) {
        // keyId is stored before the lookup, so it holds the last requested id even when the
        // retriever returns null and this method throws.
        this.keyId = keyId;
        mobileKey = keyRetriever.retrieveKey(keyId);
        Boolean isRw = HceSettings.isMobileKeyInRWMode();
        if (mobileKey == null) {
            throw new ProtocolException("Cannot retrieve Key: KeyRetriever returned null");
        }
        // Snapshot taken at selection time; deliverResult compares against it to learn whether the
        // stack changed the key during the session.
        expectedKeyHex = mobileKey.buildHexData();
        return new Pair<>(mobileKey, isRw);
    }

    private void deliverResult() {
        // Each guard below only logs and returns, so in those cases the user callback receives
        // nothing at all.
        if (mobileKey == null) {
            logger.debug("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }
        final TagId auditTagId = new TagId(TagId.ID_ELEVEN);

        if (!mobileKey.containsKeyTag(auditTagId)) {
            logger.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }
        ResultCallback callback = HceSettings.getResultCallback();
        if (callback == null) {
            logger.error("HceStackCoordinator error: No user callback defined!");
            return;
        }
        if (keyId == null) {
            logger.error("HceStackCoordinator error: Opening failed prior to selecting a key!");
            return;
        }


        Tag tag = mobileKey.getKeyTag(new TagId(TagId.ID_ELEVEN));

        // The key-change notice uses a case-insensitive hex compare, is sent before the result or
        // error, and goes only to callbacks implementing KeyChangeCallback.
        if (!expectedKeyHex.equalsIgnoreCase(mobileKey.buildHexData())) {
            if (callback instanceof KeyChangeCallback) {
                ((KeyChangeCallback) callback).onKeyUpdated(mobileKey, keyId);
            }
        }

        if (tag.getData() == null || tag.getData().length <= 0) {
            callback.onError(new JustinException(errorCode), keyId);
            return;
        }

        AuditTrail auditTrail = new AuditTrail(tag.getData());
        Byte status = auditTrail.getStatus();
        OpResult.Group group = OpResult.getGroup(status);
        // ACCEPTED and REJECTED statuses are both delivered as results; any other status maps to
        // 414 for STATUS_WARNING, 402 for status 5, and the configured errorCode otherwise.
        if (group != OpResult.Group.ACCEPTED && group != OpResult.Group.REJECTED) {
            switch (status) {
                case AuditTrail.STATUS_WARNING:
                    callback.onError(new JustinException(414), keyId);
                    break;
                case 5:
                    callback.onError(new JustinException(402), keyId);
                    break;
                default:
                    callback.onError(new JustinException(errorCode), keyId);
            }
        } else {
            callback.onResult(auditTrail.toResult(), keyId);
        }
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
