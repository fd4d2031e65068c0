package com.quavivex.corba.security;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.LocalObject;

/**
 * ThreadCredentialsCurrent implementation.
 * 
 * Credentials are kept per thread.
 */
public class ThreadCredentialsCurrent extends LocalObject implements CredentialsCurrent {

        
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
}
