/*
 * Shows the posts of one social stream in a sticky-header list inside SocialActivity. The stage
 * and stream come from the fragment arguments in onCreate, the views are built in onCreateView,
 * and the adapter is attached in onActivityCreated once the activity exists. Pull to refresh
 * restarts loaders on the activity's LoaderManager with its shared callbacks, either one loader
 * for the stream or one per stage. Tapping a post opens either the photo-set viewer or the browser
 * and logs the tap to analytics.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.Item;
import app.feed.Post;
import app.feed.PostList;
import app.feed.Stage;

import dk.jaldedex.common.R;
import dk.jaldedex.common.activities.SocialActivity;
import dk.jaldedex.common.activities.SocialLoaderCallbacks;
import dk.jaldedex.common.adapters.SocialListAdapter;

import java.util.ArrayList;

import androidx.loader.app.LoaderManager;

import helpers.MenuHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.util.Analytics;
import util.StringUtils;

public class SocialStreamFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	public SocialActivity activity;
	public Stage group;
	public PostList stream;
	public StickyListHeadersListView list;
	public SocialListAdapter adapter;
	public SwipeRefreshLayout refreshLayout;

	public SocialStreamFragment() {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		// The cast assumes the fragment is always hosted by SocialActivity, and the arguments must
		// hold both parcelables.
		activity = (SocialActivity)getActivity();
		group = arguments.getParcelable("social_group");
		stream = arguments.getParcelable("social_stream");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_social_stream, container, false);
		list = (StickyListHeadersListView)v.findViewById(R.id.list);
		list.setEmptyView(v.findViewById(R.id.empty_list_item));
		refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout);
		// Refresh is wired only when the layout has a swipe container.
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					SocialActivity activity = SocialStreamFragment.this.activity;
					// The stream's version serves as the loader id to restart.
					int service = stream.version;
					if (activity.isNetworkAvailable()) {
						final SocialLoaderCallbacks callbacks = activity.loaderCallbacks;
						// Stream type 6 reloads the stream of every stage
						if (service == 6) {
							for (Stage stage : (ArrayList<Stage>) activity.socialConfig.stages) {
								// Each stage's loader id comes from the type of the first row of
								// its first session.
								Item item = stage.getSession(0).getRow(0);
								LoaderManager.getInstance(activity).restartLoader(SocialActivity.indexOfService(item.type), null, callbacks);
							}
						}
						else {
							LoaderManager.getInstance(activity).restartLoader(service, null, callbacks);
						}
					}
					else {
						activity.showAlert(R.string.app_no_network_title, R.string.app_no_network_message, "app_no_network_alert");
					}

					// Offline, the spinner is stopped here; when online, this method leaves it
					// running.
					if (!SocialStreamFragment.this.activity.isNetworkAvailable()) refreshLayout.setRefreshing(false);
				}
			});
		}
		return v;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new SocialListAdapter(getActivity(), group, stream);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the page becomes visible, the list scrolls back to the top, once the fragment is
		// added and its views exist.
		if (isVisibleToUser && isAdded()) {
			if (list != null) list.setSelection(0);
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		Post item = (Post)adapter.getItem(position);
		// Photo posts of a photo stage open in the photo set viewer
		if (item.sourceType == 4 && group.order == 1) {
			intent = new Intent(getActivity().getApplicationContext(), PhotoSetActivity.class);
			intent.putExtra("dk.jaldedex.photoset_info", item);
			// Row 2 of the stage's first session is passed as the viewer's configuration.
			intent.putExtra("dk.jaldedex.photoset_config", group.getSession(0).getRow(2));
			intent.putExtra("dk.jaldedex.navigation.drawer", false);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			Analytics.logEvent("social_photo_set", MenuHelper.concat("social_photo_set_", item.getKey()), StringUtils.formatLabel(item.location, item.getSourceName()));
		}
		else {
			Log.d("DEBUG", "onItemClick: " + item.headline);
			// The post's headline is used as the URL to open.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.headline));
			startActivity(intent); // Start default browser
			getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			// The source name and post key form the analytics action, and the same label is sent
			// to the browser event log.
			Analytics.logEvent("social_item_".concat(item.getSourceName()), MenuHelper.concat(item.getSourceName(), "_", item.getKey()), StringUtils.formatLabel(item.location, item.getSourceName()));
			BaseActivity.logBrowserEvent(MenuHelper.concat(item.getSourceName(), "_", item.getKey()), StringUtils.formatLabel(item.location, item.getSourceName()));
		}
	}
}
