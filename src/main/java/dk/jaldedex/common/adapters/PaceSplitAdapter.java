/*
 * Lists split times for every full kilometre of a race, plus a final partial-kilometre row. Times
 * come from the distance in metres, the pace per kilometre and the total race time, all handled as
 * seconds. Once setStartTicks gives a non-negative start, an extra start row appears at the top
 * and each row adds a time of day. Rows are computed from their position alone, so getItem holds
 * no data.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;

public class PaceSplitAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	public final class ItemHolder {
		public TextView distanceText;
		public TextView timeText;
		public TextView clockText;
	}

	private Context mContext;
	private final LayoutInflater mInflater;
	private int mDistance;
	private double mRacetime;
	private double mPace;
	/**
	 * -1 means no start time. Any value of 0 or more turns on the start row and the clock column.
	 */
	private int mStartTicks;

	public PaceSplitAdapter(Context context, int distance, double racetime, double pace) {
		mContext = context;
		mDistance = distance;
		mRacetime = racetime;
		mPace = pace;
		mStartTicks = -1;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// For 10500 m, the count is 10 full km plus 1 partial, giving 11 rows, or 12 with the
		// start row.
		int count = mDistance/1000;
		if ((mDistance%1000 > 0))
			count+=1;
		if (showTimeOfDay())
			return count+1;
		else
			return count;
	}

	@Override
	public long getHeaderId(int position) {
		// Both branches return the same id, so all rows share a single header.
		if (showTimeOfDay())
			return 1234;
		else 
			return 1234;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.template_list_item_split_header, parent, false);

        // The clock column header is made visible only when a start time is set.
        if (showTimeOfDay()) {
        	View clockHeader = convertView.findViewById(R.id.text6);
        	clockHeader.setVisibility(View.VISIBLE);
        }
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		View itemView;
		if (convertView == null) {
			holder = new ItemHolder();
			itemView = mInflater.inflate(R.layout.template_list_item_split, parent, false);
			holder.distanceText = (TextView)itemView.findViewById(R.id.distance_text); 
			holder.timeText = (TextView)itemView.findViewById(R.id.text2); 
			holder.clockText = (TextView)itemView.findViewById(R.id.text6);		
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ItemHolder)itemView.getTag();
		}

		// set different bg for even and odd to make it easier to read
		if (position%2 > 0)
			ViewStyler.applyRowColor(mContext, R.color.listitem_odd, itemView);
		else
			ViewStyler.applyRowColor(mContext, R.color.listitem_even, itemView);

		// Without a start row, position 0 shifts to 1 so the first row is the 1 km split.
		if (!showTimeOfDay())
			position += 1;
		
		double time = 0;
		if (position == 0) {
			holder.distanceText.setText(R.string.start_time);
		} else {
			// Only a trailing partial kilometre passes this test. For 10500 m, position 11 shows
			// "10.500 km" with the full race time. For exactly 10000 m, position 10 shows "10 km"
			// at 10 times the pace instead.
			if ((position*1000) > mDistance) {
				holder.distanceText.setText(String.format("%.3f km", mDistance/1000.0f));
				time = mRacetime;
			} else {
				holder.distanceText.setText(String.format("%d km", position));
				time = (position*mPace);
			}
		}
		// manually round the result
		int total_seconds = (int)(time+0.5);
		// Adding 0.5 before truncating rounds a time that is not negative to the nearest second.
		// For example, 3599 shows "59:59" and 3725 shows "1:02:05".
		if (total_seconds < 3600) {
			holder.timeText.setText(String.format("%d:%02d", total_seconds/60, total_seconds%60));
		} else {
			holder.timeText.setText(String.format("%d:%02d:%02d", total_seconds/3600, (total_seconds%3600)/60, total_seconds%60));
		}
		if (showTimeOfDay()) {
			holder.clockText.setVisibility(View.VISIBLE);
			// The split is added to the start seconds. A start of 36000 plus 1805 shows
			// "10:30:05".
			total_seconds+=mStartTicks;
			holder.clockText.setText(String.format("%02d:%02d:%02d", total_seconds/3600, (total_seconds%3600)/60, total_seconds%60));
		} else {
			// INVISIBLE keeps the column's space in the row layout.
			holder.clockText.setVisibility(View.INVISIBLE);
		}
		return itemView;
	}

	/**
	 * notifyDataSetChanged makes the list re-read getCount, since the start row depends on this
	 * value.
	 */
	public void setStartTicks(int ticks) {
		mStartTicks = ticks;
		notifyDataSetChanged();
	}
	public boolean showTimeOfDay() {
		return (mStartTicks >= 0);
	}
}
