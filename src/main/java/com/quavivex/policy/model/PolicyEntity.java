package com.quavivex.policy.model;

import java.util.List;

/**
 * A group whose members are user ids, role ids or names of other entities.
 */
public class PolicyEntity {
    private List members;

    /**
     * Members may lead back to this entity through others, so cycles can occur; the list is kept,
     * not copied.
     */
    public PolicyEntity(List members) {
        this.members = members;
    }

    public List getMembers() {
        return members;
    }
}
