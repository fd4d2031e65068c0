/*
 * Stand-in for the SyriMex ORB's request delivery, not the ORB's own class: it runs the server
 * request interceptors, in the order they were added, around a servant call.
 */
package org.syrimex.orb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.syrimex.orb.portableInterceptor.ServerRequestInfoImpl;

public class BasicAdapter
{
    private final List<ServerRequestInterceptor> interceptors = new ArrayList<ServerRequestInterceptor>();

    public synchronized void addInterceptor(ServerRequestInterceptor interceptor)
    {
        interceptors.add(interceptor);
    }

    /**
     * receive_request_service_contexts and receive_request on each interceptor, the servant,
     * then send_reply in reverse order; when one throws, send_exception goes to the
     * interceptors already entered and the exception is rethrown.
     */
    public <T> T deliver(ServerRequestInfoImpl info, Callable<T> servant) throws Exception
    {
        ServerRequestInterceptor[] chain;
        synchronized (this)
        {
            chain = interceptors.toArray(new ServerRequestInterceptor[interceptors.size()]);
        }
        int entered = 0;
        try
        {
            for (; entered < chain.length; entered++)
            {
                chain[entered].receive_request_service_contexts(info);
            }
            for (ServerRequestInterceptor interceptor : chain)
            {
                interceptor.receive_request(info);
            }
            T result = servant.call();
            for (int i = chain.length - 1; i >= 0; i--)
            {
                chain[i].send_reply(info);
            }
            return result;
        }
        catch (Exception e)
        {
            for (int i = entered - 1; i >= 0; i--)
            {
                chain[i].send_exception(info);
            }
            throw e;
        }
    }

    /** The stand-in has no SSL listener of its own: nothing to renew. */
    public void renewSSLServerSockets()
    {
    }
}
