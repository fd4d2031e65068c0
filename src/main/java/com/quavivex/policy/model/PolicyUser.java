package com.quavivex.policy.model;

import java.util.List;

/**
 * A user: its id ("user." + name) and its PasswordPolicy, IpAddressPolicy and
 * DistinguishedNamePolicy entries.
 */
public class PolicyUser {
    private String userId;
    private List policies;

    /**
     * The id keeps the "user." prefix that entity member lists use, while PolicyModel keys users
     * without it.
     */
    public PolicyUser(String userId, List policies) {
        this.userId = userId;
        this.policies = policies;
    }

    public String getUserId() {
        return userId;
    }

    public List getPolicies() {
        return policies;
    }
}
