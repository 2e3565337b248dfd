/*
 * Builds a small exchange state machine and checks how events move an ExchangeString between
 * states. From IDLE only connectedWithServices is declared; from CONNECTED_WITH_SERVICES,
 * readProtocolInfo and disconnect are declared, one action runs on entering
 * CONNECTED_WITH_SERVICES and another on the disconnect event. The trace list records what the
 * actions saw, so the tests can tell when they ran relative to the state changes.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblevex.justinmobile.obscured.ExchangeConstants.ExchangeEvent;
import com.oblevex.justinmobile.obscured.ExchangeConstants.ExchangeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    /**
     * Filled only by the actions, so it stays empty when no transition happens.
     */
    private final List<String> trace = new ArrayList<>();

    private StateMachine<ExchangeString> machine() {
        // The sub-transitions are nested under CONNECTED_WITH_SERVICES, the state they leave from.
        StateMachine<ExchangeString> machine = StateMachineBuilder.from(ExchangeState.IDLE).withTransitions(
                StateMachineBuilder.on(ExchangeEvent.connectedWithServices).to(ExchangeState.CONNECTED_WITH_SERVICES).withSubTransitions(
                        StateMachineBuilder.on(ExchangeEvent.readProtocolInfo).to(ExchangeState.READ_PROTOCOL_INFO),
                        StateMachineBuilder.on(ExchangeEvent.disconnect).to(ExchangeState.IDLE))
        ).build(new StateListener());
        machine.onState(ExchangeState.CONNECTED_WITH_SERVICES, new StateAction<ExchangeString>() {
            @Override
            public void execute(ExchangeString data) {
                trace.add("entered " + data.getState().name());
                // events fired from an action run at once
                data.fireEvent(ExchangeEvent.readProtocolInfo);
                trace.add("after " + data.getState().name());
            }
        }).onEvent(ExchangeEvent.disconnect, new StateAction<BaseExchangeData>() {
            @Override
            public void execute(BaseExchangeData data) {
                trace.add("disconnect");
            }
        });
        return machine;
    }

    @Test
    public void allowedEventsMoveAndRunActionsSynchronously() {
        StateMachine<ExchangeString> machine = machine();
        ExchangeString data = new ExchangeString();
        // The data is passed to start before any event is fired on it; an ExchangeString never
        // started refuses events, as the last assertion of the next test shows.
        machine.start(true, data);

        // The entry action fires readProtocolInfo from inside, so fireEvent returns with the state
        // already at READ_PROTOCOL_INFO, and the action itself sees the change between its two
        // trace entries.
        assertTrue(data.fireEvent(ExchangeEvent.connectedWithServices));
        assertEquals(ExchangeState.READ_PROTOCOL_INFO, data.getState());
        assertEquals("[entered CONNECTED_WITH_SERVICES, after READ_PROTOCOL_INFO]", trace.toString());

        // setState moves the data straight back so disconnect is declared again; handleEvent takes
        // it to IDLE and runs the event action.
        data.setState(ExchangeState.CONNECTED_WITH_SERVICES);
        machine.handleEvent(ExchangeEvent.disconnect, data);
        assertEquals(ExchangeState.IDLE, data.getState());
        assertTrue(trace.contains("disconnect"));
    }

    @Test
    public void refusedEventsLeaveTheState() {
        StateMachine<ExchangeString> machine = machine();
        ExchangeString data = new ExchangeString();
        machine.start(true, data);

        // In IDLE, fireEvent with disconnect returns false, while fire and handleEvent with
        // readProtocolInfo throw TransitionViolationException.
        assertFalse(data.fireEvent(ExchangeEvent.disconnect));
        assertEquals(ExchangeState.IDLE, data.getState());
        try {
            data.fire(ExchangeEvent.readProtocolInfo);
            fail();
        } catch (TransitionViolationException expected) {
        }
        try {
            machine.handleEvent(ExchangeEvent.readProtocolInfo, data);
            fail();
        } catch (TransitionViolationException expected) {
        }
        // None of the refusals changed the state or ran an action.
        assertEquals(ExchangeState.IDLE, data.getState());
        assertTrue(trace.isEmpty());
        assertFalse(new ExchangeString().fireEvent(ExchangeEvent.disconnect));
    }
}
