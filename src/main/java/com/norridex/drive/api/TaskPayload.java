package com.norridex.drive.api;

/**
 * One payload (a box or a bag with a QR code) of a task. Type 1 is a box, anything else a bag.
 * Status on a pickup: 0 not checked in, 1 checked in; on a drop-off: 1 to check out, 2 checked out.
 */
public class TaskPayload {
    private String payloadId;
    /**
     * Primitives, so a field left out reads as 0. For status on a pickup that means not checked
     * in.
     */
    private int type;
    private int status;
    private int pounds;

    public TaskPayload() {
    }

    public String getPayloadId() {
        return payloadId;
    }

    public void setPayloadId(String payloadId) {
        this.payloadId = payloadId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPounds() {
        return pounds;
    }
}
