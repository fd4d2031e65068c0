package com.quavivex.corba.security;

/**
 * An identity asserted through CSIv2; the name is null for the anonymous identity.
 */
public class AssertedIdentityCredential {

    private final String name;

    public AssertedIdentityCredential(String name) {
        this.name = name;
    }

    /**
     * Null for the anonymous identity, as the class states.
     */
    public String getCredential() {
        return name;
    }

    public String toString() {
        return "AssertedIdentityCredential >" + name + "<";
    }
}
