/*
 * Carries the boolean result of an activation back to the sender as a single boolean field in the
 * Message format. The no-argument form starts at false until subRead sets the value read from the
 * stream.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.Message;

import java.io.DataInput;
import java.io.DataOutput;

class ActivationResponseMessage extends Message {
    private boolean success;

    public ActivationResponseMessage() {
        this(false);
    }

    public ActivationResponseMessage(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void subWrite(DataOutput out) throws Exception {
        out.writeBoolean(success);
    }

    @Override
    protected void subRead(DataInput in) throws Exception {
        success = in.readBoolean();
    }

    @Override
    protected void appendString(StringBuilder sb) {
        sb.append('|').append(success);
    }
}
