/*
 * Adds a WebChromeClient that lets the page's player take over the window by adding its view to
 * the decor view. onShowCustomView stores the view and its callback, closeFullscreen removes both,
 * and a back press ends full screen before the base class walks the page history.
 */
package dk.jaldedex.common.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A web page with a video (same extras as WebViewActivity). The page's player may go full screen:
 * its view then covers the window until the page or back ends it.
 */
public class VideoWebViewActivity extends WebViewActivity {
	public View fullscreenView;
	public WebChromeClient.CustomViewCallback fullscreenCallback;

	@Override
	public void setupWebView(WebView webView) {
		// Lets the page start playback without a tap.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// A second full-screen request while one is showing is refused at once through its
				// own callback.
				if (fullscreenView != null) {
					callback.onCustomViewHidden();
					return;
				}
				fullscreenView = view;
				fullscreenCallback = callback;
				((ViewGroup) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onHideCustomView() {
				closeFullscreen();
			}
		});
	}

	public void closeFullscreen() {
		if (fullscreenView == null) {
			return;
		}
		((ViewGroup) getWindow().getDecorView()).removeView(fullscreenView);
		fullscreenView = null;
		// The callback is cleared after use, so the player is told only once that its view is
		// gone.
		if (fullscreenCallback != null) {
			fullscreenCallback.onCustomViewHidden();
			fullscreenCallback = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (fullscreenView != null) {
			closeFullscreen();
			return;
		}
		super.onBackPressed();
	}
}
