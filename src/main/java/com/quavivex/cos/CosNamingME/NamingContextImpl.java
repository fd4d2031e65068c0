/*
 * Serves one CORBA naming context as a POA servant. It keeps a map from the string form of a first
 * name component to a bound reference, and tags each binding as a plain object or a subcontext.
 * Each name-based operation checks the destroyed flag and the name, then looks up the first
 * component while holding the bindings lock. A one-component name is handled locally; a longer
 * name is forwarded, without its first component, to the bound child context, so a path like a/b/c
 * is handled one hop per context. new_context activates child servants under ids built from this
 * context's key, destroy deactivates them, and list splits the bindings between a returned array
 * and an iterator servant activated on the root POA.
 */
package com.quavivex.cos.CosNamingME;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.avalon.framework.logger.Logger;
import org.syrimex.orb.naming.INSUtil;
import org.syrimex.orb.naming.Iiop;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPOA;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * Extends the generated NamingContextExt skeleton, so the POA dispatches incoming naming requests
 * to the methods below.
 */
public class NamingContextImpl extends NamingContextExtPOA
{
    /**
     * All bindings are Pairs containing an object and a BindingType,
     * e.g. an object and either a leaf value or a subcontext.
     * Acces to this attribute needs to be synchronized.
     */
    private final HashMap bindings = new HashMap();
    /**
     * Named logger taken from the ORB's configuration. Debug messages are guarded by
     * isDebugEnabled, so the message string, including object_to_string, is only built when
     * debugging is on.
     */
    private final Logger logger;
    /**
     * Shared by all instances. Only the first constructor call stores its ORB; later instances
     * keep using that one for object_to_string, for creating children and for the root POA in
     * list.
     */
    private static ORB orb;
    private POA poa;
    /**
     * Incremented under the instance monitor by new_context, and its value becomes the suffix of
     * each child's object id; for example, a context keyed "root" creates "root_ctx1", then
     * "root_ctx2".
     */
    private int child_count;
    /**
     * Set by destroy. Once true, every method except to_string, to_name and to_url throws
     * OBJECT_NOT_EXIST, either directly or through the method it calls.
     */
    private boolean destroyed;
    /**
     * Key of this context. destroy deactivates the object whose id is this key's bytes, and
     * new_context extends the key to build the ids of its children.
     */
    private String oid;
    
    NamingContextImpl(String key, ORB o, POA p)
    {
        super();
        if(orb==null)
        {
            orb = o;
        }
        poa = p;
        oid = key;
        // The cast requires a SyriMex ORB; any other ORB implementation fails here with
        // ClassCastException.
        logger = ((org.syrimex.orb.ORB)o).getConfiguration().getNamedLogger("syrimex.naming");
    }
    
    /**
     * Binds obj as a plain object under the last component. For a multi-component name, every
     * earlier component must name a context binding: binding [a, b] here looks up a, narrows it
     * and calls bind([b], obj) on that child, which then does the single-component insert.
     */
    public void bind(NameComponent[] nc, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        if(nc==null||nc.length==0)
        {
            throw new InvalidName();
        }
        // Only the first component is looked up here. The map key is its string form, and list
        // turns keys back into components with convertStringToCOS.
        String name = INSUtil.convertCOStoString(nc[0]);
        // The lock stays held while the call is forwarded to the child, so this context's bindings
        // remain locked until the child returns.
        synchronized(bindings)
        {
            BindingPair pair = (BindingPair)bindings.get(name);
            if(nc.length==1)
            {
                if(pair!=null)
                {
                    // Any existing binding under the name, whether object or context, makes bind
                    // fail; replacing a binding is left to rebind.
                    throw new AlreadyBound();
                }
                bindings.put(name, new BindingPair(obj, BindingType.nobject));
                if(logger.isDebugEnabled())
                {
                    logger.debug("Bound "+name+" with obj "+orb.object_to_string(obj));
                }
            }
            else
            {
                if(pair==null)
                {
                     // The exception carries the full name passed to this context, not only the
                     // part that is missing.
                     throw new NotFound(NotFoundReason.missing_node, nc);
                }
                else if(pair.type == BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                else
                {
                    // A context binding with a null reference cannot be forwarded to. bind_context
                    // and rebind_context reject null contexts with BAD_PARAM, so reaching this
                    // branch signals corrupted state.
                    if(pair.type == BindingType.ncontext &&
                                pair.object==null)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug("Internal error - found a context type null binding");
                        throw new INTERNAL("Internal error - found a context type null binding");
                        
                    }
                    NamingContext child = NamingContextHelper.narrow(pair.object);
                    // Drops the first component, so for [a, b, c] the child receives [b, c].
                    NameComponent [] ncc = new NameComponent[nc.length-1];
                    System.arraycopy(nc, 1, ncc, 0, ncc.length);
                    child.bind(ncc, obj);
                }
            }
        }
    }

    /**
     * Like bind, but an existing object binding is replaced instead of raising AlreadyBound. A
     * context binding under the final name is refused with not_object, so rebind cannot turn a
     * context into a plain object.
     */
    public void rebind(NameComponent[] nc,
                        org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        if(nc==null||nc.length==0)
        {
            throw new InvalidName();
        }
        String name = INSUtil.convertCOStoString(nc[0]);
        synchronized(bindings)
        {
            BindingPair pair = (BindingPair)bindings.get(name);
            if(nc.length==1)
            {
                if(pair!=null&&
                   pair.type==BindingType.ncontext)
                {
                    throw new NotFound(NotFoundReason.not_object, nc);
                }
                if(pair==null)
                {
                    pair = new BindingPair(obj, BindingType.nobject);
                }
                else
                {
                    // The existing pair is changed inside the map, so the put below stores the
                    // same pair again; for a new pair, that put is the actual insert.
                    pair.object=obj;
                }
                bindings.put(name, pair);
                if(logger.isDebugEnabled())
                {
                    logger.debug("Rebound "+name+" with obj "+orb.object_to_string(obj));
                }
            }
            else
            {
                if(pair==null)
                {
                    throw new NotFound(NotFoundReason.missing_node, nc);
		}
		else if(pair.type == BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                else
                {
                    if(pair.type == BindingType.ncontext &&
                                pair.object==null)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug("Internal error - found a context type null binding");
                        throw new INTERNAL("Internal error - found a context type null binding");
                    }
                    NamingContext child = NamingContextHelper.narrow(pair.object);
                    NameComponent [] ncc = new NameComponent[nc.length-1];
                    System.arraycopy(nc, 1, ncc, 0, ncc.length);
                    child.rebind(ncc, obj);
                }
            }
        }
    }
    
    /**
     * Mirror of rebind for contexts. A null context is rejected before any locking, and the final
     * name may only replace an existing context binding; an object binding there yields
     * not_context.
     */
    public void rebind_context(NameComponent[] nc,
                NamingContext obj)
    throws NotFound, CannotProceed, InvalidName
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        if(nc==null||nc.length==0)
        {
            throw new InvalidName();
        }
        if(obj==null)
        {
            throw new BAD_PARAM("Can't rebind with null context");
        }
        String name = INSUtil.convertCOStoString(nc[0]);
        synchronized(bindings)
        {
            BindingPair pair = (BindingPair)bindings.get(name);
            if(nc.length==1)
            {
                if(pair!=null&&
                   pair.type==BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                if(pair==null)
                {
                    pair = new BindingPair(obj, BindingType.ncontext);
                }
                else
                {
                    pair.object=obj;
                }
                bindings.put(name, pair);
                if(logger.isDebugEnabled())
                {
                    logger.debug("Rebound "+name+" with ctx "+orb.object_to_string(obj));
                }
            }
            else
            {
                if(pair==null)
                {
                    throw new NotFound(NotFoundReason.missing_node, nc);
		}
		else 
                if(pair.type == BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                else
                {
                    if(pair.type == BindingType.ncontext &&
                     pair.object==null)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug("Internal error - found a context type null binding");
                        throw new INTERNAL("Internal error - found a context type null binding");
                    }
                    NamingContext child = NamingContextHelper.narrow(pair.object);
                    NameComponent [] ncc = new NameComponent[nc.length-1];
                    System.arraycopy(nc, 1, ncc, 0, ncc.length);
                    child.rebind_context(ncc, obj);
                }
            }
        }
    }

    /**
     * Like bind, but stores obj tagged as ncontext, which lets the name be used as an intermediate
     * component in later multi-component calls.
     */
    public void bind_context(NameComponent[] nc,
                    NamingContext obj)
            throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        if(nc==null||nc.length==0)
        {
            throw new InvalidName();
        }
        if(obj==null)
        {
            throw new BAD_PARAM("Cannot bind null context");
        }
        String name = INSUtil.convertCOStoString(nc[0]);
        synchronized(bindings)
        {
            BindingPair pair = (BindingPair)bindings.get(name);
            if(nc.length==1)
            {
                if(pair!=null)
                {
                    throw new AlreadyBound();
                }
                bindings.put(name, new BindingPair(obj,
                            BindingType.ncontext));
                if(logger.isDebugEnabled())
                {
                    logger.debug("Bound context "+name);
                }
            }
            else
            {
                if(pair==null)
                {
                    throw new NotFound(NotFoundReason.missing_node, nc);
		}
		else 
                if(pair.type == BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                else
                {
                    if(pair.type == BindingType.ncontext &&
                                pair.object==null)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug("Internal error - found a context type null binding");
                        throw new INTERNAL("Internal error - found a context type null binding");
                        
                    }
                    NamingContext child = NamingContextHelper.narrow(pair.object);
                    NameComponent [] ncc = new NameComponent[nc.length-1];
                    System.arraycopy(nc, 1, ncc, 0, ncc.length);
                    child.bind_context(ncc, obj);
                }
            }
        }
    }

    /**
     * Synchronized on this, the same monitor new_context takes for the child counter; the lock is
     * reentrant, so the nested acquire is allowed. The context is created and activated before it
     * is bound; when the bind fails, it is destroyed again before the failure is reported.
     */
    public synchronized NamingContext bind_new_context(NameComponent[] nc)
    throws
            NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        // On a destroyed context, new_context throws OBJECT_NOT_EXIST before anything is created
        // or bound.
        NamingContext newCtx = new_context();
        try
        {
            bind_context(nc, newCtx);
        }
        catch(Exception e)
        {
            try
            {
                newCtx.destroy();
            }
            catch(NotEmpty ex)
            {
                // not reached: nothing is bound in the new context
            }
            // The original failure reaches the caller after the cleanup; it may be NotFound,
            // AlreadyBound, InvalidName, CannotProceed or a system exception.
            throw e;
        }
        return newCtx;
    }
    
    /**
     * Creates a child servant that shares this context's POA, activates it and returns a
     * NamingContextExt reference to it. The child is not bound anywhere; it only becomes reachable
     * by name once a caller binds it, as bind_new_context does.
     */
    public NamingContext new_context()
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        org.omg.CORBA.Object ctx = null;
        try
        {
            int child;
            synchronized(this)
            {
                // Only the counter increment runs under the monitor, so concurrent calls get
                // distinct suffixes while the activation itself runs outside the lock.
                child = ++child_count;
            }
            StringBuffer oidStrB = new StringBuffer(oid);
            oidStrB.append("_ctx");
            oidStrB.append(child);
            String oidStr = oidStrB.toString();
            // This local shadows the oid field. The child's key string also serves as its
            // activation id, so the child's own destroy deactivates exactly this id.
            byte [] oid = oidStr.getBytes();
            poa.activate_object_with_id(oid,
                            new NamingContextImpl(oidStr, orb, poa));
            ctx = NamingContextExtHelper.narrow(poa.id_to_reference(oid));
            if(logger.isInfoEnabled())
                logger.info("New context with oid "+oidStr);
        }
        catch(ServantAlreadyActive e)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Internal error - failed to create a new context",
                            e);
            }
            throw new INTERNAL("Internal error - failed to create a new context");
        }
        catch(ObjectAlreadyActive e)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Internal error - failed to create a new context",
                            e);
            }
            throw new INTERNAL("Internal error - failed to create a new context");
        }
        catch(ObjectNotActive e)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Internal error - failed to create a new context",
                            e);
            }
            throw new INTERNAL("Internal error - failed to create a new context");
        }
        catch(WrongPolicy e)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Internal error - failed to create a new context",
                            e);
            }
            throw new INTERNAL("Internal error - failed to create a new context");
        }
        return NamingContextExtHelper.narrow(ctx);
    }
    
    /**
     * Only an empty context can be destroyed: NotEmpty is raised while any binding remains, so
     * callers must unbind its names first. The parent's binding that refers to this context is
     * left in place until it is unbound there.
     */
    public void destroy() throws NotEmpty
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        
        if(!bindings.isEmpty())
        {
            throw new NotEmpty();
        }
        bindings.clear();
        // The flag is set before deactivation, so even if deactivation fails with INTERNAL, the
        // context rejects later calls.
        destroyed = true;
        try
        {
            poa.deactivate_object(oid.getBytes());
        }
        catch(WrongPolicy ex)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Caught WrongPolicy when destroying ", ex);
            }
            throw new INTERNAL("Caught WrongPolicy when destroying");
        }
        catch(ObjectNotActive ex)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Caught ObjectNotActive when destroying ", ex);
            }
            throw new INTERNAL("Caught ObjectNotActive when destroying");
        }
    }

    /**
     * Mutable holder for one binding. rebind and rebind_context overwrite object in place, while
     * type keeps the value set at creation.
     */
    static class BindingPair
    {
        org.omg.CORBA.Object object;
        BindingType type;
        
        BindingPair(org.omg.CORBA.Object o, BindingType t)
        {
            object=o;
            type=t;
        }
    }
    
    /**
     * For a one-component name, returns whatever is bound, object or context, without checking its
     * type. Longer names are resolved hop by hop, so [a, b] returns child a's resolve([b]).
     */
    public org.omg.CORBA.Object resolve(NameComponent[] nc)
            throws NotFound, CannotProceed, InvalidName
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }
        
        org.omg.CORBA.Object result = null;
        if(nc==null||nc.length==0)
        {
            throw new InvalidName();
        }
        String name = INSUtil.convertCOStoString(nc[0]);
        synchronized(bindings)
        {
            BindingPair pair  = (BindingPair)bindings.get(name);
            if(nc.length==1)
            {
                if(pair==null)
                {
                    throw new NotFound(NotFoundReason.missing_node, nc);
		}
                else
                {
                    result = pair.object;
                }
            }
            else
            {
                if(pair==null)
                {
                     throw new NotFound(NotFoundReason.missing_node, nc);
		}
		else
                if(pair.type == BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                else
                {
                    if(pair.type == BindingType.ncontext &&
                                pair.object==null)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug("Internal error - found a context type null binding");
                        throw new INTERNAL("Internal error - found a context type null binding");
                        
                    }
                    NamingContext child = NamingContextHelper.narrow(pair.object);
                    NameComponent [] ncc = new NameComponent[nc.length-1];
                    System.arraycopy(nc, 1, ncc, 0, ncc.length);
                    result = child.resolve(ncc);
                }
            }
        }
        return result;
    }

    /**
     * Removes only the final binding. Unbinding a context name leaves that context active and does
     * not destroy it.
     */
    public void unbind(NameComponent[] nc)
           throws NotFound, CannotProceed, InvalidName
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }

        if(nc==null||nc.length==0)
        {
            throw new InvalidName();
        }
        String name = INSUtil.convertCOStoString(nc[0]);
        synchronized(bindings)
        {
            BindingPair pair  = (BindingPair)bindings.get(name);
            if(nc.length==1)
            {
                if(pair==null)
                {
                    throw new NotFound(NotFoundReason.missing_node, nc);
                }
                else
                {
                    bindings.remove(name);
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("Removed "+name);
                    }
                }
            }
            else
            {
                if(pair==null)
                {
                        throw new NotFound(NotFoundReason.missing_node, nc);
                }
                else if(pair.type == BindingType.nobject)
                {
                    throw new NotFound(NotFoundReason.not_context, nc);
                }
                else
                {
                    if(pair.type == BindingType.ncontext &&
                                pair.object==null)
                    {
                        if(logger.isDebugEnabled())
                            logger.debug("Internal error - found a context type null binding");
                        throw new INTERNAL("Internal error - found a context type null binding");

                    }
                    NamingContext child = NamingContextHelper.narrow(pair.object);
                    NameComponent [] ncc = new NameComponent[nc.length-1];
                    System.arraycopy(nc, 1, ncc, 0, ncc.length);
                    child.unbind(ncc);
                }
            }
        }
    }

    /**
     * Returns up to how_many bindings in bl and any remainder through a new iterator servant in
     * bi; bi is left unset when everything fits. With 5 bindings and how_many 2, bl gets 2 and the
     * iterator holds 3; with how_many 0 or negative, bl is empty and all 5 go to the iterator.
     */
    public void list(int how_many,
                    BindingListHolder bl,
                    BindingIteratorHolder bi)
    {
        if(destroyed)
        {
            if(logger.isDebugEnabled())
                logger.debug("Context already destroyed");
            throw new OBJECT_NOT_EXIST("Context already destroyed");
        }

        ArrayList blResult = new ArrayList();
        HashSet biResult = null;
        try
        {
            synchronized(bindings)
            {
                // Both loops share this iterator, so the second loop continues where the first
                // stopped. HashMap order is unspecified, so which bindings land in bl is not
                // predictable.
                Iterator it = bindings.entrySet().iterator();
                
                if(how_many>0)
                {
                    for(int i=0;i<how_many&&it.hasNext();i++)
                    {
                        Map.Entry entry = (Map.Entry)it.next();
                        // Each binding is reported with a one-component name rebuilt from its map
                        // key; the contents of subcontexts are not listed.
                        Binding b = new Binding(new NameComponent[]{
                                INSUtil.convertStringToCOS((String)entry.getKey())},
                                ((BindingPair)entry.getValue()).type);
                        blResult.add(b);
                    }
                }
                if(it.hasNext())
                {
                    biResult = new HashSet();
                    while(it.hasNext())
                    {
                        Map.Entry entry = (Map.Entry)it.next();
                        Binding b = new Binding(new NameComponent[]{
                                INSUtil.convertStringToCOS((String)entry.getKey())},
                                ((BindingPair)entry.getValue()).type);
                        biResult.add(b);
                    }
                }
            }
            // The result array is built after the lock is released, from the collected list rather
            // than the live map.
            bl.value = new Binding[blResult.size()];
            blResult.toArray(bl.value);
            if(biResult!=null)
            {
                // The iterator is activated on the ORB's root POA with a POA-assigned id, not on
                // this context's POA.
                byte[] oid = ((org.syrimex.orb.ORB)orb).getRootPOA().activate_object (
                            new BindingIteratorImpl(biResult));
                org.omg.CORBA.Object o = 
                            ((org.syrimex.orb.ORB)orb).getRootPOA().id_to_reference (oid);
                bi.value = BindingIteratorHelper.narrow(o);
            }
        }
        catch(Exception e)
        {
            // Any failure while building or activating is reported as INTERNAL carrying the
            // exception's text.
            logger.debug("Caught exception while creating list", e);
            throw new INTERNAL("Caught "+e);
        }
    }

    /**
     * Delegates to INSUtil and does not check the destroyed flag, so this, to_name and to_url
     * still work on a destroyed context because they touch no bindings.
     */
    public String to_string(NameComponent[] n) throws InvalidName
    {
        return INSUtil.componentToIns(n);
    }

    public NameComponent[] to_name(String sn)
                            throws InvalidName
    {
        return INSUtil.insToComponent(sn);
    }

    /**
     * Builds "corbaname:" plus the address, followed by "#" and the encoded name when the name is
     * non-empty. An empty address is rejected first, then a name that fails parseStringified gives
     * InvalidName, and a failure of the final parseIiop check on the whole string gives
     * InvalidAddress.
     */
    public String to_url(String address,
                         String name)
                    throws InvalidAddress, InvalidName
    {
        if(address==null||address.length()==0)
        {
            // Logged at warn level, unlike the other failures in this method, which log only at
            // debug.
            logger.warn("Address component may not be empty");
            throw new InvalidAddress();
        }

        if(!Iiop.parseStringified(name))
        {
            if(logger.isDebugEnabled())
                logger.debug("Parse failed on name: "+name);
            throw new InvalidName();
        }

        StringBuffer str = new StringBuffer();

        str.append("corbaname:");
        str.append(address);

        if(name!=null&&name.length()!=0)
        {
            str.append("#");
            str.append(INSUtil.encode(name));
        }

        if(!Iiop.parseIiop(str.toString()))
        {
            if(logger.isDebugEnabled())
                logger.debug("Parse failed on string: "+str);
            throw new InvalidAddress();
        }
        return str.toString();
    }

    /**
     * Parses the string with to_name, so a malformed string fails with InvalidName before any
     * lookup; the resulting components are then resolved exactly as in resolve.
     */
    public org.omg.CORBA.Object resolve_str(String n)
        throws NotFound, CannotProceed, InvalidName
    {
        return resolve(to_name(n));
    }

}
