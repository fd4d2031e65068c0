/*
 * Stand-in for the SyriMex ORB's server request, not the ORB's own class: the connection a
 * request came in on.
 */
package org.syrimex.orb.dsi;

import org.syrimex.orb.giop.GIOPConnection;

public class ServerRequest
{
    private final GIOPConnection connection;

    public ServerRequest(GIOPConnection connection)
    {
        this.connection = connection;
    }

    public GIOPConnection getConnection()
    {
        return connection;
    }
}
