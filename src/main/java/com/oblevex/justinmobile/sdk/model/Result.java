package com.oblevex.justinmobile.sdk.model;

/**
 * The outcome of an opening: the lock's status and the audit data as base64 JSON.
 */
public class Result {

    private final Byte status;
    private final String data;

    public Result(Byte status, String data) {
        this.status = status;
        this.data = data;
    }

    public Byte getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
