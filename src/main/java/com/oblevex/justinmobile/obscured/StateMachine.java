/*
 * A synchronous state machine that moves a BaseExchangeData from state to state over a fixed
 * transition table and runs the actions registered for events and states. Callers first attach
 * data through setExchangeData, start or handleEvent, which binds the data so its own fire and
 * fireEvent reach this machine, then fire events. Each event runs its event action, stores the new
 * state, tells the listener and runs the entered state's action, all on the calling thread.
 */
package com.oblevex.justinmobile.obscured;

import java.util.HashMap;
import java.util.Map;

/**
 * A synchronous state machine built by {@link StateMachineBuilder}.
 */
public class StateMachine<T extends BaseExchangeData> {

    private final Logger logger = LoggerFactory.getLogger(StateMachine.class);
    private final ExchangeStateType initialState;
    /**
     * For each state, the events it allows and the state each one leads to; a state missing here
     * allows no event.
     */
    private final Map<ExchangeStateType, Map<Event, ExchangeStateType>> transitions;
    private final StateListener listener;
    private final Map<ExchangeStateType, StateAction<? super T>> stateActions = new HashMap<>();
    private final Map<Event, StateAction<? super T>> eventActions = new HashMap<>();

    StateMachine(ExchangeStateType initialState, Map<ExchangeStateType, Map<Event, ExchangeStateType>> transitions,
                 StateListener listener) {
        this.initialState = initialState;
        this.transitions = transitions;
        this.listener = listener;
    }

    /**
     * A state or event holds one action; registering again for the same key replaces the earlier
     * one.
     */
    public StateMachine<T> onState(ExchangeStateType state, StateAction<? super T> action) {
        stateActions.put(state, action);
        return this;
    }

    public StateMachine<T> onEvent(Event event, StateAction<? super T> action) {
        eventActions.put(event, action);
        return this;
    }

    public void setExchangeData(T data) {
        data.bind(this);
        // A state the data already holds is kept, so data can resume where it stopped; start with
        // reset true forces the initial state instead.
        if (data.getState() == null) {
            data.setState(initialState);
        }
    }

    public void start(boolean reset, T data) {
        setExchangeData(data);
        if (reset) {
            data.setState(initialState);
        }
    }

    /**
     * @throws TransitionViolationException when the data's state does not allow the event
     */
    public void handleEvent(Event event, T data) {
        setExchangeData(data);
        fireFrom(event, data);
    }

    @SuppressWarnings("unchecked")
    void fireFrom(Event event, BaseExchangeData data) {
        ExchangeStateType from = data.getState();
        Map<Event, ExchangeStateType> allowed = transitions.get(from);
        ExchangeStateType to = allowed == null ? null : allowed.get(event);
        // For example, with A mapping E to B, firing E from A goes on, while firing E from B, or
        // any event from a state absent from the table, throws and leaves the state unchanged.
        if (to == null) {
            throw new TransitionViolationException("Event " + event.name() + " not allowed in state " + from);
        }
        // an event's action runs in the state the event leaves
        run(eventActions.get(event), (T) data);
        // The state is stored before the entered state's action runs, so an action that fires
        // another event through the data fires it from the new state.
        data.setState(to);
        if (listener != null) {
            listener.onTransition(from, event, to);
        }
        run(stateActions.get(to), (T) data);
    }

    private void run(StateAction<? super T> action, T data) {
        if (action == null) {
            return;
        }
        try {
            action.execute(data);
        } catch (Exception e) {
            logger.error("State action failed", e);
        }
    }
}
