package com.quavivex.corba.syrimex;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Supplies the key material from which an SSL socket factory creates its JSSE factory.
 */
public interface KeyMaterialProvider
{
    /**
     * Holds this side's keys and certificates; it also serves as the trust store when getTrustees
     * returns null.
     */
    KeyStore getKeyStore();

    /**
     * Opens the key store's private keys.
     */
    char[] getKeyPassPhrase();

    /** The trusted certificates, or null when the key store is trusted. */
    X509Certificate[] getTrustees();

    /** Trust managers that replace the trustees, or null. */
    X509TrustManager[] getTrustManagers();

    SecureRandom getSecureRandom();

    /** Links the factory, so that new key material can make it reconfigure. */
    void connectTo(ConfigurableSSLSocketFactory factory);

    /** Told by the factory once it has been created from this key material. */
    void setInitialConfigurationDone();
}
