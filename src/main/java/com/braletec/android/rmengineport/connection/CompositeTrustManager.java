/*
 * Trust manager that checks a server chain against the platform's default trust store first and,
 * if that store rejects it, against the X509 manager of a factory supplied by the caller. The
 * constructor finds one X509TrustManager in each factory and throws KeyStoreException if either is
 * missing, so both manager fields are set on every constructed instance. Accepted issuers are
 * computed once at construction, from both managers.
 */
package com.braletec.android.rmengineport.connection;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This simple Trust Manager will accept the System pre-installed certificates
 * plus those provided by the application.
 *
 * This Manager implements System fallback on trust store included in application package.
 *
 */

public class CompositeTrustManager implements X509TrustManager
{
	/**
	 * Initializing the default factory with a null KeyStore makes it load the system's default
	 * trust store. The caller's factory must already be initialized, because its trust managers
	 * are read here.
	 */
	public CompositeTrustManager(TrustManagerFactory trustManagerFactory) throws KeyStoreException, NoSuchAlgorithmException
	{
		if (null == trustManagerFactory)
		{
			throw new KeyStoreException("The local TrustManagerFactory is null!");
		}

		final KeyStore ks = null;
		final TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defaultTrustManagerFactory.init(ks);
		this.systemTrustManager = findX509TrustManager(defaultTrustManagerFactory);
		if (null == this.systemTrustManager)
		{
			throw new KeyStoreException("Abnormal: there is no default Trust Manager.");
		}

		this.localTrustManager = findX509TrustManager(trustManagerFactory);
		if (null == this.localTrustManager)
		{
			throw new KeyStoreException("Abnormal: there is no local Trust Manager.");
		}

		this.acceptedIssuers = concatCertificates(this.systemTrustManager.getAcceptedIssuers(),
				this.localTrustManager.getAcceptedIssuers());
	}

	/**
	 * Copies the first array into the front of the result and the second after it. With 150 system
	 * issuers and 2 local ones, the local ones land at indices 150 and 151. Neither array may be
	 * null.
	 */
	private static X509Certificate[] concatCertificates(final X509Certificate[] certificateArray1,
			final X509Certificate[] certificateArray2)
	{
		final X509Certificate[] resultArray = new X509Certificate[certificateArray1.length + certificateArray2.length];

		final int length = certificateArray1.length;
		for (int i = 0; i < length; i += 1)
			resultArray[i] = certificateArray1[i];

		for (int i = 0; i < certificateArray2.length; i += 1)
			resultArray[i + length] = certificateArray2[i];

		return resultArray;
	}

	/**
	 * Returns the first X509TrustManager among the factory's trust managers, or null if there is
	 * none.
	 */
	private static X509TrustManager findX509TrustManager(final TrustManagerFactory tmf)
	{
		final TrustManager tms[] = tmf.getTrustManagers();
		for (int i = 0; i < tms.length; i++)
		{
			if (tms[i] instanceof X509TrustManager)
			{
				return (X509TrustManager) tms[i];
			}
		}
		return null;
	}

	public void checkClientTrusted(final X509Certificate[] chain, final String authType)
	{
		// we do not check a client certificate
	}

	/**
	 * A chain passes if either manager accepts it. The system manager's exception is discarded; if
	 * the local manager also rejects the chain, its CertificateException is the one the caller
	 * sees.
	 */
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
	{
		try
		{
			this.systemTrustManager.checkServerTrusted(chain, authType);
		}
		catch (final CertificateException certificateException)
		{
			if (null != this.localTrustManager)
			{
				this.localTrustManager.checkServerTrusted(chain, authType);
			}
		}
	}

	/**
	 * Returns the array built in the constructor itself, not a copy.
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		return this.acceptedIssuers;
	}

	private final X509TrustManager systemTrustManager;
	private final X509TrustManager localTrustManager;
	private final X509Certificate[] acceptedIssuers;
}
