package com.quavivex.corba.security;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.omg.CORBA.NO_IMPLEMENT;

/**
 * Implementation of the X.509 certificate chain Principal.
 */
public class CertificateChainPrincipal implements X509CertificateChainPrincipal {

    private X509Certificate[] certificateChain = null;
    private Principal subjectPrincipal = null;
    
    
    /**
     * Creates a new X509CCP object with the given value.
     * 
     * @param chain an array of certificates from start cert to root CA cert.
     */
    
    public CertificateChainPrincipal(X509Certificate[] chain) {
        // The subject is taken from element 0, so a chain needs at least one certificate.
        if(chain == null || chain.length == 0) {
            throw new IllegalArgumentException("\"chain\" argument must not be null or empty");
        }
        // The array is kept as passed; getCertificateChain() returns this same array.
        this.certificateChain = chain;
        subjectPrincipal = this.certificateChain[0].getSubjectDN();
    }
    
    
    /**
     * Gets the X.509 certificate chain.
     * 
     * @return the X.509 certificate chain
     */
    
    public X509Certificate[] getCertificateChain() {
        return this.certificateChain;
    }


    public boolean equals(Object obj) {
        boolean result = false;
        if(obj instanceof CertificateChainPrincipal) {
            CertificateChainPrincipal tmp = (CertificateChainPrincipal) obj; 
            // Chains are equal only if they hold equal certificates in the same order.
            result = Arrays.equals(this.certificateChain,tmp.certificateChain);
        }
        return result;
    }


    public int hashCode() {
        throw new NO_IMPLEMENT("X509CertificateChainPrincipal.hashCode() is not implemented");
    }


    public String getName() {
        return subjectPrincipal.getName();
    }


    public String toString() {
        return this.subjectPrincipal.toString();
    }
}
