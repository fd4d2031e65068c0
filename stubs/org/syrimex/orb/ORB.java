/*
 * Stand-in for the SyriMex ORB, not the ORB itself: GlassFish's ORB does the CORBA work; this
 * class keeps the properties given to ORB.init for the configuration, holds the request
 * delivery (BasicAdapter) that runs the server request interceptors, and makes ORB.init fail
 * when an initializer failed.
 */
package org.syrimex.orb;

import java.util.Properties;

import org.omg.CORBA.INITIALIZE;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.syrimex.config.Configuration;

public class ORB extends com.sun.corba.ee.impl.orb.ORBImpl
{
    private Properties properties = new Properties();
    private Configuration configuration;
    private final BasicAdapter basicAdapter = new BasicAdapter();
    private INITIALIZE initializerFailure;

    protected void set_parameters(String[] params, Properties props)
    {
        if (props != null)
        {
            properties = props;
        }
        super.set_parameters(params, props);
        if (initializerFailure != null)
        {
            throw initializerFailure;
        }
    }

    /** Keeps an initializer's first failure, which ORB.init throws once GlassFish's init is done. */
    INITIALIZE initializerFailed(INITIALIZE failure)
    {
        if (initializerFailure == null)
        {
            initializerFailure = failure;
        }
        return failure;
    }

    public synchronized Configuration getConfiguration()
    {
        if (configuration == null)
        {
            configuration = new Configuration(properties);
        }
        return configuration;
    }

    public POA getRootPOA()
    {
        try
        {
            return POAHelper.narrow(resolve_initial_references("RootPOA"));
        }
        catch (org.omg.CORBA.ORBPackage.InvalidName e)
        {
            throw new INITIALIZE("no RootPOA: " + e);
        }
    }

    public BasicAdapter getBasicAdapter()
    {
        return basicAdapter;
    }
}
