/*
 * Shows a titled web page with a loading progress bar inside a page container. The constructor
 * only inflates the layout; the WebView is configured and the URL loaded on attach, once, since
 * init is guarded by the mWebView null check. Detaching clears the WebView cache and destroys it.
 * The on-screen back button pops with the default animation, while the hardware back key pops with
 * a push-out-down animation.
 */
package milo.android.app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import milo.android.app.bshi.R;
import milo.android.app.ui.PageViewContainer;
import milo.android.app.ui.PageViewController;

class WebViewPageView extends PageViewController {
    private Context mContext;
    private PageViewContainer mContainer;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private String mTitle;
    private String mUrl;

    WebViewPageView(Context ctx, PageViewContainer container, String title, String url) {
        mContext = ctx;
        mContainer = container;
        mMainView = LayoutInflater.from(mContext).inflate(R.layout.webview_pageview, null);
        mTitle = title;
        mUrl = url;
    }

    @Override
    public boolean doBackPressed() {
        mContainer.pop(R.anim.push_out_down);
        return true;
    }

    @Override
    public void onAttach() {
        super.onAttach();
        init();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clearCache(true) also deletes disk files, and destroy releases the WebView's resources
        // once the page leaves the container.
        mWebView.clearCache(true);
        mWebView.destroy();
    }

    private void init() {
        // Attaching again after the first time skips all setup, so the listener, settings and load
        // run only once.
        if (mWebView == null) {
            mMainView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContainer.pop();
                }
            });
            TextView tvTitle = (TextView) mMainView.findViewById(R.id.tv_title);
            tvTitle.setText(mTitle);
            mProgressBar = (ProgressBar) mMainView.findViewById(R.id.progressbar);
            mWebView = (WebView) mMainView.findViewById(R.id.webview);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginsEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // At 100 the bar is hidden; any other value shows it and sets its progress,
                    // e.g. 40 fills 40 of the bar's range.
                    if (newProgress == 100) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);// 如果不是最大就显示PrograssBar
                        mProgressBar.setProgress(newProgress);
                    }
                }
            });
            mWebView.loadUrl(mUrl);
        }
    }
}
