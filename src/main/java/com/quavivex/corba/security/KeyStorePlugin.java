/*
 * Lets the key store loading and per-certificate checks used by SSLClientCurrentImpl be replaced;
 * each method reports failure only by throwing its declared exceptions.
 */
package com.quavivex.corba.security;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public interface KeyStorePlugin {
	
   KeyStore getKeyStore(byte[] p12keystore, char [] keystorePwd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;

   void validate(X509Certificate cert) throws CertificateExpiredException, CertificateNotYetValidException;
}
