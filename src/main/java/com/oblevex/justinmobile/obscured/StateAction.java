package com.oblevex.justinmobile.obscured;

/**
 * Work run by a {@link StateMachine} when a state is entered or an event is fired.
 */
public interface StateAction<T extends BaseExchangeData> {

    void execute(T data) throws Exception;

}
