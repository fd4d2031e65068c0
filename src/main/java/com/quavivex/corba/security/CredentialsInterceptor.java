/*
 * Gathers the credentials of each incoming request into the per-thread ThreadCredentialsCurrent
 * while service contexts are received, and clears them and the principal at each of the three send
 * points, so the per-thread list is empty before the thread serves another request. Loopback
 * requests get the local host address, plain IIOP requests the remote socket address, and SSL
 * requests with a peer certificate chain get address and chain credentials plus a
 * CertificateChainPrincipal passed to the principal sink. Those three values are cached per
 * SSLSession in a bounded LRU map, so later requests on a session skip parsing the certificates.
 * SSL clients without a certificate get only their address and are not cached.
 */
package com.quavivex.corba.security;

import com.quavivex.util.BoundedLruMap;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;
import org.syrimex.orb.dsi.ServerRequest;
import org.syrimex.orb.giop.GIOPConnection;
import org.syrimex.orb.iiop.IIOPLoopbackConnection;
import org.syrimex.orb.iiop.ServerIIOPConnection;
import org.syrimex.orb.portableInterceptor.ServerRequestInfoImpl;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Collects the credentials of incoming requests (client address and, for SSL,
 * the peer certificate chain) and caches them per SSL session.
 */
public class CredentialsInterceptor extends LocalObject implements ServerRequestInterceptor {

    public static final String INTERCEPTOR_NAME = "ServerCredentialsInvocationInterceptor";

    /**
     * Holds the three values built for one SSL session, reused on every later request of that
     * session.
     */
    private class SessionCacheEntry {
        public InetAddressCredential addressCredential;
        public CertificateChainCredential chainCredential;
        public Principal principal;
    }
   
    private String name;
    private ThreadCredentialsCurrent credentialsCurrent;
    private Map sessionCache;
    private Logger logger;
    private PrincipalSink principalSink;
    private CertificateFactory certificateFactory;
    private InetAddress localAddress;

    public CredentialsInterceptor(ThreadCredentialsCurrent credentialsCurrent, PrincipalSink principalSink, String name, Configuration config) {
        this.credentialsCurrent = credentialsCurrent;
        this.principalSink = principalSink;
        this.name = name;
        this.logger = config.getNamedLogger("quavivex.sec.creds");
        // Default capacity 25. Each call is synchronized, but get and put are separate, so two
        // concurrent misses on one session both build an entry and the later put wins.
        this.sessionCache = Collections.synchronizedMap(new BoundedLruMap(config.getAttributeAsInteger("quavivex.sec.ssl_session_cache_size", 25)));
        try {
            // Resolved once for loopback requests; failure aborts construction.
            this.localAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        try {
            // Used to re-parse the peer certificates into X509Certificate objects; without it the
            // interceptor cannot be built.
            this.certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("Could not retrieve an X.509 certificate factory!", ex);
            }
            throw new INITIALIZE("Could not retrieve an X.509 certificate factory!" + ex);
        }
    }

    public String name() {
        return name;
    }


    public void destroy() {
        // do nothing
    }


    public void receive_request(ServerRequestInfo info) throws ForwardRequest {
        // do nothing
    }


    public void receive_request_service_contexts(ServerRequestInfo info) throws ForwardRequest {
        ServerRequest request = ((ServerRequestInfoImpl) info).request;
        // With no request nothing is added, so the access check sees an empty credential list.
        if (request == null) {
            return;
        }
        GIOPConnection con = request.getConnection();
        if (con == null) {
            if (logger.isErrorEnabled()) {
                logger.error("target has no connection!");
            }
            return;
        }
        if (con.getTransport() instanceof IIOPLoopbackConnection) {
            logger.debug("request from loopback connection");
            // A loopback request has no socket, so the local host address stands for the client.
            credentialsCurrent.addCredential(new InetAddressCredential(localAddress));
            return;
        }
        
        
        // Assumes every non-loopback transport is a ServerIIOPConnection.
        ServerIIOPConnection sc = (ServerIIOPConnection) con.getTransport();
        InetAddress remoteAddress = sc.getSocket().getInetAddress();
        if ( logger.isDebugEnabled()) {
        	logger.debug("Request from IP " + remoteAddress);
        }

        if (!con.isSSL()) {
            logger.debug("non SSL");
            // Without SSL the client address is the only credential.
            credentialsCurrent.addCredential(new InetAddressCredential(remoteAddress));
            return;
        }
        // SSL
        SSLSession session = ((SSLSocket) sc.getSocket()).getSession();
        X509Certificate[] certChain = null;
        // The cache is keyed by the SSLSession object, so only requests on that same session hit.
        SessionCacheEntry entry = (SessionCacheEntry) sessionCache.get(session);
        if (entry != null) {
            // On a hit the address is the one recorded for the session's first request.
            credentialsCurrent.addCredential(entry.addressCredential);
            credentialsCurrent.addCredential(entry.chainCredential);
            principalSink.setPrincipal(entry.principal);
            logger.debug("Reusing SSL session credentials.");
            return;
        }
        logger.debug("No SSL session credentials in cache.");
        try {
            // getPeerCertificates throws SSLPeerUnverifiedException when the client was not
            // authenticated. Each certificate is re-encoded and parsed in place, so index 0 stays
            // the peer's own certificate.
            java.security.cert.Certificate[] certs = session.getPeerCertificates();
            certChain = new X509Certificate[certs.length];
            for (int i = certs.length - 1; i >= 0; --i)
				certChain[i] = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certs[i].getEncoded()));
        } catch (SSLPeerUnverifiedException e) {
            // no certificate from the client: certChain stays null, so its address is used below
        } catch (Exception e) {
            // On any other failure no credential at all is added for this request.
            logger.warn("Caught exception in ServerInvocationInterceptor", e);
            return;
        }
        // Address-only SSL clients are not cached, so the session is queried again on each
        // request.
        if (certChain == null || certChain.length == 0) {
            credentialsCurrent.addCredential(new InetAddressCredential(remoteAddress));
            if (logger.isInfoEnabled()) {
                logger.info("Client sent no certificate chain!");
            }
            return;
        }
        entry = new SessionCacheEntry();
        entry.addressCredential = new InetAddressCredential(remoteAddress);
        credentialsCurrent.addCredential(entry.addressCredential);

        entry.chainCredential = new CertificateChainCredential(certChain);
        credentialsCurrent.addCredential(entry.chainCredential);

        entry.principal = new CertificateChainPrincipal(certChain);
       	principalSink.setPrincipal(entry.principal);

        // The entry is cached only after all three values were built and handed out.
        sessionCache.put(session, entry);
    }


    public void send_exception(ServerRequestInfo info) throws ForwardRequest {
        // Each of the three send points resets the principal and credentials, whatever way the
        // request ended.
        principalSink.setPrincipal(null);
        credentialsCurrent.clearCredentials();
    }


    public void send_other(ServerRequestInfo info) throws ForwardRequest {
        principalSink.setPrincipal(null);
        credentialsCurrent.clearCredentials();
    }


    public void send_reply(ServerRequestInfo info) {
        principalSink.setPrincipal(null);
        credentialsCurrent.clearCredentials();
    }
}
