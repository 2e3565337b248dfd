/*
 * Runs the "0100" key exchange over BLE as a state machine driven by GATT broadcasts.
 * startExchange registers the broadcast receiver, resets the shared context and fires
 * enableIndication, whose state action enables indications on the notify characteristic. The
 * descriptor-written broadcast then moves to WRITE_IDD_AND_AT, which writes 0x02 followed by the
 * tag-one data. A 34-character reply starting with "03" stores its payload and advances to
 * WRITE_SIGNED_RANDOM, which writes 0x04 followed by that payload AES-CBC encrypted with the
 * tag-two data. A reply starting with "05" becomes an AuditTrail reported from PROCESS_OK, while
 * any failing step fires disconnect, which returns to IDLE and reports failure through
 * handleDisconnect.
 */
package com.oblevex.justinmobile.obscured;

import static com.oblevex.justinmobile.obscured.StateMachineBuilder.on;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.obscured.ExchangeConstants.ExchangeEvent;
import com.oblevex.justinmobile.obscured.ExchangeConstants.ExchangeState;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProtocolV1KeyHandler extends ProtocolSession {

	private Logger log = LoggerFactory.getLogger(ProtocolV1KeyHandler.class);

	/**
	 * Static, so every instance shares one machine; initStateMachine builds it only on the first
	 * construction.
	 */
	private static StateMachine<ExchangeContext> stateMachine;

	/**
	 * Static and replaced by each constructor, so the receiver and state actions of every instance
	 * act on the context of the most recently constructed handler.
	 */
	private static ExchangeContext exchangeContext;

	private ConnectionCallback resultCallback;

	/**
	 * initStateMachine must run before registerStateCallbacks, because the callbacks are attached
	 * to the machine it builds.
	 */
	public ProtocolV1KeyHandler(final Context applicationContext, final JustinBleService bleService,
								final ConnectionCallback resultCallback, final ConnectionState connectionState) {
		super(applicationContext, bleService, connectionState);
		this.resultCallback = resultCallback;
		initStateMachine();
		registerStateCallbacks();
		exchangeContext = new ExchangeContext();
	}

	/**
	 * The receiver is created lazily once and reused; startExchange calls unregisterGattReceiver
	 * before this, so each exchange registers the same instance afresh.
	 */
	private void registerGattReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					// A connect broadcast only sets the flag, while any other broadcast arriving
					// while not connected reports error 407 and is otherwise dropped.
					if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
						connectionState.setConnected(true);
						return;
					}
					if (!connectionState.isConnected()) {
						resultCallback.onFailure(new JustinException(407), false);
						return;
					}
					if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
						log.debug("ACTION_GATT_DISCONNECTED received");
						connectionState.setConnected(false);
						// handleDisconnect reports failure only if the exchange had left IDLE, so
						// a disconnect after PROCESS_OK stays silent.
						exchanging = false;

						handleDisconnect();
						return;
					}
					if ("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
						log.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
						// The descriptor write confirms indications are on, which triggers the
						// write of tag-one data.
						exchangeContext.fireEvent(ExchangeEvent.writeIddAndAt);
						return;
					}
					if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
						String hexData = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
						log.debug("ACTION_DATA_AVAILABLE: " + hexData);

						// Incoming data is read according to the current state; data arriving in
						// any other state is logged and dropped.
						if (exchangeContext.getState() == ExchangeState.WRITE_IDD_AND_AT) {
							// Example: "03" followed by 32 hex characters is 34 characters long,
							// and payloadHex keeps those 32 characters, i.e. 16 bytes, for
							// encryption in WRITE_SIGNED_RANDOM.
							if (hexData.length() == 34 && hexData.substring(0, 2).compareTo("03") == 0) {
								exchangeContext.payloadHex = hexData.substring(2);

								// NEXT COMMAND
								exchangeContext.fireEvent(ExchangeEvent.writeIddAndAtAck);
							} else {
								exchangeContext.fireEvent(ExchangeEvent.disconnect);
							}
						} else if (exchangeContext.getState() == ExchangeState.WRITE_SIGNED_RANDOM) {
							final String nonceHex = exchangeContext.payloadHex;
							// The stored payload is cleared before the reply is validated, so it
							// is gone whether the reply is accepted or not.
							exchangeContext.payloadHex = null;

							// Reply layout: "05", a two-character status, then optional audit
							// bytes from character 4 on; for example "0500" yields status 0 with
							// no audits.
							if (hexData.length() >= 4 && hexData.substring(0, 2).compareTo("05") == 0) {
								final String statusHex = hexData.substring(2, 4);
								final Byte status = HexUtils.isHex(statusHex) ? HexUtils.toByte(statusHex) : null;

								if (status != null) {
									byte[] auditBytes = null;
									final List<AuditRecord> records = new ArrayList<>();
									try {
										// Audits are parsed only when at least one full byte
										// follows the status.
										if (hexData.length() >= 6) {
											final List<AuditRecord> newAudits = new AuditBuilder().parse(HexUtils.hexToBytes(hexData.substring(4)));
											for (final AuditRecord record : newAudits) {
												// A 16-byte record with tag 1 is followed by a tag 2 record built from the stored nonce response
												if (record.getTagId() == 1L && nonceHex.length() >= 26 && record.getLength() == 16) {
													final AuditRecord nonceRecord = new AuditRecord(
															2L, HexUtils.hexToBytes(nonceHex.substring(0, 26)));

													records.add(record);
													records.add(nonceRecord);

													auditBytes = new AuditBuilder().serialize(records);
												}
											}
										}
									} catch (Exception e) {
										// Parse errors are only logged, so the status is still
										// reported, without audit bytes.
										log.error("Error parsing audits: " + e.getLocalizedMessage());
									}

									final byte[] data;
									if (auditBytes == null) {
										// The first byte of the data is the status that PROCESS_OK
										// reads back through getStatus.
										data = new byte[] { status };
									} else {
										data = ByteUtils.prepend(status, auditBytes);
									}

									exchangeContext.response = new AuditTrail(data);
									exchangeContext.fireEvent(ExchangeEvent.writeRandomSignedAck);
								} else {
									exchangeContext.fireEvent(ExchangeEvent.disconnect);
								}
							} else {
								exchangeContext.fireEvent(ExchangeEvent.disconnect);
							}
						}

						return;
					}
					if ("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
						exchanging = false;

						log.debug("ACTION_DATA_WRITE_FINISHED");
						return;
					}
				}
			};
		}

		applicationContext.registerReceiver(receiver, ProtocolHelper.getGattIntentFilter());
	}

	@Override
	public void reset() {
		super.reset();

		// Returning the shared context to IDLE makes a later disconnect broadcast skip the failure
		// report in handleDisconnect.
		exchangeContext.setState(ExchangeState.IDLE);
	}

	@Override
	public String[] getSupportedVersions() {
		return new String[] { "0100" };
	}

	@Override
	public void startExchange(final MobileKey mobileKey) {
		this.mobileKey = mobileKey;
		exchanging = true;

		unregisterGattReceiver();
		registerGattReceiver();

		// The context is cleared and set to IDLE because enableIndication has a transition only
		// from IDLE.
		exchangeContext.clear();
		exchangeContext.setState(ExchangeState.IDLE);

		stateMachine.start(true, exchangeContext);
		exchangeContext.fireEvent(ExchangeEvent.enableIndication);
	}

	/*
	 * Keep track of all the steps necessary to perform a full Opening Sequence
	 */
	private void initStateMachine() {
		// Once
		if (stateMachine != null) {
			return;
		}

		// @formatter:off
		stateMachine = StateMachineBuilder.from(ExchangeState.IDLE)
				.withTransitions(
						on(ExchangeEvent.enableIndication).to(ExchangeState.ENABLE_INDICATION)
							.withSubTransitions(
								on(ExchangeEvent.writeIddAndAt).to(ExchangeState.WRITE_IDD_AND_AT)
									.withSubTransitions(
										on(ExchangeEvent.writeIddAndAtAck).to(ExchangeState.WRITE_SIGNED_RANDOM)
											.withSubTransitions(
												on(ExchangeEvent.writeRandomSignedAck).to(ExchangeState.PROCESS_OK)
														.withSubTransitions(
																on(ExchangeEvent.disconnect).to(ExchangeState.IDLE)
														),
												on(ExchangeEvent.unexpectedResponse).to(ExchangeState.IDLE),
												on(ExchangeEvent.disconnect).to(ExchangeState.IDLE)
											),
										// If IDD and AT write fails, disconnect
										on(ExchangeEvent.disconnect).to(ExchangeState.IDLE)
									),
								// If Notifications fail, disconnect
								on(ExchangeEvent.disconnect).to(ExchangeState.IDLE)

							)
				)
				.build(new StateListener());
		// @formatter:on
	}

	/**
	 * Actions attached with onState run when the machine enters that state; the onEvent action
	 * runs whenever disconnect is fired.
	 */
	private void registerStateCallbacks() {

		// @formatter:off
		stateMachine

				.onState(ExchangeState.ENABLE_INDICATION, new StateAction<ExchangeContext>() {
					@Override
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
					public void execute(final ExchangeContext exchangeContext) throws Exception {
						log.debug(String.format("CALLBACK RANDOM NONCE READ: %s", exchangeContext.payloadHex));

						// Enable indications
						final Optional<List<BluetoothGattService>> optServices
								= Optional.fromNullable(bleService.getSupportedGattServices());

						// Exactly one GATT service is required here; zero or several services both
						// lead to disconnect.
						if (optServices.isPresent() && optServices.get().size() == 1) {
							final BluetoothGattService service = optServices.get().get(0);
							final BluetoothGattCharacteristic notifyChar = service.getCharacteristic(
									UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

							// The next step does not follow from this result but from the
							// ACTION_GATT_WROTE_DESCRIPTOR broadcast in the receiver.
							final boolean success = bleService.enableCharacteristicIndication(notifyChar, true);
							if (success) {
								log.debug("NOTIFICATION SUCCESSFULLY ENABLED");
							} else {
								// If Notifications fail, disconnect
								log.debug("Impossible to enable indications, disconnecting...");
								exchangeContext.fireEvent(ExchangeEvent.disconnect);
							}
						} else {
							// If services are missing, disconnect
							log.debug("GATT services not found, disconnecting...");
							exchangeContext.fireEvent(ExchangeEvent.disconnect);
						}
					}
				})

				.onState(ExchangeState.WRITE_IDD_AND_AT, new StateAction<ExchangeContext>() {
					@Override
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
					public void execute(final ExchangeContext exchangeContext)
							throws Exception {
						final Optional<List<BluetoothGattService>> optServices
								= Optional.fromNullable(bleService.getSupportedGattServices());

						// Tag one must be present in the key; its data goes after the 0x02 byte,
						// and the "03" reply to it is handled by the receiver.
						final TagId tagId = new TagId(TagId.ID_ONE);
						final Tag accessTag = mobileKey.getKeyTag(tagId);

						if (!optServices.isPresent() || optServices.get().size() != 1
								|| accessTag == null) {
							// If services or the AT are missing, disconnect
							exchangeContext.fireEvent(ExchangeEvent.disconnect);
							return;
						}
						final BluetoothGattService service = optServices.get().get(0);
						final BluetoothGattCharacteristic iddChar = service.getCharacteristic(
								UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

						final byte[] message = ByteUtils.prepend(HexUtils.toByte("02"), accessTag.getData());
						iddChar.setValue(message);

						final boolean success = bleService.writeCharacteristic(iddChar);
						if (!success) {
							// If IDD and AT write fails, disconnect
							exchangeContext.fireEvent(ExchangeEvent.disconnect);
						}
						// This also runs after a failed write has fired disconnect, so the logged
						// state can then be IDLE.
						log.debug("WROTE IDD AND AT: " + exchangeContext.getState().name());

					}
				})

				.onState(ExchangeState.READ_RANDOM_NONCE, new StateAction<ExchangeContext>() {
					@Override
					public void execute(final ExchangeContext exchangeContext) throws Exception {
						exchangeContext.fireEvent(ExchangeEvent.writeRandomSigned);
					}
				})

				.onState(ExchangeState.WRITE_SIGNED_RANDOM, new StateAction<ExchangeContext>() {
					@Override
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
					public void execute(final ExchangeContext exchangeContext)
							throws Exception {
						log.debug("NOTIFICATION WROTE CALLBACK RECEIVED");

						final Optional<List<BluetoothGattService>> optServices
								= Optional.fromNullable(bleService.getSupportedGattServices());

						if (!optServices.isPresent() || optServices.get().size() != 1) {
							// If services are missing, disconnect
							exchangeContext.fireEvent(ExchangeEvent.disconnect);
							return;
						}
						final BluetoothGattService service = optServices.get().get(0);
						final BluetoothGattCharacteristic iddChar = service.getCharacteristic(
								UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

						final TagId tagId = new TagId(TagId.ID_TWO);
						final Tag keyTag = mobileKey.getKeyTag(tagId);
						// A missing tag two returns with nothing written and no disconnect,
						// leaving the exchange in WRITE_SIGNED_RANDOM.
						if (keyTag == null) {
							return;
						}

						// Encrypt
						final byte[] encryptKey = keyTag.getData();
						// Encrypts the 16 payload bytes from the "03" reply, using tag-two data as
						// the key, a freshly generated IV and CBC mode.
						final byte[] encryptedRandom = AesUtils.encrypt(HexUtils.hexToBytes(exchangeContext.payloadHex),
								encryptKey, AesUtils.generateIv(), AesUtils.AesMode.CBC);

						final byte[] message = ByteUtils.prepend(HexUtils.toByte("04"), encryptedRandom);
						iddChar.setValue(message);

						final boolean success = bleService.writeCharacteristic(iddChar);
						if (!success) {
							// If the signed random write fails, disconnect
							exchangeContext.fireEvent(ExchangeEvent.disconnect);
						}
						log.debug("ENCRYPTED RANDOM WROTE");
					}
				})

				.onState(ExchangeState.PROCESS_OK, new StateAction<ExchangeContext>() {
					@Override
					public void execute(final ExchangeContext context) throws Exception {
						log.debug("ENTER PROCESS_OK");

						final Byte opResult = context.response.getStatus();

						// ACCEPTED and REJECTED groups both count as success and hand over the
						// audit trail; otherwise STATUS_WARNING maps to 414, status 0x05 to 402,
						// and any other status to 400.
						final OpResult.Group resultGroup = OpResult.getGroup(opResult);
						if (resultGroup == OpResult.Group.ACCEPTED || resultGroup == OpResult.Group.REJECTED) {
							resultCallback.onSuccess(context.response);
						} else {
							byte status = context.response.getStatus();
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

						unregisterGattReceiver();

						connectionState.setProcessing(false);

						// The state is set directly instead of through the disconnect event, so
						// neither the transition nor the failure report in handleDisconnect runs
						// after a completed exchange.
						exchangeContext.setState(ExchangeState.IDLE);
						mobileKey = null;
					}
				})
				.onEvent(ExchangeEvent.disconnect, new StateAction<ExchangeContext>() {
					@Override
					public void execute(final ExchangeContext exchangeContext) throws Exception {
						handleDisconnect();
						mobileKey = null;
					}
				});
		// @formatter:on
	}

	/**
	 * The IDLE check makes this run at most once per exchange: it sets IDLE before reporting, so
	 * repeated disconnects report error 406 only once, and hasValidKey supplies the second
	 * callback argument.
	 */
	private void handleDisconnect() {
		if (exchangeContext.getState() != ExchangeState.IDLE) {
			exchangeContext.setState(ExchangeState.IDLE);

			unregisterGattReceiver();
			resultCallback.onFailure(new JustinException(406), hasValidKey());
		}
	}
}
