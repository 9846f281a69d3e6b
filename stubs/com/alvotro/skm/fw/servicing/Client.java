/*
 * Stand-in for the SKM framework's service client (not available here). There is no SKM server,
 * so it opens no connection: the host is only kept, and the one protocol it serves, the event
 * log, runs inside this process (see ELog).
 */
package com.alvotro.skm.fw.servicing;

import com.alvotro.skm.elog.iface.ELog;
import com.alvotro.skm.fw.iface.FwException;

public class Client {
    private final String host;
    private String sessionId;

    public Client(String host) {
        this.host = host;
    }

    public void open(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProtocol(String name) throws FwException {
        if (!ELog.PROTOCOL.equals(name)) {
            throw new FwException("protocol " + name + " is not served by " + host);
        }
        return name;
    }

    public void close() {
        sessionId = null;
    }
}
