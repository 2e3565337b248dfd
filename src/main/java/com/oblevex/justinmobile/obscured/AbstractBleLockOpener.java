/*
 * Drives one Bluetooth LE lock opening, from a caller's request to a single result callback. Every
 * public start overload ends in handleStartOpening. It binds the BLE service, arms a 10-second
 * overall timeout on a main-looper handler and starts a device scan. When a device is found, the
 * mobile key is fetched and handed to a connection flow, and recoverable failures are retried on
 * that same device. The busy flag lives in StackFeatureRegistry, and callOnSuccess and
 * callOnFailure both clear it through finishExecutionTasks, so the first result wins and later
 * ones are dropped. Every callback to the caller is posted to the main looper.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.oblevex.justinmobile.sdk.ble.IJustinBleMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultBaseCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBleFacade;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public abstract class AbstractBleLockOpener implements JustinBleFacade {

    /**
     * In milliseconds. It is both the overall deadline armed in handleStartOpening and the scan
     * duration passed to the scanner.
     */
    private final int GLOBAL_PROCESS_TIMEOUT = 10000;

    private IJustinBleMobileKeyRetriever keyRetriever;
    private ConnectionFlow connectionFlow;
    private DeviceScanner mJustinDeviceScanner;
    private JustinBleService mJustinBleService;
    /**
     * Static, so all instances share it. It is reset to PROCESS_RETRY_COUNT at each start and
     * decremented on each recoverable connection failure.
     */
    private static int retryCount;

    private static final int PROCESS_RETRY_COUNT = 3;
    /**
     * Passed to the connection flow as that flow's own retry budget, separate from the retryCount
     * loop in this class.
     */
    private static final int MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK = 3;
    private Context mContext;
    /**
     * The caller's callbacks for the opening in progress. It is set to null once a success or
     * failure is delivered, so a second delivery finds nothing to call.
     */
    private IJustinBleResultBaseCallbacks startProcessCallbacks;
    /**
     * Created fresh for each opening on the main looper. It holds the timeout runnable and every
     * result post, and cancelTimer clears all of them at once.
     */
    private Handler handlerMainProcess;
    private final ServiceConnection mServiceConnection;

    private final Logger logger = LoggerFactory.getLogger(AbstractBleLockOpener.class);

    /**
     * Used by every overload that takes no LockOpeningParams; it selects opening mode 0.
     */
    private LockOpeningParams defaultLockOpeningParams = new LockOpeningParams.Builder().setOpeningMode(0).build();

    public AbstractBleLockOpener(Context context) throws JustinException {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service reference arrives asynchronously after bindService. Until then it
                // stays null, and finishExecutionTasks skips the disconnect call.
                mJustinBleService = ((JustinBleService.LocalBinder) service).getService();
                if (!mJustinBleService.initialize()) {
                    logger.error("Unable to initialize Bluetooth");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mJustinBleService = null;
            }
        };
        mContext = context;
        if (mJustinBleService != null) {
            Application application = mJustinBleService.getApplication();
            if (application != null) {
                LifecycleRegistrar.register(application, new LifecycleAdapter() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        if (mJustinDeviceScanner != null) {
                            mJustinDeviceScanner.stop();
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (mJustinDeviceScanner != null) {
                            mJustinDeviceScanner.pause();
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        mContext.unbindService(mServiceConnection);
                        mJustinBleService = null;
                    }
                });
            }
        }
        // Both legacy Bluetooth permissions must be granted to the app or the calling process;
        // otherwise the constructor throws with code 404.
        int blueToothPermission = mContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH");
        int blueToothAdminPermission = mContext.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN");
        // Check if we have permissions
        if (blueToothPermission != PackageManager.PERMISSION_GRANTED || blueToothAdminPermission != PackageManager.PERMISSION_GRANTED) {
            throw new JustinException(404);
        }
    }

    @Override
    public void startLockOpening(@NonNull MobileKey mobileKey, @NonNull final IJustinBleResultCallback resultCallback) {
        startLockOpening(mobileKey, resultCallback, defaultLockOpeningParams);
    }

    @Override
    public void startOpening(@NonNull MobileKey mobileKey, @NonNull IJustinBleResultCallbacks resultCallbacks) {
        startOpening(mobileKey, resultCallbacks, defaultLockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull final MobileKey mobileKey, @NonNull final IJustinBleResultCallback resultCallback, @NonNull final LockOpeningParams lockOpeningParams) {
        // Overloads that take a MobileKey wrap it in a retriever that returns that same key each
        // time it is asked.
        handleStartOpening(new IJustinBleMobileKeyRetriever() {
            @NonNull
            @Override
            public MobileKey retrieve() {
                return mobileKey;
            }
        }, resultCallback, lockOpeningParams);
    }

    @Override
    public void startOpening(@NonNull final MobileKey mobileKey, @NonNull IJustinBleResultCallbacks resultCallbacks, @NonNull LockOpeningParams lockOpeningParams) {
        handleStartOpening(new IJustinBleMobileKeyRetriever() {
            @NonNull
            @Override
            public MobileKey retrieve() {
                return mobileKey;
            }
        }, resultCallbacks, lockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull MobileKey mobileKey, @NonNull IJustinBleResultAndDiscoverCallback resultCallback) {
        startLockOpening(mobileKey, resultCallback, defaultLockOpeningParams);
    }

    @Override
    public void startOpening(@NonNull MobileKey mobileKey, @NonNull IJustinBleResultAndDiscoverCallbacks resultCallbacks) {
        startOpening(mobileKey, resultCallbacks, defaultLockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull MobileKey mobileKey, @NonNull IJustinBleResultAndDiscoverCallback resultCallback, @NonNull LockOpeningParams lockOpeningParams) {
        // The cast only selects the plain overload. The object keeps its runtime type, so
        // callOnPeripheralFound still recognises it as a discover callback.
        startLockOpening(mobileKey, (IJustinBleResultCallback) resultCallback, lockOpeningParams);
    }

    @Override
    public void startOpening(@NonNull MobileKey mobileKey, @NonNull IJustinBleResultAndDiscoverCallbacks resultCallbacks, @NonNull LockOpeningParams lockOpeningParams) {
        startOpening(mobileKey, (IJustinBleResultCallbacks) resultCallbacks, lockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull IJustinBleMobileKeyRetriever retriever, @NonNull IJustinBleResultAndDiscoverCallback resultCallback) {
        handleStartOpening(retriever, resultCallback, defaultLockOpeningParams);
    }

    @Override
    public void startOpening(@NonNull IJustinBleMobileKeyRetriever retriever, @NonNull IJustinBleResultAndDiscoverCallbacks resultCallbacks) {
        handleStartOpening(retriever, resultCallbacks, defaultLockOpeningParams);
    }

    @Override
    public void startLockOpening(@NonNull IJustinBleMobileKeyRetriever retriever, @NonNull IJustinBleResultAndDiscoverCallback resultCallback, @NonNull LockOpeningParams lockOpeningParams) {
        handleStartOpening(retriever, resultCallback, lockOpeningParams);
    }

    @Override
    public void startOpening(@NonNull IJustinBleMobileKeyRetriever retriever, @NonNull IJustinBleResultAndDiscoverCallbacks resultCallbacks, @NonNull LockOpeningParams lockOpeningParams) {
        handleStartOpening(retriever, resultCallbacks, lockOpeningParams);
    }

    private void handleStartOpening(@NonNull IJustinBleMobileKeyRetriever mobileKeyRetriever,
                                    @NonNull IJustinBleResultBaseCallbacks baseCallbacks,
                                    @NonNull LockOpeningParams lockOpeningParams) {
        // The busy check reads the shared registry flag, so an opening started by another instance
        // also counts as running.
        if (getRunningState()) {
            // The running opening goes on: only the new caller hears of the refusal
            new Handler(mContext.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    baseCallbacks.onFailure(new JustinException(401));
                }
            });
            return;
        }
        Intent bindIntent = new Intent(mContext, JustinBleService.class);
        // Binding is asynchronous: mServiceConnection fills in the service reference later, and
        // finishExecutionTasks unbinds it.
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        logger.debug("<START>");
        // These replace any values left from a previous opening, which has ended because the flag
        // was clear.
        startProcessCallbacks = baseCallbacks;
        keyRetriever = mobileKeyRetriever;
        handlerMainProcess = new Handler(mContext.getMainLooper());
        synchronized (this) {
            // The flag is set before the permission check because callOnFailure ignores calls
            // while not running. That way a missing location permission still tears down the
            // binding and reports 501.
            setRunningState(true);
            if (!hasPermissionsToContinue()) {
                // On this path no timeout is armed and no scan starts.
                return;
            }
            // If no result has cleared the handler within 10000 ms, the opening fails with 410.
            // Any earlier result removes this runnable through finishExecutionTasks.
            handlerMainProcess.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.debug("Fired timeout of " + GLOBAL_PROCESS_TIMEOUT);
                    callOnFailure(new JustinException(410));
                }
            }, GLOBAL_PROCESS_TIMEOUT);
            retryCount = PROCESS_RETRY_COUNT;
            try {
                // Errors thrown while starting the scan end the opening: a JustinException keeps
                // its own code, and anything else becomes 400.
                executeScanning(lockOpeningParams);
            } catch (final JustinException e) {
                callOnFailure(e);
            } catch (Exception e) {
                callOnFailure(new JustinException(400));
            }
        }
    }

    private void executeScanning(@NonNull final LockOpeningParams lockOpeningParams) throws JustinException {
        logger.debug("<EXECUTE_SCANNING>");
        // A new scanner is made for each opening. Its callback reports either a found device or,
        // with null, the end of the scan.
        mJustinDeviceScanner = new DeviceScanner(mContext);
        final DeviceScanner.DeviceCallback deviceCallback = new DeviceScanner.DeviceCallback() {
            @Override
            public void onDeviceFound(AdvertisedDevice device) {
                if (device != null) {
                    logger.debug(String.format("Success called with peripheral: %s - Address: %s", device.getName(), device.getAddress()));
                    callOnPeripheralFound();
                    MobileKey mobileKey = keyRetriever.retrieve();
                    // The opening mode from the caller's params, or mode 0 if params is null, is
                    // written into the key before the key is checked.
                    KeyTags.setReadableTag(mobileKey, lockOpeningParams == null ? defaultLockOpeningParams.getOpeningMode() : lockOpeningParams.getOpeningMode());
                    // A null or invalid key fails with 402, and no connection is attempted.
                    if (mobileKey != null && mobileKey.isValid()) {
                        executeConnectPeripheral(mContext, device, mobileKey);
                    } else {
                        logger.error("Provided key is not valid");
                        callOnFailure(new JustinException(402));
                    }
                } else {
                    logger.debug("Timeout reached with no locks found");
                    // A null device means the scan ran out of time; it gets the same 410 code as
                    // the overall timeout.
                    callOnFailure(new JustinException(410));
                }
            }
        };
        mJustinDeviceScanner.startScan(GLOBAL_PROCESS_TIMEOUT, deviceCallback);
    }

    private void executeConnectPeripheral(final Context context,
                                          final AdvertisedDevice device,
                                          final MobileKey mobileKey) {
        // Skips devices reported, or retries scheduled, after the opening has already finished or
        // timed out.
        if (!getRunningState()) {
            logger.debug("Executed executeConnectPeripheral when Running = false");
        } else {
            logger.debug("<CONNECTING> - " + device.getAddress());
            // Each attempt, first or retry, gets a new flow from the factory. callOnFailure
            // cancels only the latest one, held in connectionFlow.
            connectionFlow = ConnectionFlowFactory.create(context, mJustinBleService, device);
            connectionFlow.connect(mobileKey, MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK, new ConnectionCallback() {
                @Override
                public void onSuccess(AuditTrail auditTrail) {
                    // Logs the retries used as 3 minus retryCount, for example 0 when the first
                    // attempt succeeds.
                    logger.debug("Success startOpening with numberOfRetries: " + (PROCESS_RETRY_COUNT - retryCount));
                    callOnSuccess(auditTrail);
                }

                @Override
                public void onFailure(JustinException exception, boolean isRecoverable) {
                    logger.debug("Error startOpening onFailure numberOfRetries: " + (PROCESS_RETRY_COUNT - retryCount));
                    // A non-recoverable failure ends the opening at once. A recoverable one
                    // retries the same device without a new scan. retryCount starts at 3: the
                    // first two recoverable failures leave 2 and 1 and retry, and the third leaves
                    // 0 and reports the failure. That allows at most three attempts.
                    if (!isRecoverable) {
                        callOnFailure(exception);
                    } else {
                        retryCount--;
                        // With the reference dropped, finishExecutionTasks will not pause this
                        // scanner later.
                        mJustinDeviceScanner = null;
                        if (retryCount > 0) {
                            logger.warn("Retrying connection with previous lock...");
                            executeConnectPeripheral(context, device, mobileKey);
                        } else {
                            callOnFailure(exception);
                        }
                    }
                }
            });
        }
    }

    private void callOnPeripheralFound() {
        if (!getRunningState()) return;
        // Only the two discover callback types are told about the found peripheral; plain result
        // callbacks get nothing here.
        handlerMainProcess.post(new Runnable() {
            @Override
            public void run() {
                if (startProcessCallbacks != null) {
                    if (startProcessCallbacks instanceof IJustinBleResultAndDiscoverCallback) {
                        ((IJustinBleResultAndDiscoverCallback) startProcessCallbacks).onPeripheralFound();
                    } else if (startProcessCallbacks instanceof IJustinBleResultAndDiscoverCallbacks) {
                        ((IJustinBleResultAndDiscoverCallbacks) startProcessCallbacks).onPeripheralFound();
                    }
                }
            }
        });
    }

    private void callOnSuccess(@NonNull final AuditTrail auditTrail) {
        if (!getRunningState()) {
            return;
        }
        // Order matters. finishExecutionTasks clears the running flag and every pending message on
        // handlerMainProcess, so it must run before the result is posted, or the post would be
        // removed along with the timer.
        finishExecutionTasks();
        handlerMainProcess.post(new Runnable() {
            @Override
            public void run() {
                if (startProcessCallbacks != null) {
                    // Single-callback listeners get only the audit status as a byte;
                    // multi-callback listeners get the full result built from the audit trail.
                    if (startProcessCallbacks instanceof IJustinBleResultCallback) {
                        ((IJustinBleResultCallback) startProcessCallbacks).onSuccess(auditTrail.getStatus().byteValue());
                    } else if (startProcessCallbacks instanceof IJustinBleResultCallbacks) {
                        ((IJustinBleResultCallbacks) startProcessCallbacks).onSuccess(auditTrail.toResult());
                    }

                    startProcessCallbacks = null;
                }
            }
        });
    }

    private void callOnFailure(@NonNull final JustinException exception) {
        // Logged even when the opening has already ended and the failure is otherwise dropped.
        logger.error(exception.getLocalizedMessage());
        if (!getRunningState()) {
            return;
        }
        // Same order as callOnSuccess: teardown and handler clearing come first, then the post, so
        // the failure post survives.
        finishExecutionTasks();
        // Cancels the current connection attempt; the running flag is already clear, so any later
        // report from it is ignored.
        if (connectionFlow != null) {
            connectionFlow.cancel();
        }
        handlerMainProcess.post(new Runnable() {
            @Override
            public void run() {
                if (startProcessCallbacks != null) {
                    startProcessCallbacks.onFailure(exception);
                    startProcessCallbacks = null;
                }
            }
        });
    }

    private void finishExecutionTasks() {
        logger.debug("finishExecutionTasks");
        if (mJustinBleService != null) {
            mJustinBleService.disconnect();
        }

        // unbindService throws a RuntimeException when nothing is bound. It is logged, and the
        // service reference is cleared either way.
        try {
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (RuntimeException exception) {
            logger.debug("Service not registered");
        } finally {
            mJustinBleService = null;
        }

        setRunningState(false);
        cancelTimer();
        // The scanner is paused, not stopped; the next opening replaces it with a new one.
        if (mJustinDeviceScanner != null) {
            mJustinDeviceScanner.pause();
        }
    }

    private void cancelTimer() {
        if (handlerMainProcess != null) {
            // Removes everything queued on the handler, including the timeout and any result posts
            // not yet run.
            handlerMainProcess.removeCallbacksAndMessages(null);
        }
    }

    private boolean hasPermissionsToContinue() {
        // Coarse location is required only where runtime permissions apply; otherwise the check is
        // skipped.
        if (PermissionChecker.isRuntimePermissionSupported(mContext) && mContext.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            callOnFailure(new JustinException(501));
            return false;
        }
        return true;
    }

    private boolean getRunningState() {
        // The running state is stored in StackFeatureRegistry under the BLE transport, not in this
        // object, so every opener reads and writes the same flag.
        return StackFeatureRegistry.isEnabled(StackFeatureRegistry.Transport.BLE);
    }

    private void setRunningState(boolean running) {
        StackFeatureRegistry.setEnabled(StackFeatureRegistry.Transport.BLE, running);
    }
}
