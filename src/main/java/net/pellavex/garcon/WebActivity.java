/*
 * Hosts a page given by a URL intent extra in a WebView built in code, keeping every link inside
 * it and showing a progress view while pages load. JavaScript is on and a bridge named
 * MobileClient lets the page report a payment status, which closes the screen when it is paid.
 * Back walks the web history before leaving, and a close button finishes directly.
 */
package net.pellavex.garcon;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;

public class WebActivity extends BaseActivity {

    private static final String TAG = LogUtils.makeLogTag(WebActivity.class);

    private WebView webView;

    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        toolbarTitle(R.string.app_name);

        String url = getIntent().getStringExtra(Constants.WEB_URL_EXTRA);
        LogUtils.LOGD(TAG, "Url: %s", url);

        FrameLayout layout = findViewById(R.id.web_panel);
        progressBar = findViewById(R.id.gn_progress_bar);

        // Built in code and added to the panel, which is why onDestroy destroys it explicitly.
        webView = new WebView(this);
        layout.addView(webView);
        webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(), "MobileClient");
        webView.loadUrl(url);

        TextView close = findViewById(R.id.select_all_button);
        close.setText(R.string.close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(v -> finish());

        // changeLang runs only when the stored language differs from the default value.
        String language = SharedPrefs.getLanguage(this);
        if (!language.equals(Constants.DEFAULT)) {
            changeLang(language);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Loading the URL here and returning true keeps navigation in this WebView instead of
         * handing links to another app, and shows progress at once.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Progress is hidden on an error too, so a failed load does not leave it showing.
            progressBar.setVisibility(View.GONE);
        }
    }

    private class WebAppInterface {

        /**
         * Callable from page script as MobileClient.paymentSuccess; only the exact string paid
         * closes the activity, any other status is just logged.
         */
        @JavascriptInterface
        public void paymentSuccess(String status) {
            LogUtils.LOGI(TAG, "Payment success: " + status);
            if (status.equals("paid")) {
                finish();
            }
        }
    }
}
