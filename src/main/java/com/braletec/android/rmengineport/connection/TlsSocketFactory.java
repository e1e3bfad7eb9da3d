package com.braletec.android.rmengineport.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Wraps a TLS socket factory so that every socket it creates gets the same protocol restriction.
 */
public class TlsSocketFactory extends SSLSocketFactory
{
	private SSLSocketFactory delegate;
	private boolean tlsOnly = true;

	public TlsSocketFactory(TrustManager[] trustManagers, boolean tlsOnly) throws KeyManagementException, NoSuchAlgorithmException
	{
		this.tlsOnly = tlsOnly;

		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagers, null);
		this.delegate = sslContext.getSocketFactory();
	}

	/**
	 * With tlsOnly set and TLSv1.2 supported, only TLSv1.2 is enabled. Otherwise every protocol
	 * the socket supports is enabled.
	 */
	private void applyProtocols(SSLSocket socket)
	{
		String[] protocols = socket.getSupportedProtocols();

		// If TLSv1.2 is not supported, the restriction does not apply, even when tlsOnly is set.
		if (tlsOnly && Arrays.asList(protocols).contains("TLSv1.2"))
			protocols = new String[] {
				"TLSv1.2" };

		socket.setEnabledProtocols(protocols);
	}

	public Socket createSocket(String s, int i) throws IOException
	{
		Socket socket = this.delegate.createSocket(s, i);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException
	{
		Socket socket = this.delegate.createSocket(s, i, inetAddress, i2);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(InetAddress inetAddress, int i) throws IOException
	{
		Socket socket = this.delegate.createSocket(inetAddress, i);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException
	{
		Socket socket = this.delegate.createSocket(inetAddress, i, inetAddress2, i2);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException
	{
		// This overload layers TLS over an existing connected socket, and the returned socket
		// replaces the parameter.
		socket = this.delegate.createSocket(socket, s, i, flag);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public String[] getDefaultCipherSuites()
	{
		return this.delegate.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites()
	{
		return this.delegate.getSupportedCipherSuites();
	}
}
