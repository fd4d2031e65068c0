/*
 * Stand-in for the SyriMex ORB's server request info, not the ORB's own class: what the
 * project's interceptors read of a request; the rest answers NO_IMPLEMENT.
 */
package org.syrimex.orb.portableInterceptor;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.syrimex.orb.dsi.ServerRequest;

public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo
{
    public final ServerRequest request;
    private final org.omg.CORBA.Object target;
    private final String operation;
    private final String interfaceId;
    private final Map<Integer, ServiceContext> requestContexts = new HashMap<Integer, ServiceContext>();
    private final Map<Integer, ServiceContext> replyContexts = new HashMap<Integer, ServiceContext>();

    public ServerRequestInfoImpl(ServerRequest request, org.omg.CORBA.Object target, String operation,
            String interfaceId, ServiceContext[] contexts)
    {
        this.request = request;
        this.target = target;
        this.operation = operation;
        this.interfaceId = interfaceId;
        for (ServiceContext context : contexts)
        {
            requestContexts.put(context.context_id, context);
        }
    }

    public org.omg.CORBA.Object target()
    {
        return target;
    }

    public String operation()
    {
        return operation;
    }

    public String target_most_derived_interface()
    {
        return interfaceId;
    }

    public ServiceContext get_request_service_context(int id)
    {
        return find(requestContexts, id);
    }

    public ServiceContext get_reply_service_context(int id)
    {
        return find(replyContexts, id);
    }

    private static ServiceContext find(Map<Integer, ServiceContext> contexts, int id)
    {
        ServiceContext context = contexts.get(id);
        if (context == null)
        {
            throw new BAD_PARAM("no service context " + id);
        }
        return context;
    }

    /**
     * The interception point is never checked, so a reply service context can be added at any
     * time. A standard ServerRequestInfo raises BAD_INV_ORDER when this is called at a point where
     * replies may not yet carry service contexts. Only the replace flag can make this stub throw.
     */
    public void add_reply_service_context(ServiceContext context, boolean replace)
    {
        if (!replace && replyContexts.containsKey(context.context_id))
        {
            throw new BAD_INV_ORDER("service context " + context.context_id + " already set");
        }
        replyContexts.put(context.context_id, context);
    }

    private static NO_IMPLEMENT none()
    {
        return new NO_IMPLEMENT("not provided by the stand-in ORB");
    }

    public Any sending_exception() { throw none(); }
    public byte[] object_id() { throw none(); }
    public byte[] adapter_id() { throw none(); }
    public String server_id() { throw none(); }
    public String orb_id() { throw none(); }
    public String[] adapter_name() { throw none(); }
    public Policy get_server_policy(int type) { throw none(); }
    public void set_slot(int id, Any data) { throw none(); }
    public boolean target_is_a(String id) { throw none(); }
    public int request_id() { throw none(); }
    public Parameter[] arguments() { throw none(); }
    public TypeCode[] exceptions() { throw none(); }
    public String[] contexts() { throw none(); }
    public String[] operation_context() { throw none(); }
    public Any result() { throw none(); }
    public boolean response_expected() { throw none(); }
    public short sync_scope() { throw none(); }
    public short reply_status() { throw none(); }
    public org.omg.CORBA.Object forward_reference() { throw none(); }
    public Any get_slot(int id) { throw none(); }
}
