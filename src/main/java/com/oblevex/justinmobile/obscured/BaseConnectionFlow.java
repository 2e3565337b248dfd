/*
 * Drives one Bluetooth connection attempt to an advertised device and reports its outcome to a
 * caller-supplied callback. connect resets the shared state and has the subclass build and wire
 * its state machine. It then starts that machine in IDLE, arms a main-looper timeout and asks the
 * BLE service to connect. Last, it registers a receiver whose broadcasts go to the subclass's
 * onActionReceived. Failures, the timeout and cancel all end in finish or cancel, which unregister
 * the receiver, put the flow context back to IDLE and may close the GATT link. The connectionState
 * active flag, shared with subclasses and protocol sessions, lets only the first result after
 * connect reach the caller.
 */
package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public abstract class BaseConnectionFlow implements ConnectionFlow {
    /**
     * Delay before the connect timeout fires. If no GATT-connected broadcast has set the connected
     * flag within these 3000 ms, the attempt ends as a recoverable failure with code 400 and the
     * link is closed.
     */
    private final int timeoutMs = 3000;
    /**
     * Exchange data shared with the state machine: the current state, the last stored error and
     * the last value read. It is cleared on each connect, so an error from an earlier attempt does
     * not carry over.
     */
    ExchangeString flowContext;

    StateMachine<ExchangeString> stateMachine;
    ProtocolSession protocol;
    Handler handler;
    MobileKey mobileKey;
    Context context;
    JustinBleService bleService;
    private BroadcastReceiver receiver;
    private ConnectionCallback callback;
    private AdvertisedDevice device;
    /**
     * Passed to protocol sessions and used by finish. It forwards a result only while the flow is
     * active, then clears the flag and drops pending handler runnables, so a late timeout or a
     * second result reports nothing.
     */
    final ConnectionCallback internalCallback = new ConnectionCallback() {
        @Override
        public void onSuccess(AuditTrail auditTrail) {
            if (connectionState.isActive()) {
                connectionState.setActive(false);
                handler.removeCallbacksAndMessages(null);
                if (callback != null) {
                    callback.onSuccess(auditTrail);
                }
            }
        }

        @Override
        public void onFailure(JustinException exception, boolean isRecoverable) {
            if (connectionState.isActive()) {
                connectionState.setActive(false);
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (callback != null) {
                    callback.onFailure(exception, isRecoverable);
                }
            }
        }
    };

    ConnectionState connectionState;
    private Logger logger = LoggerFactory.getLogger(BaseConnectionFlow.class);

    public BaseConnectionFlow(Context context, JustinBleService bleService, AdvertisedDevice device) {
        this.context = context;
        this.bleService = bleService;
        this.connectionState = new ConnectionState();
        this.device = device;
        this.flowContext = new ExchangeString();
    }

    @Override
    public void connect(MobileKey mobileKey, int maxRetries, ConnectionCallback callback) {
        // Set active first so that an early finish, such as the missing-service case below, still
        // gets through internalCallback to the caller.
        connectionState.setActive(true);
        connectionState.setConnected(false);
        this.mobileKey = mobileKey;
        this.callback = callback;
        // Forgets any session from an earlier attempt; subclasses check it when deciding whether a
        // 406 error is recoverable.
        this.protocol = null;

        if (bleService == null) {
            finish(new JustinException(500), false, false);
            return;
        }
        logger.info("Starting flow version ");
        // The subclass must create the machine before setupTransitions attaches state and event
        // actions to it.
        buildStateMachine();
        setupTransitions();
        flowContext.clear();
        flowContext.setState(ExchangeConstants.ExchangeState.IDLE);
        stateMachine.start(true, flowContext);
        handler = new Handler(context.getMainLooper());
        // timeout - GATT_CONNECTED is not received or GATT failed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logger.info("FIRED timeout de " + timeoutMs);
                if (!connectionState.isConnected()) {
                    logger.info("Not connected yet after " + timeoutMs + " ms");
                    finish(new JustinException(400), true, true);
                }
            }
        }, timeoutMs);

        boolean connected = false;
        // A connect is only tried with a device and address; a false result from
        // bleService.connect counts as not connected.
        if (device != null && device.getAddress() != null && bleService.connect(device.getAddress())) {
            connected = true;
        }
        /**
         * Now is the state machine when connecting. Next events:
         * event.connectedWithServices
         *
         * In case there have been problems and it has not been possible to connect here, just
         * fire disconnect event.
         */
        if (!connected) {
            // If the state machine does not accept the disconnect event, the attempt fails at once
            // with code 400 and the link is closed; if it accepts it, the method goes on to
            // register the receiver.
            if (!flowContext.fireEvent(ExchangeConstants.ExchangeEvent.disconnect)) {
                failAndDisconnect(new JustinException(400));
                return;
            }
        }
        // Removes any receiver left from an earlier attempt; unregisterReceiver ignores the
        // exception thrown when none is registered.
        unregisterReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onActionReceived(intent);
            }
        };
        // From API 33, receivers registered at runtime must declare whether they are exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, ProtocolHelper.getGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, ProtocolHelper.getGattIntentFilter());
        }
    }

    @Override
    public void setDevice(AdvertisedDevice device) {
        this.device = device;
    }

    @Override
    public void cancel() {
        logger.info("Canceling MasterDeviceManager processes...");
        // Clearing the active flag and the callback means nothing is reported for a cancelled
        // attempt, even if a timeout or session result arrives later.
        connectionState.setActive(false);
        connectionState.setConnected(false);
        this.unregisterReceiver();
        this.callback = null;
        this.mobileKey = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.disconnectGattIfConnected();
        if (flowContext != null) {
            flowContext.setState(ExchangeConstants.ExchangeState.IDLE);
        }
        if (protocol != null) {
            protocol.reset();
        }
        logger.info("MasterDeviceManager processes cancelled");
    }

    /**
     * Returns true only when a receiver was actually removed; a null or already removed receiver
     * makes the call throw, which gives false.
     */
    boolean unregisterReceiver() {
        boolean result = false;
        try {
            context.unregisterReceiver(receiver);
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Disconnects and then closes the service's GATT link, ignoring any exception from either
     * call.
     */
    private void disconnectGattIfConnected() {
        logger.info("tryDisconnectGattIfConnected");
        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void failAndDisconnect(JustinException exception) {
        this.fail(exception, true);
    }

    void fail(JustinException exception, boolean disconnect) {
        this.finish(exception, disconnect, false);
    }

    /**
     * Clears the key, stops broadcast handling, resets the state to IDLE and optionally closes the
     * link before reporting. The report goes through internalCallback, so it is dropped when the
     * flow is no longer active.
     */
    void finish(JustinException exception, boolean disconnect, boolean recoverable) {
        this.mobileKey = null;

        unregisterReceiver();
        if (flowContext != null) {
            flowContext.setState(ExchangeConstants.ExchangeState.IDLE);
        }
        if (disconnect) {
            disconnectGattIfConnected();
        }

        // Fail
        internalCallback.onFailure(exception, recoverable);
    }

    protected abstract void onActionReceived(@NonNull Intent intent);

    protected abstract void buildStateMachine();

    protected abstract void setupTransitions();
}
