/*
 * Lists the items of a Stage passed in the fragment arguments, in a list with sticky section
 * headers and an empty-state view. Items of type "browser" or "safari" open their URL in an
 * outside app through ACTION_VIEW. Other types open inside the app, in the video web view or the
 * general web view, with title, URL, code and key as extras. Every tap is logged with the group id
 * and position.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.feed.Item;
import app.feed.Stage;
import dk.jaldedex.common.activities.VideoWebViewActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.adapters.InfoListAdapter;
import util.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InfoListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public Stage infoGroup;
    public InfoListAdapter adapter;
    public int infoGroupId;

    public StickyListHeadersListView listView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // marks the base lifecycle call as done
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The arguments must be set before the fragment is created; getArguments() returning null
        // would make this line throw.
        this.infoGroup = args.getParcelable("dk.jaldedex.info_group");
        this.infoGroupId = args.getInt("dk.jaldedex.info_group_id", 0);
        this.adapter = new InfoListAdapter(getActivity(), this.infoGroup);
        // listView is assigned in onCreateView, which runs earlier in the lifecycle.
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticky_list, container, false);
        this.listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        // The empty_list_item view is shown in place of the list while the adapter has no rows.
        this.listView.setEmptyView(view.findViewById(R.id.empty_list_item));

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = (Item) this.adapter.getItem(position);

        if (item.type.equalsIgnoreCase("browser") || item.type.equalsIgnoreCase("safari")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
            startActivity(intent);
            // This branch logs the item's sanitized key, not its URL, together with its title.
            BaseActivity.logBrowserEvent(StringUtils.sanitize(item.getKey()), item.title);
        }

        else {
            Intent intent;
            // Only a "video" type, in any case, picks the video web view; every other non-browser
            // type uses the general web view.
            if (item.type.equalsIgnoreCase("video"))
                intent = new Intent(getActivity(), VideoWebViewActivity.class);

            else
                intent = new Intent(getActivity(), WebViewActivity.class);

            intent.putExtra("dk.jaldedex.title", item.title);
            intent.putExtra("dk.jaldedex.url_string", item.url);
            intent.putExtra("dk.jaldedex.config", item.code);
            intent.putExtra("dk.jaldedex.page_id", item.getKey());
            // Passing false opens the new screen without the navigation drawer.
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent);
            getActivity().overridePendingTransition(2130771999, 2130772002);
        }

        BaseActivity.logInfoItem(this.infoGroupId, position, item);
    }
}
