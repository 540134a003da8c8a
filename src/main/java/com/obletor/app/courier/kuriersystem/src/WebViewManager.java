/*
 * Sets up and drives the WebView that shows the web app. initWebView installs an optional client
 * and a Chrome client that answers geolocation prompts, and registers the JavaScript bridge under
 * the name "activity". It then turns on JavaScript and HTML5 storage and loads the start URL,
 * which is the url template with V_ENV replaced by env and urlParameters appended. The open and
 * refresh methods later load other pages into the same view, so initWebView is expected to run
 * first.
 */
package com.obletor.app.courier.kuriersystem.src;

import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Paths;

public class WebViewManager {
    private static final String TAG = "WEB_VIEW_MANAGER";

    private static final String MAIN_URL = "https://acme.courier-portal.example/courier/V_ENV/view/";
    private static final String PACKAGE_NAME = "com.obletor.app.courier.kuriersystem";
    public WebView webView = null;

    String urlParameters = "";

    /**
     * urlParameters is appended directly after "id=", so it supplies the id value and any further
     * query text.
     */
    String url = "https://acme.courier-portal.example/courier/V_ENV/view/?id=";

    /**
     * Substituted for every V_ENV in a URL through replaceAll.
     */
    String env = "acme";


    public WebViewManager(WebView webView, String urlParameters) {
        this.webView = webView;
        this.urlParameters = urlParameters;
    }

    public void runJavascript(String script) {
        webView.loadUrl("javascript:" + script);
    }


    public void openDefaultUrl() {
        try {
            // Loads the base page without the id query. Failures are ignored silently, as they are
            // in openUrl and openFile.
            String urlLocal = "https://acme.courier-portal.example/courier/V_ENV/view/".replaceAll("V_ENV",env);
            webView.loadUrl(urlLocal);
        }catch (Exception e){
        }
    }


    public void openUrl(String url) {
        try {

            webView.loadUrl(url);
        }catch (Exception e){
        }
    }

    public void openFile(String assetUrl) {
        try {

            webView.loadUrl(assetUrl);
            webView.requestLayout();
        }catch (Exception e){
        }
    }

    public void initWebView() {
        initWebView(null, null);
    }

    public void initWebView(WebViewClient webViewClient, MyJavaScriptInterface myJavaScriptInterface) {
        try {
            // The Chrome client is installed only together with a WebViewClient, so initWebView()
            // with no arguments leaves geolocation prompts to the default handling.
            if (webViewClient != null) {
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                        // Grants the request for that origin (allow true) without remembering it
                        // (retain false), so the same prompt comes back next time.
                        callback.invoke(origin, true, false);
                    }
                });


                webView.setWebViewClient(webViewClient);
            }

            if (myJavaScriptInterface != null) {
                webView.addJavascriptInterface(myJavaScriptInterface, "activity");
            }
            // Settings must be applied before loadUrl so the first page already runs with
            // JavaScript enabled.
            enableHtml5(webView, PACKAGE_NAME);
            String urlLocal = url + urlParameters;
            urlLocal = urlLocal.replaceAll("V_ENV",env);
            webView.loadUrl(urlLocal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshWebView() {
        String partUrl = "", urlLocal = "";
        webView.getUrl();

        try {
            // java.nio.file.Paths is available only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                partUrl = Paths.get(new URI(webView.getUrl()).getPath()).getFileName().toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

       // The reload always goes to the start URL with urlParameters, not to the page currently
       // shown.
       urlLocal = this.url+urlParameters;

        webView.loadUrl(urlLocal.replaceAll("V_ENV",env));
    }



    private void enableHtml5(WebView webView, String packageName) {
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setDomStorageEnabled(true);

        // Each reflective call runs only if the ones before it succeeded. The first missing
        // method, such as an app-cache setter that newer API levels no longer have, skips all
        // later calls, and the failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Log.d(TAG, "Enabling HTML5-Features");
                Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", Boolean.TYPE);
                m1.invoke(webSettings, Boolean.TRUE);

                Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", Boolean.TYPE);
                m2.invoke(webSettings, Boolean.TRUE);

                Method m3 = WebSettings.class.getMethod("setDatabasePath", String.class);
                m3.invoke(webSettings, "/data/data/" + packageName + "/databases/");

                Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", Long.TYPE);
                // 1024 * 1024 * 12 = 12,582,912 bytes, a 12 MiB cache limit.
                m4.invoke(webSettings, 1024 * 1024 * 12);

                Method m5 = WebSettings.class.getMethod("setAppCachePath", String.class);
                m5.invoke(webSettings, "/data/data/" + packageName + "/cache/");

                Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", Boolean.TYPE);
                m6.invoke(webSettings, Boolean.TRUE);

                Log.d(TAG, "Enabled HTML5-Features");
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Reflection fail - NoSuchMethodException");
            } catch (InvocationTargetException e) {
                Log.d(TAG, "Reflection fail - InvocationTargetException");
            } catch (IllegalAccessException e) {
                Log.d(TAG, "Reflection fail - IllegalAccessException");
            }
        }
    }


}
