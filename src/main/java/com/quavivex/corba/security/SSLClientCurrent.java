package com.quavivex.corba.security;

import java.security.KeyStore;
import java.security.Principal;

import org.omg.CORBA.BAD_INV_ORDER;

/**
 * Client side holder of SSL key material; trust and randomness settings must be made before the
 * socket factory is first configured.
 */
public interface SSLClientCurrent extends org.omg.CORBA.Current {
	
	/** Returns the local principal, or null if no key store has been set. */
	public Principal getLocalPrincipal();


	
	/** Loads a PKCS12 key store from the given bytes and installs it as the key store. */
	void setPKCS12Keystore (byte [] p12keystore, char [] storepasswd, char []keypasswd) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.KeyStoreException, java.security.cert.CertificateException, java.security.UnrecoverableKeyException;

	/**
	 * When asTrusteesAlso is true, the chain of the first usable key entry also becomes the
	 * trusted certificates.
	 */
	void setKeystore(KeyStore keyStore, char [] keyPassPhrase, boolean asTrusteesAlso) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.KeyStoreException, java.security.cert.CertificateException, java.security.UnrecoverableKeyException;
	
	/**
	 * Throws BAD_INV_ORDER once the socket factory has been configured, since a late value would
	 * have no effect.
	 */
	void setSecureRandom(java.security.SecureRandom random) throws BAD_INV_ORDER;
	void setTrustManagers(javax.net.ssl.X509TrustManager[] managers) throws org.omg.CORBA.BAD_INV_ORDER;
	
	/**
	 * Later key store loads and certificate checks go through the given plugin.
	 */
	void setKeyStorePlugin(KeyStorePlugin plugin);
}
