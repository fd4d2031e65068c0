package com.quavivex.corba.security;

import java.util.List;

/**  
 * The result of an authentication: the highest authentication level reached
 * and the list of authenticated IDs.
 */
public class AuthenticationResult {
    private int highestLevel;
    private List authenticatedIds;

    public AuthenticationResult(int highestLevel, List authenticatedIds) {
        this.highestLevel = highestLevel;
        // The list is stored as passed, not copied, so later changes to it show in getIds().
        this.authenticatedIds = authenticatedIds;
    }

    public List getIds() {
        return this.authenticatedIds;
    }

    public int getHighestLevel() {
        return this.highestLevel;
    }

    public String toString() {
        return "AuthenticationResult: (" + "highest ALA=" + highestLevel + ", authenticated ID's="
                + authenticatedIds + ")";
    }
}
