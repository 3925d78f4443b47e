package ru.ralretec;

import android.view.View;
import android.webkit.WebView;

/** The Zero Trust sign-in layout's views that the steps switch between. */
public final class ActivityBinding {
    public final WebView webView;
    public final View loadingView;
    public final View teamView;

    public ActivityBinding(WebView webView, View loadingView, View teamView) {
        this.webView = webView;
        this.loadingView = loadingView;
        this.teamView = teamView;
    }
}
