package com.oblevex.justinmobile.obscured;

/**
 * An event that moves a {@link StateMachine} from one state to another; implemented by enums.
 */
public interface Event {

    String name();

}
