package com.quavivex.corba.security;

import java.security.Principal;
import java.util.List;

import org.omg.CORBA.Current;

/** Holds the credentials of an invocation.
 */
public interface CredentialsCurrent extends Current 
{
    /**
     * May hold several principals for one invocation; getPrincipal returns a single one.
     */
    Principal[] getPrincipals();
    Principal getPrincipal();

    /** The credentials received with the current request. */
    List getReceivedCredentials();
}
