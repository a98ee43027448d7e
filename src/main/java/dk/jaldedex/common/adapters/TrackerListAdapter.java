/*
 * Lists live race-tracker entries under a single "best runners" header, with each row showing
 * progress toward a finish distance. getView looks up the entry's distance definition in
 * App.currentEvent, fills the progress bar and the distance text from the entry's timing, and
 * splits a lap bar between time covered and time remaining. reload replaces the whole tracker and
 * notifies the list.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.activities.LiveTrackerActivity;
import dk.jaldedex.common.data.App;

import app.feed.RaceDistance;
import app.feed.Course;
import app.feed.Event;
import app.feed.RaceTracker;
import app.feed.Result;

public class TrackerListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	/* Member Data. */
	private LiveTrackerActivity mContext;
	/**
	 * Its entries list supplies one row per entry; null means no rows.
	 */
	private RaceTracker mData;
	private final LayoutInflater mInflater;

	/* Constructor. */
	public TrackerListAdapter(LiveTrackerActivity context, RaceTracker data)
	{
		mContext = context;
		mData = data;

		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/* Overrides */
	@Override
	public int getCount()
	{
		return (mData != null) ? mData.entries.size() : 0;
	}

	@Override
	public long getHeaderId(int position)
	{
		// A constant id puts all rows under one header.
		return 1234;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		TrackerHeaderViewHolder viewHolder;

		if(view == null)
		{
			viewHolder = new TrackerHeaderViewHolder();
			view = mInflater.inflate(R.layout.item_list_small_header, parent, false);
			viewHolder.titleView = (TextView)view.findViewById(R.id.text_item_smallheader_title);

			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TrackerHeaderViewHolder)view.getTag();
		}

		viewHolder.titleView.setText(R.string.best_runners);
		return view;
	}

	@Override
	public Object getItem(int position)
	{
		// A position past the end yields null instead of throwing, but mData itself must be
		// non-null.
		if(position < mData.entries.size())
		{
			return mData.entries.get(position);
		}

		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		Result item = (Result)getItem(position);

		RaceDistance finish = null;
		Event event = App.currentEvent;

		if(event != null)
		{
			// The entry's email field is the id used to find its distance session; with no current
			// event, finish stays null.
			finish = event.findSessionById(item.email);
		}

		TrackerItemViewHolder viewHolder;

		if(view == null)
		{
			viewHolder = new TrackerItemViewHolder();
			view = mInflater.inflate(R.layout.checkpoint_tracker_list_item, parent, false);
			viewHolder.titleView = (TextView)view.findViewById(R.id.text_item_participant_title);
			viewHolder.statusView = (TextView)view.findViewById(R.id.text_item_participant_status);
			viewHolder.durationView = (TextView)view.findViewById(R.id.item_duration_text);
			viewHolder.distanceView = (TextView)view.findViewById(R.id.distance_text);
			viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			viewHolder.labelView = (TextView)view.findViewById(R.id.text_item_label);
			viewHolder.leftPanel = (LinearLayout)view.findViewById(R.id.panel_item_left);
			viewHolder.rightPanel = (LinearLayout)view.findViewById(R.id.panel_item_right);
			viewHolder.leftWeightFrame = (FrameLayout)view.findViewById(R.id.frame_item_left);
			viewHolder.rightWeightFrame = (FrameLayout)view.findViewById(R.id.frame_item_right);

			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TrackerItemViewHolder)view.getTag();
		}

		// Even positions get the second shade, and the colour is set directly on the row view.
		if(position % 2 == 0)
		{
			view.setBackgroundColor(mContext.getResources().getColor(R.color.reallylight_neutral_2));
		}
		else
		{
			view.setBackgroundColor(mContext.getResources().getColor(R.color.reallylight_neutral));
		}

		viewHolder.titleView.setText(item.getTitle());
		String statusText = "";

		// Status 2 shows the formatted duration and 3 shows the timing name. Every other status
		// clears the text, so a recycled row cannot keep an earlier entry's status.
		if(item.timing.getStatus() == 2)
		{
			statusText = item.timing.getFormattedDuration();
			viewHolder.statusView.setText(statusText);
		}
		else if(item.timing.getStatus() == 3)
		{
			statusText = item.timing.getName();
			viewHolder.statusView.setText(statusText);
		}
		else
		{
			viewHolder.statusView.setText("");
		}

		viewHolder.durationView.setText(App.getResourceString(R.string.duration_x) + item.timing.formatKm(true));

		String distanceText = "";
		int maxDistance = 0;

		// Without a finish session, maxDistance stays 0, so the bar has no range.
		if(finish != null)
		{
			maxDistance = finish.thresholdDistance;
		}

		int totalDistance = item.timing.getTotalDistance();

		// The primary progress is the current distance, and the secondary progress is the total
		// distance, both measured against the finish threshold.
		viewHolder.progressBar.setMax(maxDistance);
		viewHolder.progressBar.setProgress(item.timing.getDistance());
		viewHolder.progressBar.setSecondaryProgress(totalDistance);

		// Only a partial distance shows two decimals; a total of 12500 gives "12.50 km / ... km".
		// A total of 0, or one at or past the maximum, goes through Units.format for both values.
		if(totalDistance > 0 && totalDistance < maxDistance)
		{
			distanceText = String.format("%.2f km / %s km", (totalDistance / 1000.0f), formats.Units.format(maxDistance));
		}
		else
		{
			distanceText = formats.Units.format(totalDistance) + " km / " + formats.Units.format(maxDistance) + " km";
		}

		viewHolder.distanceView.setText(distanceText);

		long length = item.timing.getDuration();

		// A duration of zero or less falls back to timing.settings.startTime.
		if(length <= 0)
		{
			length = item.timing.settings.startTime;
		}

		Course currentCourse = item.timing.course;

		// Without a course, or once length reaches the course time, both panels stay in the layout
		// but are not drawn.
		if(currentCourse == null || length >= currentCourse.time)
		{
			viewHolder.leftPanel.setVisibility(View.INVISIBLE);
			viewHolder.rightPanel.setVisibility(View.INVISIBLE);
		}
		else
		{
			viewHolder.leftPanel.setVisibility(View.VISIBLE);
			viewHolder.labelView.setText(helpers.MenuHelper.concat(item.timing.course.name, ": ", item.timing.course.label));
			viewHolder.rightPanel.setVisibility(View.VISIBLE);

			// Split the lap bar by the share of the course already covered
			long remaining = item.timing.course.time - length;
			// completed equals length, so firstFlex = length / time. With time 600 and length 150,
			// remaining is 450, firstFlex 0.25 and secondFlex 0.75.
			long completed = item.timing.course.time - remaining;
			float firstFlex = (float)completed / item.timing.course.time;
			float secondFlex = 1.0f - firstFlex;

			// The left frame is weighted by the remaining share and the right frame by the covered
			// share; with the example above, left gets 0.75 and right 0.25.
			viewHolder.leftWeightFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, secondFlex));
			viewHolder.rightWeightFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, firstFlex));
		}

		return view;
	}

	public void reload(RaceTracker data)
	{
		mData = data;

		// Null data invalidates the list; otherwise a change is reported.
		if(data != null)
		{
			notifyDataSetChanged();
		}
		else
		{
			notifyDataSetInvalidated();
		}
	}

	public final class TrackerHeaderViewHolder
	{
		public TextView titleView;
	}

	/**
	 * Kept as the row's tag so that the ten view lookups happen only when a row is first inflated.
	 */
	public final class TrackerItemViewHolder
	{
		public TextView titleView;
		public TextView statusView;
		public TextView durationView;
		public TextView distanceView;
		public ProgressBar progressBar;
		public TextView labelView;
		public LinearLayout leftPanel;
		public LinearLayout rightPanel;
		public FrameLayout leftWeightFrame;
		public FrameLayout rightWeightFrame;
	}
}
