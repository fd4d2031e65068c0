package com.quavivex.corba.syrimex;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Object reference helpers.
 */
public class ObjectUtil
{
    /**
     * The id under which a policy names one object instance: its stringified reference.
     */
    public static String makeInstanceId(org.omg.CORBA.Object target)
    {
        // The target must be an ObjectImpl bound to an ORB, else this throws.
        return ((ObjectImpl) target)._orb().object_to_string(target);
    }
}
