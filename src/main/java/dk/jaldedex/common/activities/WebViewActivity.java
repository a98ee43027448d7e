/*
 * Reads its extras in onCreate, sets up a WebView with JavaScript and DOM storage, and lets
 * subclasses adjust it through setupWebView before loading content and logging the visit.
 * setupWebView runs after the default client is set, so an override may replace that client, and
 * before any load, so its settings apply to the first page. Back walks the page history first, and
 * onDestroy releases the web view.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.screens.ThemedActivity;

import dk.jaldedex.common.R;

/**
 * A web page inside the app: the URL of dk.jaldedex.url_string, or the HTML of
 * dk.jaldedex.html_string, under the title of dk.jaldedex.title. dk.jaldedex.page_id names the
 * page for analytics (dk.jaldedex.page_title its title); dk.jaldedex.config holds the page's own
 * options and is kept as given.
 */
public class WebViewActivity extends ThemedActivity {
	public WebView webView;
	public String url;
	public String html;
	public String pageId;
	public String pageTitle;
	public String config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLayout(R.layout.activity_webview);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String heading = extras.getString("dk.jaldedex.title");
			// A missing or empty heading leaves the screen's existing title, and that title is
			// then the default for pageTitle below.
			if (heading != null && heading.length() > 0) {
				title = heading;
				setTitleText(heading);
			}
			url = extras.getString("dk.jaldedex.url_string");
			html = extras.getString("dk.jaldedex.html_string");
			pageId = extras.getString("dk.jaldedex.page_id");
			pageTitle = extras.getString("dk.jaldedex.page_title", title);
			config = extras.getString("dk.jaldedex.config");
		}

		webView = findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Links followed inside the page stay in this screen.
		webView.setWebViewClient(new WebViewClient());
		setupWebView(webView);

		// Inline HTML wins over the URL, which then serves as the base for its relative links;
		// with neither extra, nothing is loaded.
		if (html != null) {
			webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
		} else if (url != null) {
			webView.loadUrl(url);
		}

		// The visit is logged only when a page id is given, with pageTitle falling back to the
		// screen title.
		if (pageId != null && pageId.length() > 0) {
			logBrowserEvent(pageId, pageTitle);
		}
	}

	/** Hook for screens that need more of the web view (video pages). */
	public void setupWebView(WebView webView) {
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
