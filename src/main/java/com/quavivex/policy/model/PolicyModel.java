package com.quavivex.policy.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The access policy: users by bare name, entities (groups) by name and targets (resources) by
 * instance id or interface repository id.
 */
public class PolicyModel {
    private Map users;
    private Map entities;
    private Map resources;

    /**
     * @param users bare user name to PolicyUser
     * @param entities entity name to PolicyEntity
     * @param resources target id to AuthLevelPolicy
     */
    public PolicyModel(Map users, Map entities, Map resources) {
        // The maps are kept, not copied, so later changes to them show through.
        this.users = users;
        this.entities = entities;
        this.resources = resources;
    }

    /** The AuthLevelPolicy of every target. */
    public List getResources() {
        // A new list on each call, so callers may change it without touching the map.
        return new ArrayList(resources.values());
    }

    /** The entity of that name, or null. */
    public PolicyEntity getEntity(String name) {
        return (PolicyEntity) entities.get(name);
    }

    public List getUsers() {
        return new ArrayList(users.values());
    }

    /** The user of that bare name (without "user."), or null. */
    public PolicyUser getUser(String name) {
        // Keys are bare names, so "user.alice" finds nothing; strip the prefix first.
        return (PolicyUser) users.get(name);
    }

    public boolean isKnownUser(String name) {
        return users.containsKey(name);
    }

    public boolean hasTarget(String target) {
        return resources.containsKey(target);
    }

    /** The target's level as required authentication level, or null for an unknown target. */
    public AuthenticationRequirement getAuthenticationRequirement(String target) {
        AuthLevelPolicy resource = (AuthLevelPolicy) resources.get(target);
        // A fresh requirement on each call; an unknown target gives null, never level zero.
        return (resource == null) ? null : new AuthenticationRequirement(resource.getLevel());
    }
}
