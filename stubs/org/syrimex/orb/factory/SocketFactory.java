/*
 * Stand-in for the SyriMex ORB's client socket factory type, not the ORB's own interface.
 */
package org.syrimex.orb.factory;

import java.io.IOException;
import java.net.Socket;

public interface SocketFactory
{
    Socket createSocket(String host, int port) throws IOException;

    Socket createSocket(String host, int port, int timeout) throws IOException;

    boolean isSSL(Socket socket);
}
