package com.quavivex.corba.syrimex;

import java.io.IOException;
import java.net.Socket;

import org.syrimex.orb.factory.SocketFactory;
import org.omg.CORBA.TIMEOUT;

/**
 * This interface extends SyriMex's definition of SocketFactory with an additional
 * method that allows a local port number to be nominated.
 */
public interface ISSLSocketFactory
    extends SocketFactory
{
    /**
     * localPort 0 lets the system choose. A connectTimeout of 0 means no limit when it reaches
     * Socket.connect.
     */
    Socket createSocket(String host, int port, int localPort, int connectTimeout)
        throws IOException, TIMEOUT;
}
