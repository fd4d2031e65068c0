/*
 * Stand-in for the SyriMex ORB's socket factory base, not the ORB's own class: configured with
 * the ORB's configuration, it gives subclasses a logger and routes createSocket with a timeout
 * to doCreateSocket.
 */
package org.syrimex.orb.factory;

import java.io.IOException;
import java.net.Socket;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;

public abstract class AbstractSocketFactory implements SocketFactory, Configurable
{
    protected Logger logger;

    public void configure(Configuration configuration) throws ConfigurationException
    {
        logger = ((org.syrimex.config.Configuration) configuration).getNamedLogger(getLoggerName());
    }

    protected String getLoggerName()
    {
        return "syrimex.orb.factory";
    }

    public final Socket createSocket(String host, int port, int timeout) throws IOException
    {
        return doCreateSocket(host, port, timeout);
    }

    protected abstract Socket doCreateSocket(String host, int port, int timeout) throws IOException;
}
