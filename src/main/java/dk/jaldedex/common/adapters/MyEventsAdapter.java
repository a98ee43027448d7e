/*
 * Binds a list of events to a list with sticky headers. Each row shows the event's start date,
 * start time, category and joined session names. Rows are grouped under headers keyed by start
 * month, plus the year when the month-in-header flag is set. Both row and header views are reused
 * through a holder kept in the view's tag. reload swaps the list and tells the list to redraw.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import java.util.List;

import app.feed.Event;

import util.TimeUtils;

public class MyEventsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	public final class HeaderHolder {
		public TextView headerText;
	}
	public final class ItemHolder {
		public TextView dateText;
		public TextView timeText;
		public TextView nameText;
		public TextView infoText;
	}

	private Context mContext;
	private final LayoutInflater mInflater;
	private List<Event> mData;
	/**
	 * When false, the header id is the month alone, so the same month in different years gets the
	 * same id.
	 */
	private boolean mMonthInHeader;

	public MyEventsAdapter(Context context, List<Event> data, boolean monthInHeader) {
		mContext = context;
		mData = data;
		mMonthInHeader = monthInHeader;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows until reload supplies data.
		if (mData == null) 
			return 0;
		return mData.size();
	}

	@Override
	public long getHeaderId(int position) {
		// For month 3 and a year value of 20, the id with the year is 20*1000 + 3 = 20003.
		Event ev = (Event)getItem(position);
		int result = TimeUtils.getMonth(ev.startDate);
		if (mMonthInHeader) {
			// include the year so months of different years get separate headers
			int year = TimeUtils.getYear(ev.startDate)*1000;
			result += year;
		}
		return result;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderHolder holder;
		View itemView;
		// A null convertView means a fresh header is inflated and its holder is stored as the tag.
		// Otherwise the holder is read back from the recycled view.
		if (convertView == null) {
			holder = new HeaderHolder();
			itemView = mInflater.inflate(R.layout.template_list_header, parent, false);
			holder.headerText = (TextView)itemView.findViewById(R.id.header_text);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (HeaderHolder)itemView.getTag();
		}

		Event ev = (Event)getItem(position);
		if (mMonthInHeader)
			holder.headerText.setText(TimeUtils.formatHeaderWithYear(ev.startDate));
		else
			holder.headerText.setText(TimeUtils.formatHeader(ev.startDate));
		return itemView;
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position, so it follows the slot rather than the event when the list
		// is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		View itemView;
		if (convertView == null) {
			holder = new ItemHolder();
			itemView = mInflater.inflate(R.layout.template_list_item_text3b, parent, false);
			holder.dateText = (TextView)itemView.findViewById(R.id.text1); 
			holder.timeText = (TextView)itemView.findViewById(R.id.event_time_text); 
			holder.nameText = (TextView)itemView.findViewById(R.id.text3); 
			holder.infoText = (TextView)itemView.findViewById(R.id.text4); 

			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ItemHolder)itemView.getTag();
		}

		Event ev = (Event)getItem(position);

		// The date pattern is read from a string resource on every bind.
		holder.dateText.setText(TimeUtils.formatDate(ev.startDate, App.getResourceString(R.string.list_date_format)));
		holder.timeText.setText(TimeUtils.formatTime(ev.startDate));
		holder.nameText.setText(ev.category);
		holder.infoText.setText(ev.getSessionNamesJoined());
		return itemView;
	}

	/**
	 * A null list calls notifyDataSetInvalidated, which marks the current data as no longer valid.
	 * A non-null list only reports a change.
	 */
	public void reload(List<Event> data) {
		mData =  data;

		if (data != null)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}

}
