/*
 * Checks the security add-ons end to end. writeFiles creates, once for the class, a policy, an ORB
 * properties file pointing at it and a PKCS12 client keystore whose subject matches the
 * certificate user's. Each request test calls run, which hands the properties path, an operation,
 * a repository id and extra arguments (property overrides, a user name and password, "-assert"
 * with an identity) to SecurityExample.run and returns its result text. mechanism starts an ORB
 * itself to decode the CSIv2 component of a reference, and the last test calls the token decoders
 * directly.
 */
package com.quavivex.corba.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.Any;
import org.omg.CORBA.INITIALIZE;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableServer.POA;

import com.quavivex.corba.security.csiv2.CsiTokenDecoder;
import com.quavivex.example.SecurityExample;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMech;
import com.sun.corba.ee.org.omg.CSIIOP.CompoundSecMechListHelper;
import com.sun.corba.ee.org.omg.CSIIOP.Confidentiality;
import com.sun.corba.ee.org.omg.CSIIOP.IdentityAssertion;
import com.sun.corba.ee.org.omg.CSIIOP.Integrity;
import com.sun.corba.ee.org.omg.CSIIOP.TAG_CSI_SEC_MECH_LIST;
import com.sun.corba.ee.spi.ior.TaggedComponent;

import org.apache.avalon.framework.logger.NullLogger;

/**
 * The security add-ons as the ORB runs them: ServerInitializer and SSLClientCurrentInitializer
 * named in the ORB properties, one request delivered by the example host through BasicAdapter.
 */
public class ServerSecurityTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File properties;
    private static File keystore;

    @BeforeClass
    public static void writeFiles() throws Exception {
        File policy = folder.newFile("policy.dict");
        write(policy, "{ users = { alice = { password = \":secret\" }\n"
            + "            local = { address = \"127.0.0.1\" }\n"
            + "            client = { certificate = \"CN=client, OU=Test, O=Example, C=SE\" } }\n"
            + "  entities = { staff = [ \"user.alice\", \"user.client\" ] }\n"
            + "  targets = { \"IDL:test/Open:1.0\" = { level = \"1\" entities = [ \"user.local\" ] }\n"
            + "              \"IDL:test/Staff:1.0\" = { level = \"2\" entities = [ \"staff\" ]\n"
            + "                                         rules = { shutdown = [ \"user.client\" ] } } } }\n");
        properties = folder.newFile("test.properties");
        // Backslashes in the path become slashes because Properties.load reads a backslash as an
        // escape character, which would garble a Windows path.
        write(properties, "org.omg.CORBA.ORBClass=org.syrimex.orb.ORB\n"
            + "org.omg.PortableInterceptor.ORBInitializerClass.com.quavivex.corba.security.ServerInitializer=\n"
            + "org.omg.PortableInterceptor.ORBInitializerClass.com.quavivex.corba.security.SSLClientCurrentInitializer=\n"
            + "quavivex.sec.access_policy_file=" + policy.getPath().replace('\\', '/') + "\n"
            + "syrimex.security.ssl.server.supported_options=40\n"
            + "syrimex.ssl.socket_factory.port_min=41500\n"
            + "syrimex.ssl.socket_factory.port_max=41599\n");
        keystore = new File(folder.getRoot(), "client.p12");
        // keytool generates a key pair and self-signed certificate whose subject equals the client
        // user's certificate entry, so a connection made with this keystore is matched to
        // user.client; exit code 0 is required below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=client, OU=Test, O=Example, C=SE", "-storetype", "PKCS12",
            "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    private static String run(String operation, String interfaceId, String... more) throws Exception {
        // Fixed arguments first, then the extras in the order given;
        // sslClientCertificateSubjectIsGranted relies on a later key=value, such as
        // required_options=0, taking precedence over an earlier one for the same key.
        List<String> args = new ArrayList<String>(Arrays.asList(properties.getPath(), operation, interfaceId));
        args.addAll(Arrays.asList(more));
        return SecurityExample.run(args.toArray(new String[args.size()]));
    }

    @Test
    public void plainConnectionIsGrantedByAddressOnlyWhereThePolicyNamesIt() throws Exception {
        assertEquals("granted", run("op", "IDL:test/Open:1.0").split(" ")[0]);
        // Neither password nor certificate is given, so nothing reaches Staff's staff entity.
        assertTrue(run("op", "IDL:test/Staff:1.0").startsWith("denied"));
        // An unknown repository id is denied while access control is on; with access control
        // disabled the same request is granted.
        assertTrue(run("op", "IDL:test/Unknown:1.0").startsWith("denied"));
        assertTrue(run("op", "IDL:test/Unknown:1.0", "quavivex.sec.enable_access_control=false").startsWith("granted"));
    }

    @Test
    public void csiv2UsernamePasswordAndOperationRules() throws Exception {
        // Staff has no rule for _get_name, so its staff entity applies and alice's password grants
        // it; the caller principal is the CSIv2 user name.
        assertTrue(run("_get_name", "IDL:test/Staff:1.0", "alice", "secret").endsWith("caller principal: UserIdPrincipal >alice<"));
        assertTrue(run("op", "IDL:test/Staff:1.0", "alice", "wrong").startsWith("denied"));
        assertTrue(run("shutdown", "IDL:test/Staff:1.0", "alice", "secret").startsWith("denied"));
    }

    @Test
    public void assertedIdentityCountsOnlyWhenEnabled() throws Exception {
        // With identity assertions left disabled the asserted client does not count, and alice's
        // own rights do not cover shutdown.
        assertTrue(run("shutdown", "IDL:test/Staff:1.0", "alice", "secret", "-assert", "client").startsWith("denied"));
        // Enabled, the asserted client replaces alice as caller principal and satisfies the
        // shutdown rule.
        assertTrue(run("shutdown", "IDL:test/Staff:1.0", "quavivex.sec.csiv2.enable_identity_assertions=true",
            "alice", "secret", "-assert", "client").endsWith("caller principal: UserIdPrincipal >client<"));
        // an unknown asserted identity is dropped: alice's own rights apply
        assertTrue(run("op", "IDL:test/Staff:1.0", "quavivex.sec.csiv2.enable_identity_assertions=true",
            "alice", "secret", "-assert", "nobody").startsWith("granted"));
    }

    @Test
    public void sslClientCertificateSubjectIsGranted() throws Exception {
        // The server uses the SSL server socket factory with the generated keystore and required
        // options 40; with client supported options 60 the caller principal comes out as that
        // keystore's certificate subject.
        String[] ssl = { "syrimex.net.server_socket_factory=com.quavivex.corba.syrimex.SSLServerSocketFactory",
            "syrimex.security.keystore=" + keystore.getPath(), "syrimex.security.keystore_password=changeit",
            "syrimex.security.ssl.server.required_options=40", "syrimex.security.ssl.client.supported_options=60" };
        String result = run("shutdown", "IDL:test/Staff:1.0", concat(ssl, "syrimex.net.socket_factory=com.quavivex.corba.syrimex.PortRangeSSLSocketFactory"));
        // The first port must lie in port_min..port_max of the properties file, 41500 to 41599,
        // the range PortRangeSSLSocketFactory binds the client to; the certificate subject as
        // principal meets the shutdown rule for user.client.
        assertTrue(result, result.matches("granted shutdown on 415\\d\\d->\\d+, caller principal: CN=client, OU=Test, O=Example, C=SE"));
        result = run("shutdown", "IDL:test/Staff:1.0", concat(ssl, "syrimex.net.socket_factory=com.quavivex.corba.syrimex.PropKsSSLSocketFactory"));
        assertTrue(result, result.startsWith("granted"));
        // a client without a certificate, on a server that asks for one, is granted by its address
        result = run("op", "IDL:test/Open:1.0", concat(ssl, "syrimex.net.socket_factory=com.quavivex.corba.syrimex.PortRangeSSLSocketFactory",
            "syrimex.security.ssl.server.required_options=0", "syrimex.security.ssl.client.supported_options=20"));
        // No certificate gives a null principal, so the grant comes from user.local's address
        // alone.
        assertTrue(result, result.endsWith("caller principal: null") && result.startsWith("granted"));
        // SSL is required, so a plain connection is refused even where the address would be granted
        assertTrue(run("op", "IDL:test/Open:1.0", "syrimex.security.ssl.server.required_options=40").startsWith("denied"));
    }

    private static String[] concat(String[] a, String... b) {
        String[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    @Test
    public void missingPolicyFileFailsOrbInit() throws Exception {
        try {
            // The name missing.dict does not exist, so ORB.init must fail with INITIALIZE and name
            // the file in its message.
            run("op", "IDL:test/Open:1.0", "quavivex.sec.access_policy_file=missing.dict");
            fail("ORB.init went on without the policy file");
        } catch (INITIALIZE e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.dict"));
        }
    }

    @Test
    public void referencesCarryTheCsiv2Component() throws Exception {
        // Without extra properties the component neither offers identity assertion nor requires
        // any transport protection.
        CompoundSecMech plain = mechanism(new Properties());
        assertEquals(0, plain.sas_context_mech.target_supports & IdentityAssertion.value);
        assertEquals(0, plain.target_requires);
        Properties props = new Properties();
        props.setProperty("quavivex.sec.csiv2.enable_identity_assertions", "true");
        props.setProperty("syrimex.security.ssl.server.required_options", "40");
        // Identity assertions enabled plus server required options 40 make the component offer
        // identity assertion and require integrity and confidentiality.
        CompoundSecMech secure = mechanism(props);
        assertEquals(IdentityAssertion.value, secure.sas_context_mech.target_supports & IdentityAssertion.value);
        assertEquals(Integrity.value | Confidentiality.value, secure.target_requires);
    }

    private static CompoundSecMech mechanism(Properties extra) throws Exception {
        Properties props = new Properties();
        props.load(new java.io.FileInputStream(properties));
        props.putAll(extra);
        org.syrimex.orb.ORB orb = (org.syrimex.orb.ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try {
            POA root = orb.getRootPOA();
            // create_reference makes a reference without activating a servant, enough to read the
            // IOR the ORB builds for it.
            org.omg.CORBA.Object ref = root.create_reference("IDL:test/Open:1.0");
            // Takes the first tagged component with the CSIv2 mechanism list tag; next throws if
            // the profile has none.
            TaggedComponent component = (TaggedComponent) orb.getIOR(ref, false).getProfile()
                .getTaggedProfileTemplate().iteratorById(TAG_CSI_SEC_MECH_LIST.value).next();
            // The component data is a CDR encapsulation, decoded with a codec for encapsulation
            // version 1.0.
            Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
                .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0));
            Any any = codec.decode_value(component.getIOPComponent(orb).component_data, CompoundSecMechListHelper.type());
            return CompoundSecMechListHelper.extract(any).mechanism_list[0];
        } finally {
            // Shutting down in finally releases the ORB even when decoding fails.
            orb.shutdown(false);
        }
    }

    @Test
    public void malformedGssTokensDecodeToNull() {
        NullLogger logger = new NullLogger();
        // Each malformed array makes the decoder return null rather than throw; the NullLogger
        // discards what they report.
        assertNull(CsiTokenDecoder.decodeInitialContextToken(new byte[] { 0x60, 0x02, 0x06, 0x06 }, null, logger));
        assertNull(CsiTokenDecoder.decodeInitialContextToken(new byte[] { 0x61, 0x00 }, null, logger));
        assertNull(CsiTokenDecoder.decodePrincipalName(new byte[] { 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05, 'a' }, logger));
        assertNull(CsiTokenDecoder.decodePrincipalName(new byte[] { 0x05, 0x01 }, logger));
        assertEquals("ab", CsiTokenDecoder.decodePrincipalName(new byte[] { 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 'a', 'b' }, logger));
        // A new ThreadCredentialsCurrent reports no principals for this thread, as an empty array,
        // since .length is read without a null check.
        assertFalse(new ThreadCredentialsCurrent().getPrincipals().length > 0);
    }
}
