/*
 * Connection flags, each volatile so that a write on one thread is seen by reads on any other
 * without locking; each flag is read and written on its own, not as a group.
 */
package com.oblevex.justinmobile.obscured;

/**
 * What a connection flow and its protocol share about the connection.
 */
public class ConnectionState {

    private volatile boolean active;
    private volatile boolean connected;
    private volatile boolean processing;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }
}
