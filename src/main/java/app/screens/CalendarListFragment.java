/*
 * Lists the calendar items of one Stage, passed in the fragment arguments under "program_group",
 * in a list with sticky headers. onCreateView inflates the layout and keeps the list.
 * onActivityCreated, which runs after it, attaches the adapter and click listener. A tap opens
 * CalendarDetailActivity for that item and logs it.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.feed.Item;
import app.feed.Stage;

import dk.jaldedex.common.adapters.CalendarListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.util.Analytics;

public class CalendarListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public StickyListHeadersListView listView;
    public CalendarListAdapter adapter;

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Stage programGroup = (Stage) getArguments().getParcelable("program_group");
        this.adapter = new CalendarListAdapter(getActivity(), programGroup);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_sticky_list, viewGroup, false);
        this.listView = (StickyListHeadersListView) inflate.findViewById(R.id.list);
        // The empty view is shown when the adapter has no rows.
        this.listView.setEmptyView(inflate.findViewById(R.id.empty_list_item));
        return inflate;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Item item = (Item) this.adapter.getItem(position);
        Intent intent = new Intent(getActivity(), CalendarDetailActivity.class);
        // The key must match the one CalendarDetailActivity reads, or that screen closes at once.
        intent.putExtra("dk.jaldedex.calendar_item", item);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        startActivity(intent);
        getActivity().overridePendingTransition(2130771999, 2130772002);
        String key = item.getKey();
        String str = item.title;
        Analytics.logEvent("calendar_item", key, str);
    }
}
