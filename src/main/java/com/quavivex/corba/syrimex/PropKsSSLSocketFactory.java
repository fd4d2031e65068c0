/*
 * A client socket factory that acts as its own KeyMaterialProvider. configure loads the keystore
 * named in the configuration, then installs itself as the provider, replacing the one the base
 * configure resolved. Only the keystore and password are supplied. The null trustees and trust
 * managers make the base class build keystore-backed trust managers, and the null random selects
 * the default.
 */
package com.quavivex.corba.syrimex;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.syrimex.orb.ORB;
import org.syrimex.security.ssl.sun_jsse.KeyStoreUtil;
import org.omg.CORBA.INITIALIZE;

/**
 * SSL socket factory that provides its own key material, loaded from the keystore
 * named in the configuration.
 */
public class PropKsSSLSocketFactory extends SSLSocketFactory implements KeyMaterialProvider
{
    private char[] keyPass;
    private KeyStore keyStore;

    public PropKsSSLSocketFactory(ORB orb) throws Exception
    {
        super(orb);
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        super.configure(configuration);

        String keystore = configuration.getAttribute("syrimex.security.keystore");
        String cfgPass = configuration.getAttribute("syrimex.security.keystore_password");
        // A missing password fails with INITIALIZE, a runtime CORBA exception, not the
        // ConfigurationException used for keystore errors below.
        if (cfgPass == null)
        {
            throw new INITIALIZE("No keystore password set! Please check property syrimex.security.keystore_password");
        }

        keyPass = cfgPass.toCharArray();
        try
        {
            keyStore = KeyStoreUtil.getKeyStore(keystore, keyPass);
        }
        catch (IOException e)
        {
            throw new ConfigurationException("unable to access keystore", configuration, e);
        }
        catch (GeneralSecurityException e)
        {
            throw new ConfigurationException("unable to access keystore", configuration, e);
        }

        // Because the keystore is set, enabling client auth through the supported option bits will
        // not trip the base class's missing-keystore check.
        this.setKeyMaterialProvider(this);
    }

    public char[] getKeyPassPhrase()
    {
        return keyPass;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    public SecureRandom getSecureRandom()
    {
        return null;
    }

    /**
     * This is a no-op because the factory already holds itself as provider.
     */
    public void connectTo(ConfigurableSSLSocketFactory factory)
    {
    }

    public X509TrustManager[] getTrustManagers()
    {
        return null;
    }

    public X509Certificate[] getTrustees()
    {
        return null;
    }

    public void setInitialConfigurationDone()
    {
    }

}
