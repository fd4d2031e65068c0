/*
 * Example host for the security add-ons. It does the ORB's part that the stand-in ORB lacks: it
 * accepts one connection from the socket factories that the properties name (plain sockets where
 * none is named) and delivers one request on it through BasicAdapter, with an optional CSIv2
 * username/password or asserted identity, then prints whether it was granted.
 *
 * Usage: SecurityExample <properties file> <operation> <interface id> [key=value ...]
 *                        [user password] [-assert name]
 */
package com.quavivex.example;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import org.apache.avalon.framework.configuration.Configurable;
import org.omg.CORBA.Any;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.syrimex.orb.ORB;
import org.syrimex.orb.dsi.ServerRequest;
import org.syrimex.orb.factory.ServerSocketFactory;
import org.syrimex.orb.factory.SocketFactory;
import org.syrimex.orb.giop.GIOPConnection;
import org.syrimex.orb.iiop.ServerIIOPConnection;
import org.syrimex.orb.portableInterceptor.ServerRequestInfoImpl;
import org.syrimex.security.ssl.sun_jsse.KeyStoreUtil;

import com.quavivex.corba.security.CredentialsCurrent;
import com.quavivex.corba.security.SSLClientCurrent;
import com.quavivex.corba.security.SSLServerCurrent;
import com.sun.corba.ee.org.omg.CSI.AuthorizationElement;
import com.sun.corba.ee.org.omg.CSI.EstablishContext;
import com.sun.corba.ee.org.omg.CSI.IdentityToken;
import com.sun.corba.ee.org.omg.CSI.SASContextBody;
import com.sun.corba.ee.org.omg.CSI.SASContextBodyHelper;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextToken;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextTokenHelper;

/**
 * run loads the properties and initialises the ORB. request then builds the connection and any
 * CSIv2 context and delivers the request through the ORB's BasicAdapter. The ORB is shut down
 * however request ends.
 */
public class SecurityExample
{
    /**
     * The same eight bytes that CsiTokenDecoder.decodeInitialContextToken compares byte by byte;
     * sasContext writes them into both the authentication token and the exported name.
     */
    private static final byte[] GSSUP_OID = { 0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01 };

    public static void main(String[] args) throws Exception
    {
        System.out.println(run(args));
        // Exits explicitly, so that no thread the ORB may have left running keeps the JVM alive
        // after the result is printed.
        System.exit(0);
    }

    public static String run(String[] args) throws Exception
    {
        Properties props = new Properties();
        InputStream in = new FileInputStream(args[0]);
        props.load(in);
        in.close();
        String user = null, password = null, asserted = null;
        // From index 3, "-assert" takes the next argument as the asserted name. An argument
        // containing '=' overrides a property; it is split at the first '=', so "a=b=c" sets a to
        // "b=c". Any other argument is a user name, and the argument after it is the password.
        // Overrides are applied before ORB.init, so they reach the ORB's configuration.
        for (int i = 3; i < args.length; i++)
        {
            if (args[i].equals("-assert"))
                asserted = args[++i];
            else if (args[i].contains("="))
                props.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            else
            {
                user = args[i];
                password = args[++i];
            }
        }
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        try
        {
            return request(orb, props, args[1], args[2], user, password, asserted);
        }
        finally
        {
            // shutdown(false) does not wait for requests in progress; it runs whether request
            // returned or threw.
            orb.shutdown(false);
        }
    }

    private static String request(ORB orb, Properties props, String operation, final String interfaceId,
            String user, String password, String asserted) throws Exception
    {
        // the key store, if any, is the key material of both currents
        String keystore = props.getProperty("syrimex.security.keystore");
        if (keystore != null)
        {
            char[] pass = props.getProperty("syrimex.security.keystore_password").toCharArray();
            KeyStore keyStore = KeyStoreUtil.getKeyStore(keystore, pass);
            ((SSLServerCurrent) orb.resolve_initial_references("SSLServerCurrent")).setKeystore(keyStore, pass, true);
            ((SSLClientCurrent) orb.resolve_initial_references("SSLClientCurrent")).setKeystore(keyStore, pass, true);
        }
        POA root = orb.getRootPOA();
        // The POA manager is activated first, and servant_to_reference then activates the servant
        // implicitly on the root POA.
        root.the_POAManager().activate();
        // The servant reports interfaceId as its only interface, which becomes the type id of
        // target; invoke is left empty.
        org.omg.CORBA.Object target = root.servant_to_reference(new DynamicImplementation()
        {
            public String[] _all_interfaces(POA poa, byte[] id)
            {
                return new String[] { interfaceId };
            }

            public void invoke(org.omg.CORBA.ServerRequest request)
            {
            }
        });

        ServerSocketFactory serverFactory = (ServerSocketFactory) factory(orb, props, "syrimex.net.server_socket_factory");
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // connection.
        final ServerSocket server = serverFactory == null ? new ServerSocket(0, 1, InetAddress.getLoopbackAddress())
                : serverFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept blocks, so it runs on its own thread while this thread connects. Its one-byte
        // read pairs with the client's one-byte write; when the factories create SSL sockets, that
        // exchange completes the TLS handshake before the request is delivered.
        FutureTask<Socket> accept = new FutureTask<Socket>(() -> {
            Socket socket = server.accept();
            socket.getInputStream().read();
            return socket;
        });
        new Thread(accept).start();
        SocketFactory clientFactory = (SocketFactory) factory(orb, props, "syrimex.net.socket_factory");
        Socket client = clientFactory == null ? new Socket("127.0.0.1", server.getLocalPort())
                : clientFactory.createSocket("127.0.0.1", server.getLocalPort());
        client.getOutputStream().write(1);
        client.getOutputStream().flush();
        // Waits until the server side has accepted and read the byte; a failure in the task
        // surfaces here as ExecutionException.
        Socket accepted = accept.get();

        // With neither credentials nor an assertion, the request carries no service context at
        // all.
        ServiceContext[] contexts = user == null && asserted == null ? new ServiceContext[0]
                : new ServiceContext[] { sasContext(orb, user, password, asserted) };
        // The request info wraps the accepted, server-side socket, so the adapter sees the
        // connection the client made through the named factories.
        ServerRequestInfoImpl info = new ServerRequestInfoImpl(new ServerRequest(new GIOPConnection(
                new ServerIIOPConnection(accepted))), target, operation, interfaceId, contexts);
        final CredentialsCurrent current = (CredentialsCurrent) orb.resolve_initial_references("CredentialsCurrent");
        try
        {
            // The principal printed is the one the lambda reads from CredentialsCurrent. A
            // NO_PERMISSION from deliver becomes the "denied" result.
            Principal principal = orb.getBasicAdapter().deliver(info, () -> current.getPrincipal());
            return "granted " + operation + " on " + client.getLocalPort() + "->" + server.getLocalPort()
                    + ", caller principal: " + principal;
        }
        catch (NO_PERMISSION e)
        {
            return "denied " + operation + ": " + e;
        }
        finally
        {
            client.close();
            accepted.close();
            server.close();
        }
    }

    /** The socket factory that the property names, configured as the ORB would; null when none is named. */
    private static Object factory(ORB orb, Properties props, String key) throws Exception
    {
        String name = props.getProperty(key);
        if (name == null)
            return null;
        // The named class needs a public constructor that takes the ORB and must implement
        // Configurable; it is then given the ORB's configuration.
        Object factory = Class.forName(name).getConstructor(ORB.class).newInstance(orb);
        ((Configurable) factory).configure(orb.getConfiguration());
        return factory;
    }

    /** A CSIv2 EstablishContext with a GSSUP token and/or an asserted principal name. */
    private static ServiceContext sasContext(ORB orb, String user, String password, String asserted) throws Exception
    {
        Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
                .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 0));
        byte[] authentication = new byte[0];
        if (user != null)
        {
            Any any = orb.create_any();
            // The password is encoded as UTF-8 like the name; the target name is empty.
            InitialContextTokenHelper.insert(any, new InitialContextToken(user.getBytes("UTF-8"), password.getBytes("UTF-8"), new byte[0]));
            byte[] body = codec.encode_value(any);
            ByteArrayOutputStream token = new ByteArrayOutputStream();
            // The layout is 0x60, a DER length, the OID and then the encoded body, which is what
            // decodeInitialContextToken parses.
            token.write(0x60);
            // The length counts OID plus body. A 40-byte body gives 48, written as one byte; 200
            // gives 208, written 0x81 0xD0; 300 gives 308, written 0x82 0x01 0x34.
            int length = GSSUP_OID.length + body.length;
            if (length > 255)
                token.write(new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length });
            else if (length > 127)
                token.write(new byte[] { (byte) 0x81, (byte) length });
            else
                token.write(length);
            token.write(GSSUP_OID);
            token.write(body);
            authentication = token.toByteArray();
        }
        IdentityToken identity = new IdentityToken();
        if (asserted == null)
            identity.absent(true);
        else
        {
            byte[] name = asserted.getBytes("UTF-8");
            ByteArrayOutputStream exported = new ByteArrayOutputStream();
            // The exported name is 0x04 0x01, a two-byte OID length (0x00 then 8), the OID, a
            // four-byte big-endian name length and then the name, as decodePrincipalName reads it.
            // For "admin" the length bytes are 00 00 00 05.
            exported.write(new byte[] { 0x04, 0x01, 0x00, (byte) GSSUP_OID.length });
            exported.write(GSSUP_OID);
            exported.write(new byte[] { (byte) (name.length >> 24), (byte) (name.length >> 16), (byte) (name.length >> 8), (byte) name.length });
            exported.write(name);
            identity.principal_name(exported.toByteArray());
        }
        SASContextBody body = new SASContextBody();
        // The authentication token stays empty when only an identity is asserted.
        body.establish_msg(new EstablishContext(0, new AuthorizationElement[0], identity, authentication));
        Any any = orb.create_any();
        SASContextBodyHelper.insert(any, body);
        return new ServiceContext(15, codec.encode_value(any));
    }
}
