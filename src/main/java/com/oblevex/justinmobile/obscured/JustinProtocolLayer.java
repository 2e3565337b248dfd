/*
 * Answers single-byte-tagged commands (OPEN 0, CLOSE 1, READ 2, WRITE 3) against the tags of one
 * selected key, replying with a status byte that only a successful read follows with tag data. A
 * two-state machine (READY, CONNECTED) gates the commands. A valid OPEN selects a key through the
 * KeyProvider, using an identifier built from its 8 packet bytes plus CRC16 bytes. READ and WRITE
 * then act on that key until CLOSE returns to READY. The key and rwEnabled fields are shared by
 * every handler. Writes to certain tags are turned into audit data rather than stored as given.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.List;

public class JustinProtocolLayer {

	/**
	 * Length of the key identifier carried by an OPEN packet, after its tag byte.
	 */
	private static final int BLOCK_LENGTH = 8;

	/**
	 * Values of the first packet byte, matched in identifyCommand and rechecked by each check
	 * method.
	 */
	private static final byte OPEN_TAG = (byte) 0;
	@Deprecated
	private static final byte CLOSE_TAG = (byte) 1;
	private static final byte READ_TAG = (byte) 2;
	private static final byte WRITE_TAG = (byte) 3;

	/**
	 * Wire values of Result, sent as the first byte of every response.
	 */
	private static final byte STATUS_OK = (byte) 0;
	private static final byte STATUS_ERROR = (byte) 1;
	private static final byte STATUS_NOT_FOUND = (byte) 2;

	private Logger log = LoggerFactory.getLogger(JustinProtocolLayer.class);
	private StateMachine<SessionState> stateMachine;
	/**
	 * Holds the current State; handleCommand reads it on each call to choose which commands are
	 * accepted.
	 */
	private SessionState session;
	private StackListener transport;
	private KeyProvider keyProvider;
	/**
	 * Null means no key is selected; read, write and close handlers then throw ProtocolException
	 * instead of answering.
	 */
	private MobileKey key;
	/**
	 * False unless a key load succeeded; without it writes are refused for every tag except the
	 * two audit tags.
	 */
	private boolean rwEnabled;

	public JustinProtocolLayer(StackListener transport, KeyProvider keyProvider) {
		log.info("Initializing JustIN Mobile Protocol layer");
		this.transport = transport;
		this.keyProvider = keyProvider;

		initStateMachine();
		
		log.info("JustIN Mobile Protocol layer initialized");
	}

	private void initStateMachine() {
		// READY moves to CONNECTED on onOpen, and CONNECTED returns to READY on onClose; any other
		// event should raise TransitionViolationException.
		stateMachine = StateMachineBuilder.from(State.READY)
				.withTransitions(
						StateMachineBuilder.on(ProtocolEvent.onOpen).to(State.CONNECTED).withSubTransitions(StateMachineBuilder.on(ProtocolEvent.onClose).to(State.READY).withSubTransitions()))
				.build(new StateListener());

		session = new SessionState();
		stateMachine.setExchangeData(session);

		/* Transports other than HCE start connected, with the provider's default key */
		if (!(transport instanceof HceStackCoordinator)) {
			stateMachine.handleEvent(ProtocolEvent.onOpen, session);
			
			// rwEnabled is set only after getKey returns, so on failure the key is null and
			// rwEnabled stays at its initial false.
			try {
				key = keyProvider.getKey();
				rwEnabled = true;
			} catch (Exception e) {
				log.info("Failed retrieving Key: " + e.getLocalizedMessage());
				key = null;
			}
		}
	}

	/**
	 * Routes one packet by the current state and returns the response bytes. Problems found by the
	 * check methods become error status bytes, but missing keys and audit failures surface as
	 * ProtocolException.
	 */
	public byte[] handleCommand(byte[] cmd, boolean inSession) {
		log.info("JustIN Mobile Protocol layer, identifying command for packet: "  + ByteUtils.toHexString(cmd));
		Command command = identifyCommand(cmd);
		byte[] response = null;
		State state = (State) session.getState();

		try {
			switch (state) {
				case READY:
					if (command == Command.Open) {
						log.info("JustIN Mobile Protocol layer, treating OPEN command: " + ByteUtils.toHexString(cmd));
						Result checkResult = checkOpen(cmd);
						if (checkResult == Result.SUCCESS) {
							Result openResult = loadKey(cmd);

							response = openResponse(openResult);

						} else {
							// toResponse drops data for non-success results, so a failed check
							// yields a single status byte, for example {1}.
							response = toResponse(new Pair<Result, byte[]>(checkResult, new byte[0]));
						}

						log.info("JustIN Mobile Protocol layer, responding to OPEN command: " + ByteUtils.toHexString(response));
						
						// Moves to CONNECTED only when the status byte is 0; a NOT_FOUND from
						// loadKey leaves the layer READY for another OPEN.
						if (response[0] == Result.SUCCESS.getCode()) {
							stateMachine.handleEvent(ProtocolEvent.onOpen, session);
						}
					} else {
						// Any non-OPEN command while READY gets GENERIC_ERROR (1) and causes no
						// transition.
						response = openResponse(Result.GENERIC_ERROR);
						log.info("JustIN Mobile Protocol layer, received something aside from OPEN when READY");
					}
					break;
					
				case CONNECTED:
					switch (command) {
						case Close:
							log.info("JustIN Mobile Protocol layer, treating CLOSE command: " + ByteUtils.toHexString(cmd));
							Result checkResult = checkClose(cmd);

							if (checkResult == Result.SUCCESS) {
								Result closeResult = closeKey(cmd);

								response = closeResponse(closeResult);
							} else {
								response = closeResponse(checkResult);
							}

							log.info("JustIN Mobile Protocol layer, responding to CLOSE command: " + ByteUtils.toHexString(response));

							// Returns to READY even when the CLOSE check failed, so a malformed
							// CLOSE still ends the connection.
							stateMachine.handleEvent(ProtocolEvent.onClose, session);
							break;

						case ReadTag:
							log.info("JustIN Mobile Protocol layer, treating READ TAG command: " + ByteUtils.toHexString(cmd));
							
							checkResult = checkReadTag(cmd);
							if (checkResult == Result.SUCCESS) {
								// readTag throws ProtocolException when no key is selected; only
								// TransitionViolationException is caught below.
								response = toResponse(readTag(cmd, inSession));
							} else {
								response = toResponse(new Pair<Result, byte[]>(checkResult, new byte[0]));
							}

							log.info("JustIN Mobile Protocol layer, responding to READ TAG command with status: "
									+ ByteUtils.toHexString(new byte[] { response[0] }) + " (" + response.length + " bytes)");
							
							break;

						case WriteTag:
							log.info("JustIN Mobile Protocol layer, treating WRITE TAG command: " + ByteUtils.toHexString(cmd));
							
							checkResult = checkWriteTag(cmd);
							if (checkResult == Result.SUCCESS) {
								response = statusResponse(writeTag(cmd, inSession));
							} else {
								response = statusResponse(checkResult);
							}

							log.info("JustIN Mobile Protocol layer, responding to WRITE TAG command: " + ByteUtils.toHexString(response));
							
							break;
						case Open:
							// A repeated OPEN while connected is refused and leaves the current
							// key untouched.
							response = openResponse(Result.GENERIC_ERROR);
							break;
						default:
							break;
					}
					break;
			}
		} catch (TransitionViolationException e) {
			log.error("Invalid event, logic violation: " + e.getLocalizedMessage());
			throw new ProtocolException(e.getLocalizedMessage());
		}

		// Reached only if no branch produced a response.
		if (response == null) {
			throw new ProtocolException("Unrecognized JustIN Mobile Protocol Stack status");
		}
		return response;
	}

	/**
	 * Maps the first byte to a Command; null, empty or unknown tags throw, so the result is never
	 * null.
	 */
	private Command identifyCommand(byte[] cmd) {
		if (cmd == null || cmd.length < 1) {
			throw new ProtocolException("Invalid JustIN Mobile Protocol Command size");
		}
		Command command = null;
		switch (cmd[0]) {
			case OPEN_TAG:
				command = Command.Open;
				log.info("JustIN Mobile Protocol layer, identified command OPEN for packet: " + ByteUtils.toHexString(cmd));
				break;
			case CLOSE_TAG:
				command = Command.Close;
				log.info("JustIN Mobile Protocol layer, identified command CLOSE for packet: " + ByteUtils.toHexString(cmd));
				break;
			case READ_TAG:
				command = Command.ReadTag;
				log.info("JustIN Mobile Protocol layer, identified command READ TAG for packet: " + ByteUtils.toHexString(cmd));
				break;
			case WRITE_TAG:
				command = Command.WriteTag;
				log.info("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: " + ByteUtils.toHexString(cmd));
				break;
			default:
				throw new ProtocolException("Invalid JustIN Mobile Protocol Command Tag");
		}
		return command;
	}

	/**
	 * Returns the data of the ID_TWO tag of the selected key; throws if no key or no such tag.
	 */
	protected byte[] getKn() {
		if (null == key) {
			throw new ProtocolException("No key selected, cannot provide kN");
		}
		return readKnTag();
	}

	// READ TAG ///////////////////////////////////////////////////////////////////////////////////
	private Result checkReadTag(byte[] cmd) {
		// A READ is exactly 2 bytes: the command tag, then the tag id byte.
		if (cmd == null) {
			log.info("Invalid READ TAG is null");
			return Result.GENERIC_ERROR;
		} else if (cmd.length != 2) {
			log.info("Invalid READ TAG size");
			return Result.GENERIC_ERROR;
		} else if (cmd[0] != READ_TAG) {
			log.info("Invalid READ TAG Command value");
			return Result.GENERIC_ERROR;
		}

		return Result.SUCCESS;
	}

	private Pair<Result, byte[]> readTag(byte[] cmd, boolean inSession) {
		if (key == null) {
			throw new ProtocolException("No key is present or requested tag is not valid");
		}

		// The tag id is the single byte cmd[1].
		TagId tagId = new TagId(new byte[] { cmd[1] });
		return getTagData(tagId, inSession);
	}

	/**
	 * A success prepends the status to the data, so SUCCESS with {0x0A, 0x0B} gives {0, 0x0A,
	 * 0x0B}, while NOT_FOUND gives just {2}. On failure second may be null and is not read.
	 */
	private byte[] toResponse(Pair<Result, byte[]> readResult) {
		byte[] response;
		byte[] status = new byte[] { readResult.first.getCode() };

		if (readResult.first != Result.SUCCESS) {
			response = status;
		} else {
			response = new byte[1 + readResult.second.length];
			System.arraycopy(status, 0, response, 0, 1);
			System.arraycopy(readResult.second, 0, response, 1, readResult.second.length);
		}

		return response;
	}

	// WRITE TAG ///////////////////////////////////////////////////////////////////////////////
	private Result checkWriteTag(byte[] cmd) {
		// A WRITE needs at least the command tag and tag id; any further bytes are the data,
		// possibly none.
		if (cmd == null) {
			log.info("Invalid WRITE TAG is null");
			return Result.GENERIC_ERROR;
		} else if (cmd.length < 2) {
			log.info("Invalid WRITE TAG size");
			return Result.GENERIC_ERROR;
		} else if (cmd[0] != WRITE_TAG) {
			log.info("Invalid WRITE TAG Command value");
			return Result.GENERIC_ERROR;
		}

		return Result.SUCCESS;
	}

	private Result writeTag(byte[] cmd, boolean inSession) {
		if (key == null) {
			throw new ProtocolException("No key is present or requested tag is not valid");
		}

		TagId tagId = new TagId(new byte[] { cmd[1] });
		// Strips the tag byte and id byte: {3, id, 0xAA, 0xBB} gives data {0xAA, 0xBB}, and a
		// 2-byte command gives an empty array.
		byte[] data = new byte[cmd.length - 2];
		System.arraycopy(cmd, 2, data, 0, cmd.length - 2);

		return writeTagData(tagId, data, inSession);
	}

	private byte[] statusResponse(Result status) {
		return new byte[] { status.getCode() };
	}

	// CLOSE ///////////////////////////////////////////////////////////////////////////////
	private Result checkClose(byte[] cmd) {
		// Requires exactly 2 bytes, so closeKey always finds cmd[1].
		if (cmd == null) {
			log.info("Invalid CLOSE is null");
			return Result.GENERIC_ERROR;
		} else if (cmd.length != 2) {
			log.info("Invalid CLOSE size");
			return Result.GENERIC_ERROR;
		} else if (cmd[0] != CLOSE_TAG) {
			log.info("Invalid CLOSE Command value");
			return Result.GENERIC_ERROR;
		}

		return Result.SUCCESS;
	}

	private Result closeKey(byte[] cmd) {
		if (key == null) {
			throw new ProtocolException("No key is present");
		}
		// The CLOSE's second byte is recorded as the operation result in the ID_ELEVEN tag.
		if (cmd.length > 1)
			updateOpResult(cmd[1]);
		return Result.SUCCESS;
	}

	private byte[] closeResponse(Result status) {
		return new byte[] { status.getCode() };
	}

	// OPEN ///////////////////////////////////////////////////////////////////////////////
	private Result checkOpen(byte[] cmd) {
		// An OPEN is exactly 9 bytes: the command tag plus the BLOCK_LENGTH identifier.
		if (cmd == null) {
			log.info("Invalid OPEN is null");
			return Result.GENERIC_ERROR;
		} else if (cmd.length != 9) {
			log.info("Invalid OPEN size");
			return Result.GENERIC_ERROR;
		} else if (cmd[0] != OPEN_TAG) {
			log.info("Invalid OPEN Command value");
			return Result.GENERIC_ERROR;
		}

		return Result.SUCCESS;
	}

	private Result loadKey(byte[] cmd) {
		byte[] identifier = new byte[BLOCK_LENGTH];
		System.arraycopy(cmd, 1, identifier, 0, BLOCK_LENGTH);

		// Key identifier: the 8 id bytes followed by the first and last CRC16 bytes
		byte[] crc16 = Crc16.checksum(identifier);
		byte[] formattedId = new byte[BLOCK_LENGTH + 2];
		System.arraycopy(identifier, 0, formattedId, 0, BLOCK_LENGTH);
		formattedId[BLOCK_LENGTH] = crc16[0];
		// Builds a 10-byte id: indices 0–7 are the packet bytes, index 8 is the first CRC byte and
		// index 9 the last CRC byte.
		formattedId[formattedId.length - 1] = crc16[crc16.length - 1];

		String keyId = ByteStringCodec.encode(formattedId);
		try {
			Pair<MobileKey, Boolean> response = keyProvider.selectKey(keyId);
			// Both parts must be non-null; the Boolean becomes rwEnabled for this connection.
			if (null == response.first || null == response.second) {
				log.error("Failed processing OPEN Command: Invalid key retrieved");
				key = null;
				return Result.NOT_FOUND;
			}
			this.key = response.first;
			this.rwEnabled = response.second.booleanValue();
		} catch (Exception e) {
			log.info("Failed processing OPEN Command: " + e.getLocalizedMessage());
			key = null;
			return Result.NOT_FOUND;
		}

		return Result.SUCCESS;
	}

	private byte[] openResponse(Result status) {
		return new byte[] { status.getCode() };
	}

	// GET TAGS DATA ///////////////////////////////////////////////////////////////////////////////
	private byte[] readKnTag() {
		TagId tagId = new TagId(TagId.ID_TWO);
		if (null == key || key.getKeyTag(tagId) == null) {
			throw new ProtocolException("Key wasn't initialized");
		}
		return key.getKeyTag(tagId).getData();
	}

	/**
	 * Checks in order. A missing tag gives NOT_FOUND. A secured tag returns its data regardless of
	 * access rights or session. A tag without READABLE gives NOT_FOUND. A tag read inside a
	 * session or carrying READ_WITHOUT_SECURITY returns its data. Anything else gives
	 * GENERIC_ERROR.
	 */
	private Pair<Result, byte[]> getTagData(TagId tagId, boolean inSession) {
		if (null == key) {
			throw new ProtocolException("Key wasn't initialized");

		}
		log.info("JustIN Mobile Protocol layer (getTagData)");

		Tag tag = key.getKeyTag(tagId);
		if (tag == null) {
			log.info("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key");
			return new Pair<Result, byte[]>(Result.NOT_FOUND, null);
		} else if (tag.isSecured()) {
			log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): Sending secured tag data");
			return new Pair<Result, byte[]>(Result.SUCCESS, tag.getData());
		} else if (!tag.getAccessRights().contains(Tag.AccessRight.READABLE)) {
			log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): Tag not readable");
			return new Pair<Result, byte[]>(Result.NOT_FOUND, null);
		} else if (inSession || tag.getAccessRights().contains(Tag.AccessRight.READ_WITHOUT_SECURITY)) {
			log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): Sending "
					+ tag.getDataHex());
			return new Pair<Result, byte[]>(Result.SUCCESS, tag.getData());
		}

		log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(tag.getId().bytes)
				+ "): READ_WITHOUT_SECURITY flag missing while not in a session");
		return new Pair<Result, byte[]>(Result.GENERIC_ERROR, null);
	}

	/**
	 * Checks in order. A missing tag gives NOT_FOUND. A secured tag gives GENERIC_ERROR. A tag
	 * without WRITABLE gives NOT_FOUND. Outside a session, a tag without WRITE_WITHOUT_SECURITY
	 * gives GENERIC_ERROR. The ID_ELEVEN tag is then handled by updateAudit even when rwEnabled is
	 * false.
	 */
	private Result writeTagData(TagId tagId, byte[] data, boolean inSession) {
		if (null == key) {
			throw new ProtocolException("Key wasn't retrieved on initialization");

		}
		log.info("JustIN Mobile Protocol layer (writeTagData)");

		Tag tag = key.getKeyTag(tagId);

		if (tag == null) {
			log.info("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code");
			return Result.NOT_FOUND;
		} else if (tag.isSecured()) {
			log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): Forbidden");
			return Result.GENERIC_ERROR;
		} else if (!tag.getAccessRights().contains(Tag.AccessRight.WRITABLE)) {
			log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): Tag not writable");
			return Result.NOT_FOUND;
		} else if (!inSession && !tag.getAccessRights().contains(Tag.AccessRight.WRITE_WITHOUT_SECURITY)) {
			log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(tag.getId().bytes)
					+ "): WRITE_WITHOUT_SECURITY flag missing while not in a session");
			return Result.GENERIC_ERROR;
		} else if (tag.getId().equals(new TagId(TagId.ID_ELEVEN))) {
			updateAudit(data);
			return Result.SUCCESS;
		} else if (rwEnabled || tagId.equals(new TagId(TagId.ID_TEN))) {
			log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): Got "
					+ ByteUtils.toHexString(data));

			if (tag.getId().equals(new TagId(TagId.ID_TEN))) {
				updateLegacyAudit(data);
			} else if (tag.getId().equals(new TagId(TagId.ID_ELEVEN))) {
				updateAudit(data);
			} else {
				// Other tags store the data as given and hand the modified tag back to the key.
				tag.setData(data);
				key.updateKeyTag(tag);
			}

			return Result.SUCCESS;
		}

		log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(tag.getId().bytes) + "): R/W operation not enabled");
		return Result.NOT_FOUND;
	}

	/**
	 * Overwrites byte 0 of the ID_ELEVEN tag data and keeps the remaining bytes, or creates
	 * one-byte data when it is empty. Errors are only logged, so CLOSE still reports success.
	 */
	private void updateOpResult(byte opResult) {
		if (null == key) {
			throw new ProtocolException("Key wasn't retrieved on initialization");
		}

		try {
			Tag tag = key.getKeyTag(new TagId(TagId.ID_ELEVEN));
			byte[] data = tag.getData();
			if (null == data || data.length == 0) {
				tag.setData(new byte[] { opResult });
			} else {
				data[0] = opResult;
				tag.setData(data);
			}
			key.updateKeyTag(tag);

			log.info("JustIN Mobile Protocol layer, updateOpResult set as " + opResult);
		} catch (Exception e) {
			log.error("JustIN Mobile Protocol layer,updateOpResult: " + e.getLocalizedMessage());
		}
	}

	private void updateLegacyAudit(byte[] data) {
		if (null == key) {
			throw new ProtocolException("Key wasn't retrieved on initialization");
		}

		// Exactly 29 bytes are required: a 13-byte record followed by a 16-byte record.
		if (data == null || data.length != 29) {
			throw new ProtocolException("Invalid legacy audit size");
		}

		try {
			Tag tag = key.getKeyTag(new TagId(TagId.ID_ELEVEN));
			byte[] audit = tag.getData();

			byte[] recordData = new byte[13];
			System.arraycopy(data, 0, recordData, 0, 13);
			// The first 13 bytes become record 2 and the next 16 bytes become record 1, serialized
			// in that list order.
			AuditRecord record1 = new AuditRecord(2L, recordData);

			recordData = new byte[16];
			System.arraycopy(data, 13, recordData, 0, 16);
			AuditRecord record2 = new AuditRecord(1L, recordData);

			List<AuditRecord> records = new ArrayList<AuditRecord>();
			records.add(record1);
			records.add(record2);

			// Keeps the op result already stored in byte 0, or 0 if the tag data is empty, and
			// puts it before the serialized records.
			Byte opResult = audit.length > 0 ? audit[0] : 0;
			AuditBuilder builder = new AuditBuilder();
			AuditTrail auditTrail = new AuditTrail(ByteUtils.prepend(opResult, builder.serialize(records)));
			tag.setData(auditTrail.getRawData());
			key.updateKeyTag(tag);
		} catch (Exception e) {
			log.error("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
			throw new ProtocolException("Audit not stored: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Unlike the legacy path, the written bytes are taken as a complete audit trail, op result
	 * byte included, and replace the ID_ELEVEN data.
	 */
	private void updateAudit(byte[] data) {
		if (null == key) {
			throw new ProtocolException("Key wasn't retrieved on initialization");
		}
		if (data == null || data.length < 1) {
			throw new ProtocolException("Invalid audit and opResult size");
		}

		try {
			Tag tag = key.getKeyTag(new TagId(TagId.ID_ELEVEN));
			AuditTrail auditTrail = new AuditTrail(data);
			tag.setData(auditTrail.getRawData());
			key.updateKeyTag(tag);
		} catch (Exception e) {
			log.error("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
			throw new ProtocolException("Audit not stored: " + e.getLocalizedMessage());
		}
	}

	private class SessionState extends BaseExchangeData {
	}

	private enum Command {
		Open, Close, ReadTag, WriteTag
	}

	private enum State implements ExchangeStateType {
		READY, CONNECTED
	}

	private enum ProtocolEvent implements Event {
		onOpen, onClose
	}

	/**
	 * Each constant carries the status byte written to responses: SUCCESS 0, GENERIC_ERROR 1,
	 * NOT_FOUND 2.
	 */
	private enum Result {
		SUCCESS(STATUS_OK), GENERIC_ERROR(STATUS_ERROR), NOT_FOUND(STATUS_NOT_FOUND);

		private byte code;

		private Result(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}
	}
}
