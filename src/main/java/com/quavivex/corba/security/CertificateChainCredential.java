package com.quavivex.corba.security;

import java.security.cert.X509Certificate;

/**
 * The certificate chain that an SSL client presented, its own certificate first.
 */
public class CertificateChainCredential {

    private final X509Certificate[] chain;

    public CertificateChainCredential(X509Certificate[] chain) {
        this.chain = chain;
    }

    /**
     * The held array itself is returned, not a copy.
     */
    public X509Certificate[] getCredential() {
        return chain;
    }

    public String toString() {
        // Needs a chain of at least one certificate.
        return "CertificateChainCredential >" + chain[0].getSubjectDN() + "<";
    }
}
