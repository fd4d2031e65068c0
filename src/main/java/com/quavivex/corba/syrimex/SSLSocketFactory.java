/*
 * A concrete client SSL factory whose two entry points both call the inherited four-argument
 * createSocket with local port 0, so the system picks the local port.
 */
package com.quavivex.corba.syrimex;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.syrimex.orb.ORB;

/**
 * Creates SSL client connections using the credentials provided by the
 * cooperating KeyMaterialProvider.
 */
public class SSLSocketFactory extends AbstractSSLSocketFactory
{
    public SSLSocketFactory(ORB orb)
    {
        super(orb);
    }

    public final Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
    {
        // A timeout of 0 lets the connect wait without limit.
        return createSocket(host, port, 0, 0);
    }

    protected final Socket doCreateSocket(String host, int port, int connectTimeout)
        throws IOException, UnknownHostException
    {
        return createSocket(host, port, 0, connectTimeout);
    }
}
