/*
 * Stand-in for the SyriMex ORB's SSL event listener hook, not the ORB's own class: it logs the
 * completed handshake of a client socket.
 */
package org.syrimex.orb.listener;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.orb.ORB;

public class SSLListenerUtil
{
    public static void addListener(ORB orb, SSLSocket socket)
    {
        final Logger logger = orb.getConfiguration().getNamedLogger("syrimex.ssl");
        socket.addHandshakeCompletedListener(new HandshakeCompletedListener()
        {
            public void handshakeCompleted(HandshakeCompletedEvent event)
            {
                logger.debug("SSL handshake completed: " + event.getCipherSuite());
            }
        });
    }
}
