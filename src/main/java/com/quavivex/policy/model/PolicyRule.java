package com.quavivex.policy.model;

import java.util.List;

/**
 * The entities allowed to call one operation (or attribute) of a target, in place of the
 * target's own entities.
 */
public class PolicyRule {
    private String name;
    private List entities;

    /**
     * The name is a bare operation or attribute; the tests show _get_ and _set_ calls following
     * it.
     */
    public PolicyRule(String name, List entities) {
        this.name = name;
        this.entities = entities;
    }

    public String getName() {
        return name;
    }

    public List getEntities() {
        return entities;
    }
}
