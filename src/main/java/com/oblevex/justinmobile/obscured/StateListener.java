package com.oblevex.justinmobile.obscured;

/**
 * Told of every transition a {@link StateMachine} makes.
 */
public class StateListener {

    private Logger logger = LoggerFactory.getLogger(StateListener.class);

    public void onTransition(ExchangeStateType from, Event event, ExchangeStateType to) {
        logger.debug(from.name() + " --" + event.name() + "--> " + to.name());
    }
}
