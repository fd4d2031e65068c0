/*
 * Server request interceptor that turns every request the access controller does not allow into a
 * NO_PERMISSION exception. In receive_request it hands the credentials from the
 * CredentialsCurrent, an instance id built from the target object, the operation name and the most
 * derived interface to AccessController.checkAccess. Any exception thrown while checking is logged
 * and counts as a denial. The other interception points do nothing.
 */
package com.quavivex.corba.security;

import com.quavivex.corba.syrimex.ObjectUtil;

import java.io.IOException;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.Logger;
import org.syrimex.config.Configuration;
import org.syrimex.orb.portableInterceptor.ServerRequestInfoImpl;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Rejects requests with NO_PERMISSION unless the access controller allows them.
 */
public class AccessDecisionInterceptor extends LocalObject implements ServerRequestInterceptor {

    public static final String INTERCEPTOR_NAME = "ServerAccessDecisionInterceptor";
   
    private String name;
    private AccessController accessController;
    private CredentialsCurrent credentials;
    private Logger logger;

    public AccessDecisionInterceptor(CredentialsCurrent credentials,
                                     String name,
                                     Configuration config)
                                     throws IOException, ConfigurationException {
        this.credentials = credentials;
        this.name = name;
        this.logger = config.getNamedLogger("quavivex.sec.access");
        // The AccessController constructor loads the policy file and throws IOException or
        // ConfigurationException if it cannot, so the interceptor is never built without a policy.
        this.accessController = new AccessController( config );
    }

    public String name() {
        return name;
    }


    public void destroy() {
        // do nothing
    }


    public void receive_request_service_contexts(ServerRequestInfo info) throws ForwardRequest {
        // do nothing
    }


    public void receive_request(ServerRequestInfo info) throws ForwardRequest {
        // The cast assumes the ORB supplies its own ServerRequestInfoImpl; it sits outside the
        // try, so a ClassCastException propagates instead of becoming NO_PERMISSION.
        org.omg.CORBA.Object target = ((ServerRequestInfoImpl) info).target();
        // Starting at false means an exception inside checkAccess leaves the request denied.
        boolean access = false;
        try {
            access = this.accessController.checkAccess(credentials.getReceivedCredentials(), ObjectUtil.makeInstanceId(target), info.operation(), info.target_most_derived_interface());
        } catch (Exception e) {
            logger.warn("Caught exception during access check.", e);
        }
        // Unknown targets, failed authentication and failed checks all end here as the same
        // NO_PERMISSION.
        if (!access) {
            // Access denied
            throw new NO_PERMISSION();
        }
    }


    public void send_exception(ServerRequestInfo info) throws ForwardRequest {
        // do nothing
    }


    public void send_other(ServerRequestInfo info) throws ForwardRequest {
        // do nothing
    }


    public void send_reply(ServerRequestInfo info) {
        // do nothing
    }
}
