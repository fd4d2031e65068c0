package com.quavivex.policy.model;

/**
 * The authentication level a target requires; credentials of a lower level are not used.
 */
public class AuthenticationRequirement {
    /**
     * Any int is stored; no range is checked here.
     */
    private int requiredLevel;

    public AuthenticationRequirement(int requiredLevel) {
        this.requiredLevel = requiredLevel;
    }

    public int getRequiredLevel() {
        return requiredLevel;
    }
}
