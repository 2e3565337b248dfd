/*
 * Runs the first stage of a legacy device connection. After GATT services are discovered, it reads
 * a protocol-version characteristic and checks the version. It then hands the rest of the exchange
 * to a ProtocolSession built for that version. onActionReceived turns broadcasts from the base
 * class's receiver into state machine events. The transition tree runs IDLE →
 * CONNECTED_WITH_SERVICES → READ_PROTOCOL_INFO → HANDLE_PROTOCOL_VERSION, with disconnect back to
 * IDLE from each of these. setupTransitions attaches each state's action and a shared disconnect
 * handler that ends the attempt through finish or fail.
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

import java.util.List;
import java.util.UUID;

public class LegacyConnectionFlow extends BaseConnectionFlow {
    private Logger logger = LoggerFactory.getLogger(LegacyConnectionFlow.class);

    public LegacyConnectionFlow(Context context, JustinBleService bleService, AdvertisedDevice device) {
        super(context, bleService, device);
    }

    @Override
    protected void onActionReceived(@NonNull Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        logger.info("Action: " + action + " State: " + flowContext.getState());
        switch (action) {
            case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
                // Cancels the pending connect timeout and marks the link as up, which the
                // services-discovered case below requires.
                handler.removeCallbacksAndMessages(null);
                connectionState.setConnected(true);
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionState.setConnected(false);
                // A disconnect seen while already IDLE is ignored. Otherwise it stores error 406,
                // which the disconnect handler treats as recoverable only when a usable protocol
                // session exists.
                if (flowContext.getState() != ExchangeConstants.ExchangeState.IDLE) {
                    logger.info("ACTION_GATT_DISCONNECTED received");
                    flowContext.error = new JustinException(406);
                    flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Services discovered after a cancel, or before the connected broadcast, are only
                // logged and do not advance the machine.
                if (connectionState.isActive() && connectionState.isConnected()) {
                    logger.info("Triggering connectedWithServices when: " + flowContext.getState().name());
                    flowContext.fireEvent(ExchangeConstants.ExchangeEvent.connectedWithServices);
                } else {
                    logger.warn(String.format("Triggered connectedWithServices when running: %s and connected: %s",
                            connectionState.isActive(), connectionState.isConnected()));
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
                final String data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                logger.info("Received data: " + data + " " + this.getClass().getName());

                // Only data read in READ_PROTOCOL_INFO is used. It must be 6 hex characters: a
                // 2-character header and a 4-character payload. With "010200", the header is "01"
                // and the message "0200", whose two bytes are validated and re-encoded as hex into
                // flowContext.value.
                if (flowContext.getState() == ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO) {
                    if (data.length() != 6) {
                        // A wrong length, or a header other than "01", fires disconnect without
                        // storing an error, so the handler fails with code 400 unless an error was
                        // stored earlier.
                        flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                    } else {
                        String header = data.substring(0, 2);
                        String message = data.substring(2);
                        if (header.compareTo("01") == 0) {
                            byte[] value = HexUtils.hexToBytes(message);
                            ByteUtils.validate(value);
                            flowContext.value = ByteUtils.toHexString(value);
                            logger.info("trigger receivedProtocolInfo");
                            flowContext.fireEvent(ExchangeConstants.ExchangeEvent.receivedProtocolInfo);
                        } else {
                            flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        }
                    }
                } else {
                    // Not who we are waiting to get the event
                    logger.info("New data and not in READ_PROTOCOL_INFO");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void buildStateMachine() {
        // The machine is built once per flow instance and reused by later connect calls.
        if (this.stateMachine != null) {
            return;
        }

        // Each event is only defined under its parent state, so readProtocolInfo is valid only
        // from CONNECTED_WITH_SERVICES and so on. Disconnect is defined for each non-idle state,
        // but not at the top level for IDLE.
        stateMachine = StateMachineBuilder.from(ExchangeConstants.ExchangeState.IDLE)

                .withTransitions(

                        /**
                         * Connect to Lock Services and Characteristics
                         *
                         * from IDLE - event (connectedWithServices)
                         */
                        StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.connectedWithServices).to(ExchangeConstants.ExchangeState.CONNECTED_WITH_SERVICES).withSubTransitions(

                                /**
                                 * from CONNECTED_WITH_SERVICES  - event readProtocolInfo
                                 */
                                StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.readProtocolInfo).to(ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO).withSubTransitions(

                                        /**
                                         * from READ_PROTOCOL_INFO  - event receivedProtocolInfo
                                         */
                                        StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.receivedProtocolInfo).to(ExchangeConstants.ExchangeState.HANDLE_PROTOCOL_VERSION).withSubTransitions(

                                                /**
                                                 * disconnect when in Handle Protocol Version
                                                 */
                                                StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.disconnect).to(ExchangeConstants.ExchangeState.IDLE)
                                        ),

                                        /**
                                         * disconnect when in Read Protocol Info
                                         */
                                        StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.disconnect).to(ExchangeConstants.ExchangeState.IDLE)
                                ),

                                /**
                                 * disconnect when in Connected with Services
                                 */
                                StateMachineBuilder.on(ExchangeConstants.ExchangeEvent.disconnect).to(ExchangeConstants.ExchangeState.IDLE)
                        )
                ).build(new StateListener());
    }

    @Override
    protected void setupTransitions() {
        stateMachine
                .onState(ExchangeConstants.ExchangeState.IDLE, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                    }
                })
                .onEvent(ExchangeConstants.ExchangeEvent.disconnect, new StateAction<BaseExchangeData>() {
                    @Override
                    public void execute(BaseExchangeData exchange) {
                        // Runs on each disconnect event. Error 409 is always recoverable, 406 only
                        // when a session exists and reports isUsable, and any other stored code is
                        // not. With no stored error, the attempt fails with code 400, not
                        // recoverable. Each path closes the GATT link.
                        if (flowContext.error != null) {
                            boolean recoverable = false;
                            switch (flowContext.error.getErrorCode()) {
                                case 409:
                                    recoverable = true;
                                    break;
                                case 406:
                                    if (protocol != null && protocol.isUsable()) {
                                        recoverable = true;
                                    }
                                    break;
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
                        // Nothing to do here
                        // STATE CHANGE
                    }
                })
                .onState(ExchangeConstants.ExchangeState.CONNECTED_WITH_SERVICES, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) throws Exception {
                        // STATE CHANGE
                        logger.info("CONNECTED AND GOT SERVICES");
                        // This state only advances straight to READ_PROTOCOL_INFO.
                        exchange.fireEvent(ExchangeConstants.ExchangeEvent.readProtocolInfo);
                    }
                })
                .onState(ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                        logger.info("READ_PROTOCOL_INFO");

                        // Exactly one supported service is required, and its characteristic with
                        // the fixed version UUID is read. The value comes back later as a
                        // data-available broadcast handled in onActionReceived. A null list, or
                        // zero or several services, stores error 409, which the disconnect handler
                        // treats as recoverable.
                        Optional<List<BluetoothGattService>> services = Optional.fromNullable(bleService.getSupportedGattServices());
                        if (services.isPresent() && services.get().size() == 1) {
                            UUID versionUuid = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
                            BluetoothGattCharacteristic characteristic = services.get().get(0).getCharacteristic(versionUuid);
                            if (!bleService.readCharacteristic(characteristic)) {
                                // A read that cannot be started fires disconnect with no stored
                                // error, giving code 400.
                                exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                            } else {
                                logger.info("VERSION INFO SUCCESSFULLY READ");
                            }
                        } else {
                            logger.info("NO_SERVICES_FOUND_ERROR");
                            exchange.error = new JustinException(409);
                            exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        }
                    }
                })

                .onState(ExchangeConstants.ExchangeState.HANDLE_PROTOCOL_VERSION, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString exchange) {
                        logger.info("HANDLE_PROTOCOL_VERSION");
                        boolean error = false;
                        logger.info("lock version: " + flowContext.value);

                        // The value must be non-empty and one of ProtocolHelper's supported
                        // versions.
                        if (TextUtils.isEmpty(flowContext.value) || !ProtocolHelper.isSupportedVersion(flowContext.value)) {
                            logger.info("Error managing received version");
                            error = true;
                        }
                        // After this, GATT broadcasts no longer reach onActionReceived. Later
                        // results reach the caller through internalCallback, which is passed to
                        // the session.
                        unregisterReceiver();

                        if (!error) {
                            protocol = ProtocolHelper.createProtocol(flowContext.value, context, bleService, internalCallback, connectionState);
                            // A null session means createProtocol matched no case; the disconnect
                            // then fails with code 400 unless an error is already stored.
                            if (protocol == null) {
                                exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                                return;
                            }
                            // The key stored by connect is handed to the session to run the
                            // exchange.
                            protocol.startExchange(mobileKey);
                        } else {
                            // An empty or unsupported version stores error 412, which the
                            // disconnect handler reports as not recoverable.
                            exchange.error = new JustinException(412);
                            logger.warn(exchange.error.getMessage());
                            exchange.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        }
                    }
                })
        ;
    }
}
