/*
 * Builds a WebView whose page events StzWebViewsManager receives. The constructor sets the WebView
 * settings, installs PageViewClient and a chrome client, and stores the webViewId that every event
 * carries. Callers load HTML, run scripts, clear stored data and send pause and resume notices
 * into the page, while handleUrl decides which navigations go to other apps. Once destroy has run,
 * the destroyed flag stops further focus requests and lifecycle scripts. On API 21 to 27 a
 * reflective reader of the WebView's internal deferred scroll offset works with a Handler to
 * debounce a height clamp triggered from overScrollBy.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.richmedia.RichMedia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PageWebView extends WebView {

	public boolean			ready			= false;
	/**
	 * Key sent with every StzWebViewsManager event; separate from the Android view id passed to
	 * the constructor.
	 */
	public long				webViewId;
	// Display box and visibility, kept for StzWebViewsManager
	public int				left, top, width, height;
	public boolean			attached		= false;

	/**
	 * Set by destroy; once true, touches no longer request focus and the lifecycle scripts are
	 * skipped.
	 */
	boolean					destroyed		= false;

	/**
	 * Created only on API 21 to 27, the same range in which overScrollBy uses it, so it is null on
	 * other releases.
	 */
	private Handler			handler			= null;

	/******* Constructor *******************************************/

	@SuppressLint("SetJavaScriptEnabled")
    public PageWebView(Context context, int id, long webViewId) {
	    super(context);
		setId(id);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		setScrollbarFadingEnabled(true);
		// PageViewClient casts every view it receives to PageWebView, so it must only be installed
		// on this class.
		setWebViewClient(new PageViewClient());
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowContentAccess(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setBuiltInZoomControls(true);

		if (AppConfig.sdkVersion >= 11)
			getSettings().setDisplayZoomControls(false);

		getSettings().setSavePassword(false);

		if (AppConfig.sdkVersion >= 7) {
			// Any failure while enabling database or DOM storage is swallowed, so construction
			// still completes.
			try {
				// Enable the database storage API
				getSettings().setDatabaseEnabled(true);
			   // Set path to store the database
                getSettings().setDatabasePath(AppConfig.host.context.getDir("database", Context.MODE_PRIVATE).getPath());

				// Enable Web Storage API
				getSettings().setDomStorageEnabled(true);
			} catch (Exception ex) {
			}
		}

		if (AppConfig.sdkVersion >= 16) {
			try {
				getSettings().setAllowUniversalAccessFromFileURLs(false);
			} catch (Exception ex) {
			}
		}

        if (AppConfig.sdkVersion >= 21)
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        if (AppConfig.sdkVersion >= 21)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);

        // PermissionChromeClient is marked for API 21, so older releases get the plain
        // WebChromeClient with no permission or dialog handling of its own.
        setWebChromeClient(AppConfig.sdkVersion < 21 ? new WebChromeClient() : new PermissionChromeClient(context));

		this.webViewId = webViewId;

		// The accessor resolves its reflective fields once here; if a lookup fails it keeps null
		// fields, and its read then throws later.
		if (AppConfig.sdkVersion >= 21 && AppConfig.sdkVersion < 28) {
			scrollAccessor = new ScrollOffsetAccessor(this);
			handler = new Handler();
		}

		if (AppConfig.sdkVersion >= 19) {
			// Remote debugging of page content is switched on only for builds flagged debuggable.
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				WebView.setWebContentsDebuggingEnabled(true);
		}

		if (AppConfig.sdkVersion >= 17)
			getSettings().setMediaPlaybackRequiresUserGesture(false);
	}

	/******* Public services ***************************************/

	public int clearData(int dataToClear) {
		// Bits: 0x01 cache, 0x02 cookies, 0x04 history, and the result echoes the bits acted on.
		// Example: 0x0D clears cache and history and returns 0x05, since 0x08 is ignored.
		int result = 0;

		if ((dataToClear & 0x01) != 0) {
			clearCache(true);
			result |= 0x01;
		}

		if ((dataToClear & 0x02) != 0) {
		    try {
                if (AppConfig.sdkVersion >= 21)
                    CookieManager.getInstance().removeAllCookies(null);
                else
                    CookieManager.getInstance().removeAllCookie();
			} catch (Exception e) {
			}
			// Set even when cookie removal threw, so the result reports what was asked rather than
			// whether it worked.
			result |= 0x02;
		}

		if ((dataToClear & 0x04) != 0) {
			clearHistory();
			result |= 0x04;
		}

		return result;
	}

	/**
	 * Runs script text in the page. Before API 19 it tries two reflective routes into WebView
	 * internals and falls back to evaluateJavascript when a route is missing or throws. From API
	 * 19 it calls evaluateJavascript directly, with no result callback.
	 */
	public void evaluateScript(String scriptContent) {
		// Before API 19, the script is injected through the WebView internals
		if (19 > AppConfig.sdkVersion) {
			try {
				Class< ? > webViewClass = WebView.class;
				Field providerField = null;
				try {
					// A missing field leaves providerField null, which skips straight to the
					// mWebTextView route on WebView itself.
					providerField = WebView.class.getDeclaredField("mProvider");
				} catch(Throwable tExc) {}

				if (null != providerField) {
					providerField.setAccessible(true);
					Object provider = providerField.get(this);
					if (null != provider) {
						// From here webViewClass names the provider's class, so the later
						// mWebTextView lookup searches that class instead of WebView.
						webViewClass = provider.getClass();
						// If the provider lacks this field, getDeclaredField throws and the outer
						// catch sends the script on to evaluateJavascript.
						Field fields = webViewClass.getDeclaredField("mWebViewCore");
						if (null != fields) {
							fields.setAccessible(true);
							Object webViewCoreObject = fields.get(provider);
							if (null != webViewCoreObject) {
								Method sendMessageMethod = webViewCoreObject.getClass().getDeclaredMethod("sendMessage", android.os.Message.class);
								if (null != sendMessageMethod) {
									sendMessageMethod.setAccessible(true);
									Message msg = new Message();
									msg.what = 194;
									msg.obj = scriptContent;
									sendMessageMethod.invoke(webViewCoreObject, msg);
									return;
								}
							}
						}
					}
				}

				Field fields = webViewClass.getDeclaredField("mWebTextView");
				if (null != fields) {
					fields.setAccessible(true);
					Object requestFocusObj = fields.get(this);
					if (null != requestFocusObj) {
						// The field is nulled only while loadUrl runs and is then restored to the
						// same object.
						fields.set(this, null);
						super.loadUrl(scriptContent);

						fields.set(this, requestFocusObj);
						return;
					}

					super.loadUrl(scriptContent);
					return;
				}
			} catch(Throwable tExc) {}
		}

		super.evaluateJavascript(scriptContent, null);
	}

	public void loadHtml(String html) {
		super.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	/******* Service from WebView / Activity ***********************/

	@Override
    public void destroy() {
		destroyed = true;
		super.destroy();
	}

	/******* Internal services *************************************/

	protected boolean handleUrl(String urlString) {
		// Returning false lets the WebView load the URL itself; true means it was handled here or
		// by the manager.
		if (null == urlString || urlString.isEmpty())
			return false;

		Uri uri = Uri.parse(urlString);
		String scheme = uri.getScheme();

		// 'data:' URLs are left to the WebView
		if (scheme.equals("data"))
			return false;

		// Let the manager handle the URL first
		if (StzWebViewsManager.dispatchWebViewEvent(webViewId, 5, urlString))
			return true;

		// Mail, dial, SMS and store links are reached only when the manager declined event 5. They
		// always return true, so the WebView never loads them, even when no app takes them.
		if (scheme.equals("mailto")) {
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(urlString));
			startOutsideApp(mailIntent);
			return true;
		}

		if (scheme.equals("tel")) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlString));
			startOutsideApp(callIntent);
			return true;
		}

		if (scheme.equals("sms")) {
			// Example: sms:1,2?body=Hi%20there gives recipients sms:1;2 and extra text Hi there; 6
			// is the length of ?body=.
			int bodyParamIndex = urlString.indexOf("?body=");
			String recipients = bodyParamIndex != -1 ? urlString.substring(0, bodyParamIndex) : urlString;
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(recipients.replace(',', ';')));
			if (bodyParamIndex != -1)
				smsIntent.putExtra("sms_body", Uri.decode(urlString.substring(bodyParamIndex + 6)));
			startOutsideApp(smsIntent);
			return true;
		}

		// rtsp links, and file links whose path does not end in .html or .htm in any letter case,
		// go to an external viewer; HTML files fall through and load in the WebView.
		if (scheme.equals("rtsp") || (scheme.equals("file") && (!uri.getPath().toLowerCase().endsWith(".html") && !uri.getPath().toLowerCase().endsWith(".htm")))) {
			Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // Above API 23 this branch always sends event 4 and starts nothing. At or below API
            // 23, event 4 is sent only when no activity resolves the intent. The URL is consumed
            // either way.
            if (videoIntent.resolveActivity(AppConfig.host.activity.getPackageManager()) == null || AppConfig.sdkVersion > 23) {
                // Cannot start video player
				StzWebViewsManager.dispatchWebViewEvent(webViewId, 4, null);
            }
            else {
				AppConfig.host.activity.startActivity(videoIntent);
            }
			return true;
		}

		if (scheme.equals("market")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			startOutsideApp(intent);
			return true;
		}

		// Any other scheme, http and https included, is loaded by the WebView.
		return false;
	}

	/**
	 * Hands a mail, dial, SMS or store link to the app that takes it; on a device without such an
	 * app the link is dropped.
	 */
	private static void startOutsideApp(Intent intent) {
		try {
			AppConfig.host.activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
		}
	}

	/******* Lifecycle notifications to the page *******************/

	public void dispatchResumeEvent() {
		// The script first checks that deviceapis exists, so pages without it ignore the notice.
		if (!destroyed)
			evaluateScript("javascript:(function(){if(typeof deviceapis!=\"undefined\"){deviceapis.application._lifecycle.onEvent(\"resume\");}})()");
	}

	public void dispatchPauseEvent() {
		if (!destroyed)
			evaluateScript("javascript:(function(){if(typeof deviceapis!=\"undefined\"){deviceapis.application._lifecycle.onEvent(\"pause\");}})()");
	}

    /******* Service to/from the Activity ***************************/

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The overlay is reset before the superclass applies the new size.
        RichMedia.resetOverlay();
        super.onSizeChanged(w, h, ow, oh);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!destroyed)
			requestFocus();
		super.onTouchEvent(event);
		// Always reports the event as consumed, whatever the superclass returned.
		return true;
	}

	@Override
	protected boolean overScrollBy (int deltaX, int deltaY,
                                    int scrollX, int scrollY,
                                    int scrollRangeX, int scrollRangeY,
                                    int maxOverScrollX, int maxOverScrollY,
                                    boolean isTouchEvent) {

		// Acts only on a call whose eight numeric arguments are all zero, and only while the
		// layout height still equals fixedHeight. After the clamp the height differs, so later
		// calls do nothing until the height is set back.
		if ((deltaX == 0) && (deltaY == 0)
				&& (scrollX == 0) && (scrollY == 0)
				&& (scrollRangeX == 0) && (scrollRangeY == 0)
				&& (maxOverScrollX == 0) && (maxOverScrollY == 0)) {
			ViewGroup.LayoutParams params = this.getLayoutParams();
			if (params != null && params.height == fixedHeight) {
                if (21 <= AppConfig.sdkVersion && AppConfig.sdkVersion < 28) {
                    // Removing the pending task first debounces bursts: several calls within 100
                    // ms lead to a single clamp run, 100 ms after the last one.
                    handler.removeCallbacks(clampHeightTask);
                    handler.postDelayed(clampHeightTask, 100);
			    }
                else if (AppConfig.sdkVersion < 21) {
                    // Before API 21 the view shrinks at once, so fixedHeight 400 gives 395; from
                    // API 28 nothing is done.
                    params.height = fixedHeight - 5;
                    setLayoutParams(params);
                    requestLayout();
                }
            }
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	/******* Internal classes **************************************/

	class ScrollOffsetAccessor {
		/**
		 * Resolves the chain mProvider, mAwContents, mScrollOffsetManager, mDeferredNativeScrollY
		 * once and keeps the Field objects. A failure at any step is printed and leaves that field
		 * and all later ones null.
		 */
		ScrollOffsetAccessor(WebView webView) {
			try {
				providerField = WebView.class.getDeclaredField("mProvider");
				providerField.setAccessible(true);
				Object provider = providerField.get(webView);

				if (null != provider) {
					awContentsField = provider.getClass().getDeclaredField("mAwContents");
					awContentsField.setAccessible(true);
					Object mAwContentsObject = awContentsField.get(provider);

					if (null != mAwContentsObject) {
						scrollOffsetManagerField = mAwContentsObject.getClass().getDeclaredField("mScrollOffsetManager");
						scrollOffsetManagerField.setAccessible(true);
						Object scrollOffsetManagerObject = scrollOffsetManagerField.get(mAwContentsObject);

						if (null != scrollOffsetManagerObject) {
							deferredScrollYField = scrollOffsetManagerObject.getClass().getDeclaredField("mDeferredNativeScrollY");
							deferredScrollYField.setAccessible(true);
						}
					}
				}
			} catch (Throwable exc) {
                exc.printStackTrace();
			}
		}
		/**
		 * Fetches each object again on every call, since only the Field handles are cached; a null
		 * field or object here throws, and clampHeightTask catches it.
		 */
		protected int read(WebView webView) throws IllegalAccessException {
			// Accessing mProvider
			providerField.setAccessible(true);
			Object provider = providerField.get(webView);

			// Accessing mAwContents
			awContentsField.setAccessible(true);
			Object awContentsObject = awContentsField.get(provider);

			// Accessing mScrollOffsetManager
			scrollOffsetManagerField.setAccessible(true);
			Object scrollOffsetManagerObject = scrollOffsetManagerField.get(awContentsObject);

			// Getting mDeferredNativeScrollY value
			deferredScrollYField.setAccessible(true);
			return deferredScrollYField.getInt(scrollOffsetManagerObject);
		}

		Field providerField;
		Field awContentsField;
		Field scrollOffsetManagerField;
		Field deferredScrollYField;
	}

	/**
	 * Height the layout is compared with in overScrollBy; the clamp sets the layout 5 pixels below
	 * it.
	 */
	public int						fixedHeight;
	public int						lastWidth;
	public int						contentWidth;
	public int						contentHeight;

    private ScrollOffsetAccessor	scrollAccessor;
    /**
     * Runs on handler 100 ms after the last qualifying overScrollBy, on API 21 to 27.
     */
    private Runnable				clampHeightTask	= new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            boolean needClamp = true;
                                                            try {
                                                                int deferredScrollY = scrollAccessor.read(PageWebView.this);
                                                                // A zero deferred offset cancels the clamp; if
                                                                // reading fails, needClamp stays true and the view
                                                                // is shrunk anyway.
                                                                needClamp = (0 != deferredScrollY);
                                                            } catch (Exception e) {
                                                            }
                                                            if (needClamp) {
                                                                ViewGroup.LayoutParams params = PageWebView.this.getLayoutParams();
                                                                if (params != null) {
                                                                    params.height = fixedHeight - 5;
                                                                    setLayoutParams(params);
                                                                    requestLayout();
                                                                }
                                                            }
                                                        }
                                                    };
}
