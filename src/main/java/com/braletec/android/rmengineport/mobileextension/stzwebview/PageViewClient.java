/*
 * Routes WebView callbacks for a PageWebView to StzWebViewsManager and to local checks. Page
 * start, finish and load errors go out as numbered events keyed by the view's webViewId, and link
 * clicks go to PageWebView.handleUrl. Resource requests pass UrlFilter and then the manager's
 * request hook. Client certificate requests use the manager's key store provider, and SSL errors
 * are settled by CertificateTrustManager. Every callback that casts the view assumes it is a
 * PageWebView.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.rmengineport.connection.CertificateTrustManager;
import com.braletec.android.rmengineport.connection.UrlFilter;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class PageViewClient extends WebViewClient {

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		PageWebView pageView = (PageWebView)view;

		// A data: URL is reported as about:blank, so the encoded page content is never passed
		// along as the event URL.
		if (!url.startsWith("data:"))
			StzWebViewsManager.dispatchWebViewEvent(pageView.webViewId, 3, url);
		else
			StzWebViewsManager.dispatchWebViewEvent(pageView.webViewId, 3, "about:blank");
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		PageWebView pageView = (PageWebView)view;
		StzWebViewsManager.dispatchWebViewEvent(pageView.webViewId, 1, url);
	}

	@Override
	@TargetApi(21)
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		// Answer with a key entry from the provider's key store when one is available
		ClientCertKeyStoreProvider provider = StzWebViewsManager.richMedia;
		if (provider != null) {
			KeyStore keyStore = provider.getKeyStore(request.getHost());
			if (keyStore != null) {
				try {
					String alias;
					Enumeration<String> aliases = keyStore.aliases();
					X509Certificate[] cert = null;
					PrivateKey key = null;

					// Each key entry overwrites the one before, so with several entries the last
					// alias enumerated wins; certificate-only entries are skipped.
					while (aliases.hasMoreElements()) {
						alias = aliases.nextElement();
						if (keyStore.isKeyEntry(alias)) {
							// An entry that is not a private key entry makes this cast throw, and
							// the catch below then leaves the request to the default handling.
							KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
							key = entry.getPrivateKey();
							cert = (X509Certificate[]) entry.getCertificateChain();
						}
					}

					if (key != null && cert != null) {
						request.proceed(key, cert);
						return;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Reached with no provider, no key store, no key entry or an exception; the WebViewClient
		// default then answers the request.
		super.onReceivedClientCertRequest(view, request);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		PageWebView pageView = (PageWebView)view;
		StzWebViewsManager.dispatchWebViewEvent(pageView.webViewId, 4, failingUrl);
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
		CertificateTrustManager certificateTrustManager = CertificateTrustManager.getInstance();

		try {
			// checkCertificate rejects by throwing CertificateException; returning normally lets
			// the load continue despite the reported SSL error.
			certificateTrustManager.checkCertificate(error.getCertificate());
			handler.proceed();
		} catch (CertificateException e) {
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse webResourceResponse = super.shouldInterceptRequest(view, url);

		// A blocked URL gets an empty response in place of the network load: a 403 on API 21 and
		// above, where that constructor exists, and one with no MIME type or data before that.
		if (!UrlFilter.isAllowed(url)) {
			if (AppConfig.sdkVersion >= 21)
				webResourceResponse = new WebResourceResponse(null, null, 403, "Forbidden", null, null);
			else webResourceResponse = new WebResourceResponse(null, null, null);
		}

		// File URLs mapped under the base URL are served through the request hook
		if (!StzWebViewsManager.getBaseUrl().isEmpty()) {
			String baseUrl = StzWebViewsManager.getBaseUrl();
			String rawBaseUrl = url.replace("file:///", baseUrl);
			if (rawBaseUrl.startsWith(baseUrl)) {
				StzWebViewsManager.RequestHookResponse response = StzWebViewsManager.hookRequest(rawBaseUrl);
				// Only a 200 replaces the response, even for a URL the filter blocked above; a
				// null response or any other status keeps the earlier result.
				if ((response != null) && (response.statusCode == 200)) {
					ByteArrayInputStream responseStream = new ByteArrayInputStream(response.data);
					webResourceResponse = new WebResourceResponse(response.mimeType, "", responseStream);
				}
			}
		}

		return webResourceResponse;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		PageWebView pageView = (PageWebView)view;
		// Returning true keeps the WebView from loading the URL itself.
		return pageView.handleUrl(url);
	}
}
