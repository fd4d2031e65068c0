/*
 * Creates SSL server sockets from the keystore of the "SSLServerCurrent" KeyMaterialProvider.
 * configure reads hex option bits and cipher suites, adds a JSSE provider, and resolves that
 * provider. The TLS server factory is built lazily under the object lock, and each new server
 * socket is set to want or need client authentication and limited to the configured suites.
 * reconfigure rebuilds at once. Every build after the first asks the ORB's basic adapter to renew
 * its existing SSL server sockets.
 */
package com.quavivex.corba.syrimex;

import com.quavivex.corba.security.PrincipalSink;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.syrimex.orb.ORB;
import org.syrimex.orb.factory.ServerSocketFactory;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.INITIALIZE;

/**
 * Creates SSL server sockets using the key material of the "SSLServerCurrent"
 * KeyMaterialProvider, optionally requesting or requiring client authentication.
 */
public class SSLServerSocketFactory implements ServerSocketFactory,
    ConfigurableSSLSocketFactory, Configurable
{
    private javax.net.ServerSocketFactory factory;
    /**
     * After configure, at most one of this and supportClientAuth is true, because the required bit
     * wins and clears the supported one.
     */
    private boolean requireMutualAuth;
    private boolean supportClientAuth;
    private String[] cipherSuites;
    private Logger logger;
    private ORB orb;
    /**
     * This stays false until the first build, so the first build does not trigger a renew of the
     * server sockets.
     */
    private boolean initialized;

    private KeyMaterialProvider keyMaterialProvider;

    public SSLServerSocketFactory(final ORB orb)
    {
        this.orb = orb;
    }

    @SuppressWarnings("unchecked")
    public void configure(final Configuration configuration)
        throws ConfigurationException
    {
        org.syrimex.config.Configuration c = (org.syrimex.config.Configuration) configuration;

        logger = c.getNamedLogger("quavivex.sec.jsse");

        // Security.addProvider returns -1 and adds nothing if a provider with the same name is
        // already installed, so repeated configure calls leave one copy.
        Security.addProvider(new Provider());
        {
            // supported options (hex): client authentication is requested
            int supportedConnectionOptions = Short.parseShort(configuration
                .getAttribute("syrimex.security.ssl.server.supported_options"), 16);
            // Only bit 0x40 is checked, so "40" requests client authentication and "20" does not.
            if ((supportedConnectionOptions & 0x40) != 0)
            {
                logger.info("Will create SSL sockets that request client authentication");
                supportClientAuth = true;
            }

            // required options (hex): client authentication is required
            int requiredConnectionOptions = Short.parseShort(configuration
                .getAttribute("syrimex.security.ssl.server.required_options"), 16);
            if ((requiredConnectionOptions & 0x40) != 0)
            {
                requireMutualAuth = true;
                // With both options set to "40", the socket needs client authentication rather
                // than only wanting it.
                supportClientAuth = false;
                logger.info("Will create SSL sockets that require client authentication");
            }
        }

        List<String> l = c.getAttributeList("syrimex.security.ssl.server.cipher_suites");

        cipherSuites = l.toArray(new String[l.size()]);
        if ((logger.isDebugEnabled()) && (!l.isEmpty()))
        {
            logger.debug("Using Cipher Suites: " + l);
        }

        try {
		// A failed lookup or cast is logged and raised as a RuntimeException rather than a
		// ConfigurationException.
		setKeyMaterialProvider((PrincipalSink)orb.resolve_initial_references("SSLServerCurrent"));
	} catch (Exception e) {
		logger.fatalError("Failed to resolve \"SSLServerCurrent\"", e);
		throw new RuntimeException("Failed to resolve \"SSLServerCurrent\" " + e);
	}
    }

    public void setKeyMaterialProvider(KeyMaterialProvider keyMaterialProvider)
    {
        this.keyMaterialProvider = keyMaterialProvider;
        keyMaterialProvider.connectTo(this);
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        SSLServerSocket socket = (SSLServerSocket) getSocketFactory().createServerSocket(port);
        initSocket(socket);
        return socket;
    }

    private void initSocket(SSLServerSocket socket)
    {
        // At most one of want and need is set. When neither flag is set, the socket's own defaults
        // stay in place.
        if (supportClientAuth)
        {
            socket.setWantClientAuth(supportClientAuth);
        }
        else if (requireMutualAuth)
        {
            socket.setNeedClientAuth(requireMutualAuth);
        }

        // The array is null only if configure has not run. An empty array keeps the JSSE default
        // suites.
        if ((cipherSuites != null) && (cipherSuites.length > 0))
        {
            socket.setEnabledCipherSuites(cipherSuites);
        }
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        SSLServerSocket socket = (SSLServerSocket) getSocketFactory().createServerSocket(port, backlog);
        initSocket(socket);
        return socket;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
            throws IOException
    {
        SSLServerSocket socket = (SSLServerSocket) getSocketFactory().createServerSocket(port, backlog,
                                                                                         bindAddress);
        initSocket(socket);
        return socket;
    }

    public boolean isSSL(final ServerSocket s)
    {
        return (s instanceof SSLServerSocket);
    }

    public void switchToClientMode(final Socket s)
    {
        // nothing to do
    }

    /**
     * reconfigure holds the same lock, so socket creation never sees a half-rebuilt factory.
     */
    private synchronized javax.net.ServerSocketFactory getSocketFactory()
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
            KeyStore ks = keyMaterialProvider.getKeyStore();
            char[] password = keyMaterialProvider.getKeyPassPhrase();
            X509Certificate[] certs = keyMaterialProvider.getTrustees();
            TrustManager[] trustManagers = keyMaterialProvider.getTrustManagers();

            // Unlike the client side, a keystore is always required, because the server has to
            // present its own key. The exception is wrapped as INITIALIZE below.
            if (ks == null)
            {
                throw new BAD_INV_ORDER("The SSLServerSocketFactory hasn't been initialized with a KeyStore");
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, password);

            // Trust managers are built only when client auth is wanted or needed; otherwise null
            // leaves the context default. PTrustManager gets requireMutualAuth, so if client auth
            // is only wanted, unmatched client chains are accepted.
            if (trustManagers == null)
            {
                // trust managers are only needed for client or mutual authentication
                if (requireMutualAuth || supportClientAuth)
                {
                    if (certs != null)
                    {
                        trustManagers = new X509TrustManager[] { new PTrustManager(requireMutualAuth, certs,
                                orb.getConfiguration()) };
                    }
                    else
                    {
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                        tmf.init(ks);
                        trustManagers = tmf.getTrustManagers();
                    }
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), trustManagers, keyMaterialProvider.getSecureRandom());
            factory = context.getServerSocketFactory();
            // on re-initialisation, renew the existing SSL server sockets
            if (initialized && (this.orb.getBasicAdapter() != null))
            {
                this.orb.getBasicAdapter().renewSSLServerSockets();
            }
            initialized = true;

            // The provider is notified only after the build and any renew have succeeded.
            keyMaterialProvider.setInitialConfigurationDone();
        }
        catch (Exception e)
        {
            logger.error("Failed to create SSLServerSocketFactory from KeyStore", e);
            // If the context build fails, factory stays null and the next server socket request
            // tries the build again.
            throw new INITIALIZE("Failed to create SSLServerSocketFactory from KeyStore: " + e);
        }
    }

    public synchronized void reconfigure()
    {
        // Clearing the factory and rebuilding under one lock means build errors reach the caller
        // of reconfigure as INITIALIZE.
        this.factory = null;
        initialize();
    }

}
