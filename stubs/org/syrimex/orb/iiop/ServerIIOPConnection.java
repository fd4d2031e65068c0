/*
 * Stand-in for the SyriMex ORB's server IIOP connection, not the ORB's own class: the accepted
 * socket.
 */
package org.syrimex.orb.iiop;

import java.net.Socket;

public class ServerIIOPConnection
{
    private final Socket socket;

    public ServerIIOPConnection(Socket socket)
    {
        this.socket = socket;
    }

    public Socket getSocket()
    {
        return socket;
    }
}
