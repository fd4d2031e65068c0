/*
 * Exercises a CosNaming server end to end from a separate client ORB. The server is started once
 * for the class, and each test then works inside its own child of the root made by fresh(), so no
 * test sees another's bindings. thrown() runs a lambda and demands one exact exception class.
 * assertNotFound adds checks on the NotFound reason and on the unresolved rest of the name, turned
 * back into a string through the root. The tests cover object and context bindings, listing
 * through a binding iterator, destroy, and the string and URL forms of names.
 */
package com.quavivex.cos.CosNamingME;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/**
 * The name server runs in this JVM as NameServer starts it; a second, plain ORB is the client and
 * reaches it over IIOP through the stringified root reference.
 */
public class NamingContextImplTest
{
    private static ORB client;
    private static NamingContextExt root;
    /**
     * Shared counter behind fresh(); it is pre-incremented, so the first context is "t1". Because
     * it is static, names stay distinct across all tests in one run.
     */
    private static int count;

    /**
     * Plays the part of Runnable but may throw checked exceptions, so lambdas that call operations
     * declaring NotFound, AlreadyBound and the like can be handed to thrown().
     */
    interface Call
    {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        // start returns the root context's reference in stringified form; no options are passed.
        String ior = NameServer.start(new String[0]);
        client = ORB.init(new String[0], null);
        // string_to_object yields a plain object reference, so it must be narrowed before
        // NamingContextExt operations can be called on it.
        root = NamingContextExtHelper.narrow(client.string_to_object(ior));
    }

    @AfterClass
    public static void stop()
    {
        // The client ORB goes down first, then the server's; true waits until pending work has
        // finished.
        client.shutdown(true);
        NameServer.orb.shutdown(true);
    }

    /** A new context bound in the root under its own name, so the tests don't see each other's bindings. */
    private static NamingContextExt fresh() throws Exception
    {
        return NamingContextExtHelper.narrow(root.bind_new_context(root.to_name("t" + (++count))));
    }

    /**
     * The check is exact class equality, so a subclass of the expected type fails the test. The
     * caught exception is returned for further checks. If the call returns normally, fail()
     * throws, so the trailing return null is never reached.
     */
    private static Exception thrown(Class<? extends Exception> type, Call call)
    {
        try
        {
            call.run();
        }
        catch (Exception e)
        {
            assertEquals(type, e.getClass());
            return e;
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    private static void assertNotFound(NotFoundReason why, String rest, Call call) throws Exception
    {
        NotFound e = (NotFound) thrown(NotFound.class, call);
        assertEquals(why.value(), e.why.value());
        // rest_of_name starts at the component where resolution stopped; for example, resolving
        // "x.k/z" through an object yields "x.k/z".
        assertEquals(rest, root.to_string(e.rest_of_name));
    }

    @Test
    public void objectBindings() throws Exception
    {
        NamingContextExt ctx = fresh();
        NamingContext a = ctx.new_context();
        NamingContext b = ctx.new_context();
        assertFalse(a._is_equivalent(b));

        ctx.bind(ctx.to_name("x.k"), a);
        assertTrue(ctx.resolve_str("x.k")._is_equivalent(a));
        assertTrue(ctx.resolve(new NameComponent[]{new NameComponent("x", "k")})._is_equivalent(a));
        // "x" has an empty kind, so it is a different name from "x.k", and the lookup fails at
        // that single component.
        assertNotFound(NotFoundReason.missing_node, "x", () -> ctx.resolve_str("x"));
        thrown(AlreadyBound.class, () -> ctx.bind(ctx.to_name("x.k"), b));

        ctx.rebind(ctx.to_name("x.k"), b);
        ctx.rebind(ctx.to_name("y"), a);
        assertTrue(ctx.resolve_str("x.k")._is_equivalent(b));
        assertTrue(ctx.resolve_str("y")._is_equivalent(a));
        // An object binding is not a context: a compound name through it fails at it.
        assertNotFound(NotFoundReason.not_context, "x.k/z", () -> ctx.resolve_str("x.k/z"));
        // bind walks the same path as resolve, so it stops at the object bound under y.
        assertNotFound(NotFoundReason.not_context, "y/z", () -> ctx.bind(ctx.to_name("y/z"), a));
        // The first component is not bound at all, so the whole name is the rest.
        assertNotFound(NotFoundReason.missing_node, "no/z", () -> ctx.rebind(ctx.to_name("no/z"), a));

        ctx.unbind(ctx.to_name("x.k"));
        assertNotFound(NotFoundReason.missing_node, "x.k", () -> ctx.resolve_str("x.k"));
        assertNotFound(NotFoundReason.missing_node, "x.k", () -> ctx.unbind(ctx.to_name("x.k")));
        // A zero-length name is rejected as InvalidName before any lookup.
        thrown(InvalidName.class, () -> ctx.bind(new NameComponent[0], a));
        thrown(InvalidName.class, () -> ctx.resolve(new NameComponent[0]));
    }

    @Test
    public void contextBindings() throws Exception
    {
        NamingContextExt ctx = fresh();
        NamingContext a = ctx.new_context();
        NamingContext b = ctx.new_context();
        NamingContext obj = ctx.new_context();

        ctx.bind_context(ctx.to_name("sub"), a);
        thrown(AlreadyBound.class, () -> ctx.bind_context(ctx.to_name("sub"), b));
        // Compound names are bound, resolved and unbound in the child context.
        ctx.bind(ctx.to_name("sub/leaf"), obj);
        // The compound name is handed to the child, so b lands in a under "inner".
        ctx.rebind_context(ctx.to_name("sub/inner"), b);
        assertTrue(a.resolve(ctx.to_name("leaf"))._is_equivalent(obj));
        assertTrue(ctx.resolve_str("sub/inner")._is_equivalent(b));
        ctx.unbind(ctx.to_name("sub/leaf"));
        assertNotFound(NotFoundReason.missing_node, "leaf", () -> a.resolve(ctx.to_name("leaf")));

        // rebind only replaces objects, rebind_context only contexts.
        ctx.bind(ctx.to_name("o"), obj);
        // rebind refuses to overwrite a name bound to a context and reports not_object, with "sub"
        // as the rest.
        assertNotFound(NotFoundReason.not_object, "sub", () -> ctx.rebind(ctx.to_name("sub"), obj));
        assertNotFound(NotFoundReason.not_context, "o", () -> ctx.rebind_context(ctx.to_name("o"), b));
        // Replacing sub with b means the later "sub/made" is created inside b, not inside a.
        ctx.rebind_context(ctx.to_name("sub"), b);
        assertTrue(ctx.resolve_str("sub")._is_equivalent(b));

        NamingContext made = ctx.bind_new_context(ctx.to_name("sub/made"));
        assertTrue(b.resolve(ctx.to_name("made"))._is_equivalent(made));
        // bind_new_context fails as soon as the name is taken, even though o holds an object
        // rather than a context.
        thrown(AlreadyBound.class, () -> ctx.bind_new_context(ctx.to_name("o")));
        assertNotFound(NotFoundReason.missing_node, "none/c", () -> ctx.bind_context(ctx.to_name("none/c"), a));
    }

    @Test
    public void listWithIterator() throws Exception
    {
        NamingContextExt ctx = fresh();
        Set<String> bound = new HashSet<String>();
        // The Java literal "a\\/b\\.c.d" is the name a\/b\.c.d, that is id "a/b.c" with kind "d".
        // "." has an empty id and an empty kind, and ".kind" has an empty id. With c these make
        // six bindings.
        for (String name : new String[]{"e0", "e1.k", "a\\/b\\.c.d", ".", ".kind"})
        {
            ctx.bind(ctx.to_name(name), ctx);
            bound.add(name);
        }
        ctx.bind_new_context(ctx.to_name("c"));
        bound.add("c");

        BindingListHolder bl = new BindingListHolder();
        BindingIteratorHolder bi = new BindingIteratorHolder();
        // Only two bindings come back in the list; the other four stay in the iterator. Sets are
        // compared because no order is assumed.
        ctx.list(2, bl, bi);
        Set<String> seen = new HashSet<String>();
        for (Binding b : bl.value)
        {
            // to_string gives back the escaped form used at bind time, so these strings can be
            // compared with those in bound.
            seen.add(root.to_string(b.binding_name));
        }
        assertEquals(2, bl.value.length);
        BindingHolder one = new BindingHolder();
        assertTrue(bi.value.next_one(one));
        seen.add(root.to_string(one.value.binding_name));
        // A count of zero is rejected with a system exception and does not advance the iterator.
        thrown(BAD_PARAM.class, () -> bi.value.next_n(0, bl));
        assertTrue(bi.value.next_n(2, bl));
        assertEquals(2, bl.value.length);
        for (Binding b : bl.value)
        {
            seen.add(root.to_string(b.binding_name));
        }
        // After 2 + 1 + 2 bindings, only one of the six is left, so asking for ten returns one and
        // still reports true.
        assertTrue(bi.value.next_n(10, bl));
        assertEquals(1, bl.value.length);
        seen.add(root.to_string(bl.value[0].binding_name));
        assertEquals(bound, seen);
        // Once the iterator is exhausted it answers false with an empty list.
        assertFalse(bi.value.next_n(10, bl));
        assertEquals(0, bl.value.length);
        assertFalse(bi.value.next_one(one));
        bi.value.destroy();
        thrown(OBJECT_NOT_EXIST.class, () -> bi.value.next_one(one));

        // Everything fits: no iterator; the context binding keeps its type.
        BindingIteratorHolder none = new BindingIteratorHolder();
        ctx.list(10, bl, none);
        // Six bindings fit within a limit of 10, so no iterator is created and the holder stays
        // null.
        assertEquals(6, bl.value.length);
        assertNull(none.value);
        for (Binding b : bl.value)
        {
            assertEquals(b.binding_name[0].id.equals("c") ? BindingType._ncontext : BindingType._nobject,
                    b.binding_type.value());
        }
    }

    @Test
    public void destroy() throws Exception
    {
        NamingContextExt ctx = fresh();
        NamingContext child = ctx.bind_new_context(ctx.to_name("child"));
        // The binding of child makes ctx non-empty, so destroy refuses.
        thrown(NotEmpty.class, () -> ctx.destroy());
        child.destroy();
        thrown(OBJECT_NOT_EXIST.class, () -> child.resolve(ctx.to_name("x")));
        // Destroying child does not remove its binding, so it has to be unbound before ctx counts
        // as empty.
        ctx.unbind(ctx.to_name("child"));
        ctx.destroy();
        thrown(OBJECT_NOT_EXIST.class, () -> ctx.list(1, new BindingListHolder(), new BindingIteratorHolder()));
    }

    @Test
    public void stringsAndUrls() throws Exception
    {
        // The literal is a\/b\.c.k/c/.x/. which splits at unescaped slashes into four components.
        // The first dot that is not escaped separates id from kind.
        NameComponent[] n = root.to_name("a\\/b\\.c.k/c/.x/.");
        assertEquals(4, n.length);
        assertEquals("a/b.c", n[0].id);
        assertEquals("k", n[0].kind);
        assertEquals("c", n[1].id);
        assertEquals("", n[1].kind);
        assertEquals("", n[2].id);
        assertEquals("x", n[2].kind);
        assertEquals("", n[3].id);
        assertEquals("", n[3].kind);
        assertEquals("a\\/b\\.c.k/c/.x/.", root.to_string(n));
        // to_string escapes '.' and '\' inside an id, giving a\.b\\ for the id "a.b\".
        assertEquals("a\\.b\\\\", root.to_string(new NameComponent[]{new NameComponent("a.b\\", "")}));
        // These are rejected in order: an empty name, an empty component, a trailing slash, two
        // kind separators, a trailing dot after an id, an escape of an ordinary character, and a
        // trailing lone backslash.
        for (String bad : new String[]{"", "a//b", "a/", "a.b.c", "a.", "a\\q", "x/a\\"})
        {
            thrown(InvalidName.class, () -> root.to_name(bad));
        }
        thrown(InvalidName.class, () -> root.to_string(new NameComponent[0]));
        thrown(InvalidName.class, () -> root.resolve_str("a//b"));

        // The space and the backslash are percent-escaped in the name part, while '/' and '.' stay
        // as they are.
        assertEquals("corbaname::myhost:2809#a%20b/c%5C.d.k",
                root.to_url(":myhost:2809", "a b/c\\.d.k"));
        // An empty name produces no '#' part, and the address is copied unchanged.
        assertEquals("corbaname:iiop:1.2@h.example.com,:[::1]:900/NameService",
                root.to_url("iiop:1.2@h.example.com,:[::1]:900/NameService", ""));
        thrown(InvalidName.class, () -> root.to_url(":myhost", "a//b"));
        thrown(InvalidName.class, () -> root.to_url(":myhost", "a\\"));
        // These are rejected in order: an empty address, one with no protocol colon, a non-numeric
        // port, and a malformed version before '@'.
        for (String bad : new String[]{"", "myhost:2809", ":myhost:port", "iiop:x@myhost"})
        {
            thrown(InvalidAddress.class, () -> root.to_url(bad, "a"));
        }
    }
}
