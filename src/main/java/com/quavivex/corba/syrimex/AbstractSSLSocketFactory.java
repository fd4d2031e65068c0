/*
 * Builds a TLS client socket factory from the material of a KeyMaterialProvider, caches it, and
 * uses it to create SSL sockets bound to a chosen local port. configure reads the cipher suites
 * and hex option bits from the ORB configuration, then resolves "SSLClientCurrent" as the
 * provider. The JSSE factory is built on the first socket request, under the object lock.
 * reconfigure clears it so the next socket is built from the provider's current material.
 * configure must run before createSocket, because the cipher suite array and the provider are only
 * set there.
 */
package com.quavivex.corba.syrimex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.syrimex.orb.ORB;
import org.syrimex.orb.factory.AbstractSocketFactory;
import org.syrimex.orb.listener.SSLListenerUtil;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.TIMEOUT;

/**
 * Common base class for SSL socket factories.
 */
public abstract class AbstractSSLSocketFactory extends AbstractSocketFactory implements
        ConfigurableSSLSocketFactory, ISSLSocketFactory, Configurable
{

    protected final ORB orb;
    private String[] cipherSuites;
    protected KeyMaterialProvider keyMaterialProvider;
    private boolean requireTrustInServer;
    private boolean supportClientAuth;
    private SocketFactory factory;

    public AbstractSSLSocketFactory(ORB orb)
    {
        this.orb = orb;
    }

    protected String getLoggerName()
    {
        return "quavivex.sec.jsse";
    }

    @SuppressWarnings("unchecked")
	public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);
        org.syrimex.config.Configuration jConfig = (org.syrimex.config.Configuration) configuration;
        List<String> l = jConfig.getAttributeList("syrimex.security.ssl.client.cipher_suites");
        // An empty list leaves the cipher suites at their JSSE defaults, because createSocket only
        // overrides them when the array is non-empty.
        cipherSuites = l.toArray(new String[l.size()]);

        // Client side: whether trust in the server is required (hex option bits)
        int requiredConnectionOptions = Short.parseShort(
                jConfig.getAttribute("syrimex.security.ssl.client.required_options", "20"), 16);
        // The value is parsed as a hex short, so anything above 7fff throws NumberFormatException.
        // The default "20" sets bit 0x20, so trust in the server is required unless configured
        // otherwise.
        this.requireTrustInServer = (requiredConnectionOptions & 0x20) != 0;

        // Client side: whether authentication of the local client to the remote server is supported
        int supportedConnectionOptions = Short.parseShort(
                jConfig.getAttribute("syrimex.security.ssl.client.supported_options", "20"), 16);
        // With the default "20", bit 0x40 is clear and client authentication stays off. A value of
        // "60" has both 0x20 and 0x40 set and turns it on.
        supportClientAuth = (supportedConnectionOptions & 0x40) != 0;

        logger.debug("require trust in server: " + requireTrustInServer);
        logger.debug("support client auth: " + supportClientAuth);

        try {
		// Every failure here, including a failed cast to KeyMaterialProvider, is reported as a
		// ConfigurationException.
		setKeyMaterialProvider((KeyMaterialProvider)orb.resolve_initial_references("SSLClientCurrent"));
	} catch (Exception e) {
		throw new ConfigurationException("Failed to resolve \"SSLClientCurrent\"",
				configuration, e);
	}
    }

    public final void setKeyMaterialProvider(KeyMaterialProvider keyMaterialProvider)
    {
        this.keyMaterialProvider = keyMaterialProvider;
        // The field is stored before connectTo, so the provider can already reach a fully wired
        // factory when it is called back.
        keyMaterialProvider.connectTo(this);
    }

    /**
     * reconfigure holds the same lock, so a build in progress cannot be cleared halfway.
     * Concurrent first callers trigger only one build.
     */
    private synchronized SocketFactory getSocketFactory()
    {
        if (factory == null)
        {
            initialize();
        }

        return factory;
    }

    private void initialize()
    {
        try
        {
            // This stays null unless client auth is supported, in which case SSLContext.init picks
            // its default key managers and no client key comes from the provider.
            KeyManager[] km = null;

            KeyStore ks = keyMaterialProvider.getKeyStore();

            char[] password = keyMaterialProvider.getKeyPassPhrase();
            X509Certificate[] certs = keyMaterialProvider.getTrustees();
            TrustManager[] trustManagers = keyMaterialProvider.getTrustManagers();

            if (supportClientAuth)
            {
                if (ks == null)
                {
                    // This exception is caught below and rethrown as INITIALIZE.
                    throw new BAD_PARAM("EstablishTrustInClient is supported, but no keystore has been set");
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, password);
                km = kmf.getKeyManagers();
            }

            // Trust sources are tried in this order: the provider's own trust managers, then a
            // PTrustManager over its trustees, then a SunX509 factory over the keystore. If none
            // is available, null is left for the context's default.
            if (trustManagers == null)
            {
                if (certs != null)
                {
                    trustManagers = new X509TrustManager[] { new PTrustManager(requireTrustInServer, certs,
                            orb.getConfiguration()) };
                }
                else if (ks != null)
                {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                    tmf.init(ks);
                    trustManagers = tmf.getTrustManagers();
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            // The provider may return null, and SSLContext then uses its default random source.
            context.init(km, trustManagers, keyMaterialProvider.getSecureRandom());
            factory = context.getSocketFactory();

            // The provider is told that configuration is done only after the factory has been
            // built.
            keyMaterialProvider.setInitialConfigurationDone();
        }
        catch (Exception e)
        {
            logger.error("Failed to create SSLSocketFactory from KeyStore", e);
            // Any failure leaves factory null, so the next getSocketFactory call tries the build
            // again.
            throw new INITIALIZE("Failed to create SSLSocketFactory from KeyStore: " + e);
        }
    }

    /**
     * Discards the current JSSE socket factory so that it is re-created from the
     * KeyMaterialProvider on the next socket creation.
     */
    public synchronized final void reconfigure()
    {
        // This takes the same lock as getSocketFactory, so a rebuild in progress finishes before
        // the factory is cleared.
        factory = null;
    }

    /**
     * Creates an SSL socket bound to the given local port and connected to the given
     * host and port within the given timeout.
     */
    public final Socket createSocket(String host, int port, int localPort, int connectTimeout)
            throws UnknownHostException, IOException
    {
        // create an unconnected socket
        final SSLSocket socket = (SSLSocket) getSocketFactory().createSocket();
        // The socket is created unconnected so it can be bound first. A null address binds the
        // wildcard address, and localPort 0 lets the system choose the port.
        socket.bind(new InetSocketAddress((InetAddress) null, localPort));
        try
        {
            // A connectTimeout of 0 waits without limit. Only a timeout becomes CORBA TIMEOUT;
            // other IOExceptions propagate unchanged.
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
        }
        catch (SocketTimeoutException e)
        {
            throw new TIMEOUT();
        }

        // restrict to the configured cipher suites, if any
        if (cipherSuites.length > 0)
        {
            socket.setEnabledCipherSuites(cipherSuites);
        }

        // Every socket returned is registered with the ORB's SSL listeners.
        SSLListenerUtil.addListener(orb, socket);

        return socket;
    }

    public final boolean isSSL(final Socket s)
    {
        return (s instanceof SSLSocket);
    }
}
