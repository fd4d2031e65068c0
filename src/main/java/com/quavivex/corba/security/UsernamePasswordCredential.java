/*
 * Holds the user name and password carried by a GSSUP token, keeping both exactly as passed to the
 * constructor.
 */
package com.quavivex.corba.security;

/**
 * A CSIv2 (GSSUP) username and password.
 */
public class UsernamePasswordCredential {

    private final String username;
    private final String password;

    public UsernamePasswordCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Only the user name is printed, so the password stays out of any string form of the
     * credential.
     */
    public String toString() {
        return "UsernamePasswordCredential >" + username + "<";
    }
}
