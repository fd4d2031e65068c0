package com.quavivex.corba.security;

import java.security.Principal;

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
}
