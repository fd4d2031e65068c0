/*
 * Checks several small helpers in isolation. One test covers equality of directory names and
 * principals; others cover CSV tokenizing, Base64 round trips, eviction in a bounded LRU map, and
 * narrowing in the transport CurrentHelper. The last captures what the What class prints on
 * standard output.
 */
package com.quavivex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;

import com.quavivex.corba.security.UserIdPrincipal;
import com.quavivex.corba.security.util.DirectoryPrincipal;
import com.quavivex.corba.security.util.X500Name;

/** The directory names, principals and helpers. */
public class PrincipalsAndHelpersTest {

    @Test
    public void directoryNamesCompareByAttributesWhateverTheirOrderAndKeyCase() {
        X500Name name = new X500Name("CN=client, OU=Test, O=Example");
        // Attribute order and the case of attribute keys are ignored, and equal names give equal
        // hash codes; the case of values still matters, as "Client" shows.
        assertEquals(name, new X500Name("o=Example,CN=client,ou=Test"));
        assertEquals(name.hashCode(), new X500Name("o=Example,CN=client,ou=Test").hashCode());
        assertFalse(name.equals(new X500Name("CN=Client, OU=Test, O=Example")));
        // An X500Name equals a DirectoryPrincipal holding the same attributes, but a
        // UserIdPrincipal with the same text is not equal to a DirectoryPrincipal.
        assertEquals(name, new DirectoryPrincipal("OU=Test,O=Example,CN=client"));
        assertEquals(new DirectoryPrincipal("CN=a,O=b"), new DirectoryPrincipal("O=b, CN=a"));
        assertFalse(new DirectoryPrincipal("CN=a").equals(new UserIdPrincipal("CN=a")));
        assertEquals(new UserIdPrincipal("alice"), new UserIdPrincipal("alice"));
        assertEquals(new X500Name(""), new X500Name(""));
        // An unknown attribute type and an attribute without '=' are both rejected with
        // IllegalArgumentException.
        for (String bad : new String[] { "CN=a, X=b", "CN" }) {
            try {
                new X500Name(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void csvTokensKeepQuotedAndEscapedCommas() {
        // Spaces around tokens are trimmed, quotes are removed, an escaped comma stays inside its
        // token, and the trailing comma adds a final empty token.
        CsvTokenizer tokens = new CsvTokenizer(" a , \"b,c\", d\\,e,");
        String[] expected = { "a", "b,c", "d,e", "" };
        for (String token : expected) {
            assertTrue(tokens.hasMoreTokens());
            assertEquals(token, tokens.nextToken());
        }
        assertFalse(tokens.hasMoreTokens());
        assertNull(tokens.nextToken());
    }

    @Test
    public void base64RoundTrip() throws Exception {
        // "builder" is seven bytes, which takes three groups of four characters; the last group
        // holds one byte and so ends in "==".
        assertEquals("YnVpbGRlcg==", new String(Base64Codec.encode("builder".getBytes("UTF-8"))));
        assertEquals("builder", Base64Codec.decodeString("YnVpbGRlcg=="));
        // All 256 byte values are covered by the round trip.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        assertTrue(java.util.Arrays.equals(all, Base64Codec.decode(Base64Codec.encode(all))));
        // A byte outside the Base64 alphabet makes decode return null instead of throwing.
        assertNull(Base64Codec.decode(new byte[] { 'Q', 'Q', (byte) 0xC3, '=' }));
    }

    @Test
    public void lruMapEvictsTheLeastReadEntry() {
        BoundedLruMap map = new BoundedLruMap(2);
        map.put("a", "1");
        map.put("b", "2");
        // Reading a makes it the most recent entry, so adding c to the two-entry map evicts b.
        map.get("a");
        map.put("c", "3");
        assertEquals(2, map.size());
        assertEquals("1", map.get("a"));
        assertNull(map.get("b"));
        assertEquals("3", map.remove("c"));
    }

    @Test
    public void currentHelperNarrowsOnlyTransportCurrents() {
        // A local class is enough; LocalObject supplies the object methods.
        class TransportCurrent extends LocalObject implements org.syrimex.transport.Current {
        }
        TransportCurrent current = new TransportCurrent();
        assertSame(current, org.syrimex.transport.CurrentHelper.narrow((Object) current));
        // Narrowing null yields null, and an object that is not a transport Current causes
        // BAD_PARAM.
        assertNull(org.syrimex.transport.CurrentHelper.narrow((org.omg.CORBA.Object) null));
        try {
            org.syrimex.transport.CurrentHelper.narrow(new LocalObject());
            fail();
        } catch (BAD_PARAM expected) {
        }
    }

    @Test
    public void whatPrintsItsIdentification() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally, so a failure in main
        // does not leave it redirected.
        System.setOut(new PrintStream(printed));
        try {
            // What sits in the default package and so can only be reached by reflection; the cast
            // to Object passes the array as main's single argument instead of spreading it as
            // varargs.
            Class.forName("What").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        // (?s) lets . match newlines; the output must consist of two lines that each begin with
        // "@(#)".
        assertTrue(printed.toString().matches("(?s)@\\(#\\)\\S+ syrimex_s jvm .*\\n@\\(#\\)CXC\\S+ R\\w+ .*"));
    }
}
