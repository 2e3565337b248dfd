/*
 * Plays the card side of an ISO-7816-4 APDU exchange for the HCE protocol stack, one command APDU
 * per exchange call. A state machine tracks the exchange: SELECTED is idle, MULTI_RECV collects
 * chained MULTI_REQ fragments, PROCESS hands the complete request to HceStackCoordinator, and
 * MULTI_SEND holds the part of a long response that the reader still has to fetch with GET
 * RESPONSE. The request's Le byte, capped at 196, sets the chunk size for the whole response. A
 * ProtocolException or TransitionViolationException drops the coordinator's stack, returns to
 * SELECTED and answers 6F00. The reset, onProcessComplete and setErrorCode methods forward to the
 * coordinator.
 */
package com.oblevex.justinmobile.obscured;

/**
 * Implements ISO-7816-4 support for our protocol stack.
 * It acts as the bottom layer, so it instantiates and calls our next layer, which is the top layer
 * of our HCE stack.
 */
public class Iso7816Layer implements IsoLayer {

    private Logger logger = LoggerFactory.getLogger(Iso7816Layer.class);

    private ProtocolStateMachine stateMachine;

    /**
     * Request fragments gathered while in MULTI_RECV; null once the request is complete or the
     * state has been reset.
     */
    private byte[] pendingData;
    /**
     * Bytes of the current response not yet sent; each GET_RESP in MULTI_SEND takes the next chunk
     * from the front.
     */
    private byte[] responseRemainder;
    /**
     * Chunk size taken from the Le byte of the request that started processing, capped at
     * MAX_RESPONSE_LENGTH; -1 while idle.
     */
    private int expectedLength = -1;
    public HceStackCoordinator hceStack;

    private static final byte MULTI_CLA     = (byte)0x10;
    private static final byte MULTI_INS     = (byte)0xc2;
    private static final byte GET_RESP_INS  = (byte)0xc0;

    private static final int UNSIGNED_MASK  = 0xFF;
    /**
     * Upper bound on one response chunk: Le 0xFF gives chunks of 196 bytes, while Le 0x20 gives
     * chunks of 32.
     */
    private static final int MAX_RESPONSE_LENGTH = 196;
    private static final byte INVALID_BYTE = (byte)0xFF;
    private static final byte NULL_BYTE = (byte)0x00;

    /**
     * Complete request passed to the coordinator in PROCESS; resetState does not clear it, but
     * every path into PROCESS sets it first.
     */
    private byte[] requestBuffer;

    public Iso7816Layer(StackVersionDetector.StackVersion version) {
        logger.debug("Initializing ISO-7816-4 layer");

        // The state machine must exist before resetState runs below, because resetState sets its
        // state.
        buildStateMachine();

        // May throw ProtocolException when no KeyRetriever is configured, which aborts this
        // constructor.
        hceStack = new HceStackCoordinator(version);

        resetState();

        logger.debug("ISO-7816-4 layer initialized");
    }

    private void buildStateMachine() {
        // The transitions run from SELECTED to MULTI_RECV on a multi request or to PROCESS on a
        // simple request. PROCESS goes back to SELECTED on a simple response or on to MULTI_SEND
        // on a multi response, and onDisconnected returns to SELECTED. The stateMachine field is
        // assigned inside the setExchangeData argument, so it is set only after build returns.
        StateMachineBuilder.from(Iso7816Layer.State.SELECTED)
                .withTransitions(
                        StateMachineBuilder.on(Iso7816Layer.Event.onMultiReq).to(Iso7816Layer.State.MULTI_RECV).withSubTransitions(
                                StateMachineBuilder.on(Iso7816Layer.Event.onSimpleReq).to(Iso7816Layer.State.PROCESS).withSubTransitions(),
                                StateMachineBuilder.on(Iso7816Layer.Event.onDisconnected).to(Iso7816Layer.State.SELECTED).withSubTransitions()
                        ),
                        StateMachineBuilder.on(Iso7816Layer.Event.onSimpleReq).to(Iso7816Layer.State.PROCESS).withSubTransitions(
                                StateMachineBuilder.on(Iso7816Layer.Event.onSimpleRsp).to(Iso7816Layer.State.SELECTED).withSubTransitions(),
                                StateMachineBuilder.on(Iso7816Layer.Event.onMultiRsp).to(Iso7816Layer.State.MULTI_SEND).withSubTransitions(
                                        StateMachineBuilder.on(Iso7816Layer.Event.onSimpleRsp).to(Iso7816Layer.State.SELECTED).withSubTransitions(),
                                        StateMachineBuilder.on(Iso7816Layer.Event.onDisconnected).to(Iso7816Layer.State.SELECTED).withSubTransitions()
                                ),
                                StateMachineBuilder.on(Iso7816Layer.Event.onDisconnected).to(Iso7816Layer.State.SELECTED).withSubTransitions()
                        )
                )
                .build(new StateListener())
                .setExchangeData(stateMachine = new Iso7816Layer.ProtocolStateMachine());
    }

    @Override
    public byte[] exchange(byte[] data) {
        // Starts as the 6F00 error reply; each successful branch replaces it.
        byte[] responseBuffer = errorStatus();
        boolean finished = false;

        Iso7816Layer.State state;
        Iso7816Layer.Command command;

        // The body normally runs once. The SIMPLE_REQ branches use continue to skip finished =
        // true, so the same call makes a second pass in PROCESS state and returns the processed
        // response to this very APDU.
        while (!finished) {
            state = (Iso7816Layer.State) stateMachine.getState();

            try {
                // On the PROCESS pass the same APDU is parsed again; its command is ignored there.
                command = parseCommand(data);
                switch (state) {
                    case SELECTED:
                        logger.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.toHexString(data));
                        switch (command) {
                            case SIMPLE_REQ: {
                                logger.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // parseCommand has already checked that a SIMPLE_REQ is exactly Lc
                                // + 6 bytes long, so the last byte is Le. An Le of 0 is rejected.
                                int responseSize = data[data.length - 1] & UNSIGNED_MASK;
                                if (responseSize < 0x01) {
                                    throw new ProtocolException("Invalid Le size!");
                                }
                                this.expectedLength = responseSize < MAX_RESPONSE_LENGTH ? responseSize : MAX_RESPONSE_LENGTH;
                                // Copies the Lc data bytes starting at offset 5; for Lc 3, bytes 5
                                // to 7.
                                requestBuffer = extractData(data);
                                stateMachine.fire(Event.onSimpleReq);
                                // the request is handled on the next pass, now in PROCESS state
                                continue;
                            }
                            case GET_RESP:
                                logger.debug("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                // A GET_RESP with no pending response is a protocol error.
                                throw new ProtocolException("Invalid command!");
                            case MULTI_REQ: {
                                logger.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // parseCommand has ensured the length is exactly Lc + 5, so the
                                // copy from offset 5 fits. The fragment is only acknowledged with
                                // 9000; nothing is forwarded yet.
                                int commandSize = data[4] & UNSIGNED_MASK;
                                if (commandSize < 0x01) {
                                    throw new ProtocolException("Invalid Lc size!");
                                }
                                pendingData = new byte[commandSize];
                                System.arraycopy(data, 5, pendingData, 0, commandSize);
                                responseBuffer = successStatus();
                                stateMachine.fire(Event.onMultiReq);
                                break;
                            }
                        }
                        break;
                    case MULTI_RECV:
                        logger.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.toHexString(data));
                        switch (command) {
                            // In MULTI_RECV a CLA 00 APDU is the last fragment: its data is
                            // appended to the pending fragments and its Le sets the chunk size.
                            // For example, 200 pending bytes plus a final Lc of 50 give a 250-byte
                            // request.
                            case SIMPLE_REQ: {
                                logger.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                int commandSize = data[4] & UNSIGNED_MASK;
                                if (commandSize < 0x01) {
                                    throw new ProtocolException("Invalid Lc size!");
                                }

                                int responseSize = data[data.length - 1] & UNSIGNED_MASK;
                                if (responseSize < 0x01) {
                                    throw new ProtocolException("Invalid Le size!");
                                }
                                this.expectedLength = responseSize < MAX_RESPONSE_LENGTH ? responseSize : MAX_RESPONSE_LENGTH;

                                byte[] complete = new byte[pendingData.length + commandSize];
                                System.arraycopy(pendingData, 0, complete, 0, pendingData.length);
                                System.arraycopy(data, 5, complete, pendingData.length, commandSize);
                                requestBuffer = complete;
                                // The assembled request now lives in requestBuffer, so the
                                // fragment buffer is released.
                                pendingData = null;
                                stateMachine.fire(Event.onSimpleReq);
                                // the request is handled on the next pass, now in PROCESS state
                                continue;
                            }
                            case GET_RESP:
                                logger.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                // GET_RESP is not allowed while a request is still being received.
                                throw new ProtocolException("Invalid command!");
                            // A further fragment is appended and acknowledged with 9000; no event
                            // fires, so the state stays MULTI_RECV.
                            case MULTI_REQ: {
                                logger.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                int commandSize = data[4] & UNSIGNED_MASK;
                                if (commandSize < 0x01) {
                                    throw new ProtocolException("Invalid Lc size!");
                                }
                                byte[] complete = new byte[pendingData.length + commandSize];
                                System.arraycopy(pendingData, 0, complete, 0, pendingData.length);
                                System.arraycopy(data, 5, complete, pendingData.length, commandSize);
                                responseBuffer = successStatus();
                                pendingData = complete;
                                break;
                            }
                        }
                        break;
                    case PROCESS: {
                        logger.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.toHexString(data));
                        // Throws ProtocolException when the coordinator has no stack, for instance
                        // after an earlier error dropped it; that leads to the 6F00 reply.
                        byte[] processedData = hceStack.forwardPacket(requestBuffer);
                        // Example: a 250-byte response with expectedLength 196 sends 196 bytes
                        // plus 61 36, keeps the remaining 54 bytes and moves to MULTI_SEND.
                        if (processedData.length > expectedLength) {
                            byte[] sendOut = new byte[expectedLength];
                            System.arraycopy(processedData, 0, sendOut, 0, expectedLength);
                            responseRemainder = new byte[processedData.length - expectedLength];
                            System.arraycopy(processedData, expectedLength, responseRemainder, 0, processedData.length - expectedLength);
                            responseBuffer = wrapWithRemaining(sendOut, processedData.length - expectedLength);
                            stateMachine.fire(Event.onMultiRsp);
                        } else {
                            // The response fits in one chunk, so it goes out with 9000 and the
                            // state returns to SELECTED.
                            responseBuffer = wrapSuccess(processedData);
                            stateMachine.fire(Event.onSimpleRsp);
                        }
                        logger.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.toHexString(responseBuffer));
                        break;
                    }
                    case MULTI_SEND: {
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.toHexString(data));
                        // While a response is pending, only GET_RESP is accepted; its own Le byte
                        // does not change the chunk size.
                        if (command != Command.GET_RESP) {
                            throw new ProtocolException("Invalid command!");
                        }
                        // Example with expectedLength 196 and 400 bytes left: send 196 plus 61 CC
                        // (204 left), then 196 plus 61 08, then the last 8 bytes with 9000 and
                        // back to SELECTED.
                        if (responseRemainder.length > expectedLength) {
                            byte[] sendOut = new byte[expectedLength];
                            System.arraycopy(responseRemainder, 0, sendOut, 0, expectedLength);
                            byte[] remainder = new byte[responseRemainder.length - expectedLength];
                            System.arraycopy(responseRemainder, expectedLength, remainder, 0, responseRemainder.length - expectedLength);
                            responseBuffer = wrapWithRemaining(sendOut, responseRemainder.length - expectedLength);
                            responseRemainder = remainder;
                        } else {
                            responseBuffer = wrapSuccess(responseRemainder);
                            stateMachine.fire(Event.onSimpleRsp);
                        }
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.toHexString(responseBuffer));
                        break;
                    }
                }
            } catch (TransitionViolationException trex) {
                logger.error("ISO-7816-4 layer, event logic violation: " + trex.getLocalizedMessage());
                hceStack.resetStack();
                resetState();
                responseBuffer = errorStatus();
            } catch (ProtocolException pex) {
                logger.error("ISO-7816-4 layer, runtime exception: " + pex.getLocalizedMessage());
                hceStack.resetStack();
                resetState();
                responseBuffer = errorStatus();
            }
            finished = true;
        }
        return responseBuffer;
    }

    @Override
    public void reset() {
        // Unlike resetState, this leaves pendingData, responseRemainder and expectedLength as they
        // are; the next request overwrites the ones it uses.
        logger.info("ISO-7816-4 layer, performing full-stack cleanUp");
        hceStack.resetStack();
        stateMachine.setState(State.SELECTED);
    }

    @Override
    public void onProcessComplete() {
        hceStack.onProcessComplete();
    }

    @Override
    public void setErrorCode(int errorCode) {
        hceStack.setErrorCode(errorCode);
    }

    /**
     * Returns the layer to idle and empties its multi-part buffers; used at construction and after
     * every caught error.
     */
    private void resetState() {
        stateMachine.setState(State.SELECTED);

        pendingData = null;
        responseRemainder = null;
        expectedLength = -1;
    }

    private Command parseCommand(byte[] data) {
        // Shortest accepted APDU is CLA, INS, P1, P2 and one length byte.
        if (data.length < 5) { //ISO-7816-4 header + P1 + P2 + Lc
            throw new ProtocolException("Invalid ISO-7816-4 packet length");
        }
        // With CLA 00, INS C0 means GET_RESP (P1 and P2 must be 00 and Le nonzero); any other INS
        // is treated as SIMPLE_REQ, whose INS is not checked further.
        if (data[0] == NULL_BYTE) { //CLA is 0x00 in Simple or Get_Resp commands
            if (data[1] == GET_RESP_INS) {
                if (data[2] != NULL_BYTE) {
                    throw new ProtocolException("Invalid ISO-7816-4 GET_REST P1 byte");
                }
                if (data[3] != NULL_BYTE) {
                    throw new ProtocolException("Invalid ISO-7816-4 GET_REST P2 byte");
                }
                int le = data[4] & UNSIGNED_MASK;
                if (le < 0x01) {
                    throw new ProtocolException("Invalid ISO-7816-4 GET_REST Le byte");
                }
                return Command.GET_RESP;
            } else {
                int lc = data[4] & UNSIGNED_MASK;
                if (lc < 0x01) {
                    throw new ProtocolException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                }
                // SIMPLE_REQ must be header, Lc data bytes and one Le byte: Lc 3 requires exactly
                // 9 bytes.
                if (data.length != lc + 6) { //add ISO-7816-4 header + P1 + P2 + Lc + Le
                    throw new ProtocolException("Unknown ISO-7816-4 command");
                }
                return Command.SIMPLE_REQ;
            }
        } else { //Multi Command
            // Every APDU with a CLA other than 00 must be CLA 10, INS C2, P1 00, P2 00 to count as
            // MULTI_REQ.
            if (data[0] != MULTI_CLA) {
                throw new ProtocolException("Invalid ISO-7816-4 packet");
            }
            if (data[1] != MULTI_INS) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ INS byte");
            }
            if (data[2] != NULL_BYTE) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ P1 byte");
            }
            if (data[3] != NULL_BYTE) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ P2 byte");
            }
            int lc = data[4] & UNSIGNED_MASK;
            if (lc < 0x01) {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ Lc byte");
            }
            // Lc 4 requires exactly 9 bytes, since these fragments carry no Le.
            if (data.length != lc + 5) { //Our multi_reqs do not have Le
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ packet length");
            }
            return Command.MULTI_REQ;
        }
    }

    private byte[] wrapSuccess(byte[] data) {
        // Appends the 90 00 status to the payload, e.g. 3 data bytes become a 5-byte reply.
        byte[] status = {(byte) 0x90, (byte) 0x00};
        byte[] finalResponse = new byte[data.length + 2];
        System.arraycopy(data, 0, finalResponse, 0, data.length);
        System.arraycopy(status, 0, finalResponse, data.length, 2);
        return finalResponse;
    }

    private byte[] wrapWithRemaining(byte[] data, int remaining) {
        // The second status byte reports how many bytes are still waiting, capped at 0xFF: 54
        // gives 61 36, and 300 gives 61 FF.
        byte[] status = {(byte) 0x61, remaining > UNSIGNED_MASK ? (byte) UNSIGNED_MASK : (byte) remaining};
        byte[] finalResponse = new byte[data.length + 2];
        System.arraycopy(data, 0, finalResponse, 0, data.length);
        System.arraycopy(status, 0, finalResponse, data.length, 2);
        return finalResponse;
    }

    private byte[] successStatus() {
        return new byte[] {(byte) 0x90, (byte) 0x00};
    }

    private byte[] errorStatus() {
        return new byte[] {(byte) 0x6f, (byte) 0x00};
    }

    public static byte[] failureResponse() {
        return new byte[] {(byte) 0x66, (byte) 0x00};
    }

    /**
     * This data extraction assumes it's called ONLY after parsing the command!!!!!!
     */
    private byte[] extractData(byte[] commandPacket) {
        if (commandPacket.length < 6) { //ISO-7816-4 header + P1 + P2 + Lc + Le
            throw new ProtocolException("Trying to extract data but it's not long enough to have data!");
        }
        // Bounds rely on the earlier parseCommand length check; Lc is read as unsigned, so 0x80
        // means 128.
        int dataSize = commandPacket[4] & UNSIGNED_MASK;
        if (dataSize < 0x01) {
            throw new ProtocolException("Trying to extract data but size is invalid!");
        }
        byte[] data = new byte[dataSize];
        System.arraycopy(commandPacket, 5, data, 0, dataSize);
        return data;
    }

    /**
     * PROCESS only lasts between the two passes of a single exchange call.
     */
    private enum State implements ExchangeStateType {
        SELECTED,
        MULTI_RECV,
        PROCESS,
        MULTI_SEND,
    }

    private enum Command {
        GET_RESP,
        SIMPLE_REQ,
        MULTI_REQ
    }

    private enum Event implements com.oblevex.justinmobile.obscured.Event {
        onDisconnected,
        onSelect,
        onMultiReq,
        onSimpleReq,
        onMultiRsp,
        onSimpleRsp
    }

    /**
     * Object whose state exchange reads and on which it fires events, through the methods
     * inherited from BaseExchangeData.
     */
    private class ProtocolStateMachine extends BaseExchangeData {
    }
}
