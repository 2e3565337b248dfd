/*
 * Runs the opening handshake with a lock over GATT, driven by broadcast intents from the BLE
 * service and a state machine. onActionReceived turns each broadcast into an event.
 * buildStateMachine fixes the allowed path: IDLE, services discovered, app protocol write,
 * protocol info read, version handling. setupTransitions gives each state its BLE work. Once the
 * lock reports a supported version, a protocol object from ProtocolHelper takes over the key
 * exchange. Any disconnect event returns to IDLE and reports through finish or fail, and only some
 * error codes are marked recoverable.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BleLockConnection extends BaseConnectionFlow {

    private Logger connectionLogger = LoggerFactory.getLogger(BleLockConnection.class);

    public BleLockConnection(Context context, JustinBleService bleService, AdvertisedDevice peripheral) {
        super(context, bleService, peripheral);
    }

    @Override
    protected void onActionReceived(@NonNull Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
                // Clears anything pending on the inherited handler once the link is up.
                handler.removeCallbacksAndMessages(null);
                connectionState.setConnected(true);
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionState.setConnected(false);
                // A drop while idle is ignored. During the handshake it becomes error 406, which
                // the disconnect action treats as recoverable only once the protocol is usable.
                if (flowContext.getState() != ExchangeConstants.ExchangeState.IDLE) {
                    connectionLogger.debug("ACTION_GATT_DISCONNECTED received");
                    flowContext.error = new JustinException(406);
                    flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Services are acted on only while the flow is active and the link is still up;
                // otherwise the event is logged and dropped.
                if (connectionState.isActive() && connectionState.isConnected()) {
                    connectionLogger.debug("Triggering connectedWithServices when: " + flowContext.getState().name());
                    flowContext.fireEvent(ExchangeConstants.ExchangeEvent.connectedWithServices);
                } else {
                    connectionLogger.warn("Triggered connectedWithServices when running: " + connectionState.isActive() + " and connected: " + connectionState.isConnected());
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
                final String data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                connectionLogger.debug("Received data: " + data);
                // Data matters only while waiting for the protocol info read; in any other state
                // it is just logged.
                if (flowContext.getState() == ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO) {
                    // The expected form is six hex characters: a two-character header that must be
                    // "01", then four characters that become two bytes. Any other length or header
                    // fires disconnect without setting an error, which ends as 400 unless an error
                    // was set earlier.
                    if (data.length() == 6) {
                        final String header = data.substring(0, 2);
                        final String message = data.substring(2);
                        if (header.compareTo("01") == 0) {
                            final byte[] value = HexUtils.hexToBytes(message);
                            ByteUtils.validate(value);
                            // The version is kept as a hex string in flowContext.value for
                            // HANDLE_PROTOCOL_VERSION to check.
                            flowContext.value = ByteUtils.toHexString(value);
                            // Notify to receive version
                            flowContext.fireEvent(ExchangeConstants.ExchangeEvent.receivedProtocolInfo);
                        } else {
                            flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        }
                    } else {
                        flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                    }
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED":
                // Completion of the write made in WRITE_APP_PROTOCOL moves the flow on to reading
                // the protocol info.
                if (flowContext.getState() == ExchangeConstants.ExchangeState.WRITE_APP_PROTOCOL) {
                    flowContext.fireEvent(ExchangeConstants.ExchangeEvent.readProtocolInfo);
                }
                break;
        }
    }

    @Override
    protected void buildStateMachine() {
        // Built once per instance; later calls keep the existing machine.
        if (stateMachine != null) return;
        // Only the listed events move the flow. Disconnect returns to IDLE from the write, read
        // and version states, while IDLE and CONNECTED_WITH_SERVICES accept only the next step
        // forward.
        stateMachine = StateMachineBuilder.from(ExchangeConstants.ExchangeState.IDLE).withTransitions(
                StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.connectedWithServices).to(ExchangeConstants.ExchangeState.CONNECTED_WITH_SERVICES).withSubTransitions(
                        StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.writeAppProtocol).to(ExchangeConstants.ExchangeState.WRITE_APP_PROTOCOL).withSubTransitions(
                                StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.readProtocolInfo).to(ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO).withSubTransitions(
                                        StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.receivedProtocolInfo).to(ExchangeConstants.ExchangeState.HANDLE_PROTOCOL_VERSION).withSubTransitions(
                                                StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.disconnect).to(ExchangeConstants.ExchangeState.IDLE)),
                                        StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.disconnect).to(ExchangeConstants.ExchangeState.IDLE)
                                ), StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.disconnect).to(ExchangeConstants.ExchangeState.IDLE)
                        ))
        ).build(new StateListener());
    }

    @Override
    protected void setupTransitions() {
        stateMachine
                .onState(ExchangeConstants.ExchangeState.IDLE, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                        //no-op
                    }
                })
                .onEvent(ExchangeConstants.ExchangeEvent.disconnect, new StateAction<BaseExchangeData>() {
                    @Override
                    public void execute(BaseExchangeData exchange) {
                        // With an error set, only 409, and 406 once the protocol is usable, are
                        // recoverable, which lets the opener retry; any other code is final. A
                        // disconnect with no error is reported as 400.
                        if (flowContext.error != null) {
                            boolean recoverable = false;
                            switch (flowContext.error.getErrorCode()) {
                                case 409:
                                    recoverable = true;
                                    break;
                                case 406:
                                    // A disconnection is only retried once the protocol is ready
                                    if (protocol != null && protocol.isUsable()) {
                                        recoverable = true;
                                    }
                            }
                            finish(flowContext.error, true, recoverable);
                        } else {
                            fail(new JustinException(400), true);
                        }
                    }
                })
                .onState(ExchangeConstants.ExchangeState.CONNECTING, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                    }
                })
                .onState(ExchangeConstants.ExchangeState.CONNECTED_WITH_SERVICES, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) throws Exception {
                        connectionLogger.debug("CONNECTED AND GOT SERVICES");
                        // Nothing needs to be waited for here, so the write step starts straight
                        // away.
                        exchange.fireEvent(ExchangeConstants.ExchangeEvent.writeAppProtocol);
                    }
                })
                .onState(ExchangeConstants.ExchangeState.WRITE_APP_PROTOCOL, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                        final Optional<List<BluetoothGattService>> services = Optional.fromNullable(bleService.getSupportedGattServices());
                        Tag tag1 = mobileKey.getKeyTag(new TagId(TagId.ID_ONE));
                        // Exactly one GATT service and a tag with ID_ONE on the key are required;
                        // otherwise disconnect fires without setting a new error.
                        if (!services.isPresent() || services.get().size() != 1 || tag1 == null) {
                            exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        } else {
                            BluetoothGattService lockService = services.get().get(0);
                            byte[] tagByte = {1};
                            // One audit record with time 0 and tag byte 1, serialized as a
                            // one-element list, is the app protocol message written to the lock.
                            AuditRecord audit = new AuditRecord(0L, tagByte);
                            BluetoothGattCharacteristic characteristic = lockService.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                            characteristic.setValue(new AuditBuilder().serialize(Collections.singletonList(audit)));
                            boolean successful = bleService.writeCharacteristic(characteristic);
                            // A write that cannot be started disconnects; a started write waits
                            // for ACTION_DATA_WRITE_FINISHED.
                            if (!successful) {
                                exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                            }
                            connectionLogger.debug("WRITE_APP_PROTOCOL");
                        }
                    }
                })
                .onState(ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                        final Optional<List<BluetoothGattService>> services = Optional.fromNullable(bleService.getSupportedGattServices());
                        if (!services.isPresent() || services.get().size() != 1) {
                            // Unlike the write step, a wrong service count here sets 409, which
                            // the disconnect action treats as recoverable.
                            exchange.error = new JustinException(409);
                            exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        } else {
                            BluetoothGattService lockService = services.get().get(0);
                            BluetoothGattCharacteristic characteristic = lockService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                            // The value comes back asynchronously as ACTION_DATA_AVAILABLE and is
                            // parsed in onActionReceived.
                            boolean readSuccessful = bleService.readCharacteristic(characteristic);
                            if (!readSuccessful) {
                                exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                            } else {
                                connectionLogger.debug("VERSION INFO SUCCESSFULLY READ");
                            }
                        }
                    }
                })
                .onState(ExchangeConstants.ExchangeState.HANDLE_PROTOCOL_VERSION, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                        boolean error = false;
                        connectionLogger.debug("HANDLE_PROTOCOL_VERSION");
                        connectionLogger.debug("Lock version: " + flowContext.value);
                        // An empty value, or one ProtocolHelper does not support, ends with 412,
                        // which is not recoverable.
                        if (TextUtils.isEmpty(flowContext.value) || !ProtocolHelper.isSupportedVersion(flowContext.value)) {
                            connectionLogger.debug("Error managing received version");
                            error = true;
                        }
                        // Unregistered on both paths, before either the error is raised or the
                        // protocol is created.
                        unregisterReceiver();
                        if (error) {
                            exchange.error = new JustinException(412);
                            connectionLogger.warn(exchange.error.getMessage());
                            exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        } else {
                            // The protocol is given this flow's service, internalCallback and
                            // connectionState. A null protocol disconnects without setting an
                            // error here.
                            protocol = ProtocolHelper.createProtocol(flowContext.value, context, bleService, internalCallback, connectionState);
                            if (protocol == null) {
                                exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                                return;
                            }
                            protocol.startExchange(mobileKey);
                        }
                    }
                });
    }
}
