/*
 * A lazily created singleton that holds the activity given to init. Each call builds an
 * AlertDialog around a new WebView and shows it at once. init must run before any page is opened,
 * because both the WebView and the builder use the stored activity.
 */
package com.google.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens web pages (policies, agreements, local assets) in a dialog over the game's activity.
 */
public class GameHelper {
    public static GameHelper instance;
    public Activity activity;

    public static synchronized GameHelper getInstance() {
        if (instance == null) {
            instance = new GameHelper();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * A dialog titled {@code title} whose WebView loads {@code url}; it stacks over any dialog
     * already open. {@code tag} names the page in the log only.
     */
    public AlertDialog openDialogWebView(String url, String title, String tag) {
        WebView webView = new WebView(activity);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton("关闭", null)
                .create();
        dialog.show();
        Log.i("GameHelper", "openDialogWebView " + title + " " + url + " " + tag);
        return dialog;
    }

    public AlertDialog openUserAgreement(String url) {
        // Passes an empty tag, so the log line ends with nothing after the url.
        return openDialogWebView(url, "《用户协议》", "");
    }
}
