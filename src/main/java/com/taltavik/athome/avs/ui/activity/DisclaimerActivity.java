/*
 * Shows the privacy policy in a WebView, picking the Chinese or English HTML asset bundled with
 * the app by the default locale's language. Resume and pause are reported to MobclickAgent.
 */
package com.taltavik.athome.avs.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.taltavik.athome.avs.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class DisclaimerActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        Button optButton = (Button) findViewById(R.id.opt);
        TextView titleTV = (TextView) findViewById(R.id.title);
        titleTV.setBackgroundResource(R.drawable.trans);
        titleTV.setText(R.string.pricatyPolicy);
        optButton.setVisibility(View.GONE);
        initBackButton();

        String language = Locale.getDefault().getLanguage();

        webView = (WebView) findViewById(R.id.webview);
        // getLanguage returns only the language code, so every "zh" locale gets the Chinese page
        // whatever its region, and all other languages fall back to the English one.
        if (language.equalsIgnoreCase("zh")) {
            webView.loadUrl("file:///android_asset/taltaVikPrivacyPolicyCN.html");
        } else {
            webView.loadUrl("file:///android_asset/taltaVikPrivacyPolicyEN.html");
        }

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
