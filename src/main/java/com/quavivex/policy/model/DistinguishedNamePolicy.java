/*
 * Holds a user's certificate subject as an X500Name, set in the constructor and afterwards only
 * read through the getter.
 */
package com.quavivex.policy.model;

import com.quavivex.corba.security.util.X500Name;

/**
 * The certificate subject of a user.
 */
public class DistinguishedNamePolicy {
    private X500Name distinguishedName;

    public DistinguishedNamePolicy(X500Name distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public X500Name getDistinguishedName() {
        return distinguishedName;
    }
}
