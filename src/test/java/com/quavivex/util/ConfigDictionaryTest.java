/*
 * Tests the ConfigDocument tree, whose nodes are maps, lists or strings. Trees are filled by a
 * Parser and written out by printTo or toString, and the tests check that each form parses back to
 * the same tree. They also cover dotted-path get, put and remove, mergeInto and copyChangesInto
 * between two trees, and the DictHelper and StringUtils helpers. Finally they check that
 * wrong-kind lookups answer null, -1 or false while wrong-kind changes throw DictError.
 */
package com.quavivex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

public class ConfigDictionaryTest {
    /**
     * The map holds five keys in this order: name, "odd key", net, empty, rules; keyAt(4)
     * therefore gives "rules". The quoted key's value carries escaped quotes, a backslash and \n,
     * and the leading "# policy" line is expected to be skipped.
     */
    private static final String TEXT = "# policy\n{\n name = \"srv\"\n \"odd key\" = \"a \\\"q\\\" \\\\ b\\nc\"\n"
            + " net = { port = \"8080\" hosts = [ \"h1\", \"h2\" ] }\n empty = []\n"
            + " rules = [ { id = \"r1\" level = \"2\" }, { id = \"r2\" } ]\n}\n";

    private static ConfigDocument parse(String text) {
        // The node starts empty and readFrom decides its kind from the text, so the same helper
        // parses lists, as the list examples below show.
        ConfigDocument d = new MapNode();
        d.readFrom(new Parser(new StringReader(text)));
        return d;
    }

    private static String printed(ConfigDocument d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on; the bytes are decoded with the platform default charset.
        d.printTo(new PrintStream(out, true));
        return out.toString();
    }

    @Test
    public void parsePrintParseBack() {
        ConfigDocument d = parse(TEXT);
        assertEquals("a \"q\" \\ b\nc", d.getNode("odd key").toString());
        assertEquals("h2", d.getNodeAtPath("net.hosts").getStringAt(1));
        assertEquals("rules", d.keyAt(4));
        assertEquals("r2", d.getNodeAtPath("rules").getNodeAt(1).getNode("id").toString());
        // Three round trips follow: printed output parsed back, toString output parsed back, and
        // printing a reparsed tree giving identical output.
        assertEquals(d.toString(), parse(printed(d)).toString());
        assertEquals(d.toString(), parse(d.toString()).toString());
        assertEquals(printed(d), printed(parse(d.toString())));
        // List items need no commas. toString writes " ," between items and "key=value " inside
        // maps.
        assertEquals("[\"a\" ,\"b\" ,{id=\"c\" }]", parse("[ \"a\" \"b\" { id = \"c\" } ]").toString());
    }

    @Test
    public void pathGetPutRemove() {
        ConfigDocument d = parse(TEXT);
        d.putStringAtPath("net.port", "9090");
        // Putting a string along a path creates the missing "new" and "deep" maps on the way.
        d.putStringAtPath("new.deep.key", "v");
        d.putNodeAtPath("net.extra", new MapNode("x"));
        assertEquals("9090", d.getNodeAtPath("net.port").toString());
        assertEquals("v", d.getNodeAtPath("new.deep.key").toString());
        // The two-argument form takes the separator from its second argument.
        assertEquals("x", d.getNodeAtPath("net:extra", ":").toString());
        // A missing intermediate map gives null rather than an error.
        assertNull(d.getNodeAtPath("net.missing.key"));
        d.removePath("net.hosts");
        assertNull(d.getNodeAtPath("net.hosts"));
        // net is left with port and extra after hosts is removed.
        assertEquals(2, d.getNode("net").size());
    }

    @Test
    public void removePathOfOneSegment() {
        ConfigDocument d = parse(TEXT);
        d.removePath("name");
        // Removing a missing key is a no-op. Removing name drops the size from 5 to 4 and shifts
        // "odd key" to index 0.
        d.removePath("missing");
        assertFalse(d.hasKey("name"));
        assertEquals(4, d.size());
        assertEquals("odd key", d.keyAt(0));
    }

    @Test
    public void mergeInto() {
        ConfigDocument src = parse("{ a = \"1\" b = { c = \"2\" } v = [ \"x\" ] n = { m = \"4\" } }");
        ConfigDocument dest = parse("{ a = \"0\" b = { d = \"3\" } v = [ \"y\" ] z = \"9\" }");
        // As the expected string shows, the existing string a stays "0", b's maps merge with c
        // added after d, and lists join with dest's items first. n, absent from dest, is appended
        // at the end.
        src.mergeInto(dest);
        // what was added is copied: later changes of the source leave dest alone
        src.getNodeAtPath("v").setValueAt(0, "w");
        src.putStringAtPath("n.m", "5");
        assertEquals("{a=\"1\" b={d=\"3\" c=\"2\" } v=[\"y\" ,\"x\"] z=\"9\" n={m=\"4\" } }", dest.toString());
    }

    @Test
    public void copyChangesInto() {
        ConfigDocument src = parse("{ a = \"1\" b = { c = \"2\" } n = { m = \"4\" } }");
        ConfigDocument dest = parse("{ z = \"9\" b = { d = \"3\" } a = \"0\" }");
        // z, absent from the source, is dropped and a takes the source's "1". Inside b the
        // existing d is kept and c is added, and new n is appended after the keys dest already
        // had.
        src.copyChangesInto(dest);
        assertEquals("{b={d=\"3\" c=\"2\" } a=\"1\" n={m=\"4\" } }", dest.toString());
        assertNotSame(src.getNode("n"), dest.getNode("n"));
        ConfigDocument v = parse("[ \"x\", \"y\", \"z\" ]");
        // A list is replaced element for element, so its length drops from three to two.
        parse("[ \"a\", \"b\" ]").copyChangesInto(v);
        assertEquals("[\"a\" ,\"b\"]", v.toString());
    }

    @Test
    public void dictHelpersOnParsedTree() {
        ConfigDocument d = parse(TEXT);
        // The test shows that name, which held "srv", ends up as "true"; flag did not exist and is
        // created as "false".
        DictHelper.putBooleanIfUnset(d, "name", true);
        DictHelper.putBooleanIfUnset(d, "flag", false);
        assertEquals("true", d.getNode("name").toString());
        assertEquals("false", d.getNode("flag").toString());
        // The first key that exists wins, so "nope" is skipped and net's own node is returned.
        assertSame(d.getNode("net"), DictHelper.getOrCreateFromKeys(d, new String[] { "nope", "net" }));
        // flag held the string "false", yet the node returned for it is a map.
        assertTrue(DictHelper.getOrCreateDict(d, "flag").isMap());
        ConfigDocument rules = d.getNode("rules");
        // An existing list element whose id matches is returned as the same instance; a value not
        // found is appended as a new map, here at index 2.
        assertSame(rules.getNodeAt(1), DictHelper.findOrAppendByValue(new ConfigDocument[] { rules }, "id", "r2"));
        DictHelper.findOrAppendByValue(new ConfigDocument[] { rules }, "id", "r3");
        assertEquals("r3", rules.getNodeAt(2).getNode("id").toString());
        DictHelper.setIfAbsentAny(d, new String[] { "port", "name" }, "1");
        DictHelper.setIfEmpty(d, "created", "c");
        assertEquals("c", DictHelper.getStringOrDefault(d, "created", "-"));
        assertEquals("-", DictHelper.getStringOrDefault(d, "absent", "-"));
        ConfigDocument hosts = d.getNodeAtPath("net.hosts");
        // hosts becomes ["", "h2"]. Index 0 is empty and gets "h0", index 1 is kept, and index 7
        // lies past the end, so "h3" is appended at index 2 with no padding.
        hosts.setValueAt(0, "");
        DictHelper.setIfEmptyAt(hosts, 0, "h0");
        DictHelper.setIfEmptyAt(hosts, 1, "no");
        DictHelper.setIfEmptyAt(hosts, 7, "h3");
        assertArrayEquals(new String[] { "h0", "h2", "h3" }, DictHelper.toStringArray(hosts));
        // The existing node under hosts is returned as it is, even though it is a list.
        assertSame(hosts, DictHelper.getOrCreateNumber(d.getNode("net"), "hosts", 5));
        // With a first and C last, the order is not plain code-point order, in which "C" would
        // sort before "a".
        ConfigDocument[] sorted = DictHelper.sortedChildren(parse("[ \"b\", \"C\", \"a\" ]"));
        assertEquals("a", sorted[0].toString());
        assertEquals("C", sorted[2].toString());
        ConfigDocument tree = DictHelper.buildTreeFromPaths(new String[] { "a.b.x", "a.b.y", "c.z" });
        // Each path's last segment becomes a list item under the key formed by the segments before
        // it, so a.b.x and a.b.y share "a.b".
        assertEquals("{a.b=[\"x\" ,\"y\"] c=[\"z\"] }", tree.toString());
    }

    @Test
    public void stringUtilsHelpers() {
        assertEquals("srv", StringUtils.parseDict("{ n = \"srv\" }").getNode("n").toString());
        assertNull(StringUtils.parseDict(null));
        assertTrue(StringUtils.matchesPattern("abc.def", "abc*"));
        assertFalse(StringUtils.matchesPattern("abc", "x*"));
        // The empty piece between the two dots is dropped.
        assertArrayEquals(new String[] { "a", "b" }, StringUtils.splitBy("a..b", "."));
        // Delimiters come back as tokens of their own.
        assertArrayEquals(new String[] { "ab", ":", ":" }, StringUtils.splitKeepingDelimiter("ab::", ":", " "));
        // Duplicates are removed and first occurrences keep their order.
        assertArrayEquals(new String[] { "b", "a" }, StringUtils.unique(new String[] { "b", "a", "b" }));
        assertTrue(StringUtils.isTrue("On"));
        assertEquals(-1, StringUtils.parseIntOrDefault("x"));
        assertEquals("2", StringUtils.mapValue("b", new String[] { "a", "b" }, new String[] { "1", "2" }));
        assertEquals("v", StringUtils.valueAfterPrefix(new String[] { "x=1", "key=v" }, "key"));
        assertEquals("/p/q", StringUtils.urlPath("http://host/p/q"));
        // With false the escape uses uppercase hex; with true the test only checks that
        // unescapeUnicode turns it back.
        assertEquals("\\u00E9t", StringUtils.escapeUnicode("\u00E9t", false));
        assertEquals("\u00E9t", StringUtils.unescapeUnicode(StringUtils.escapeUnicode("\u00E9t", true), true));
        // "aa bb" is five characters and fits a width of 6, and adding " cc" would not, so the
        // line breaks there.
        assertEquals("aa bb\ncc", StringUtils.wrapText("aa bb cc", 6));
    }

    @Test
    public void wrongKindLookupsAnswerNullMinusOneOrFalse() {
        // A string node: every map or list lookup on it fails softly, even indexOf and contains
        // for its own value "v".
        ConfigDocument s = new MapNode("v");
        assertNull(s.getNode("a"));
        assertNull(s.keyAt(0));
        assertNull(s.getNodeAt(0));
        assertEquals(-1, s.indexOfKey("a"));
        assertEquals(-1, s.indexOf("v"));
        assertFalse(s.hasKey("a"));
        assertFalse(s.contains("v"));
        assertFalse(s.isMap() || s.isList());
        assertNull(new MapNode().getStringAt(0));
        assertNull(DictHelper.getOrCreateFromKeys(s, new String[] { "a" }));
    }

    @Test
    public void wrongKindChangesThrowDictError() {
        ConfigDocument map = new MapNode();
        // Built with the int constructor; the tests treat it as the list case.
        ConfigDocument vector = new MapNode(2);
        ConfigDocument string = new MapNode("s");
        // Each change is invalid for its target's kind. DictError must be unchecked, since
        // Runnable declares nothing.
        Runnable[] changes = {
            () -> string.putNode("a", map),
            () -> string.removeAt(0),
            () -> map.setNodeAt(0, string),
            () -> map.insertAt(0, string),
            () -> vector.setValue("x"),
            () -> vector.insertNodeAt("a", 0, string),
            () -> map.removeElement(string),
            () -> map.mergeInto(vector),
            () -> vector.copyChangesInto(map),
            () -> string.mergeInto(map),
        };
        for (int i = 0; i < changes.length; i++) {
            try {
                changes[i].run();
                // The index in the message says which change failed to throw; fail's
                // AssertionError is not caught by the DictError handler.
                fail("change " + i + " did not throw");
            } catch (DictError expected) {
            }
        }
    }

    /**
     * JUnit's expected also accepts any subclass of Error, which is what a missing '=' must raise.
     */
    @Test(expected = Error.class)
    public void parseOfMissingEqualsFails() {
        parse("{ a \"x\" }");
    }
}
