/*
 * Stand-in for the SyriMex ORB's server socket factory type, not the ORB's own interface.
 */
package org.syrimex.orb.factory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public interface ServerSocketFactory
{
    ServerSocket createServerSocket(int port) throws IOException;

    ServerSocket createServerSocket(int port, int backlog) throws IOException;

    ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException;

    boolean isSSL(ServerSocket socket);
}
