/*
 * Immutable value holding one receipt row as strings; LogReceiptHelper copies its fields into the
 * "log_receipt" columns of the same names.
 */
package com.selrifen.v5.database;

/**
 * A purchase receipt kept locally when its confirmation could not be sent.
 */
public class LogReceipt {
    private final String receipt;
    private final String state;
    private final String target;
    private final String signature;
    private final String time;

    public LogReceipt(String receipt, String state, String target, String signature, String time) {
        this.receipt = receipt;
        this.state = state;
        this.target = target;
        this.signature = signature;
        this.time = time;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getState() {
        return state;
    }

    public String getTarget() {
        return target;
    }

    public String getSignature() {
        return signature;
    }

    public String getTime() {
        return time;
    }
}
