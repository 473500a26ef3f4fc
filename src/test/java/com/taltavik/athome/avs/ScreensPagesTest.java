/*
 * Checks the static information screens (help, about and disclaimer), which pick their page from
 * the default locale. Each test sets the locale and then builds a new activity, because the page
 * is chosen when the screen starts. The saved locale is put back after every test so the others do
 * not inherit it.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.taltavik.athome.avs.ui.activity.AboutActivity;
import com.taltavik.athome.avs.ui.activity.DisclaimerActivity;
import com.taltavik.athome.avs.ui.activity.HelpActivity;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreensPagesTest {

    /**
     * Captured when JUnit builds the instance for each test, so it is always the locale from
     * before that test changed it.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    /**
     * A China locale loads the "cn" help host and any other locale the global one, each with the
     * language code as the "lang" parameter, e.g. FRANCE gives lang=fr.
     */
    @Test
    public void helpLoadsTheRegionalPageWithTheLanguage() {
        Locale.setDefault(Locale.CHINA);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.webview);
        assertEquals("https://help-cn.example/wap/avs/ppt.html?lang=zh",
                Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, help.findViewById(R.id.empty_loading).getVisibility());
        // The loading view stays until the page finishes. Calling the WebViewClient's
        // onPageFinished by hand is what hides it here.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, help.findViewById(R.id.empty_loading).getVisibility());

        Locale.setDefault(Locale.FRANCE);
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        web = help.findViewById(R.id.webview);
        assertEquals("https://help-global.example/wap/avs/ppt.html?lang=fr",
                Shadows.shadowOf(web).getLastLoadedUrl());
        help.findViewById(R.id.back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label is "Version:" followed by the version name with no space, and the
        // header's opt button is hidden.
        assertEquals("Version:1.0", ((TextView) about.findViewById(R.id.version_number)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.opt).getVisibility());
    }

    /**
     * Reads the asset behind the WebView's last URL. The "\A" delimiter makes the Scanner return
     * the whole stream as one token.
     */
    private static String page(DisclaimerActivity screen) throws Exception {
        String url = Shadows.shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * The disclaimer loads a local asset page chosen by language, checked here by the heading
     * inside the file rather than by the URL.
     */
    @Test
    public void disclaimerShowsTheLocalPolicyInTheLanguage() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        DisclaimerActivity screen = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        assertTrue(page(screen).contains("<h1>Privacy policy</h1>"));
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        screen = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        assertTrue(page(screen).contains("<h1>隐私政策</h1>"));
    }
}
