/*
 * Flattens a tree of Transition objects into a map from each state to its event-to-target table,
 * then hands that map to a StateMachine. Call from, then withTransitions, then build; each
 * withTransitions call adds to the same map.
 */
package com.oblevex.justinmobile.obscured;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link StateMachine} from a tree of transitions: the sub-transitions of a transition
 * leave from its target state.
 */
public class StateMachineBuilder<T extends BaseExchangeData> {

    private final ExchangeStateType initialState;
    private final Map<ExchangeStateType, Map<Event, ExchangeStateType>> transitions = new HashMap<>();

    private StateMachineBuilder(ExchangeStateType initialState) {
        this.initialState = initialState;
    }

    public static <T extends BaseExchangeData> StateMachineBuilder<T> from(ExchangeStateType initialState) {
        return new StateMachineBuilder<>(initialState);
    }

    public static Transition on(Event event) {
        return new Transition(event);
    }

    @SuppressWarnings("unchecked")
    public <U extends BaseExchangeData> StateMachineBuilder<U> withTransitions(Transition... children) {
        add(initialState, children);
        return (StateMachineBuilder<U>) this;
    }

    public <U extends BaseExchangeData> StateMachine<U> build(StateListener listener) {
        return new StateMachine<>(initialState, transitions, listener);
    }

    /**
     * Walks the tree depth first: each child adds event to target under the given state, then its
     * own children are added under that target. For example, from IDLE,
     * on(A).to(S).withSubTransitions(on(B).to(T)) gives IDLE{A→S} and S{B→T}. If the same event is
     * given twice from one state, the last target wins.
     */
    private void add(ExchangeStateType from, Transition[] children) {
        for (Transition child : children) {
            Map<Event, ExchangeStateType> events = transitions.get(from);
            if (events == null) {
                events = new HashMap<>();
                transitions.put(from, events);
            }
            events.put(child.event, child.target);
            add(child.target, child.children);
        }
    }

    public static class Transition {
        private final Event event;
        private ExchangeStateType target;
        /**
         * Empty by default, so the recursion ends at leaf transitions.
         */
        private Transition[] children = new Transition[0];

        Transition(Event event) {
            this.event = event;
        }

        public Transition to(ExchangeStateType target) {
            this.target = target;
            return this;
        }

        public Transition withSubTransitions(Transition... children) {
            this.children = children;
            return this;
        }
    }
}
