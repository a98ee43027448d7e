/*
 * Copies every row of the group's sections into one list when constructed, then binds each row
 * into a holder-backed view with alternating background colours. Nothing rebuilds the list later,
 * so later changes to the group are not shown.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;

/**
 * Plain list of one info-bar group: the rows of all its sections one after the other, each with
 * its title and details.
 */
public class InfoBarListAdapter extends BaseAdapter
{
	public final class ItemHolder {
		public TextView titleText;
		public TextView detailsText;
	}

	private Context mContext;
	private final LayoutInflater mInflater;
	private final List<Item> mRows = new ArrayList<Item>();

	public InfoBarListAdapter(Activity activity, Stage group) {
		mContext = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// group and its sessions must be non-null; the rows of each section are appended in order,
		// so positions follow section order.
		for (Section s : group.sessions) {
			mRows.addAll(s.rows);
		}
	}

	public int getCount() {
		return mRows.size();
	}

	public Object getItem(int position) {
		return mRows.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = mInflater.inflate(R.layout.view_info_bar_item, parent, false);
			holder.titleText = (TextView) convertView.findViewById(R.id.text1);
			holder.detailsText = (TextView) convertView.findViewById(R.id.abc_text1);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// The stripes follow the absolute position across all sections and do not restart per
		// section: position 0 is even and position 1 is odd.
		ViewStyler.applyRowColor(mContext, (position % 2 > 0) ? R.color.listitem_odd : R.color.listitem_even, convertView);
		Item item = mRows.get(position);
		holder.titleText.setText(item.title);
		holder.detailsText.setText(item.details);
		// Empty details hide the field; details must be non-null, since its length is read.
		holder.detailsText.setVisibility(item.details.length() > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
