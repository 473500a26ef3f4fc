/*
 * Hides the given loading view when the WebView finishes loading a page; nothing here makes it
 * visible again, so callers must show it.
 */
package com.taltavik.athome.avs.common;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewLoadingClient extends WebViewClient {

	private View loadingView;

	public WebViewLoadingClient(View loadingView) {
		super();
		this.loadingView = loadingView;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		this.loadingView.setVisibility(View.GONE);
	}

}
