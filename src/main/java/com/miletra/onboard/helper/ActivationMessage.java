/*
 * Carries an activation request, made of an application version and a list of argument strings, in
 * the binary format of the shared Message base. subWrite writes the version, then the argument
 * count, then each argument. subRead reads them back in exactly that order, so both sides must
 * keep the same layout.
 */
package com.miletra.onboard.helper;

import com.miletra.onboard.common.server.Message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ActivationMessage extends Message {
    private String version;
    private List<String> arguments;

    public ActivationMessage() {
        this(null, null);
    }

    public ActivationMessage(String version, List<String> arguments) {
        this.version = version;
        this.arguments = arguments;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getArguments() {
        return arguments;
    }

    @Override
    protected void subWrite(DataOutput out) throws Exception {
        // Both fields must be set before writing. The no-argument constructor leaves them null
        // until subRead fills them.
        out.writeUTF(version);
        out.writeInt(arguments.size());
        for (String string : arguments) {
            out.writeUTF(string);
        }
    }

    @Override
    protected void subRead(DataInput in) throws Exception {
        version = in.readUTF();
        int argCount = in.readInt();
        // A negative count can only come from a broken stream, so the read fails here instead of
        // producing an empty list.
        if (argCount < 0) {
            throw new IOException("Invalid argument count: " + argCount);
        }
        // A fresh list is built on every read, replacing whatever list the instance held before.
        arguments = new ArrayList<>();
        for (int i = 0; i < argCount; i++) {
            String string = in.readUTF();
            arguments.add(string);
        }
    }

    @Override
    protected void appendString(StringBuilder sb) {
        sb.append('|').append(version);
        sb.append('|').append(arguments);
    }
}
