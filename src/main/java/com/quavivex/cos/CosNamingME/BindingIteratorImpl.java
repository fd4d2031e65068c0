package com.quavivex.cos.CosNamingME;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * CosNaming binding iterator over the bindings that NamingContextImpl.list did not return in its
 * list. It is activated on the root POA by list and deactivated by destroy.
 */
public class BindingIteratorImpl extends BindingIteratorPOA
{
    /**
     * One iterator serves every call, so next_one and next_n are synchronized to keep concurrent
     * calls from interleaving.
     */
    private final Iterator it;

    BindingIteratorImpl(Set bindings)
    {
        super();
        // The set must not change after this; for the JDK's sets the iterator would then throw
        // ConcurrentModificationException.
        it = bindings.iterator();
    }

    public synchronized boolean next_one(BindingHolder b)
    {
        if(!it.hasNext())
        {
            // The out value must still be marshalled, so an empty binding is returned.
            b.value = new Binding(new NameComponent[0], BindingType.nobject);
            return false;
        }
        b.value = (Binding)it.next();
        return true;
    }

    public synchronized boolean next_n(int how_many, BindingListHolder bl)
    {
        if(how_many==0)
        {
            // A negative how_many is not refused: it yields an empty list and false.
            throw new BAD_PARAM("how_many may not be 0");
        }
        ArrayList result = new ArrayList();
        for(int i=0;i<how_many&&it.hasNext();i++)
        {
            result.add(it.next());
        }
        bl.value = new Binding[result.size()];
        result.toArray(bl.value);
        // True whenever at least one binding is returned, even if fewer than how_many were asked
        // for; false only once nothing is left.
        return bl.value.length>0;
    }

    public void destroy()
    {
        try
        {
            // Once deactivated, this object no longer answers through its POA.
            _poa().deactivate_object(_object_id());
        }
        catch(WrongPolicy e)
        {
            throw new INTERNAL("Caught WrongPolicy when destroying");
        }
        catch(ObjectNotActive e)
        {
            throw new INTERNAL("Caught ObjectNotActive when destroying");
        }
    }
}
