/*
 * SSL socket factory that delegates socket creation to a TLS context built with the caller's trust
 * managers, then sets the enabled protocols on every SSL socket it returns. When tlsOnly is set
 * and the socket supports TLSv1.2, only TLSv1.2 is enabled; otherwise every protocol the socket
 * supports is enabled. Cipher suite lists come unchanged from the delegate.
 */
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

public class TlsSocketFactory extends SSLSocketFactory
{
	private SSLSocketFactory delegate;
	private boolean tlsOnly = true;

	/**
	 * Null key managers mean no client certificate is offered, and a null SecureRandom lets the
	 * context use its default source.
	 */
	public TlsSocketFactory(TrustManager[] trustManagers, boolean tlsOnly) throws KeyManagementException, NoSuchAlgorithmException
	{
		this.tlsOnly = tlsOnly;

		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagers, null);
		this.delegate = sslContext.getSocketFactory();
	}

	/**
	 * Example: with supported protocols {TLSv1, TLSv1.1, TLSv1.2} and tlsOnly true, only TLSv1.2
	 * is enabled. With tlsOnly false, or when TLSv1.2 is absent, all supported protocols are
	 * enabled.
	 */
	private void applyProtocols(SSLSocket socket)
	{
		String[] protocols = socket.getSupportedProtocols();

		if (tlsOnly && Arrays.asList(protocols).contains("TLSv1.2"))
			protocols = new String[] {
				"TLSv1.2" };

		socket.setEnabledProtocols(protocols);
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		Socket socket = this.delegate.createSocket(host, port);
		// The type check guards the cast; a socket from the delegate that is not an SSLSocket is
		// returned untouched.
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
	{
		Socket socket = this.delegate.createSocket(host, port, localAddress, localPort);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(InetAddress address, int port) throws IOException
	{
		Socket socket = this.delegate.createSocket(address, port);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		Socket socket = this.delegate.createSocket(address, port, localAddress, localPort);
		if (socket instanceof SSLSocket)
			applyProtocols((SSLSocket)socket);
		return socket;
	}

	/**
	 * Layers TLS over an already connected socket. autoClose is passed through and decides whether
	 * closing the TLS socket also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		socket = this.delegate.createSocket(socket, host, port, autoClose);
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
