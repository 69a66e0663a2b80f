/*
 * Holds the state enums for the agent's service and for its file transfer; only the values are
 * declared here.
 */
package com.lansabex.emm.rs.common;

public class ERSConstants {
    public enum ServiceState {
        UNKNOWN, IDLE, CONNECTING, CONNECTED, STOPPING, STOPPED, DESTROY
    }

    public enum FileTransferState {
        IDLE, SENDING, RECEIVING
    }
}
