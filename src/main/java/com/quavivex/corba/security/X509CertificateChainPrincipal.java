package com.quavivex.corba.security;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * A principal identified by an X.509 certificate chain, from its own certificate to the root CA.
 */
public interface X509CertificateChainPrincipal extends Principal {

    /**
     * Index 0 is the principal's own certificate; the last one is the root CA.
     */
    X509Certificate[] getCertificateChain();
}
