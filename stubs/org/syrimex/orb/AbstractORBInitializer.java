/*
 * Stand-in for the SyriMex ORB's initializer base, not the ORB's own class. It sets orb and
 * config before doPreInit/doPostInit, and hands their failure to the stand-in ORB, as GlassFish
 * ignores it; server request interceptors go to the stand-in's BasicAdapter, everything else to
 * GlassFish's ORBInitInfo.
 */
package org.syrimex.orb;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.syrimex.config.Configuration;

import com.sun.corba.ee.spi.legacy.interceptor.ORBInitInfoExt;

public abstract class AbstractORBInitializer extends LocalObject implements ORBInitializer
{
    protected ORB orb;
    protected Configuration config;

    public void doPreInit(ORBInitInfo info) throws Exception
    {
    }

    public void doPostInit(ORBInitInfo info) throws Exception
    {
    }

    public final void pre_init(ORBInitInfo info)
    {
        orb = (ORB) ((ORBInitInfoExt) info).getORB();
        config = orb.getConfiguration();
        try
        {
            doPreInit(new Info(info));
        }
        catch (Exception e)
        {
            throw orb.initializerFailed((INITIALIZE) new INITIALIZE("pre_init failed: " + e).initCause(e));
        }
    }

    public final void post_init(ORBInitInfo info)
    {
        try
        {
            doPostInit(new Info(info));
        }
        catch (Exception e)
        {
            throw orb.initializerFailed((INITIALIZE) new INITIALIZE("post_init failed: " + e).initCause(e));
        }
    }

    /** Hands everything on to GlassFish but the server request interceptors. */
    private class Info extends LocalObject implements ORBInitInfo
    {
        private final ORBInitInfo delegate;

        Info(ORBInitInfo delegate)
        {
            this.delegate = delegate;
        }

        public String[] arguments()
        {
            return delegate.arguments();
        }

        public String orb_id()
        {
            return delegate.orb_id();
        }

        public CodecFactory codec_factory()
        {
            return delegate.codec_factory();
        }

        public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName
        {
            delegate.register_initial_reference(id, obj);
        }

        public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
        {
            return delegate.resolve_initial_references(id);
        }

        public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName
        {
            delegate.add_client_request_interceptor(interceptor);
        }

        /**
         * The interceptor's name is never checked here. A standard ORBInitInfo throws
         * DuplicateName when a second interceptor with the same non-empty name is added. This stub
         * accepts every interceptor, duplicates included, and declares no DuplicateName.
         */
        public void add_server_request_interceptor(ServerRequestInterceptor interceptor)
        {
            orb.getBasicAdapter().addInterceptor(interceptor);
        }

        public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName
        {
            delegate.add_ior_interceptor(interceptor);
        }

        public int allocate_slot_id()
        {
            return delegate.allocate_slot_id();
        }

        public void register_policy_factory(int type, PolicyFactory factory)
        {
            delegate.register_policy_factory(type, factory);
        }
    }
}
