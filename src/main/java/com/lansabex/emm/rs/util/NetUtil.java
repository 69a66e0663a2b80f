/*
 * Opens a client TCP socket with a bounded wait and turns every failure into a logged null, so
 * callers must check the result before using it.
 */
package com.lansabex.emm.rs.util;

import com.lansabex.emm.rs.common.ERSCommon;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetUtil {
    public static final String TAG = "ERS_" + NetUtil.class.getSimpleName();

    /** Opens a TCP connection, waiting at most timeoutMs; null when it cannot be made. */
    public static Socket connect(String host, int port, int timeoutMs) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return socket;
        } catch (IOException | IllegalArgumentException e) {
            ERSCommon.Loge(TAG, "connect " + host + ":" + port + " failed : " + e.getMessage());
            // A refused, unreachable or timed-out attempt, or a port outside 0..65535, leaves an
            // unconnected socket that is closed here rather than left open.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }
}
