/*
 * Stand-in for the SyriMex ORB's GIOP connection, not the ORB's own class: its transport
 * (ServerIIOPConnection or IIOPLoopbackConnection), SSL when the socket is an SSL socket.
 */
package org.syrimex.orb.giop;

import javax.net.ssl.SSLSocket;

import org.syrimex.orb.iiop.ServerIIOPConnection;

public class GIOPConnection
{
    private final Object transport;

    public GIOPConnection(Object transport)
    {
        this.transport = transport;
    }

    public Object getTransport()
    {
        return transport;
    }

    public boolean isSSL()
    {
        return transport instanceof ServerIIOPConnection
            && ((ServerIIOPConnection) transport).getSocket() instanceof SSLSocket;
    }
}
