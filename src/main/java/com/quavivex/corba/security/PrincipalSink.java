package com.quavivex.corba.security;

import java.security.Principal;

import org.omg.CORBA.BAD_INV_ORDER;

/**
 * Server side SSL current: holds the key material of the SSL server socket factory and is told
 * the client principal of the request being served on the current thread.
 */
public class PrincipalSink extends SSLClientCurrentImpl implements SSLServerCurrent {

    /**
     * Per thread, so requests served at the same time on different threads each see their own
     * principal.
     */
    private final ThreadLocal clientPrincipal = new ThreadLocal();

    public PrincipalSink(org.syrimex.config.Configuration config) {
        super(config);
    }

    /**
     * Sets the client principal of the current request; null once the reply is sent.
     */
    public void setPrincipal(Principal principal) {
        // Clearing with null after the reply keeps a reused thread from showing the last caller to
        // the next request.
        clientPrincipal.set(principal);
    }

    public Principal getClientPrincipal() {
        return (Principal) clientPrincipal.get();
    }

    public synchronized void setKeyStorePlugin(KeyStorePlugin plugin) {
        // Refused once the factory has been created from the key material, because a plugin set
        // later would never be read.
        if (initialConfigurationDone)
            throw new BAD_INV_ORDER("The SSL server socket factory has already been configured, so setting the KeyStorePlugin at this time doesn't have any effect");
        super.setKeyStorePlugin(plugin);
    }
}
