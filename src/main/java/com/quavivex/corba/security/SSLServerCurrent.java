package com.quavivex.corba.security;

import java.security.KeyStore;
import java.security.Principal;

/**
 * Server side view of SSL state: local and client principals plus the key material used for
 * accepting connections.
 */
public interface SSLServerCurrent 
	extends org.omg.CORBA.Current 
{
	/** Returns the local principal. */
	Principal getLocalPrincipal();

	/** Returns the principal of the client. */
	Principal getClientPrincipal();

	/** Loads a PKCS12 key store from the given bytes and installs it as the key store. */
	void setPKCS12Keystore(byte[] p12keystore, char[] storepasswd, char[] keypasswd)
		throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.KeyStoreException, java.security.cert.CertificateException, java.security.UnrecoverableKeyException;
	
	/**
	 * When asTrusteesAlso is true, the installed chain is also used as the trusted certificates.
	 */
	void setKeystore(KeyStore keyStore, char [] keyPassPhrase, boolean asTrusteesAlso) throws java.io.IOException, java.security.NoSuchAlgorithmException, java.security.KeyStoreException, java.security.cert.CertificateException, java.security.UnrecoverableKeyException;
	
	/**
	 * These setters throw BAD_INV_ORDER when called after the socket factory has been configured.
	 */
	void setSecureRandom(java.security.SecureRandom secureRandom) throws org.omg.CORBA.BAD_INV_ORDER;
	void setTrustManagers(javax.net.ssl.X509TrustManager[] managers) throws org.omg.CORBA.BAD_INV_ORDER;
	void setKeyStorePlugin(KeyStorePlugin plugin) throws org.omg.CORBA.BAD_INV_ORDER;
}
