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
                handler.removeCallbacksAndMessages(null);
                connectionState.setConnected(true);
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionState.setConnected(false);
                if (flowContext.getState() != ExchangeConstants.ExchangeState.IDLE) {
                    logger.info("ACTION_GATT_DISCONNECTED received");
                    flowContext.error = new JustinException(406);
                    flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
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

                if (flowContext.getState() == ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO) {
                    if (data.length() != 6) {
                        flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                    } else {
                        String sType = data.substring(0, 2);
                        String sValue = data.substring(2);
                        if (sType.compareTo("01") == 0) {
                            byte[] auxBArray = HexUtils.hexToBytes(sValue);
                            ByteUtils.validate(auxBArray);
                            flowContext.value = ByteUtils.toHexString(auxBArray);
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
        if (this.stateMachine != null) {
            return;
        }

        StateMachineBuilder<ExchangeString> builder = StateMachineBuilder.from(ExchangeConstants.ExchangeState.IDLE)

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
                );
        stateMachine = builder.build(new StateListener());
    }

    @Override
    protected void setupTransitions() {
        stateMachine
                .onState(ExchangeConstants.ExchangeState.IDLE, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString dd) {
                    }
                })
                .onEvent(ExchangeConstants.ExchangeEvent.disconnect, new StateAction<BaseExchangeData>() {
                    @Override
                    public void execute(BaseExchangeData dd) {
                        if (flowContext.error != null) {
                            boolean result = false;
                            switch (flowContext.error.getErrorCode()) {
                                case 409:
                                    result = true;
                                    break;
                                case 406:
                                    if (protocol != null && protocol.isUsable()) {
                                        result = true;
                                    }
                                    break;
                            }
                            finish(flowContext.error, true, result);
                        } else {
                            fail(new JustinException(400), true);
                        }
                    }
                })
                .onState(ExchangeConstants.ExchangeState.CONNECTING, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString dd) {
                        // Nothing to do here
                        // STATE CHANGE
                    }
                })
                .onState(ExchangeConstants.ExchangeState.CONNECTED_WITH_SERVICES, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString dd) throws Exception {
                        // STATE CHANGE
                        logger.info("CONNECTED AND GOT SERVICES");
                        dd.fireEvent(ExchangeConstants.ExchangeEvent.readProtocolInfo);
                    }
                })
                .onState(ExchangeConstants.ExchangeState.READ_PROTOCOL_INFO, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString dd) {
                        logger.info("READ_PROTOCOL_INFO");

                        Optional<List<BluetoothGattService>> services = Optional.fromNullable(bleService.getSupportedGattServices());
                        if (services.isPresent() && services.get().size() == 1) {
                            UUID version_uuid = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
                            BluetoothGattCharacteristic c = services.get().get(0).getCharacteristic(version_uuid);
                            if (!bleService.readCharacteristic(c)) {
                                dd.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                            } else {
                                logger.info("VERSION INFO SUCCESSFULLY READ");
                            }
                        } else {
                            logger.info("NO_SERVICES_FOUND_ERROR");
                            dd.error = new JustinException(409);
                            dd.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        }
                    }
                })

                .onState(ExchangeConstants.ExchangeState.HANDLE_PROTOCOL_VERSION, new StateAction<ExchangeString>() {
                    @Override
                    public void execute(ExchangeString dd) {
                        logger.info("HANDLE_PROTOCOL_VERSION");
                        boolean error = false;
                        logger.info("lock version: " + flowContext.value);

                        if (TextUtils.isEmpty(flowContext.value) || !ProtocolHelper.isSupportedVersion(flowContext.value)) {
                            logger.info("Error managing received version");
                            error = true;
                        }
                        unregisterReceiver();

                        if (!error) {
                            protocol = ProtocolHelper.createProtocol(flowContext.value, context, bleService, internalCallback, connectionState);
                            if (protocol == null) {
                                dd.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                                return;
                            }
                            protocol.startExchange(mobileKey);
                        } else {
                            dd.error = new JustinException(412);
                            logger.warn(dd.error.getMessage());
                            dd.fireEvent(ExchangeConstants.ExchangeEvent.disconnect);
                        }
                    }
                })
        ;
    }
}
