package com.quavivex.corba.security;

import com.quavivex.policy.adaptor.xdictionary.XDictionaryPolicyLoader;
import com.quavivex.policy.model.PolicyModel;
import com.quavivex.util.ConfigDocument;
import com.quavivex.util.FlagSet;
import com.quavivex.util.PolicyFileWatcher;
import com.quavivex.util.TextSink;
import com.quavivex.util.TypeTag;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;

/**
 * Decides on access to targets based on the security policy file
 * and the received credentials.
 */
public class AccessController implements TextSink {

    private AccessChecker policyEvaluator;
    private CredentialAuthenticator authenticator;
    private final Logger logger;
    private FlagSet logFilter;
    private PolicyModel policy;
    private final Configuration configuration;

    /**
     * Loads the policy file named by "quavivex.sec.access_policy_file" and,
     * if configured, watches it for updates.
     */
    public AccessController(Configuration config) throws IOException, ConfigurationException {
        this.logger = config.getNamedLogger("quavivex.sec.access");
        this.logFilter = new FlagSet();

        this.configuration = config;
        String policyFileName = config.getAttribute("quavivex.sec.access_policy_file");
        // Loads the policy before the watcher starts, so policy, evaluator and authenticator are
        // set before the first checkAccess call.
        write(policyFileName);
        if ( config.getAttributeAsBoolean("quavivex.sec.configure.detect_updates", false)) {
            logger.debug("Starting with reconfigurable security policy");
            // The watcher is handed this object as its TextSink; no reference to the watcher is
            // kept here.
            new PolicyFileWatcher(this, policyFileName, 1000, config);
        } else {
            logger.debug("Starting with fixed security policy");
        }
    }

    /**
     * Rebuilds the whole policy state from the file. The same logFilter object is reconfigured in
     * place before the new authenticator is built with it, and the authenticator's IP cache starts
     * empty.
     */
    public void write(String fileName) throws IOException {
        ConfigDocument configDoc = XDictionaryPolicyLoader.load(new File(
            fileName));
        XDictionaryPolicyLoader.configureLogFilter(configDoc, logFilter, configuration.getNamedLogger("quavivex.sec.config"));
        this.policy = XDictionaryPolicyLoader.createPolicyModel(configDoc);
        this.policyEvaluator = new AccessChecker(policy, configuration);
        this.authenticator = new CredentialAuthenticator(policy, configuration, logFilter);
    }
    
    /**
     * Top level call to check credential data, interface/attr/op name, and linkable identities
     * against the policy for the given target. The algorithm is:
     * <OL>
     * <LI> Check whether there is a policy entry for the target, return access denied if not.
     * <LI> Authenticate the credentials, get a list of authenticated ALA's and a highest level.
     * <LI> Then try to match each combination of authenticated ALA's with the target id
     * and the operation id.
     * <LI> If any subject matches, allow the access, otherwise deny.
     * </OL>
     * 
     * @param credentials
     * @param target
     * @param operation
     * @param _interface
     * @return True if allowed, False otherwise
     */
    
    public boolean checkAccess(List credentials, String target, String operation, String _interface) {
        boolean allowed = false;
        if (logger.isDebugEnabled()) {
            logger.debug("check authZ for op: " + operation);
        }
        // Attribute accessors are checked under the attribute name: "_get_name" and "_set_name"
        // both become "name" (both prefixes are 5 characters).
        if (operation.startsWith("_get_") || operation.startsWith("_set_")) {
            operation = operation.substring(5);
        }
        AuthenticationResult  authenticationResult;
        String targetId = null;

        // The instance id takes precedence over the interface name. If the policy knows neither,
        // targetId stays null, no authentication is done and access is denied.
        if (this.policy.hasTarget(target)) {
            targetId = target;
        } else if (this.policy.hasTarget(_interface)) {
            targetId = _interface;        
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("target ID: " + targetId);
        }
        
        if (targetId != null ) {
            authenticationResult = authenticator.authenticate(credentials, targetId);
            if (logger.isDebugEnabled()) {
                logger.debug("got authenticationresult: " + authenticationResult);
            }
            List authenticatedIds = authenticationResult.getIds();
            // Each id is checked against the same highest level. The first id that is allowed ends
            // the loop. An empty id list leaves allowed false.
            for (int i = 0; i < authenticatedIds.size(); i++) {
                allowed = policyEvaluator.isAllowed((String) authenticatedIds.get(i),
                    targetId,
                    operation,
                    authenticationResult.getHighestLevel());
                if (allowed) {
                    if (logger.isInfoEnabled()
                            && this.logFilter.isSet(TypeTag.ACCESS_GRANTED)) {
                            logger.info("ADFRequestAcceptedSuccess (Access granted for user "
                                + authenticatedIds.get(i)
                                + ", "
                                + "operation '" + operation + "'"
                                + ")");
                    }
                    break;
                }
            }
            
            
        }

        // Unknown targets and denied operations are logged as separate warnings, each only when
        // ACCESS_DENIED is set in the log filter.
        if (!allowed && targetId == null && logger.isWarnEnabled()
            && this.logFilter.isSet(TypeTag.ACCESS_DENIED)) {
            logger.warn("ADFRequestDeniedFailure (Access denied. Unknown target: " +
                    target + " / " + _interface + ")");
        }
        
        if (logger.isWarnEnabled()
        	  && !allowed && targetId != null
            && this.logFilter.isSet(TypeTag.ACCESS_DENIED)) {
            logger.warn("ADFRequestDeniedFailure (Access denied for operation "
                    + operation + ")");
        }
        
        return allowed;
    }
}
