/*
 * Stand-in for the SyriMex ORB's in-process connection, not the ORB's own class: a request from
 * this process, with no socket.
 */
package org.syrimex.orb.iiop;

public class IIOPLoopbackConnection
{
}
