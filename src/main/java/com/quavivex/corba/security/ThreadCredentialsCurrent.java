package com.quavivex.corba.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.LocalObject;

/**
 * ThreadCredentialsCurrent implementation.
 * 
 * Credentials are kept per thread.
 */
public class ThreadCredentialsCurrent extends LocalObject implements CredentialsCurrent {

        
    /**
     * Each thread lazily gets its own list on first access.
     */
    private ThreadLocal credentialsStore = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };
 
 
    /**
     * Return the received credentials assigned to the current request.
     * The returned list is the list stored for the current thread.
     * 
     * @return a list containing the received credentials.
     */
    
    public List getReceivedCredentials() {
        // Returns the live list, not a copy. addCredential and clearCredentials change what
        // earlier callers hold.
        return (List) credentialsStore.get();
    }
    
    
    /**
     * Adds the supplied credential to the current set of credentials.
     * 
     * @param credential the credential to be added.
     */
    
    public void addCredential(Object credential) {
        ((List) credentialsStore.get()).add(credential);
    }

    
    /**
     * Clears the credentials list of the current request.
     */
    
    public void clearCredentials() {
        ((List) credentialsStore.get()).clear();
    }

    /**
     * The principals of the current request's credentials: a UserIdPrincipal for a username or
     * a named asserted identity, a CertificateChainPrincipal for a certificate chain.
     */
    public Principal[] getPrincipals() {
        // Address credentials yield no principal, and an asserted identity with a null value is
        // skipped.
        List principals = new ArrayList();
        List credentials = getReceivedCredentials();
        for (int i = 0; i < credentials.size(); i++) {
            Object credential = credentials.get(i);
            if (credential instanceof UsernamePasswordCredential) {
                principals.add(new UserIdPrincipal(((UsernamePasswordCredential) credential).getUsername()));
            } else if (credential instanceof AssertedIdentityCredential
                    && ((AssertedIdentityCredential) credential).getCredential() != null) {
                principals.add(new UserIdPrincipal(((AssertedIdentityCredential) credential).getCredential()));
            } else if (credential instanceof CertificateChainCredential) {
                principals.add(new CertificateChainPrincipal(((CertificateChainCredential) credential).getCredential()));
            }
        }
        return (Principal[]) principals.toArray(new Principal[principals.size()]);
    }

    /**
     * The last principal of the current request (an asserted identity over a username over a
     * certificate chain, in the order they are received), or null when there is none.
     */
    public Principal getPrincipal() {
        Principal[] principals = getPrincipals();
        // For the SSL case [address, certificate chain], this returns the chain principal. An
        // empty or address-only list gives null.
        return principals.length == 0 ? null : principals[principals.length - 1];
    }
}
