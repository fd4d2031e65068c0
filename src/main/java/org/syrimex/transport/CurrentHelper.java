/*
 * Converts Current object references to and from CORBA Any values and narrows generic objects to
 * Current. Extraction reads the reference with extract_Object, then narrows it. Narrowing succeeds
 * only when the object already implements Current; null passes through as null, and anything else
 * raises BAD_PARAM. Stream read and write always throw MARSHAL. The interface TypeCode is built on
 * first request and cached in a shared static field.
 */
package org.syrimex.transport;

final public class CurrentHelper
{
  /**
   * Stays null until the first type() call, which fills it under the class lock.
   */
  private static org.omg.CORBA.TypeCode _type = null;
  public static void insert (org.omg.CORBA.Any a, org.syrimex.transport.Current that)
  {
    a.insert_Object (that);
  }

  public static org.syrimex.transport.Current extract (org.omg.CORBA.Any a)
  {
    org.omg.CORBA.Object obj =a.extract_Object ();
    org.syrimex.transport.Current result = narrow(obj);
    if (obj != null && obj != result)
    {
      org.omg.CORBA.portable.ObjectImpl oimpl = (org.omg.CORBA.portable.ObjectImpl)obj;
      oimpl._set_delegate(null);
    }
    return result;
  }

  /**
   * Synchronized so that concurrent first calls store a single TypeCode; later calls return the
   * cached one.
   */
  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (_type == null)
    {
        _type = org.omg.CORBA.ORB.init ().create_interface_tc (org.syrimex.transport.CurrentHelper.id (), "Current");
    }
    return _type;
  }

  public static String id ()
  {
    return "IDL:syrimex.org/org/syrimex/transport/Current:1.0";
  }

  public static org.syrimex.transport.Current read (org.omg.CORBA.portable.InputStream istream)
  {
    throw new org.omg.CORBA.MARSHAL();
    }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.syrimex.transport.Current value)
  {
    throw new org.omg.CORBA.MARSHAL();
    }

  public static org.syrimex.transport.Current narrow (java.lang.Object obj)
  {
    // A CORBA object that is not a Current goes on to the CORBA overload, which throws BAD_PARAM.
    if (obj == null)
      return null;
    else if (obj instanceof org.syrimex.transport.Current)
      return (org.syrimex.transport.Current)obj;
    else if (obj instanceof org.omg.CORBA.Object)
      return narrow ((org.omg.CORBA.Object)obj);
    else
      throw new org.omg.CORBA.BAD_PARAM ("Failed to narrow in helper");
  }

  public static org.syrimex.transport.Current narrow (org.omg.CORBA.Object obj)
  {
    if (obj == null)
      return null;
    else if (obj instanceof org.syrimex.transport.Current)
      return (org.syrimex.transport.Current)obj;
    else
      throw new org.omg.CORBA.BAD_PARAM ("Narrow failed, not a org.syrimex.transport.Current");
  }

  public static org.syrimex.transport.Current unchecked_narrow(org.omg.CORBA.Object obj)
  {
    // Uses the same instanceof check as narrow.
    if (obj == null)
      return null;
    else if (obj instanceof org.syrimex.transport.Current)
      return (org.syrimex.transport.Current)obj;
    else
      throw new org.omg.CORBA.BAD_PARAM("unchecked_narrow failed, not a org.syrimex.transport.Current");
  }

}
