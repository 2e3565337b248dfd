/*
 * Runs the "0200" key exchange by relaying BLE packets through a JustinStack. startExchange
 * creates a fresh stack, passing this handler, which implements KeyProvider and StackListener,
 * then registers the broadcast receiver and requests notifications. Each data broadcast is
 * hex-decoded, transformed by the stack, and the result written back to the write characteristic.
 * Every failure stores an error code and calls resetStack, which drops the stack, unregisters the
 * receiver, reports through onProcessComplete and clears the connection flags. onProcessComplete
 * reads the outcome from the key's tag-eleven audit trail, falling back to the stored error code
 * when no status is known.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.List;
import java.util.UUID;

public class ProtocolV2KeyHandler extends ProtocolSession implements KeyProvider, StackListener {

    private Logger log = LoggerFactory.getLogger(ProtocolV2KeyHandler.class);

    private JustinStack stack;

    private ConnectionCallback resultCallback;

    /**
     * Reported only when the audit trail has no status. startExchange does not reset it, so a
     * value set during one exchange persists into the next unless overwritten.
     */
    private int errorCode = 400;

    public ProtocolV2KeyHandler(final Context applicationContext, final JustinBleService bleService,
                                final ConnectionCallback resultCallback, final ConnectionState connectionState) {
        super(applicationContext, bleService, connectionState);

        this.resultCallback = resultCallback;
    }

    private void registerGattReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                        log.debug("ACTION_GATT_CONNECTED received");

                        connectionState.setConnected(true);
                        return;
                    }
                    // Any broadcast other than connect, arriving while not connected, reports
                    // error 407 and is otherwise dropped.
                    if (!connectionState.isConnected()) {
                        resultCallback.onFailure(new JustinException(407), false);
                        return;
                    }
                    if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                        log.debug("ACTION_GATT_DISCONNECTED received");

                        // A disconnect tears the exchange down and reports its outcome through
                        // resetStack.
                        resetStack();
                        return;
                    }
                    if ("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                        log.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
                        // Unlike version one, the descriptor write drives nothing here; the
                        // exchange advances only on incoming data.
                        return;
                    }
                    if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                        final String hexData = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                        log.debug("ACTION_DATA_AVAILABLE: " + hexData);

                        handleIncomingData(hexData);
                        return;
                    }
                    if ("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                        log.debug("ACTION_DATA_WRITE_FINISHED");
                        exchanging = false;

                        return;
                    }
                }
            };
        }

        applicationContext.registerReceiver(receiver, ProtocolHelper.getGattIntentFilter());
    }

    /**
     * The catch order matters because the specific exceptions must match before the generic one.
     * Protocol errors, including the two checks below, map to 413, config errors to 412, handler
     * errors to 402 and anything else to 413, and each ends in resetStack.
     */
    private void handleIncomingData(final String hexData) {
        try {
            if (stack == null) {
                throw new ProtocolException("StackCoordinator error: NO stack initialized");
            } else if (!HexUtils.isHex(hexData)) {
                throw new ProtocolException("StackCoordinator error: Received non-hex data!");
            }

            final byte[] packet = HexUtils.hexToBytes(hexData);
            // The stack's output is written back unchanged as the reply to this packet.
            byte[] data = stack.transform(packet);

            // Write data
            final Optional<List<BluetoothGattService>> optServices
                    = Optional.fromNullable(bleService.getSupportedGattServices());

            // At least one service is required, and the first is used, whereas version one
            // requires exactly one.
            if (!optServices.isPresent() || optServices.get().size() < 1) {
                throw new Exception("Gatt service not found");
            }

            final BluetoothGattService service = optServices.get().get(0);
            final BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(
                    UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

            writeCharacteristic.setValue(data);
            boolean success = bleService.writeCharacteristic(writeCharacteristic);
            if (!success) {
                throw new ProtocolException("StackCoordinator error: Couldn't write BLE characteristic");
            }
        } catch (ProtocolException protocolException) {
            log.error("Unrecoverable stack error: " + protocolException.getLocalizedMessage());
            setErrorCode(413);
            resetStack();
        } catch (ConfigException configException) {
            log.error("Unknown stack version identified");
            setErrorCode(412);
            resetStack();
        } catch (HandlerException handlerException) {
            log.error("Invalid key: " + handlerException.getLocalizedMessage());
            setErrorCode(402);
            resetStack();
        } catch (Exception exception) {
            log.error("Unknown BLE error");
            setErrorCode(413);
            resetStack();
        }
    }

    /**
     * The stack is cleared first, so data handled afterwards fails the "no stack" check, and the
     * result is reported before the connection flags are cleared.
     */
    private void resetStack() {
        stack = null;
        unregisterGattReceiver();
        onProcessComplete();
        connectionState.setConnected(false);
        connectionState.setProcessing(false);
    }

    @Override
    public void reset() {
        super.reset();

        // Only a connected session is torn down, so resetting while disconnected reports no
        // result.
        if (connectionState.isConnected()) {
            resetStack();
        }
    }

    @Override
    public void onProcessComplete() {
        final TagId tagId = new TagId(TagId.ID_ELEVEN);
        // The outcome comes from the key's tag-eleven data, so mobileKey must be set and carry
        // that tag when this runs.
        final Tag trailTag = mobileKey.getKeyTag(tagId);
        AuditTrail auditTrail = new AuditTrail(trailTag.getData());

        boolean isStatusKnown = auditTrail.getStatus() != null;
        if (isStatusKnown) {

            OpResult.Group resultGroup = OpResult.getGroup(auditTrail.getStatus());
            // Uses the same mapping as version one: ACCEPTED and REJECTED succeed, STATUS_WARNING
            // maps to 414, 0x05 to 402, and any other status to 400.
            if (resultGroup == OpResult.Group.ACCEPTED || resultGroup == OpResult.Group.REJECTED) {
                resultCallback.onSuccess(auditTrail);
            } else {
                byte status = auditTrail.getStatus();
                if (status == AuditTrail.STATUS_WARNING) {
                    resultCallback.onFailure(new JustinException(414), false);
                } else {
                    if (status != 0x05) {
                        resultCallback.onFailure(new JustinException(400), false);
                    } else {
                        resultCallback.onFailure(new JustinException(402), false);
                    }
                }
            }
        } else {
            resultCallback.onFailure(new JustinException(errorCode), hasValidKey());
        }
    }

    @Override
    public String[] getSupportedVersions() {
        return new String[] { "0200" };
    }

    @Override
    public void startExchange(final MobileKey mobileKey) {
        this.mobileKey = mobileKey;
        exchanging = true;

        // A new stack for each exchange means no stack state carries over from an earlier session.
        stack = new JustinStack(this, this);
        unregisterGattReceiver();
        registerGattReceiver();

        enableNotifications();
    }

    private void enableNotifications() {
        final Optional<List<BluetoothGattService>> optServices
                = Optional.fromNullable(bleService.getSupportedGattServices());

        // With no service found, this returns silently without reporting anything.
        if (!optServices.isPresent() || optServices.get().size() < 1) {
            return ;
        }
        final BluetoothGattService service = optServices.get().get(0);
        final BluetoothGattCharacteristic notifyChar = service.getCharacteristic(
                UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

        // The result is not acted upon
        bleService.enableCharacteristicNotification(notifyChar, true);
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public MobileKey getKey() {
        return mobileKey;
    }

    @Override
    public Pair<MobileKey, Boolean> selectKey(String keyId) {
        // Always throws, so key selection by id is not available in this version.
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }
}
