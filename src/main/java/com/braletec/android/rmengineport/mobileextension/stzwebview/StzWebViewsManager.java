/*
 * Manages a set of PageWebView instances that native code addresses by integer id, placing them
 * inside the activity's main RelativeLayout. The public calls mostly wrap their arguments into a
 * Message for a Handler on the main looper, and the callbacks of that Handler create, destroy,
 * load, navigate, resize or show the views there. Two shared lists are kept: webViewIds holds the
 * ids the caller has created and not yet deleted, and webViews holds the entries already built on
 * the main thread. Events go back to native code through WebViewEvent only while a view's id is
 * still in webViewIds. The Handler must exist, through initHandler or a first createWebView,
 * before any other message is posted.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.richmedia.RichMedia;

import java.lang.reflect.Method;
import java.util.Vector;

public class StzWebViewsManager {
    /**
     * Pairs a caller id with its view and the layout params reused whenever the view is attached
     * or resized.
     */
    private static class WebViewEntry {

        public RelativeLayout.LayoutParams layoutParams = null;
        public PageWebView webView = null;
        public int id = 0;

        public WebViewEntry(int id, PageWebView webView, RelativeLayout.LayoutParams layoutParams) {
            super();
            this.id = id;
            this.webView = webView;
            this.layoutParams = layoutParams;
        }
    }
    /**
     * Written only by createWebViewInstance, destroyWebView and clearAll; the view lookups scan it
     * linearly.
     */
    private static Vector<WebViewEntry> webViews = new Vector<WebViewEntry>();
    /**
     * Ids added by createWebView and removed by deleteWebView; it also serves as the lock for
     * create, delete and event dispatch.
     */
    private static Vector<Integer> webViewIds = new Vector<Integer>();

    /**
     * Native handler id passed back by hookRequest; setRequestHandlerInfo sets it together with
     * baseUrl.
     */
    private static long requestHandlerId = 0;
    private static String baseUrl = "";
    private static Handler handler = null;

    protected static ClientCertKeyStoreProvider richMedia = null;

    /**
     * Looks up the entry by its engine handle and forwards only if its id is still registered. It
     * returns false for an unknown or deleted view; if an id was registered twice, the event is
     * forwarded twice and the last result is returned.
     */
    public static boolean dispatchWebViewEvent(long webViewRef, int type, String message) {
        synchronized (webViewIds) {
            boolean hookupAccepted = false;
            WebViewEntry entry = findByHandle(webViewRef);
            if (entry != null) {
                for (int i = 0; i < webViewIds.size(); ++i) {
                    if (entry.id == webViewIds.elementAt(i).intValue()) {
                        hookupAccepted = WebViewEvent.onWebViewEvent(webViewRef, type, message);
                    }
                }
            }

            return hookupAccepted;
        }
    }

    static class RequestHookResponse {
        public RequestHookResponse(byte[] data, String mimetype, int resCode) {
            this.data = data;
            this.mimeType = mimetype;
            this.statusCode = resCode;
        }
        byte[] data;
        String mimeType;
        int statusCode;
    }

    // toggles the visibility of every webview to force a redraw
    private static Runnable refreshVisibilityTask = new Runnable() {
        @Override
        public void run() {
            int viewCount = webViews.size();

            for (int i = 0; i < viewCount; i++) {
                final WebViewEntry loEntry = webViews.get(i);
                loEntry.webView.setVisibility(View.GONE);
                loEntry.webView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reapplies each entry's stored layout params and asks for a new layout pass.
     */
    private static Runnable layoutRefreshTask = new Runnable() {
        @Override
        public void run() {
            int viewCount = webViews.size();
            for (int i = 0; i < viewCount; i++) {
                final WebViewEntry loEntry = webViews.get(i);
                loEntry.webView.setLayoutParams(loEntry.layoutParams);
                loEntry.webView.requestLayout();
            }
        }
    };

    /**
     * The main looper makes every callback below run on the UI thread, whichever thread posted the
     * message. msg.obj takes a different shape per code, matching what the posting methods build.
     */
    public static void initHandler()
    {
        //creates handler on main thread, to deal with webviews creation/deletion
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(final Message msg) {
                boolean res = true;
                switch (msg.what) {
                    case CREATE_WEBVIEW: {
                        // The id travels inside the long array and is narrowed back to int here.
                        long[] params = (long[]) msg.obj;
                        createWebViewInstance((int) params[0], params[1]);
                        res = true;
                        break;
                    }
                    case DELETE_WEBVIEW: {
                        int id = (Integer) msg.obj;
                        destroyWebView(id);
                        res = true;
                        break;
                    }
                    case OPEN_URL: {
                        Object[] bundle = (Object[]) msg.obj;
                        loadUrlById((Integer) bundle[0], (String) bundle[1]);
                        res = true;
                        break;
                    }
                    case STOP: {
                        int id = (Integer) msg.obj;
                        stopLoadingById(id);
                        res = true;
                        break;
                    }
                    case GO_FORWARD: {
                        int id = (Integer) msg.obj;
                        goForwardById(id);
                        res = true;
                        break;
                    }
                    case GO_BACK: {
                        int id = (Integer) msg.obj;
                        goBackById(id);
                        res = true;
                        break;
                    }
                    case RELOAD: {
                        int id = (Integer) msg.obj;
                        reloadById(id);
                        res = true;
                        break;
                    }
                    case SETDISPLAYBOX: {
                        // The order is id, left, top, width, height, as built by
                        // setWebViewDisplayBox.
                        int[] params = (int[]) msg.obj;
                        applyDisplayBox(params[0], params[1], params[2], params[3],
                                params[4]);
                        res = true;
                        break;
                    }
                    case SET_VISIBILITY: {
                        int[] params = (int[]) msg.obj;
                        applyVisibility(params[0], params[1] != 0);
                        res = true;
                        break;
                    }
                    case EXECUTE_JAVASCRIPT: {
                        Object[] bundle = (Object[]) msg.obj;
                        executeJsById((Integer) bundle[0], (String) bundle[1]);
                        res = true;
                        break;
                    }
                    case LOAD_HTML: {
                        Object[] bundle = (Object[]) msg.obj;
                        loadHtmlById((Integer) bundle[0], (String) bundle[1]);
                        res = true;
                        break;
                    }
                    // Returning false for an unknown code leaves the message to the Handler's own
                    // handleMessage.
                    default: {
                        res = false;
                    }
                }
                return res;
            }
        });

        // File-scheme cookies are enabled only when the config flag is set and the API level is at
        // least 12.
        if (AppConfig.fileCookiesEnabled && AppConfig.sdkVersion >= 12) {
            CookieManager.getInstance();
            CookieManager.setAcceptFileSchemeCookies(true);
        }
    }

    /**
     * The returned object is cast to RequestHookResponse by hookRequest.
     */
    public static native Object handleRequest(long handlerId, String url);

    /**
     * Drops only the entries; webViewIds and views already in the layout are left as they are.
     */
    public static void clearAll() {
        webViews.clear();
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Linear scan by engine handle; loEntry is reset to null after each miss, so a scan with no
     * match returns null.
     */
    private static WebViewEntry findByHandle(long webViewRef) {
        final int webViewCount = webViews.size();

        WebViewEntry loEntry = null;
        for (int i = 0; i < webViewCount; i++) {
            loEntry = webViews.get(i);
            if (loEntry.webView.webViewId == webViewRef) {
                break;
            }
            loEntry = null;
        }
        return loEntry;
    }

    /**
     * Same scan as findByHandle, but matching the caller id; the first match wins.
     */
    private static WebViewEntry findById(int id) {
        final int webViewCount = webViews.size();

        WebViewEntry loEntry = null;
        for (int i = 0; i < webViewCount; i++) {
            loEntry = webViews.get(i);
            if (loEntry.id == id) {
                break;
            }
            loEntry = null;
        }
        return loEntry;
    }

    public static RequestHookResponse hookRequest(String url) {
        return (RequestHookResponse) handleRequest(requestHandlerId, url);
    }

    /**
     * Copies the view's stored box into its layout params only when a value differs, so the
     * overlay is reset only on a real change. For example, moving left from 0 to 20 updates all
     * four values and triggers one resetOverlay.
     */
    private static void applyLayoutParams(WebViewEntry loEntry) {
        RelativeLayout.LayoutParams loLayoutParams = loEntry.layoutParams;
        PageWebView loWebView = loEntry.webView;

        boolean mustRefresh = false;
        if ((loLayoutParams.leftMargin != loWebView.left)
                || (loLayoutParams.topMargin != loWebView.top)
                || (loLayoutParams.width != loWebView.width)
                || (loLayoutParams.height != loWebView.height)) {
            loLayoutParams.leftMargin = loWebView.left;
            loLayoutParams.topMargin = loWebView.top;
            loLayoutParams.width = loWebView.width;
            loLayoutParams.height = loWebView.height;
            loWebView.setLayoutParams(loLayoutParams);

            mustRefresh = true;
        }

        // refresh the layout
        if (mustRefresh) {
            RichMedia.resetOverlay();
        }
    }

    /**
     * Blocks the calling thread until the UI thread has read the history. The lock on task is
     * taken before posting, so notify cannot run before wait has released it. An unknown id
     * returns false without posting, and an interrupt returns whatever has been read so far.
     */
    public static boolean canGoBack(final int id) {
        // boolean flag used to retrieve the return in a thread safe way
        final boolean[] retVal = {false};
        final WebViewEntry entry = findById(id);
        if (entry != null) {
            // create runnable to execute on UI Thread and post it
            // in a synchronised block to retrieve result
            Runnable task = new Runnable() {
                public void run() {
                    retVal[0] = entry.webView.canGoBack();
                    // signal end of task
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            synchronized (task) {
                AppConfig.host.activity.runOnUiThread(task);
                try {
                    task.wait();
                } catch (InterruptedException e) {
                }

            }
        }
        return retVal[0];
    }

    /**
     * Same blocking pattern as canGoBack, returning clearData's code; id must name a built view,
     * since the entry is used without a null check.
     */
    public static int clearCache(int id, final int includeDiskFiles) {
        final PageWebView webView = findById(id).webView;
        final int[] returnCode = {0};
        Runnable task = new Runnable() {
            public void run() {
                returnCode[0] = webView.clearData(includeDiskFiles);
                synchronized (this) {
                    this.notify();
                }
            }
        };
        synchronized (task) {
            AppConfig.host.activity.runOnUiThread(task);
            try {
                task.wait();
            } catch (InterruptedException e) {
            }
        }
        return returnCode[0];
    }

    /**
     * The id is registered at once, while the view itself is built later on the main thread, so
     * findById misses it until that message has run.
     */
    public static void createWebView(int id, long webViewRef) {
        if (handler == null) {
            initHandler();
        }
        synchronized (webViewIds) {
            Integer loID = new Integer(id);
            webViewIds.add(loID);

            Message lomsgCreate = Message.obtain(handler, CREATE_WEBVIEW);
            lomsgCreate.obj = new long[]{id, webViewRef};
            handler.sendMessage(lomsgCreate);
        }
    }

    /**
     * Removes the first occurrence of the id, so events stop at once even while destruction is
     * still queued.
     */
    public static void deleteWebView(int id) {
        synchronized (webViewIds) {

            Integer loID = new Integer(id);
            for (int i = 0; i < webViewIds.size(); ++i) {
                if (id == webViewIds.elementAt(i).intValue()) {
                    webViewIds.removeElementAt(i);
                    break;
                }
            }

            // On the main thread a view that exists is destroyed at once instead of after the
            // current message; one whose create is still queued is deleted after it.
            if (Looper.getMainLooper().getThread() == Thread.currentThread() && findById(id) != null) {
                destroyWebView(id);
            } else {
                Message lomsgDestroy = Message.obtain(handler, DELETE_WEBVIEW);
                lomsgDestroy.obj = loID;
                handler.sendMessage(lomsgDestroy);
            }
        }
    }

    /**
     * This and the other posting methods need the Handler to exist already; they return before the
     * action runs on the main thread.
     */
    public static void executeJavaScript(int id, String js) {
        Message loMsg = Message.obtain(handler, EXECUTE_JAVASCRIPT);
        loMsg.obj = new Object[]{
                new Integer(id),
                js
        };
        handler.sendMessage(loMsg);
    }

    public static void goBack(int id) {
        Message loMsg = Message.obtain(handler, GO_BACK);
        loMsg.obj = new Integer(id);
        handler.sendMessage(loMsg);
    }

    public static void goForward(int id) {
        Message loMsg = Message.obtain(handler, GO_FORWARD);
        loMsg.obj = new Integer(id);
        handler.sendMessage(loMsg);
    }

    public static void loadHTML(int id, String htmlContent) {
        Message loMsg = Message.obtain(handler, LOAD_HTML);
        loMsg.obj = new Object[]{
                new Integer(id),
                htmlContent
        };
        handler.sendMessage(loMsg);
    }

    public static void openURL(int id, String url) {
        // String.replace swaps every occurrence of baseUrl with the file root, so a URL under the
        // request base becomes a local file URL; with a null or empty base the URL is left
        // unchanged.
        if (baseUrl != null && !baseUrl.isEmpty() && url != null) {
            url = url.replace(baseUrl, "file:///");
        }

        Message loMsg = Message.obtain(handler, OPEN_URL);
        loMsg.obj = new Object[]{
                new Integer(id),
                url
        };
        handler.sendMessage(loMsg);
    }

    /**
     * With doPause false nothing happens. WebView.onPause is called through reflection with errors
     * ignored, then the WebView timers are paused.
     */
    public static void pauseAllWebViews(boolean doPause) {
        final int webViewCount = webViews.size();

        {
            PageWebView loWebView;
            final RelativeLayout root = (RelativeLayout) AppConfig.host.activity.findViewById(AppConfig.mainLayoutId);
            for (int i = 0; i < webViewCount; ++i) {
                loWebView = webViews.get(i).webView;
                if (doPause) {
                    try {
                        Class cl = Class.forName("android.webkit.WebView");
                        Method m = cl.getMethod("onPause");
                        m.invoke(loWebView);
                    } catch (Exception e) {
                    }

                    loWebView.pauseTimers();
                }
            }
        }
    }

    public static void pauseEachView() {
        for (WebViewEntry loEntry : webViews) {
            loEntry.webView.dispatchPauseEvent();
        }
    }

    public static void reload(int id) {
        Message loMsg = Message.obtain(handler, RELOAD);
        loMsg.obj = new Integer(id);
        handler.sendMessage(loMsg);
    }

    /**
     * The reverse order of pauseAllWebViews: the timers resume first, then onResume is called
     * through reflection, with errors ignored.
     */
    public static void resumeAllWebViews() {
        final int webViewCount = webViews.size();

        {
            PageWebView loWebView;
            final RelativeLayout root = (RelativeLayout) AppConfig.host.activity.findViewById(AppConfig.mainLayoutId);
            for (int i = 0; i < webViewCount; ++i) {
                loWebView = webViews.get(i).webView;
                loWebView.resumeTimers();
                try {
                    Class cl = Class.forName("android.webkit.WebView");
                    Method m = cl.getMethod("onResume");
                    m.invoke(loWebView);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void resumeEachView() {
        for (WebViewEntry loEntry : webViews) {
            loEntry.webView.dispatchResumeEvent();
        }
    }

    /**
     * Sets the values read by hookRequest and openURL; it should come before the URLs that depend
     * on them.
     */
    public static void setRequestHandlerInfo(long handlerId, String url) {
        requestHandlerId = handlerId;
        baseUrl = url;
    }

    public static void setWebViewDisplayBox(int id, int left, int top, int width, int height) {
        Message loMsg = Message.obtain(handler, SETDISPLAYBOX);
        loMsg.obj = new int[]{
                id,
                left,
                top,
                width,
                height
        };
        handler.sendMessage(loMsg);
    }

    public static void setWebViewVisibility(int id, boolean visible) {
        Message loMsg = Message.obtain(handler, SET_VISIBILITY);
        loMsg.obj = new int[]{id, visible ? 1 : 0};
        handler.sendMessage(loMsg);
    }

    public static void stop(int id) {
        Message loMsg = Message.obtain(handler, STOP);
        loMsg.obj = new Integer(id);
        handler.sendMessage(loMsg);
    }

    /**
     * Starts with zero-size params at the origin; the view is added to the layout only when
     * applyVisibility makes it visible.
     */
    private static void createWebViewInstance(int id, long webViewRef) {
        PageWebView loWebView = new PageWebView(AppConfig.host.activity, id, webViewRef);
        RelativeLayout.LayoutParams loLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        loLayoutParams.leftMargin = 0;
        loLayoutParams.topMargin = 0;
        loWebView.resumeTimers();
        webViews.add(new WebViewEntry(id, loWebView, loLayoutParams));
    }

    private static void destroyWebView(int id) {
        // The id must exist: a missing entry throws here, because nothing checks for null.
        WebViewEntry loEntry = findById(id);
        final RelativeLayout root = (RelativeLayout) AppConfig.host.activity.findViewById(AppConfig.mainLayoutId);
        // The view is removed from the layout and the list before destroy, so no later lookup or
        // layout pass reaches a destroyed view.
        root.removeView(loEntry.webView);
        webViews.remove(loEntry);
        loEntry.webView.destroy();

        // refresh the layout
        RichMedia.resetOverlay();
    }

    /**
     * Stores the box on the view itself. A detached view keeps it until applyVisibility attaches
     * it and applies it; an unknown id is ignored.
     */
    private static void applyDisplayBox(int id, int left, int top, int width, int height) {
        WebViewEntry loEntry = findById(id);
        if (loEntry != null) {
            PageWebView loWebView = loEntry.webView;

            loWebView.left = left;
            loWebView.top = top;
            loWebView.width = width;
            loWebView.height = height;
            if (loWebView.attached) {
                applyLayoutParams(loEntry);
            }
        }
    }

    // Event type 4 reports a failed operation of a ById method to the native side. A deleted view
    // has no entry and no engine handle left to report to.
    private static void dispatchFailure(WebViewEntry entry) {
        if (entry != null)
            dispatchWebViewEvent(entry.webView.webViewId, 4, null);
    }

    /**
     * Acts only when the requested state differs from attached. A missing entry throws inside the
     * try and is passed to dispatchFailure, which ignores null; the overlay is reset in every
     * case.
     */
    private static void applyVisibility(int id, boolean visible) {
        WebViewEntry loEntry = findById(id);
        try {
            PageWebView loWebView = loEntry.webView;
            if (visible != loWebView.attached) {
                loWebView.attached = visible;

                // update the layout
                final RelativeLayout root = (RelativeLayout) AppConfig.host.activity.findViewById(AppConfig.mainLayoutId);
                if (loWebView.attached) {
                    root.addView(loWebView, loEntry.layoutParams);
                    // The view was added with its old params, so the box stored by a detached
                    // applyDisplayBox is applied now.
                    applyLayoutParams(loEntry);
                } else {
                    root.removeView(loWebView);
                }
            }
        } catch (Exception ex) {
            dispatchFailure(loEntry);
        }

        // refresh the layout
        RichMedia.resetOverlay();
    }

    private static void executeJsById(int id, String js) {
        WebViewEntry entry = findById(id);
        try {
            entry.webView.evaluateScript(js);
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    private static void reloadById(int id) {
        WebViewEntry entry = findById(id);
        try {
            entry.webView.reload();
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    private static void stopLoadingById(int id) {
        WebViewEntry entry = findById(id);
        try {
            entry.webView.stopLoading();
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    /**
     * Having no back history is not a failure: nothing happens and no event is sent.
     */
    private static void goBackById(int id) {
        WebViewEntry entry = findById(id);
        try {
            if (entry.webView.canGoBack()) {
                entry.webView.goBack();
            }
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    private static void goForwardById(int id) {
        WebViewEntry entry = findById(id);
        try {
            if (entry.webView.canGoForward()) {
                entry.webView.goForward();
            }
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    private static void loadHtmlById(int id, String htmlContent) {
        WebViewEntry entry = findById(id);
        try {
            entry.webView.loadHtml(htmlContent);
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    private static void loadUrlById(int id, String url) {
        WebViewEntry entry = findById(id);

        try {
            // a url without a scheme is treated as a local file path
            if (-1 == url.indexOf("://")) {
                url = "file://" + url;
            }

            if (!(entry.webView.handleUrl(url))) {
                entry.webView.loadUrl(url);
            }
        } catch (Exception ex) {
            dispatchFailure(entry);
        }
    }

    // handler message codes
    final static int SETDISPLAYBOX = 7;// viewport
    final static int DELETE_WEBVIEW = 1;// delete the webview
    final static int GO_BACK = 5;
    final static int GO_FORWARD = 4;
    final static int OPEN_URL = 2;
    final static int STOP = 3;
    final static int CREATE_WEBVIEW = 0;// create the webview
    final static int SET_VISIBILITY = 8;
    final static int RELOAD = 6;// reload the WebView
    final static int EXECUTE_JAVASCRIPT = 9;
    final static int LOAD_HTML = 10;
}
