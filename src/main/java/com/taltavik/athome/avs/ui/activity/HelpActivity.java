/*
 * Loads the online help page into a WebView whose client is given the empty_loading view. A "zh"
 * locale uses the Chinese help host and any other locale the global one, and AppUtil's default
 * language is passed as the lang query parameter. JavaScript is enabled, and cached content is
 * preferred over the network.
 */
package com.taltavik.athome.avs.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.common.WebViewLoadingClient;
import com.taltavik.rvs.streamer.util.AppUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;
import java.util.Locale;

public class HelpActivity extends BaseActivity {

    private WebView webView;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        Button optButton = (Button) findViewById(R.id.opt);
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setBackgroundResource(R.drawable.trans);
        titleTV.setText(R.string.help);
        optButton.setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.webview);
        View refreshView = findViewById(R.id.empty_loading);

        WebSettings webSettings = webView.getSettings();
        if (null != webSettings) {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            // LOAD_CACHE_ELSE_NETWORK serves cached copies even when expired, so the page opens
            // offline after one visit but may show stale content.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.setWebViewClient(new WebViewLoadingClient(refreshView));

        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("zh")) {
            // MessageFormat puts the language string in place of {0}; for example "en" gives a
            // query of lang=en.
            url = MessageFormat.format("https://help-cn.example/wap/avs/ppt.html?lang={0}", AppUtil.getDefaultRvsLanguage());
        } else {
            url = MessageFormat.format("https://help-global.example/wap/avs/ppt.html?lang={0}", AppUtil.getDefaultRvsLanguage());
        }
        webView.loadUrl(url);
        // initBackButton needs the layout already set, since it looks up R.id.back.
        initBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
