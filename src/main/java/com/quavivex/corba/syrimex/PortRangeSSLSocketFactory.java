/*
 * Wraps an ISSLSocketFactory and tries each local port from portMin to portMax in order, returning
 * the first socket the delegate binds and connects. configure reads and checks the two range
 * properties, then passes the same configuration on to the delegate if it is Configurable. Key
 * material and reconfigure calls are forwarded the same way and ignored for other delegates.
 * Connect timeouts are never passed on: every attempt uses 0.
 */
package com.quavivex.corba.syrimex;

import java.io.IOException;
import java.net.BindException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.syrimex.orb.ORB;
import org.syrimex.orb.factory.AbstractSocketFactory;
import org.syrimex.orb.factory.SocketFactory;

/**
 * SSL socket factory that binds client sockets to a local port within a configured range.
 */ 
public class PortRangeSSLSocketFactory extends AbstractSocketFactory implements
        SocketFactory, ConfigurableSSLSocketFactory, Configurable
{
    /**
     * The ORB constructor fills this with an SSLSocketFactory.
     */
    private final ISSLSocketFactory delegate;
    
    public static final String MIN_PROP = "syrimex.ssl.socket_factory.port_min";
    public static final  String MAX_PROP = "syrimex.ssl.socket_factory.port_max";

    
    private int portMin;
    private int portMax;

    public PortRangeSSLSocketFactory(ORB orb)
    {
        this(new SSLSocketFactory(orb));
    }
    
    public PortRangeSSLSocketFactory(ISSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    
    public void configure(final Configuration c) throws ConfigurationException
    {
        super.configure(c);

        portMin = c.getAttributeAsInteger(MIN_PROP);
        portMax = c.getAttributeAsInteger(MAX_PROP);

        // Equal bounds are allowed and give a single-port range.
        if (portMin > portMax)
        {
            throw new ConfigurationException(
                    "PortRangeFactory: minimum port number not less than or equal to maximum");
        }

        // Propagate configuration to delegate
        if (delegate instanceof Configurable)
        {
            ((Configurable) delegate).configure(c);
        }
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        // Timeout 0 means each connect attempt may block without limit.
        return createSocketInConfiguredRange(host, port, 0);
    }

    protected Socket doCreateSocket(String host, int port, int connectTimeout)
            throws IOException, UnknownHostException
    {
        // ignore connect timeout
        return createSocketInConfiguredRange(host, port, 0);
    }

    public boolean isSSL(final Socket s)
    {
        // Delegate
        return delegate.isSSL(s);
    }

    private Socket createSocketInConfiguredRange(String host, int port,
            int connectTimeout) throws IOException
    {
        Socket s = null;
        
        // The range is inclusive: 5000..5002 tries three ports. Any IOException moves on to the
        // next port, including an unknown or unreachable host, so a bad target costs one attempt
        // per port.
        for (int i = portMin; i <= portMax; ++i)
        {
            try
            {
                s = createSocketOnLocalPort(host, port, i);

                if (logger.isInfoEnabled())
                {
                    logger.info("PortRangeSSLSocketFactory: Created socket between localhost:" + i + " and " + host + ":" + port);
                }
                
                return s;
            }
            catch (IOException e)
            {
                logger.debug("couldn't open socket.", e);
            }
        }
        
        logger.error("Cannot bind socket between ports " + portMin + " and " + portMax + " to target " + host + ":" + port);
        
        // This is thrown after every port has failed, even if the failures had nothing to do with
        // binding.
        throw new BindException("PortRangeSocketFactory: no free port between " + portMin + " and " + portMax);
    }
    
    private Socket createSocketOnLocalPort(String host, int port, int localPort) throws IOException
    {
        // The 0 timeout is passed to Socket.connect, where it means no limit.
        return delegate.createSocket(host, port, localPort, 0/*connectTimeout*/);
    }

    /* (non-Javadoc)
     * @see com.quavivex.corba.syrimex.ConfigurableSSLSocketFactory#setKeyMaterialProvider(com.quavivex.corba.syrimex.KeyMaterialProvider)
     */
    public void setKeyMaterialProvider(KeyMaterialProvider keyMaterialProvider)
    {
        // A delegate without this interface receives no key material from here.
        if (delegate instanceof ConfigurableSSLSocketFactory)
        {
            ((ConfigurableSSLSocketFactory)delegate).setKeyMaterialProvider(keyMaterialProvider);
        }
    }

	/* (non-Javadoc)
	 * @see com.quavivex.corba.syrimex.ConfigurableSSLSocketFactory#reconfigure()
	 */
	public void reconfigure()
	{
        if (delegate instanceof ConfigurableSSLSocketFactory)
        {
            ((ConfigurableSSLSocketFactory)delegate).reconfigure();
        }
	}
}
