/*
 * Holds the client's SSL key store, pass phrase, local principal, trustees, secure random and
 * trust managers, and hands them out through getters. setKeystore takes the first key entry with
 * an X509 chain as the local principal, checks each of its certificates through the current
 * KeyStorePlugin and can make that chain the trustees. By default the object is its own plugin.
 * After setInitialConfigurationDone, the secure random and trust managers are locked, while a new
 * key store triggers reconfigure on the factory given to connectTo.
 */
package com.quavivex.corba.security;

import com.quavivex.corba.syrimex.ConfigurableSSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.X509TrustManager;

import org.apache.avalon.framework.logger.Logger;

/** Client side SSL current that holds the key material used by the SSL socket factory.
 * By default it also acts as its own KeyStorePlugin.
 */
public class SSLClientCurrentImpl extends org.omg.CORBA.LocalObject implements SSLClientCurrent, com.quavivex.corba.syrimex.KeyMaterialProvider, KeyStorePlugin {
	
	private static final X509Certificate[] EMPTY_CHAIN = {};
	private KeyStore keyStore;
	private char [] keyPassPhrase;
	private X509CertificateChainPrincipal localPrincipal;
	/**
	 * Starts as an empty array, and setKeystore only ever assigns a non-null chain, so getTrustees
	 * never returns null.
	 */
	private X509Certificate[] trustees = EMPTY_CHAIN;

        private ConfigurableSSLSocketFactory socketFactory;
        protected final Logger logger;
        private SecureRandom secureRandom;
        private X509TrustManager[] trustManagers;
        protected boolean initialConfigurationDone;
        /**
         * Points at this object until setKeyStorePlugin replaces it; setPKCS12Keystore and
         * setKeystore both call through it, so a plugin set later affects only later key store
         * loads.
         */
        private KeyStorePlugin keyStorePlugin = this;
    
	public SSLClientCurrentImpl(org.syrimex.config.Configuration config)
	{
		logger = config.getNamedLogger("quavivex.sec.creds");
	}

	public synchronized Principal getLocalPrincipal()
	{
		return localPrincipal;
	}

	public void setPKCS12Keystore(byte[] p12keystore, char[] storepasswd, char[] keypasswd)
	  throws java.io.IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException {
		
		// The loaded store is always offered as trustees too, so its first usable chain also
		// becomes the trusted certificates.
		setKeystore(keyStorePlugin.getKeyStore(p12keystore, storepasswd), keypasswd, true);
	}

	@Override
	public KeyStore getKeyStore(byte[] p12keystore, char[] storepasswd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
		KeyStore pkcs12store = KeyStore.getInstance("PKCS12");
		pkcs12store.load(new ByteArrayInputStream(p12keystore), storepasswd);
		return pkcs12store;
	}
	
	public synchronized void setKeystore(KeyStore keyStore, char[] keyPassPhrase, boolean asTrusteesAlso) throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException {
		this.keyStore = keyStore;
		this.keyPassPhrase = keyPassPhrase;
		
		Enumeration aliases = this.keyStore.aliases();
		while (aliases.hasMoreElements() ) {
			String alias = (String) aliases.nextElement();
			if (this.keyStore.isKeyEntry(alias) ) {
				// Fails early if the key cannot be recovered with the given pass phrase
				this.keyStore.getKey(alias, keyPassPhrase);
				// Only key entries count; a key entry without a certificate chain is skipped after
				// its key check, and the loop moves on to the next alias.
				Certificate [] certs = keyStore.getCertificateChain(alias);
				if (certs == null || certs.length == 0 ) {
					continue;
				}

				if ( !(certs[0] instanceof X509Certificate ) ) {
					if ( logger.isDebugEnabled() )
					{
						logger.debug("Encountered certificate of type " + certs[0].getClass().getName());
					}
					continue;
				}

				X509Certificate[] x509certs = new X509Certificate[certs.length];
				System.arraycopy(certs, 0, x509certs, 0, certs.length);
				localPrincipal = new CertificateChainPrincipal(x509certs);
				for(int idx = 0;idx < x509certs.length;idx++)
				{
				    // Every certificate in the chain is checked, not just the leaf; the first
				    // failure propagates as an exception and stops the scan.
				    keyStorePlugin.validate(x509certs[idx]);
				}
				
				// When asTrusteesAlso is false, the previous trustees are kept unchanged.
				if ( asTrusteesAlso )
					this.trustees = x509certs;
				// break out of the loop
				break;
			}
		}
		
		// Key stores set before setInitialConfigurationDone or before connectTo are only stored;
		// after both have happened, each change asks the connected factory to reconfigure.
		if(initialConfigurationDone && socketFactory != null)
            socketFactory.reconfigure();
	}

        /**
         * Default plugin check: only the validity dates against the current time, throwing the
         * expired or not-yet-valid exception; it does no chain or revocation checking.
         */
        public void validate(X509Certificate cert) throws CertificateExpiredException, CertificateNotYetValidException
        {
            // Default implementation just validates the certificate's validity
            cert.checkValidity();
        }
        
	public void connectTo(com.quavivex.corba.syrimex.ConfigurableSSLSocketFactory socketFactory){
		this.socketFactory = socketFactory;
	}

    public synchronized void setSecureRandom(SecureRandom secureRandom)
    {
        if(initialConfigurationDone)
            throw new org.omg.CORBA.BAD_INV_ORDER("The SSL socket factory has already been configured, so setting the SecureRandom at this time doesn't have any effect");
        this.secureRandom = secureRandom;
    }

    public synchronized void setTrustManagers(X509TrustManager[] trustManagers)
    {
        if(initialConfigurationDone)
            throw new org.omg.CORBA.BAD_INV_ORDER("The SSL socket factory has already been configured, so setting the TrustManager[] at this time doesn't have any effect");
        this.trustManagers = trustManagers;
    }

    public char[] getKeyPassPhrase()
    {
        return keyPassPhrase;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    public SecureRandom getSecureRandom()
    {
        return secureRandom;
    }

    public X509Certificate[] getTrustees()
    {
        return trustees;
    }

    public X509TrustManager[] getTrustManagers()
    {
        return trustManagers;
    }

    /**
     * One-way switch that nothing here resets: it turns later setSecureRandom and setTrustManagers
     * calls into BAD_INV_ORDER errors and enables reconfiguration in setKeystore.
     */
    public void setInitialConfigurationDone()
    {
        initialConfigurationDone = true;
    }

    @Override
    public void setKeyStorePlugin(KeyStorePlugin plugin) {
        this.keyStorePlugin = plugin;
    }
}
