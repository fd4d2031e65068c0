/*
 * Wires server-side security into the ORB in two phases: doPreInit creates a PrincipalSink and a
 * ThreadCredentialsCurrent and registers them as the SSLServerCurrent and CredentialsCurrent
 * initial references, and doPostInit passes those same instances to the request interceptors it
 * installs. The fields carry them between phases, so doPostInit relies on doPreInit having run
 * first.
 */
package com.quavivex.corba.security;

import java.io.IOException;

import org.apache.avalon.framework.configuration.ConfigurationException;

import com.quavivex.corba.security.csiv2.IorSecurityInterceptor;
import com.quavivex.corba.security.csiv2.TssServerInterceptor;

public class ServerInitializer extends org.syrimex.orb.AbstractORBInitializer
{
    private PrincipalSink          sslServerCurrent;
    private ThreadCredentialsCurrent credentialsCurrent;

    public void doPreInit(org.omg.PortableInterceptor.ORBInitInfo info) throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
    {
        // initial references
        sslServerCurrent = new PrincipalSink(config);
        info.register_initial_reference("SSLServerCurrent" , sslServerCurrent);

        credentialsCurrent = new ThreadCredentialsCurrent();
        info.register_initial_reference("CredentialsCurrent", credentialsCurrent);
    }
    
    public void doPostInit(org.omg.PortableInterceptor.ORBInitInfo info) throws org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName, org.omg.IOP.CodecFactoryPackage.UnknownEncoding, IOException, ConfigurationException
    {
        info.add_server_request_interceptor(new CredentialsInterceptor(credentialsCurrent,sslServerCurrent,"1_ServerCredentialsInvocationInterceptor",config));
        // The CSIv2 IOR interceptor, TSS interceptor and access decision interceptor are added
        // only when this attribute is true or absent; the credentials interceptor is always
        // installed.
        if(config.getAttributeAsBoolean("quavivex.sec.enable_access_control",true))
        {
            // IOR interceptor for CSIv2
            info.add_ior_interceptor(new IorSecurityInterceptor(orb));
            info.add_server_request_interceptor(new TssServerInterceptor(orb,info,credentialsCurrent,"2_TSSInterceptor"));
            info.add_server_request_interceptor(new AccessDecisionInterceptor(credentialsCurrent,"3_ServerAccessDecisionInterceptor",config));
        }
    }
}
