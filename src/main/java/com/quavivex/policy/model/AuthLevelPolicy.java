package com.quavivex.policy.model;

import java.util.List;

/**
 * The policy of one target: its id, its type ("instance" or "interface"), the entities allowed
 * to call it, its per-operation rules and the lowest authentication level a caller must reach.
 */
public class AuthLevelPolicy {
    private String name;
    private String type;
    private List entities;
    private List rules;
    /**
     * Lowest level a caller must reach; the loader sets 0 when the file gives none.
     */
    private int level;

    public AuthLevelPolicy(String name, String type, List entities, List rules, int level) {
        this.name = name;
        this.type = type;
        // The lists are held as passed, not copied, so the caller and this policy share them.
        this.entities = entities;
        this.rules = rules;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List getEntities() {
        return entities;
    }

    /** The PolicyRule of each operation that has one. */
    public List getRules() {
        return rules;
    }

    public int getLevel() {
        return level;
    }
}
