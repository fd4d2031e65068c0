/*
 * Stand-in for the SyriMex ORB's Iiop, not the ORB's own class: syntax checks of a stringified
 * CosNaming name and of a corbaname/corbaloc URL per the Interoperable Naming Service.
 */
package org.syrimex.orb.naming;

import java.util.regex.Pattern;

import org.omg.CosNaming.NamingContextPackage.InvalidName;

public class Iiop
{
    /** iiop_addr: [major.minor@]host[:port]; host a DNS name, an IPv4 address or [IPv6]; may be empty. */
    private static final Pattern IIOP_ADDR = Pattern.compile(
            "(\\d+\\.\\d+@)?([A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?|\\[[0-9A-Fa-f:.]+\\])?(:\\d{1,5})?");

    /** An escaped URL part: %xx escapes, else only the characters that need none. */
    private static final Pattern ESCAPED = Pattern.compile(
            "([A-Za-z0-9;/:?@&=+$,\\-_.!~*'()]|%[0-9A-Fa-f]{2})*");

    /** True for an empty name or one that to_name accepts. */
    public static boolean parseStringified(String name)
    {
        if (name == null || name.length() == 0)
        {
            return true;
        }
        try
        {
            INSUtil.insToComponent(name);
            return true;
        }
        catch (InvalidName e)
        {
            return false;
        }
    }

    /**
     * True for corbaloc:obj_addr_list[/key_string] or corbaname:obj_addr_list[/key_string][#string_name],
     * where obj_addr_list is "rir:" alone or a comma-separated list of iiop addresses (":" or "iiop:").
     */
    public static boolean parseIiop(String url)
    {
        String rest;
        String name = null;
        if (url.startsWith("corbaname:"))
        {
            rest = url.substring("corbaname:".length());
            int hash = rest.indexOf('#');
            if (hash >= 0)
            {
                name = rest.substring(hash + 1);
                rest = rest.substring(0, hash);
            }
        }
        else if (url.startsWith("corbaloc:"))
        {
            rest = url.substring("corbaloc:".length());
        }
        else
        {
            return false;
        }
        int slash = rest.indexOf('/');
        String addrs = slash >= 0 ? rest.substring(0, slash) : rest;
        if (slash >= 0 && !ESCAPED.matcher(rest.substring(slash + 1)).matches())
        {
            return false;
        }
        if (name != null && !ESCAPED.matcher(name).matches())
        {
            return false;
        }
        if (addrs.equals("rir:"))
        {
            return true;
        }
        for (String addr : addrs.split(",", -1))
        {
            String iiop;
            if (addr.startsWith("iiop:"))
            {
                iiop = addr.substring("iiop:".length());
            }
            else if (addr.startsWith(":"))
            {
                iiop = addr.substring(1);
            }
            else
            {
                return false;
            }
            if (!IIOP_ADDR.matcher(iiop).matches())
            {
                return false;
            }
            int colon = iiop.lastIndexOf(':');
            if (colon >= 0 && !iiop.endsWith("]") && Integer.parseInt(iiop.substring(colon + 1)) > 65535)
            {
                return false;
            }
        }
        return true;
    }
}
