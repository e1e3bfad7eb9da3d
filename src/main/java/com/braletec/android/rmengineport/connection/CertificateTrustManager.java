package com.braletec.android.rmengineport.connection;

import android.net.http.SslCertificate;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

/**
 * The app's one trust decision for server certificates: the system store first, then the app's
 * own key store (empty unless certificates are added to it), through CompositeTrustManager. The
 * web views ask it about a certificate they refused; HttpRequest uses it for its TLS sockets.
 */
public class CertificateTrustManager {
	private static CertificateTrustManager instance;

	final KeyStore localStore;
	final CompositeTrustManager trustManager;

	private CertificateTrustManager() throws GeneralSecurityException, java.io.IOException {
		localStore = KeyStore.getInstance(KeyStore.getDefaultType());
		localStore.load(null, null);
		TrustManagerFactory local = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		local.init(localStore);
		trustManager = new CompositeTrustManager(local);
	}

	public static synchronized CertificateTrustManager getInstance() {
		if (instance == null) {
			try {
				instance = new CertificateTrustManager();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	/**
	 * Throws when the certificate is missing or neither store trusts it.
	 */
	public void checkCertificate(SslCertificate certificate) throws CertificateException {
		X509Certificate x509 = (certificate == null) ? null : certificate.getX509Certificate();
		if (x509 == null) {
			throw new CertificateException("No X.509 certificate");
		}
		trustManager.checkServerTrusted(new X509Certificate[] { x509 }, x509.getPublicKey().getAlgorithm());
	}
}
