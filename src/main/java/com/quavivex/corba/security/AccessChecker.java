package com.quavivex.corba.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;

import com.quavivex.policy.model.AuthLevelPolicy;
import com.quavivex.policy.model.PolicyEntity;
import com.quavivex.policy.model.PolicyModel;
import com.quavivex.policy.model.PolicyRule;

/** This class exposes a method for checking if a principal may use a CORBA resource. It is constructed with a policy
 * model, in which it will look for the actual policies needed.
 */
public class AccessChecker {
    private Logger logger;
    
    private PolicyModel policyModel;
    private Map resources;
    
    // Builds expanded resources and methods from the policy model, so that checks only need set lookups.
    public AccessChecker(PolicyModel policyModel, Configuration config) {
    	this.policyModel = policyModel;
        logger = config.getNamedLogger("quavivex.sec.access");
        resources = new HashMap();
        // Expand the entities of each resource and its methods up front
        List resList = policyModel.getResources();
        for ( int indRes = 0; indRes < resList.size(); indRes++ ) {
            AuthLevelPolicy authLevelPolicy = (AuthLevelPolicy) resList
                    .get(indRes);
            List rulesList = authLevelPolicy.getRules();
            Map  rules = new HashMap();
            for ( int indRules = 0; indRules < rulesList.size(); indRules++ ) {
                PolicyRule rule = (PolicyRule) rulesList.get(indRules);
                rules.put(rule.getName(), new ExpandedMethod(rule
                        .getName(), expandEntities(rule.getEntities())));
            }
            // A resource name that appears twice in the model keeps only the last policy.
            resources.put(authLevelPolicy.getName(), new ExpandedResource(authLevelPolicy.getName(), authLevelPolicy.getType(), expandEntities(authLevelPolicy
                    .getEntities()), rules, authLevelPolicy.getLevel()));
        }
    }

    /**
     * Returns the given entities together with all transitive members. For example, if group A
     * holds B and B holds user u, then [A] expands to {A, B, u}.
     */
    private Set expandEntities( List entities ) {
        Set result = new HashSet(entities);
        List unresolved = new ArrayList(entities);
        Set resolvedEntities = new HashSet();
        // Each name is resolved only once, which ends the loop even when groups contain each other
        // in a cycle.
        while ( !unresolved.isEmpty() ) {
            String entity = (String)unresolved.remove(unresolved.size() - 1);
            if ( !resolvedEntities.contains(entity) ) {
                resolvedEntities.add(entity);
                PolicyEntity policyEntity = policyModel.getEntity( entity );
                if ( policyEntity != null ) {
                    unresolved.addAll(policyEntity.getMembers());
                    result.addAll(policyEntity.getMembers());
                } else {
                    if ( logger.isDebugEnabled() )
                    {
                        logger.debug("Failed to resolve entity: >" + entity + "<");
                    }
                }
            }
        }
        return result;
    }
    

    /** Check with the policy store if the given principal
     * is allowed to perform the given operation on the given target.
     * @param principal the principal requesting access
     * @param theResource the resource
     * @param theOperation the operation
     * @param _authLevel the authorization level of the invocation
     * @return true if the principal is allowed access at the given auth level; false for unknown resources.
     */
    public boolean isAllowed( String principal, String theResource, String theOperation, int _authLevel ) {
         if ( logger.isDebugEnabled() )
        {
            logger.debug("isAllowed: checking permissions for: " + principal + " on target " + theResource + " with op " + theOperation + " and ALA " + _authLevel);
        }
        
        ExpandedResource resource = (ExpandedResource)resources.get(theResource);
        if ( resource != null ) {
            return resource.canAccess(principal, theOperation, _authLevel);
        } else {
            // Unknown resources are denied
            if ( logger.isDebugEnabled() )
            {
                logger.debug("Denying access: resource " + theResource + " unknown");
            }
            return false;
        }
    }
    
    private class ExpandedMethod {
        private String name;
        private Set allowedEntities;
        
        public ExpandedMethod( String name, Set allowedEntities ) {
            this.name = name;
            this.allowedEntities = allowedEntities;
        }
        
        public String getName() {
            return name;
        }
        
        public boolean allows( String entity ) {
            return allowedEntities.contains(entity);
        }
    }
    
    private class ExpandedResource extends ExpandedMethod {
        private String type;
        private Map methods;
        private int level;
        
        
        public ExpandedResource( String name, String type, Set allowedEntities, Map methods, int level ) {
            super(name, allowedEntities);
            this.type = type;
            this.methods = methods;
            this.level = level;
        }
        
        public String getType() {
            return type;
        }

	    /**
	     * A rule named after the operation overrides the resource's own entity list. In both cases
	     * the invocation level must be at least the resource level, e.g. level 2 allows ala 2 or 3
	     * but denies 1.
	     */
	    public boolean canAccess( String principal, String op, int ala ) {
            ExpandedMethod method = (ExpandedMethod)methods.get(op);
            if ( method != null ) {
                if(AccessChecker.this.logger.isDebugEnabled())
                    AccessChecker.this.logger.debug("canAccess on " + getName() + "#" + method.getName());
                return level <= ala && method.allows(principal);
            } else {
                if(AccessChecker.this.logger.isDebugEnabled())
                    AccessChecker.this.logger.debug("canAccess on " + getName());
                return level <= ala && allows( principal );
            }
        }
    }


}
