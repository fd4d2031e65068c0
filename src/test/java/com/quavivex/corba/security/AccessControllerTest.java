/*
 * Drives AccessController.checkAccess against one policy written to a temporary file, passing a
 * credential list, an instance id, an operation and a repository id, and asserting grant or
 * denial. The policy covers plain and SHA-1 passwords, an address range, a certificate subject,
 * two entities that contain each other, a per-operation rule and an instance target of higher
 * level. The last test turns on update detection and swaps the file through edit, checking that
 * broken edits leave the loaded policy working and that a valid edit replaces it.
 */
package com.quavivex.corba.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.syrimex.config.Configuration;

public class AccessControllerTest {

    /**
     * Repository id of the interface target; most calls pass "any" as the instance id, which the
     * policy does not name, so this target's entities, rules and level apply.
     */
    private static final String HELLO = "IDL:example/Hello:1.0";

    // keytool -genkeypair -keyalg EC -groupname secp256r1 -validity 36500
    //     -dname "CN=client, OU=Test, O=Example, C=SE", then keytool -exportcert -rfc
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
        + "MIIBmTCCAT6gAwIBAgIJAMmoJ7QcXx67MAoGCCqGSM49BAMCMD8xCzAJBgNVBAYT\n"
        + "AlNFMRAwDgYDVQQKEwdFeGFtcGxlMQ0wCwYDVQQLEwRUZXN0MQ8wDQYDVQQDEwZj\n"
        + "bGllbnQwIBcNMjYxMjEyMTMwMDQ2WhgPMjEyNjExMTgxMzAwNDZaMD8xCzAJBgNV\n"
        + "BAYTAlNFMRAwDgYDVQQKEwdFeGFtcGxlMQ0wCwYDVQQLEwRUZXN0MQ8wDQYDVQQD\n"
        + "EwZjbGllbnQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAR1nlfi05uxsrswfMbr\n"
        + "Z4KXpyouFvZTo35w8HowKnOlULh5wmsAFcuzwUxdpJ5MOWxczXxexs1Y1kX8FzUJ\n"
        + "9qMjoyEwHzAdBgNVHQ4EFgQUgYPkLFW1WTWUwWPed7GKsEOKtJgwCgYIKoZIzj0E\n"
        + "AwIDSQAwRgIhAKY2qv+kEj+ZxSxe8BNhYkQKusmV9fCr2+wNfPWIb7t1AiEArwv5\n"
        + "e4OJaEtaW5UWLaiICb6WtFW9YDC6IQ2jbao34SE=\n"
        + "-----END CERTIFICATE-----\n";

    // staff and team hold each other; the instance "hello-1" needs level 2
    private static final String POLICY = "{\n"
        + "  users = {\n"
        + "    alice = { password = \":secret\" }\n"
        + "    bob = { password = \"sha1:9SMYoF5RilWWASry7TjeaKwmpGg=\" }\n"
        + "    local = { address = \"127.0.0.0\" netmask = \"255.255.255.0\" }\n"
        + "    server = { certificate = \"CN=client, OU=Test, O=Example, C=SE\" }\n"
        + "  }\n"
        + "  entities = {\n"
        + "    staff = [ \"user.alice\", \"team\" ]\n"
        + "    team = [ \"user.bob\", \"user.server\", \"staff\" ]\n"
        + "  }\n"
        + "  targets = {\n"
        + "    \"" + HELLO + "\" = { type = \"interface\" level = \"1\"\n"
        + "      entities = [ \"staff\", \"user.local\" ]\n"
        + "      rules = { shutdown = [ \"user.alice\" ] } }\n"
        + "    hello-1 = { type = \"instance\" level = \"2\" entities = [ \"staff\", \"user.local\" ] }\n"
        + "  }\n"
        + "  log = [ \"ACCESS_GRANTED\", \"ACCESS_DENIED\" ]\n"
        + "}\n";

    /**
     * A fresh folder for each test, so controller's newFile("policy.dict") succeeds; newFile
     * refuses an existing name, which allows only one controller per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept for edit, which replaces this file and dates the replacement from its modification
     * time.
     */
    private File policyFile;

    private AccessController controller(String policy, boolean detectUpdates) throws Exception {
        policyFile = folder.newFile("policy.dict");
        Files.write(policyFile.toPath(), policy.getBytes("UTF-8"));
        Properties props = new Properties();
        props.setProperty("quavivex.sec.access_policy_file", policyFile.getPath());
        // True only in editedFileTakesEffectAfterBrokenEdits, the one test that changes the file
        // after the controller is built.
        props.setProperty("quavivex.sec.configure.detect_updates", String.valueOf(detectUpdates));
        props.setProperty("syrimex.log.level", "off");
        return new AccessController(new Configuration(props));
    }

    private static List password(String user, String password) {
        return Arrays.asList(new Object[] { new UsernamePasswordCredential(user, password) });
    }

    private static List address(String ip) throws Exception {
        return Arrays.asList(new Object[] { new InetAddressCredential(InetAddress.getByName(ip)) });
    }

    @Test
    public void plainAndSha1PasswordsAndAddressWithinNetmask() throws Exception {
        AccessController ac = controller(POLICY, false);
        assertTrue(ac.checkAccess(password("alice", "secret"), "any", "hello", HELLO));
        assertFalse(ac.checkAccess(password("alice", "builder"), "any", "hello", HELLO));
        // Bob reaches the interface target through team, which staff holds; the assertion shows
        // that "builder" matches bob's stored sha1 entry.
        assertTrue(ac.checkAccess(password("bob", "builder"), "any", "hello", HELLO));
        // Giving the stored entry text itself as the password is denied, so the "sha1:" entry is
        // not compared with the given password as plain text.
        assertFalse(ac.checkAccess(password("bob", "sha1:9SMYoF5RilWWASry7TjeaKwmpGg="), "any", "hello", HELLO));
        assertFalse(ac.checkAccess(password("carol", "secret"), "any", "hello", HELLO));
        assertTrue(ac.checkAccess(address("127.0.0.42"), "any", "hello", HELLO));
        assertFalse(ac.checkAccess(address("127.0.1.42"), "any", "hello", HELLO));
        // an IPv6 address whose first four bytes are 127.0.0.42
        assertFalse(ac.checkAccess(address("7f00:2a::1"), "any", "hello", HELLO));
    }

    @Test
    public void certificateSubjectThroughGroupCycle() throws Exception {
        AccessController ac = controller(POLICY, false);
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes("US-ASCII")));
        List credentials = Arrays.asList(new Object[] {
            new CertificateChainCredential(new X509Certificate[] { certificate }) });
        // user.server is a member of team, which staff holds, which team holds
        assertTrue(ac.checkAccess(credentials, "any", "hello", HELLO));
        // The shutdown rule lists only user.alice and takes the place of the target's entities, so
        // server's path into staff does not count here.
        assertFalse(ac.checkAccess(credentials, "any", "shutdown", HELLO));
    }

    @Test
    public void assertedIdentityReplacesOnlyWhenKnown() throws Exception {
        AccessController ac = controller(POLICY, false);
        List known = Arrays.asList(new Object[] { new UsernamePasswordCredential("alice", "secret"),
            new AssertedIdentityCredential("bob") });
        List unknown = Arrays.asList(new Object[] { new UsernamePasswordCredential("alice", "secret"),
            new AssertedIdentityCredential("mallory") });
        // The known asserted identity bob replaces the authenticated alice and is not in the
        // shutdown rule; the unknown mallory on the next line is ignored, so alice's rights grant
        // the call.
        assertFalse(ac.checkAccess(known, "any", "shutdown", HELLO));
        assertTrue(ac.checkAccess(unknown, "any", "shutdown", HELLO));
    }

    @Test
    public void perOperationRuleAndAttributes() throws Exception {
        AccessController ac = controller(POLICY, false);
        assertTrue(ac.checkAccess(password("alice", "secret"), "any", "shutdown", HELLO));
        assertFalse(ac.checkAccess(password("bob", "builder"), "any", "shutdown", HELLO));
        // Bob belongs to staff yet is denied _get_shutdown, so the accessor falls under the
        // shutdown rule rather than the target's entities; alice passes _set_shutdown under that
        // same rule.
        assertFalse(ac.checkAccess(password("bob", "builder"), "any", "_get_shutdown", HELLO));
        assertTrue(ac.checkAccess(password("alice", "secret"), "any", "_set_shutdown", HELLO));
    }

    @Test
    public void instanceIdBeforeInterfaceIdAndLevel() throws Exception {
        AccessController ac = controller(POLICY, false);
        // hello-1 is known, so its level 2 applies, which an address (level 1) does not reach
        assertFalse(ac.checkAccess(address("127.0.0.42"), "hello-1", "hello", HELLO));
        assertTrue(ac.checkAccess(password("alice", "secret"), "hello-1", "hello", HELLO));
        // Neither the instance id nor the repository id is in the policy, so even a valid password
        // is denied.
        assertFalse(ac.checkAccess(password("alice", "secret"), "unknown", "hello", "IDL:example/Other:1.0"));
    }

    private void edit(String policy) throws Exception {
        File edited = folder.newFile();
        Files.write(edited.toPath(), policy.getBytes("UTF-8"));
        // Each replacement is dated 5000 ms after the file it replaces, so the watched
        // modification time differs from the last one even within the file system's time
        // resolution; successive edits advance by 5000 ms each.
        edited.setLastModified(policyFile.lastModified() + 5000);
        // Moving the finished file into place in one step means the watcher reads either the old
        // text or the complete new one, never a partly written file.
        Files.move(edited.toPath(), policyFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }

    @Test
    public void editedFileTakesEffectAfterBrokenEdits() throws Exception {
        AccessController ac = controller(POLICY, true);
        assertTrue(ac.checkAccess(password("alice", "secret"), "any", "hello", HELLO));
        // a syntax error and a non-numeric level fail to load: the policy stays, watching goes on
        for (String broken : new String[] { POLICY.replace("alice =", "alice"), POLICY.replace("\"2\"", "\"two\"") }) {
            edit(broken);
            // Gives the watcher time to try the broken file before checking that the old policy
            // still grants alice.
            Thread.sleep(1500);
            assertTrue(ac.checkAccess(password("alice", "secret"), "any", "hello", HELLO));
        }
        edit(POLICY.replace(":secret", ":changed"));
        // Polls every 100 ms for up to 10 s until the old password stops working, since the reload
        // happens on the watcher's own thread and schedule.
        long end = System.currentTimeMillis() + 10000;
        while (ac.checkAccess(password("alice", "secret"), "any", "hello", HELLO)
            && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(ac.checkAccess(password("alice", "secret"), "any", "hello", HELLO));
        assertTrue(ac.checkAccess(password("alice", "changed"), "any", "hello", HELLO));
    }
}
