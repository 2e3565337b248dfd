package com.oblevex.justinmobile.obscured;

/**
 * The data a {@link StateMachine} runs on: it holds the current state and fires events into the
 * machine it is bound to. Events run synchronously.
 */
public abstract class BaseExchangeData {

    private ExchangeStateType state;
    private StateMachine<?> machine;

    public ExchangeStateType getState() {
        return state;
    }

    public void setState(ExchangeStateType state) {
        this.state = state;
    }

    void bind(StateMachine<?> machine) {
        this.machine = machine;
    }

    /**
     * Fires the event.
     *
     * @return false when the current state does not allow the event
     */
    public boolean fireEvent(Event event) {
        try {
            fire(event);
            return true;
        } catch (TransitionViolationException e) {
            return false;
        }
    }

    /**
     * Fires the event.
     *
     * @throws TransitionViolationException when the current state does not allow the event
     */
    public void fire(Event event) {
        if (machine == null) {
            throw new TransitionViolationException("No state machine bound for " + event.name());
        }
        machine.fireFrom(event, this);
    }
}
