/*
 * Shows one news feed as a page inside `NewsActivity` and opens an item in one of three ways. The
 * page's arguments supply a feed config and a CSS style. A loader fetches the feed into a
 * sticky-header list, but only when the page is visible, so pager pages off screen do not load.
 * Pull-to-refresh and becoming visible both restart the loader. An item opens in the external
 * browser, in a `WebViewActivity` on its link, or in a `WebViewActivity` on an HTML page built
 * from the item, depending on the config's type.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.jaldedex.common.activities.NewsActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.adapters.NewsListAdapter;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.feed.Item;
import app.feed.NewsFeed;
import app.feed.NewsLoader;
import app.util.Analytics;

public class NewsFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Object> {

  @Override
  public final void onCreate(Bundle p_savedInstanceState) {
    super.onCreate(p_savedInstanceState);
    // The arguments must hold both the "news_config" parcelable and the "news_style" CSS string.
    Bundle t_bundle = getArguments();
    this.newsConfig = (Item) t_bundle.getParcelable("news_config");
    this.style = t_bundle.getString("news_style");
  }

  @Override
  public final View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
    View t_view = p_inflater.inflate(R.layout.fragment_news, p_container, Boolean.FALSE);
    // The host activity must be a `NewsActivity`; its network check, progress and loading state
    // are used throughout.
    this.newsActivity = (NewsActivity) getActivity();
    this.listView = (StickyListHeadersListView) t_view.findViewById(R.id.list);
    this.listView.setEmptyView(t_view.findViewById(R.id.empty_list_item));
    this.listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    this.swipeRefresh = (SwipeRefreshLayout) t_view.findViewById(R.id.swipe_refresh_layout);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setOnRefreshListener(
          new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
              NewsFragment t_fragment = NewsFragment.this;
              // Restarting loader 0 discards the cached feed and fetches again. When offline, the
              // refresh spinner is stopped by hand, since no load will finish to stop it.
              if (t_fragment.newsActivity.isNetworkAvailable()) {
                LoaderManager.getInstance(t_fragment).restartLoader(0, null, t_fragment);
                t_fragment.newsActivity.setLoading(true);
              } else {
                BaseActivity t_activity = (BaseActivity) t_fragment.getActivity();
                t_activity.showAlert(R.string.app_no_network_heading,
                    R.string.app_no_network_alert,
                    "app_no_network_alert");
                t_fragment.swipeRefresh.setRefreshing(false);
              }
            }
          }
      );
    }
    return t_view;
  }

  @Override
  public final void onActivityCreated(Bundle p_savedInstanceState) {
    super.onActivityCreated(p_savedInstanceState);
    // The adapter needs the activity, so it is built here. The loader starts only if this page is
    // the visible one; other pages load later from `setUserVisibleHint`.
    this.adapter = new NewsListAdapter(this.getActivity(), this.newsConfig);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(this);
    if (getUserVisibleHint()) {
      LoaderManager.getInstance(this).restartLoader(0, null, this);
      this.newsActivity.setLoading(true);
    }
  }

  @Override
  public final void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Make sure that we are currently visible
    if (isVisibleToUser && isAdded()) {
      NewsActivity t_newsActivity = this.newsActivity;
      if (t_newsActivity.isNetworkAvailable()) {
        // Tag of the fragment the pager currently shows
        String t_fragmentTag = "android:switcher:" + t_newsActivity.viewPager.getId() + ":"
            + t_newsActivity.viewPager.getCurrentItem();
        NewsFragment t_fragment = (NewsFragment) t_newsActivity.pagerAdapter.fragmentManager.findFragmentByTag(t_fragmentTag);
        // Create or throw away and create a new loader
        if (t_fragment != null) {
          LoaderManager.getInstance(t_fragment).restartLoader(0, null, t_fragment);
          t_fragment.newsActivity.setLoading(true);
        }
      } else {
        t_newsActivity.showAlert(R.string.app_no_network_heading,
            R.string.app_no_network_alert,
            "app_no_network_alert");
      }
      // Each time the page is shown it scrolls back to the first item.
      if (this.listView != null) {
        this.listView.setSelection(0);
      }
    }
  }

  @Override
  public final void onLoaderReset(Loader<Object> p_loader) {
    // A reset clears the list so the adapter holds no stale items.
    this.adapter.reload(null);
    this.newsActivity.setLoading(false);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  public final void onItemClick(final AdapterView<?> p_parent,
                                final View p_view, final int p_pos, final long p_id) {
    final NewsFeed.NewsItem t_item = (NewsFeed.NewsItem) this.adapter.getItem(p_pos);
    Analytics.logEvent("news_item", t_item.getTargetUrl(), t_item.title);
    // A type of "browser" or "safari" opens the link outside the app, and "webview" loads the link
    // remotely. Any other type renders the item locally from its own fields.
    if (this.newsConfig.type.equalsIgnoreCase("browser") ||
        this.newsConfig.type.equalsIgnoreCase("safari")) {
      Intent t_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(t_item.link));
      this.startActivity(t_intent);
      BaseActivity.logBrowserEvent(t_item.getTargetUrl(), t_item.title);
      this.getActivity().overridePendingTransition(2130771999, 2130772002);
    } else if (this.newsConfig.type.equalsIgnoreCase("webview")) {
      // remote url
      Intent t_intent = new Intent(this.getActivity(), WebViewActivity.class);
      t_intent.putExtra("dk.jaldedex.title", this.getResources().getString(R.string.news_webview_title));
      t_intent.putExtra("dk.jaldedex.url_string", t_item.link);
      t_intent.putExtra("dk.jaldedex.page_title", t_item.title);
      t_intent.putExtra("dk.jaldedex.page_id", t_item.getTargetUrl());
      t_intent.putExtra("dk.jaldedex.config", this.newsConfig.code);
      t_intent.putExtra("dk.jaldedex.navigation.drawer", false);
      startActivity(t_intent);
      this.getActivity().overridePendingTransition(2130771999, 2130772002);
    } else {
      // The image tag is added only for a non-empty image URL, and the URL is HTML-encoded inside
      // the src attribute.
      String t_image = "";
      if (t_item.image.length() > 0) {
        t_image = String.format("<img style=\"margin:0;\" src=\"%s\" alt=\"\" />", TextUtils.htmlEncode(t_item.image));
      }
      // Title, creator and date are HTML-encoded, and a null one prints as "null" through
      // `String.valueOf`. The style is inserted as CSS, and the item content goes in as markup
      // without encoding.
      String t_html = "<html><head><meta name = \"viewport\" content=\"width=device-width; " +
          "initial-scale=1.0; maximum-scale=1.0;\"/><style type=\"text/css\">" + this.style +
          "</style></head><body>" + t_image + "<h1>" + TextUtils.htmlEncode(String.valueOf(t_item.title)) +
          "</h1><h6>" + TextUtils.htmlEncode(String.valueOf(t_item.creator)) +
          ", " + TextUtils.htmlEncode(String.valueOf(t_item.pubDate)) + "</h6>" + t_item.content + "</body></html>";
      // local html page
      Intent t_intent = new Intent(this.getActivity(), WebViewActivity.class);
      t_intent.putExtra("dk.jaldedex.html_string", t_html);
      t_intent.putExtra("dk.jaldedex.title", this.getResources().getString(R.string.news_webview_title));
      t_intent.putExtra("dk.jaldedex.page_title", t_item.title);
      startActivity(t_intent);
      this.getActivity().overridePendingTransition(2130771999, 2130772002);
    }
  }

  /**
   * Creates the news loader for the configured feed url.
   *
   * @param p_loaderId the loader id
   */
  @Override
  public final Loader<Object> onCreateLoader(final int p_loaderId, final Bundle p_args) {
    // The progress overlay appears only until a load has returned a list.
    if (!this.hasData) {
      this.newsActivity.showProgress(this.getString(R.string.downloading_image));
    }
    NewsActivity t_newsActivity = this.newsActivity;
    String t_url = this.newsConfig.url;
    // The loader reports to the activity rather than this fragment and is given an empty encoding.
    NewsLoader t_loader = new NewsLoader(t_newsActivity);
    t_loader.feedUrl = t_url;
    t_loader.encoding = "";
    t_loader.host = t_newsActivity;
    return t_loader;
  }

  @Override
  public final void onLoadFinished(Loader<Object> p_loader, Object p_result) {
    final List<NewsFeed.NewsItem> t_list = (List<NewsFeed.NewsItem>) p_result;
    // Any non-null list, even an empty one, counts as data and stops later overlays.
    this.hasData = (t_list != null);
    // A null result reloads the adapter with null, leaving the list empty.
    this.adapter.reload(t_list);
    this.newsActivity.setLoading(false);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(false);
    }
  }

  public boolean hasData = false;
  public NewsActivity newsActivity;
  public NewsListAdapter adapter;
  public StickyListHeadersListView listView;
  public Item newsConfig;
  public String style;
  public SwipeRefreshLayout swipeRefresh;
}
