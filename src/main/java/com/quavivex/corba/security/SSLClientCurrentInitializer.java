/*
 * Registers a new SSLClientCurrentImpl, built from config, as the SSLClientCurrent initial
 * reference during ORB pre-initialization.
 */
package com.quavivex.corba.security;

public class SSLClientCurrentInitializer extends org.syrimex.orb.AbstractORBInitializer {

    public void doPreInit(org.omg.PortableInterceptor.ORBInitInfo info) throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
    {
        info.register_initial_reference("SSLClientCurrent", new SSLClientCurrentImpl(config));
    }
}
