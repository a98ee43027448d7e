/*
 * Shows the items of one program group, passed as the "program_group" argument, in a sticky-header
 * list, and opens a tapped item in the in-app web view. onCreateView inflates the list and its
 * empty view; onActivityCreated then builds the adapter from the argument and attaches it, so the
 * fragment must be created with that argument.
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

import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.adapters.ProgramListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgramListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public ProgramListAdapter programAdapter;
    public StickyListHeadersListView programListView;

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // getArguments must not be null here, or this line throws.
        final Stage group = getArguments().getParcelable("program_group");

        this.programAdapter = new ProgramListAdapter(this.getActivity(), group);
        // programListView is assigned only in onCreateView, so it must exist before this runs.
        this.programListView.setAdapter(this.programAdapter);
        this.programListView.setOnItemClickListener(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_sticky_list, viewGroup, false);
        this.programListView = (StickyListHeadersListView) inflate.findViewById(R.id.list);
        this.programListView.setEmptyView(inflate.findViewById(R.id.empty_list_item));
        return inflate;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final Item item = (Item) this.programAdapter.getItem(position);
        final Intent intent = new Intent(this.getActivity(), WebViewActivity.class);
        // An empty title falls back to the header of the section holding this position; the title
        // must not be null, since length is called on it.
        intent.putExtra("dk.jaldedex.title", (item.title.length() > 0) ? item.title : this.programAdapter.getSection(position).header);
        intent.putExtra("dk.jaldedex.url_string", item.url);
        intent.putExtra("dk.jaldedex.page_id", item.getKey());
        // The web view opens without the navigation drawer.
        intent.putExtra("dk.jaldedex.navigation.drawer", false);

        this.startActivity(intent);
        this.getActivity().overridePendingTransition(2130771999, 2130772002);

        // The name logged is the item's globalId, or "schedule_item_<position>" when it is empty.
        BaseActivity.logItemEvent("schedule_item", position, item);
    }
}
