/*
 * Shows a web page in a WebView, with the page URL and the title text taken from the "url" and
 * "title" intent extras. The title bar's right button is hidden and the shared back button is set
 * up.
 */
package com.taltavik.athome.avs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.taltavik.athome.avs.R;

import java.util.Locale;

/**
 * 显示web activity
 */
public class ShowWebActivity extends BaseActivity{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        Button rightButton = (Button) findViewById(R.id.add_device_title_right_button);
        TextView titleText = (TextView) findViewById(R.id.add_device_title_text);
        // Gives the title a transparent background so the shared title bar shows through.
        titleText.setBackgroundResource(R.drawable.transparent);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        titleText.setText(intent.getStringExtra("title"));
        rightButton.setVisibility(View.GONE);
        initBackButton();
        //设置具体的url
        webView = (WebView) findViewById(R.id.web_view);
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Loads the URL exactly as passed in the extra.
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        // Only delegates to BaseActivity; the WebView's own lifecycle is not paused or resumed
        // here.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
