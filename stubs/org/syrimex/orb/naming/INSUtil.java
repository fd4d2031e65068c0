/*
 * Stand-in for the SyriMex ORB's INSUtil, not the ORB's own class: stringified CosNaming names
 * per the Interoperable Naming Service ('/' between components, '.' between id and kind, '\'
 * escaping '/', '.' and '\') and the escaping of a name in a corbaname URL.
 */
package org.syrimex.orb.naming;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

public class INSUtil
{
    /** One component: "id", "id.kind", ".kind", or "." for an empty id and kind. */
    public static String convertCOStoString(NameComponent nc)
    {
        String id = escape(nc.id);
        String kind = escape(nc.kind);
        if (kind.length() == 0)
        {
            return id.length() == 0 ? "." : id;
        }
        return id + "." + kind;
    }

    /** The inverse of convertCOStoString; null when the text is not one valid component. */
    public static NameComponent convertStringToCOS(String s)
    {
        StringBuilder id = new StringBuilder();
        StringBuilder kind = null;
        if (s.length() == 0)
        {
            return null;
        }
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            StringBuilder field = kind == null ? id : kind;
            if (c == '\\')
            {
                if (++i == s.length() || "\\/.".indexOf(s.charAt(i)) < 0)
                {
                    return null;
                }
                field.append(s.charAt(i));
            }
            else if (c == '/')
            {
                return null;
            }
            else if (c == '.')
            {
                if (kind != null)
                {
                    return null;
                }
                kind = new StringBuilder();
            }
            else
            {
                field.append(c);
            }
        }
        if (kind != null && kind.length() == 0 && !s.equals("."))
        {
            return null; // a trailing '.' is only allowed as the whole component "."
        }
        return new NameComponent(id.toString(), kind == null ? "" : kind.toString());
    }

    public static String componentToIns(NameComponent[] n) throws InvalidName
    {
        if (n == null || n.length == 0)
        {
            throw new InvalidName();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length; i++)
        {
            if (i > 0)
            {
                sb.append('/');
            }
            sb.append(convertCOStoString(n[i]));
        }
        return sb.toString();
    }

    public static NameComponent[] insToComponent(String sn) throws InvalidName
    {
        if (sn == null || sn.length() == 0)
        {
            throw new InvalidName();
        }
        List<NameComponent> result = new ArrayList<NameComponent>();
        int start = 0;
        for (int i = 0; i <= sn.length(); i++)
        {
            if (i == sn.length() || sn.charAt(i) == '/')
            {
                NameComponent nc = convertStringToCOS(sn.substring(start, i));
                if (nc == null)
                {
                    throw new InvalidName();
                }
                result.add(nc);
                start = i + 1;
            }
            else if (sn.charAt(i) == '\\' && i + 1 < sn.length())
            {
                i++;
            }
        }
        return result.toArray(new NameComponent[result.size()]);
    }

    /** Escapes a stringified name for a URL: %xx (UTF-8) for all but alphanumerics and ;/:?@&=+$,-_.!~*'(). */
    public static String encode(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xff);
            if (c < 128 && (Character.isLetterOrDigit(c) || ";/:?@&=+$,-_.!~*'()".indexOf(c) >= 0))
            {
                sb.append(c);
            }
            else
            {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    private static String escape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '/' || c == '.' || c == '\\')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
