/*
 * Stand-in for the SyriMex ORB's transport Current, not the ORB's own interface: the local
 * interface that CurrentHelper inserts, extracts and narrows.
 */
package org.syrimex.transport;

public interface Current extends org.omg.CORBA.Current
{
}
