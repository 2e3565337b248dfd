package com.oblevex.justinmobile.obscured;

/**
 * Told by the protocol stack when a process completes and which error code to report.
 */
public interface StackListener {

    void onProcessComplete();

    void setErrorCode(int errorCode);

}
