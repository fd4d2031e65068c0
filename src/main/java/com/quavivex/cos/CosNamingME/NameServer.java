package com.quavivex.cos.CosNamingME;

import java.io.FileWriter;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;

/**
 * Starts the naming service: java NameServer [-ORBoption value ...] [iorfile]. Prints the root
 * context's reference and writes it to iorfile, if given.
 */
public class NameServer
{
    static ORB orb;

    public static void main(String[] args) throws Exception
    {
        String ior = start(args);
        System.out.println(ior);
        // An argument starting with -ORB consumes the next one as its value. Every other argument
        // is a file path, and the IOR is written to each one.
        for(int i=0;i<args.length;i++)
        {
            if(args[i].startsWith("-ORB"))
            {
                i++;
            }
            else
            {
                FileWriter out = new FileWriter(args[i]);
                out.write(ior+"\n");
                out.close();
            }
        }
        // Blocks and serves requests until the ORB is shut down.
        orb.run();
    }

    /**
     * Inits the SyriMex ORB with args, activates the root context as "root" on a USER_ID POA under
     * the root POA (new_context and destroy use the same POA and key scheme) and returns its
     * stringified reference.
     */
    static String start(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "org.syrimex.orb.ORB");
        orb = ORB.init(args, props);
        POA root = ((org.syrimex.orb.ORB) orb).getRootPOA();
        // USER_ID lets the root context be activated under the fixed id "root" instead of a
        // generated one.
        POA poa = root.create_POA("NameService", root.the_POAManager(), new Policy[]{
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        byte[] key = "root".getBytes();
        poa.activate_object_with_id(key, new NamingContextImpl("root", orb, poa));
        // Activated after the servant is in place, so no request reaches the POA before the root
        // context exists.
        root.the_POAManager().activate();
        return orb.object_to_string(poa.id_to_reference(key));
    }
}
