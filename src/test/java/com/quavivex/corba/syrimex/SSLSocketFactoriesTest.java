/*
 * Tests the SSL socket factories with real loopback connections between factories built the way
 * the ORB builds them. makeKeyStores creates two PKCS12 key stores with keytool once for the
 * class; orb starts an ORB with both security initializers and access control off, factory
 * constructs and configures a factory for it, and setKeystore puts key material on the ORB's SSL
 * currents. connect exchanges one byte each way so the handshake must finish on both sides, and
 * peer reads the client subject the server saw. shutDown closes every socket and ORB a test
 * opened.
 */
package com.quavivex.corba.syrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.BAD_INV_ORDER;
import org.syrimex.orb.ORB;
import org.syrimex.orb.factory.ServerSocketFactory;
import org.syrimex.orb.factory.SocketFactory;

import com.quavivex.corba.security.SSLClientCurrent;
import com.quavivex.corba.security.SSLServerCurrent;

/** The SSL socket factories as the ORB runs them, key material set on the SSL currents. */
public class SSLSocketFactoriesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Store password, the same one keytool is given, used to load the stores and to set them on
     * the currents.
     */
    private static final char[] PASS = "changeit".toCharArray();
    /**
     * Expected subjects in the form X500Principal.getName returns, with no spaces after the
     * commas, unlike the subjects passed to keytool.
     */
    private static final String CLIENT = "CN=client,OU=Test,O=Example,C=SE", OTHER = "CN=other,O=Example,C=SE";
    private static File clientFile;
    private static KeyStore client, other;

    private final List<ORB> orbs = new ArrayList<ORB>();
    /**
     * Synchronized because the accept threads started by connect add sockets while the test thread
     * adds its own.
     */
    private final List<Closeable> open = Collections.synchronizedList(new ArrayList<Closeable>());

    @BeforeClass
    public static void makeKeyStores() throws Exception {
        clientFile = keyStore("client", "CN=client, OU=Test, O=Example, C=SE");
        client = load(clientFile);
        other = load(keyStore("other", "CN=other, O=Example, C=SE"));
    }

    private static File keyStore(String alias, String subject) throws Exception {
        File file = new File(folder.getRoot(), alias + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", subject,
            "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
        // keytool creates the store with a key pair and self-signed certificate under the given
        // alias and subject; exit code 0 means it succeeded.
        assertEquals(0, keytool.waitFor());
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    @After
    public void shutDown() throws Exception {
        // Iterates over a copy, so an accept thread still adding a socket cannot disturb the loop;
        // sockets close before the ORBs shut down.
        for (Closeable c : new ArrayList<Closeable>(open)) {
            if (c instanceof Socket && !((Socket) c).isClosed())
                ((Socket) c).setSoTimeout(100); // TLS close waits this long for the peer's close_notify
            c.close();
        }
        for (ORB orb : orbs)
            orb.shutdown(false);
    }

    /** An ORB with both initializers; the server options default to 0, the given key=value pairs override. */
    private ORB orb(String... more) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "org.syrimex.orb.ORB");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.quavivex.corba.security.ServerInitializer", "");
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.quavivex.corba.security.SSLClientCurrentInitializer", "");
        props.setProperty("quavivex.sec.enable_access_control", "false");
        props.setProperty("syrimex.security.ssl.server.supported_options", "0");
        props.setProperty("syrimex.security.ssl.server.required_options", "0");
        // Splits at the first '=', so a value may itself contain '=': "a=b=c" sets a to "b=c"; a
        // pair for a key already set, such as the server options above, overrides it.
        for (String kv : more)
            props.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        orbs.add(orb);
        return orb;
    }

    /** The factory as the ORB makes it. */
    private static <T> T factory(ORB orb, Class<T> type) throws Exception {
        // An exception from the constructor would arrive wrapped by reflection, so the
        // ConfigurationException the last test expects has to come from configure.
        T factory = type.getConstructor(ORB.class).newInstance(orb);
        ((Configurable) factory).configure(orb.getConfiguration());
        return factory;
    }

    /**
     * The cast to SSLClientCurrent is applied to the server current too, so the tests depend on
     * the object registered as SSLServerCurrent being an SSLClientCurrent as well.
     */
    private static void setKeystore(ORB orb, String current, KeyStore ks) throws Exception {
        ((SSLClientCurrent) orb.resolve_initial_references(current)).setKeystore(ks, PASS, true);
    }

    private ServerSocket listen(ServerSocketFactory factory) throws IOException {
        ServerSocket server = factory.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        open.add(server);
        // Accept waits at most 10 s, so a client that never connects ends the accepting thread
        // instead of blocking it.
        server.setSoTimeout(10000);
        return server;
    }

    /**
     * The client writes a byte, the accepting thread reads it and answers one: the accepted socket
     * once both got theirs, null when the handshake failed on either side.
     */
    private Socket connect(final ServerSocket server, SocketFactory factory) throws Exception {
        FutureTask<Socket> accept = new FutureTask<Socket>(() -> {
            Socket s = server.accept();
            open.add(s);
            s.setSoTimeout(10000);
            // The server reads before writing, so on an SSL socket the handshake runs here before
            // the accepted socket is returned.
            if (s.getInputStream().read() != 1)
                throw new IOException("no byte");
            s.getOutputStream().write(2);
            s.getOutputStream().flush();
            return s;
        });
        new Thread(accept).start();
        try {
            Socket c = factory.createSocket("127.0.0.1", server.getLocalPort());
            open.add(c);
            c.setSoTimeout(10000);
            c.getOutputStream().write(1);
            c.getOutputStream().flush();
            // Only a returned 2 shows both sides finished the handshake; a read of -1, an
            // IOException or a failure in the accept thread gives null, and the accepted socket is
            // awaited at most 20 s.
            return c.getInputStream().read() == 2 ? accept.get(20, TimeUnit.SECONDS) : null;
        } catch (IOException | java.util.concurrent.ExecutionException e) {
            return null;
        }
    }

    private static String peer(Socket accepted) throws Exception {
        // Element 0 of the peer chain is the client's own certificate.
        return ((X509Certificate) ((SSLSocket) accepted).getSession().getPeerCertificates()[0])
            .getSubjectX500Principal().getName();
    }

    @Test
    public void serverRequiringClientAuthenticationRejectsKeylessClientAndSupportingItLetsItIn() throws Exception {
        // Server required options 40 with client supported options 20: the handshake fails
        // although this ORB's client current holds the client key store.
        ORB orb = orb("syrimex.security.ssl.server.required_options=40", "syrimex.security.ssl.client.supported_options=20");
        setKeystore(orb, "SSLServerCurrent", client);
        setKeystore(orb, "SSLClientCurrent", client);
        ServerSocket server = listen(factory(orb, SSLServerSocketFactory.class));
        assertNull(connect(server, factory(orb, SSLSocketFactory.class)));

        ORB keyed = orb("syrimex.security.ssl.client.supported_options=60");
        setKeystore(keyed, "SSLClientCurrent", client);
        // Client supported options 60 get through, and the server sees the client subject.
        assertEquals(CLIENT, peer(connect(server, factory(keyed, SSLSocketFactory.class))));

        // only supported: a keyless client is let in, a keyed one still shows its certificate
        ORB asking = orb("syrimex.security.ssl.server.supported_options=40", "syrimex.security.ssl.client.supported_options=20");
        setKeystore(asking, "SSLServerCurrent", client);
        setKeystore(asking, "SSLClientCurrent", client);
        ServerSocket optional = listen(factory(asking, SSLServerSocketFactory.class));
        // With 40 only among the server's supported options, the options-20 client is let in and
        // the options-60 client still presents its certificate.
        assertNotNull(connect(optional, factory(asking, SSLSocketFactory.class)));
        assertEquals(CLIENT, peer(connect(optional, factory(keyed, SSLSocketFactory.class))));
    }

    @Test
    public void untrustedServerFailsOnlyWhenTrustInServerIsRequired() throws Exception {
        // Client required options 20 against a server keyed with other: the connection fails,
        // while options 0 below reach the same server.
        ORB orb = orb("syrimex.security.ssl.client.required_options=20");
        setKeystore(orb, "SSLServerCurrent", other);
        setKeystore(orb, "SSLClientCurrent", client);
        ServerSocket server = listen(factory(orb, SSLServerSocketFactory.class));
        assertNull(connect(server, factory(orb, SSLSocketFactory.class)));

        ORB lax = orb("syrimex.security.ssl.client.required_options=0");
        setKeystore(lax, "SSLClientCurrent", client);
        assertNotNull(connect(server, factory(lax, SSLSocketFactory.class)));
    }

    @Test
    public void replacedKeyStoreReconfiguresClientFactoryAndLateServerSettingsAreRefused() throws Exception {
        ORB orb = orb("syrimex.security.ssl.server.required_options=40",
            "syrimex.security.ssl.client.supported_options=60", "syrimex.security.ssl.client.required_options=0");
        SSLServerCurrent current = (SSLServerCurrent) orb.resolve_initial_references("SSLServerCurrent");
        current.setKeystore(client, PASS, true);
        X509Certificate[] both = { (X509Certificate) client.getCertificate("client"), (X509Certificate) other.getCertificate("other") };
        // The server's trust manager is built from both certificates, and client stores client and
        // other are each accepted below.
        current.setTrustManagers(new X509TrustManager[] { new PTrustManager(true, both, orb.getConfiguration()) });
        setKeystore(orb, "SSLClientCurrent", client);
        ServerSocket server = listen(factory(orb, SSLServerSocketFactory.class));
        SocketFactory factory = factory(orb, SSLSocketFactory.class);
        assertEquals(CLIENT, peer(connect(server, factory)));
        // The key store changes after the factory was made, and the next connection from the same
        // factory presents other, so the factory picks up the change without being rebuilt.
        setKeystore(orb, "SSLClientCurrent", other);
        assertEquals(OTHER, peer(connect(server, factory)));

        // After the server socket factory has configured from this current, setKeyStorePlugin and
        // setSecureRandom are refused with BAD_INV_ORDER.
        try {
            current.setKeyStorePlugin(null);
            fail("setKeyStorePlugin after configuration");
        } catch (BAD_INV_ORDER expected) {
        }
        try {
            current.setSecureRandom(new SecureRandom());
            fail("setSecureRandom after configuration");
        } catch (BAD_INV_ORDER expected) {
        }
    }

    @Test
    public void propertyKeyStoresAndPortRange() throws Exception {
        ORB orb = orb("syrimex.security.ssl.server.required_options=40", "syrimex.security.ssl.client.supported_options=60",
            "syrimex.security.keystore=" + clientFile.getPath(), "syrimex.security.keystore_password=changeit",
            "syrimex.ssl.socket_factory.port_min=41200", "syrimex.ssl.socket_factory.port_max=41299");
        // The property-based factories load the key store named in the keystore property, without
        // setKeystore.
        ServerSocket server = listen(factory(orb, PropKsSSLServerSocketFactory.class));
        assertEquals(CLIENT, peer(connect(server, factory(orb, PropKsSSLSocketFactory.class))));
        setKeystore(orb, "SSLClientCurrent", client);
        Socket accepted = connect(server, factory(orb, PortRangeSSLSocketFactory.class));
        // The accepted socket's remote port is the client's local port, which must lie in
        // port_min..port_max, 41200 to 41299.
        assertTrue("client port " + accepted.getPort(), accepted.getPort() >= 41200 && accepted.getPort() <= 41299);

        // A missing key store file together with port_min above port_max; each of the three
        // factories must refuse configuration with ConfigurationException.
        ORB bad = orb("syrimex.security.keystore=" + new File(folder.getRoot(), "missing.p12").getPath(),
            "syrimex.security.keystore_password=changeit",
            "syrimex.ssl.socket_factory.port_min=41299", "syrimex.ssl.socket_factory.port_max=41200");
        for (Class<?> type : new Class<?>[] { PropKsSSLServerSocketFactory.class, PropKsSSLSocketFactory.class,
                PortRangeSSLSocketFactory.class }) {
            try {
                factory(bad, type);
                fail(type.getSimpleName() + " configured");
            } catch (ConfigurationException expected) {
            }
        }
    }
}
