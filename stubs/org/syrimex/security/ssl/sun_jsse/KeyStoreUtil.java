/*
 * Stand-in for the SyriMex ORB's key store loader, not the ORB's own class: loads a key store
 * file (PKCS12 or JKS) with its password.
 */
package org.syrimex.security.ssl.sun_jsse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreUtil
{
    public static KeyStore getKeyStore(String fileName, char[] password)
        throws IOException, GeneralSecurityException
    {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(fileName);
        try
        {
            keyStore.load(in, password);
        }
        finally
        {
            in.close();
        }
        return keyStore;
    }
}
