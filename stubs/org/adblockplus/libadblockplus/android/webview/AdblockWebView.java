// Stand-in for the ad-block engine's WebView (not served here): a plain WebView that blocks nothing.
package org.adblockplus.libadblockplus.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdblockWebView extends WebView {

    public AdblockWebView(Context context) {
        super(context);
    }

    public AdblockWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdblockWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
