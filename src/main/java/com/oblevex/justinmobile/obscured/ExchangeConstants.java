/*
 * Declares the states and events of an exchange's state machine. Neither enum holds data or logic,
 * so any ordering or transition rule lives in the code that switches on these values.
 */
package com.oblevex.justinmobile.obscured;

public class ExchangeConstants {

//	@formatter:off
	public enum ExchangeState implements ExchangeStateType {
		IDLE,
		CONNECTING,
		CONNECTED_WITH_SERVICES,
		WRITE_APP_PROTOCOL,
		READ_PROTOCOL_INFO,
		HANDLE_PROTOCOL_VERSION,
		WRITE_IDD_AND_AT,
		READ_RANDOM_NONCE,
		ENABLE_INDICATION,
		WRITE_SIGNED_RANDOM,
		PROCESS_OK
	}

	public enum ExchangeEvent implements Event {
		unexpectedResponse,
		connectedWithServices,
		writeAppProtocol,
		readProtocolInfo,
		receivedProtocolInfo,
		enableIndication,
		writeIddAndAt,
		writeIddAndAtAck,
		writeRandomSigned,
		writeRandomSignedAck,
		disconnect
	}
//	@formatter:on

}
