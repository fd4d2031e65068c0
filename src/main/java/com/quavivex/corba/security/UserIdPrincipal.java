package com.quavivex.corba.security;

import java.security.Principal;

/**
 * Implementation of a username Principal.
 */
public class UserIdPrincipal implements Principal {

    private String userId = null;

    
    /**
     * Creates a new UserIdPrincipal object with the given value.
     * 
     * @param uid the user name
     */
    
    public UserIdPrincipal(String uid) {
        // Rejecting null lets equals and hashCode use userId without checks. Equal ids always give
        // equal hashes.
        if(uid == null) {
            throw new IllegalArgumentException("\"userId\" argument must not be null");
        }
        this.userId = uid;
    }


    public boolean equals(Object obj) {
        return (obj instanceof UserIdPrincipal) && (this.userId.equals(((UserIdPrincipal) obj).userId));
    }


    public int hashCode() {
        return this.userId.hashCode();
    }


    public String getName() {
        return this.userId;
    }


    public String toString() {
        return "UserIdPrincipal >" + this.userId + "<";
    }
}
