/*
 * The status moves from connecting to headers, then waits for startReadData or close, then goes to
 * reading, and the finally block sets it to done on every exit. The error is set by the catch that
 * fires, or by readBody when the engine refuses data. run works on its own thread while the
 * getters are read from others, which is why the fields they return are volatile.
 */
package com.braletec.android.rmengineport.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

/**
 * One HTTP request of the engine, run on its own thread. It connects (through the proxy that
 * HTTPConnectionManager holds, and over TLS with TlsSocketFactory and the app's
 * CertificateTrustManager), sends the headers and the post data, reads the response code and
 * headers, and once the engine calls startReadData hands the body to
 * HTTPConnectionManager.onDataRead under the engine's lock.
 */
public class HttpRequest implements Runnable {
	// getStatus: 1 (done) is also what HTTPConnectionManager reports for an unknown request.
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_DONE = 1;
	public static final int STATUS_HEADERS = 2;
	public static final int STATUS_READING = 3;

	// getError
	public static final int ERROR_NONE = 0;
	public static final int ERROR_CONNECT = 1;
	public static final int ERROR_TIMEOUT = 2;
	public static final int ERROR_SSL = 3;
	public static final int ERROR_READ = 4;
	public static final int ERROR_ABORTED = 5;

	/**
	 * Thirty seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 30000;

	private final long streamPtr;
	private final String url;
	private final boolean keepAlive;
	private String headers;
	private byte[] postData;

	private volatile int status = STATUS_CONNECTING;
	private volatile int error = ERROR_NONE;
	private volatile int responseCode = -1;
	private volatile String rawHeaders;
	private volatile long receivedLength = 0;

	private int bufferSize = 0;
	private int minBytesPerRead = 1;
	private boolean readStarted = false;
	private volatile boolean closed = false;
	private HttpURLConnection connection;

	/**
	 * Any nonzero keepAlive means true.
	 */
	public HttpRequest(long streamPtr, int id, String url, int keepAlive, Object settings) {
		this.streamPtr = streamPtr;
		this.url = url;
		this.keepAlive = (keepAlive != 0);
	}

	/** Header lines "Name: value", separated by line breaks. */
	public void setHeaders(String headers) {
		this.headers = headers;
	}

	/** Given data makes the request a POST. */
	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	/**
	 * notifyAll wakes run's wait for the body. A minBytesPerRead of 0 or below is raised to 1, and
	 * a bufferSize of 0 or below makes readBody use 8192 bytes.
	 */
	public synchronized void startReadData(int bufferSize, int minBytesPerRead) {
		this.bufferSize = bufferSize;
		this.minBytesPerRead = Math.max(1, minBytesPerRead);
		readStarted = true;
		notifyAll();
	}

	public int getStatus() {
		return status;
	}

	public int getError() {
		return error;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getRawHeaders() {
		return rawHeaders;
	}

	public long getReceivedLength() {
		return receivedLength;
	}

	/**
	 * closed is set under the lock so a waiting run thread wakes up. disconnect is called outside
	 * the lock so that blocking I/O on the run thread fails, and the catch then reports
	 * ERROR_ABORTED because closed is set.
	 */
	public void close() {
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		// Copying to a local means the null check and disconnect use the same reference.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	@Override
	public void run() {
		try {
			Proxy proxy = HTTPConnectionManager.proxyEnabled
					? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(HTTPConnectionManager.proxyHost, HTTPConnectionManager.proxyPort))
					: Proxy.NO_PROXY;
			connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory(
						new TrustManager[] { CertificateTrustManager.getInstance().trustManager }, true));
			}
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
			if (headers != null) {
				// Accepts CRLF or LF breaks. For example "Accept: text/html" gives name "Accept"
				// and value "text/html", while a line with no colon, or with a colon at index 0,
				// is skipped.
				for (String line : headers.split("\r?\n")) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
					}
				}
			}
			if (postData != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// A fixed length sends the body with a Content-Length header instead of chunking
				// it.
				connection.setFixedLengthStreamingMode(postData.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(postData);
				}
			}
			// The request is actually sent here, so connect and SSL failures surface at this point
			// while status is still connecting.
			responseCode = connection.getResponseCode();
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				for (String value : header.getValue()) {
					// The null key holds the status line, for example "HTTP/1.1 200 OK", which is
					// added without a name. A header with several values gets one line per value.
					sb.append(header.getKey() == null ? value : header.getKey() + ": " + value).append("\r\n");
				}
			}
			rawHeaders = sb.toString();
			status = STATUS_HEADERS;

			synchronized (this) {
				// The loop guards against spurious wakeups. It ends when startReadData or close
				// has run.
				while (!readStarted && !closed) {
					wait();
				}
			}
			if (closed) {
				error = ERROR_ABORTED;
				return;
			}
			status = STATUS_READING;
			// Codes of 400 and above read the error stream. That stream can be null, and then no
			// body is passed on.
			InputStream in = (responseCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				readBody(in);
			}
		} catch (SSLException e) {
			error = ERROR_SSL;
		} catch (SocketTimeoutException e) {
			error = ERROR_TIMEOUT;
		} catch (Exception e) {
			// A general failure before the headers arrive, while status is still connecting,
			// counts as a connect error. After that it counts as a read error, unless close caused
			// it.
			error = closed ? ERROR_ABORTED : (status == STATUS_CONNECTING ? ERROR_CONNECT : ERROR_READ);
		} finally {
			status = STATUS_DONE;
		}
	}

	// Hands the body on in pieces of at least minBytesPerRead bytes (the last one may be shorter);
	// a negative answer from the engine stops the transfer.
	private void readBody(InputStream in) throws IOException {
		byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
		int filled = 0;
		int read = 0;
		try {
			while (!closed && read != -1) {
				read = in.read(buffer, filled, buffer.length - filled);
				if (read > 0) {
					filled += read;
				}
				// Example: with minBytesPerRead 100 and an 8192-byte buffer, reads of 60 and then
				// 50 bytes are held and delivered together as 110. At end of stream (-1), whatever
				// is left is delivered even if it is short.
				if (filled > 0 && (filled >= minBytesPerRead || filled == buffer.length || read == -1)) {
					int answer;
					// onDataRead is called only while holding the engine's lock for this stream. A
					// close that arrives meanwhile sends no data and yields -1.
					HTTPConnectionManager.lockJNI(streamPtr);
					try {
						answer = closed ? -1 : HTTPConnectionManager.onDataRead(streamPtr, buffer, filled);
					} finally {
						HTTPConnectionManager.unlockJNI(streamPtr);
					}
					// This counts delivered bytes, including the chunk whose negative answer stops
					// the transfer.
					receivedLength += filled;
					filled = 0;
					if (answer < 0) {
						error = ERROR_ABORTED;
						break;
					}
				}
			}
		} finally {
			in.close();
		}
	}
}
