/*
 * Shows a URL in a full-screen WebView with an action bar whose title, colors and close button
 * come from the launching intent's extras. The page client comes from a static field that is set
 * before launch and cleared on destroy. A chrome client handles geolocation prompts: it asks for a
 * location permission the manifest declares, then answers the WebView's callback either at once or
 * later in onRequestPermissionsResult. The browser closes through the close menu item, through the
 * back key once page history runs out, or through an actionClose broadcast registered in onCreate
 * and removed in onDestroy.
 */
package com.braletec.android.plugin.inappbrowser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braletec.android.richmedia.AppConfig;

import java.util.Arrays;
import java.util.List;

public class InAppBrowserActivity extends Activity {

    private WebView webView;
    /**
     * Origin and callback of the latest geolocation prompt, kept so the answer can be given after
     * the permission dialog returns.
     */
    private String geoOrigin;
    private GeolocationPermissions.Callback geoCallback;

    /**
     * Page client assigned from outside before the activity starts and applied in onCreate. It is
     * nulled in onDestroy, so the next instance gets null unless it is set again.
     */
    public static InAppBrowserPlugin.BrowserViewClient sharedWebViewClient;

    /**
     * Empties the WebView cache, including its disk files, along with the back/forward history and
     * saved form entries.
     */
    private void clearWebData() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setDatabaseEnabled(true);
            String databasePath = AppConfig.host.getContext()
                    .getDir("database", Context.MODE_PRIVATE).getPath();
            webView.getSettings().setDatabasePath(databasePath);
            webView.getSettings().setDomStorageEnabled(true);
        }
        // The geolocation database path is only set up to API level N.
        if (AppConfig.sdkVersion <= Build.VERSION_CODES.N) {
            webView.getSettings().setGeolocationDatabasePath(
                    AppConfig.host.getContext().getDir("geolocationdb", Context.MODE_PRIVATE)
                            .getPath());
        }

        if (AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and only leaves the activity when no earlier page
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        webView = new WebView(this);
        relativeLayout.addView(webView, layoutParams);
        setContentView(relativeLayout, layoutParams);

        // Assumes extras are present. The title and both colors are optional, and a missing
        // orientation reads as 0, which Android treats as landscape.
        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");
        String title = extras.getString("title");
        String barColor = extras.getString("barColor");
        String titleColor = extras.getString("titleColor");

        setRequestedOrientation(extras.getInt("orientation"));

        getActionBar().setTitle(title);

        // Colors go through Color.parseColor, so values like "#3366CC" or "red" work. An
        // unparseable value is ignored and the default bar remains.
        if (!TextUtils.isEmpty(barColor)) {
            try {
                int color = Color.parseColor(barColor);
                getActionBar().setBackgroundDrawable(new ColorDrawable(color));
            } catch (IllegalArgumentException iae) {

            }
        }

        // The color span covers the whole title, and it is skipped when no title was given because
        // there is nothing to tint.
        if (!TextUtils.isEmpty(getActionBar().getTitle()) && !TextUtils.isEmpty(titleColor)) {
            try {
                int color = Color.parseColor(titleColor);

                Spannable spannableTitle = new SpannableString(getActionBar().getTitle());
                spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getActionBar().setTitle(spannableTitle);
            } catch (IllegalArgumentException iae) {

            }
        }

        webView.setWebViewClient(sharedWebViewClient);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                geoOrigin = origin;
                geoCallback = callback;

                // The prompt is allowed at once, and remembered by the WebView, when either
                // location permission is already granted. Otherwise a runtime request is made for
                // fine location if the manifest declares it, else for coarse location, else the
                // origin is denied.
                if (ContextCompat.checkSelfPermission(InAppBrowserActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(InAppBrowserActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo;
                    try {
                        packageInfo = packageManager.getPackageInfo(getPackageName(),
                                PackageManager.GET_PERMISSIONS);

                        // A runtime request can only succeed for permissions listed in the
                        // manifest, hence this lookup of the declared permissions.
                        List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
                        if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            String neededPermissions[] = { Manifest.permission.ACCESS_FINE_LOCATION };
                            ActivityCompat.requestPermissions(InAppBrowserActivity.this,
                                    neededPermissions, 1);

                        } else if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            String neededPermissions[] = { Manifest.permission.ACCESS_COARSE_LOCATION };
                            ActivityCompat.requestPermissions(InAppBrowserActivity.this,
                                    neededPermissions, 1);
                        } else {
                            // cannot modify manifest at run time, so have to
                            // cancel
                            geoCallback.invoke(geoOrigin, false, false);
                        }

                    } catch (PackageManager.NameNotFoundException e) {

                    }
                } else {
                    geoCallback.invoke(geoOrigin, true, true);
                }
            }
        });
        // Settings are applied before restoring or loading, so the first page already runs with
        // them.
        configureWebView();
        // On recreation the saved WebView state is restored. Otherwise, after configuration and
        // before loading, each fresh browser starts without cache, history or form data. The
        // WebView cache is per application, so this also empties it for any other WebView.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            clearWebData();
            webView.loadUrl(url);
        }
        // Lets other components close this browser by broadcasting actionClose; the receiver is
        // unregistered in onDestroy.
        registerReceiver(closeReceiver, new IntentFilter("actionClose"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is what onOptionsItemSelected checks before finishing the activity.
        MenuItem menuItem = menu.add(Menu.NONE, 0, Menu.NONE, "Close");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        String closeButtonColor = getIntent().getExtras()
                .getString("closeButtonColor");

        if (!TextUtils.isEmpty(closeButtonColor)) {
            try {
                int color = Color.parseColor(closeButtonColor);
                // mutate gives this icon its own drawable state, so the color filter does not tint
                // other uses of the same system icon.
                menuItem.getIcon().mutate();
                menuItem.getIcon().setColorFilter(Color.parseColor(closeButtonColor),
                        PorterDuff.Mode.SRC_ATOP);
            } catch (IllegalArgumentException iae) {

            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
        sharedWebViewClient = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Only one permission is requested per prompt, so this normally answers the stored
        // callback once. The answer is not retained, so the page will be asked again next time.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                geoCallback.invoke(geoOrigin, true, false);
            } else {
                geoCallback.invoke(geoOrigin, false, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward state so onCreate can restore it instead of loading the url
        // again.
        webView.saveState(outState);
    }

    /**
     * Finishes the activity on actionClose; the action check repeats the filter given in onCreate.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("actionClose".equals(intent.getAction())) {
                finish();
            }
        }
    };

}
