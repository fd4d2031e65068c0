package com.quavivex.policy.model;

/**
 * A user's password: ":" + the plain password, or "sha1:" + the Base64 of its SHA-1 digest.
 */
public class PasswordPolicy {
    private String password;

    /**
     * Stored as given; a string with neither prefix is not rejected here.
     */
    public PasswordPolicy(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
