/*
 * Lists race results under sticky distance headers, optionally preceded by a front-runner summary
 * row and followed by a load-more row. getItem and getItemViewType translate a flat position the
 * same way: position 0 is the front runner when mFrontRunner is set, and later positions shift
 * down by one. After that shift, the index equal to mResults.size() is the load-more row. Results,
 * event, split label, more flag and front runner all arrive together through reload, and getCount
 * stays 0 until it supplies a non-null list. Drawing the load-more row raises the current
 * ResultsFragment's record limit and asks it to reload results.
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

import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.data.App;

import java.util.List;

import app.screens.ResultsFragment;

import formats.Units;

import app.feed.Workout;
import app.feed.Result;
import app.feed.Event;
import app.feed.RaceDistance;

public class ResultListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	/**
	 * These values run from 0 to 2, matching the count of 3 returned by getViewTypeCount.
	 */
	public static final int TYPE_FRONT_RUNNER = 0;
	public static final int TYPE_RESULTS = 1;
	public static final int TYPE_LOAD_MORE = 2;
	
	public static final class HeaderHolder {
		public TextView titleText;
	}

	public static final class ResultHolder {
		public TextView positionText;
		public TextView nameText;
		public TextView clubText;
		public TextView timeText;
		public TextView differenceText;
	}

	public static final class FrontRunnerHolder {
		public TextView statusText;
		public TextView timeText;
		public TextView differenceText;
		public TextView distanceText;
		public TextView nameText;
		public LinearLayout progressLayout;
		public FrameLayout leftBar;
		public FrameLayout rightBar;
		public ProgressBar progressBar;
	}

	protected ResultActivity mContext;
	protected final LayoutInflater mInflater;
	protected List<Result> mResults;
	protected Result mFrontRunner;
	protected Event mEvent;
	protected String mSplitDistance;
	protected int mResultType;
	protected boolean isMoreData;

	/**
	 * The context must be a ResultActivity, or this cast throws.
	 */
	public ResultListAdapter(Context context, int type) {
		mContext = (ResultActivity) context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResultType = type;
	}

	/**
	 * For example, 20 results with a front runner and more data pending gives 22 rows.
	 */
	@Override
	public int getCount() {
		if (mResults == null)
			return 0;
		int count = mResults.size();
		if (mFrontRunner != null) ++count;
		if (isMoreData) ++count;
		return count;
	}
	
	/**
	 * A split label puts every row under one header with id 111. The front-runner row gets its own
	 * id, 222. Otherwise the result's distance is the id, so results at the same distance share a
	 * header.
	 */
	public long getHeaderId(int position) {
		if (mSplitDistance != null)
			return 111;
		else if (mFrontRunner != null && position == 0)
			return 222;

		final Result result = (Result) getItem(position);
		return result.timing.getDistance();
	}

	/**
	 * Header views are inflated anew on each call, and convertView is never reused.
	 */
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		View headerView = convertView;
		switch (type)
		{
		case TYPE_FRONT_RUNNER:
			headerView = mInflater.inflate(R.layout.view_header_front_runner, parent, false);
			break;

		case TYPE_RESULTS:
		case TYPE_LOAD_MORE:
			HeaderHolder holder = new HeaderHolder();
			headerView = mInflater.inflate(R.layout.view_header_result, parent, false);
			holder.titleText = (TextView) headerView.findViewById(R.id.result_header_title);
			headerView.setTag(holder);
			if (mSplitDistance != null) {
				holder.titleText.setText(mSplitDistance);

			} else {
				final Result result = (Result) getItem(position);
				RaceDistance ses = null;
				String distanceText;

				// Show the distance relative to the checkpoint length when enabled
				if (mContext.getResources().getBoolean(R.bool.result_show_checkpoint) &&
						(ses = mEvent.findSessionById(result.email)) != null) {
					final Workout timing = result.timing;
					final int sessionLength = ses.thresholdDistance;
					final int timingLength = timing.getDistance();
					if (timingLength >= sessionLength) {
						distanceText = App.getResourceString(R.string.label_course_nav_txtFinish);
					} else if (timingLength % 1000 > 0) {
						distanceText = String.format("%.3f km", ((float) timingLength / 1000f));
					} else {
						distanceText = String.valueOf(timingLength / 1000) + " km";
					}
				} else {
					distanceText = result.timing.formatKm(true);
				}
				holder.titleText.setText(distanceText);
			}
			break;
		}
		return headerView;
	}

	/**
	 * With a front runner and 20 results, position 5 returns mResults[4]. Position 21 shifts to
	 * 20, equals the size, and returns mResults[19], so the load-more row borrows the last result
	 * for its header.
	 */
	public Object getItem(int position) {
		if (mFrontRunner != null) {
			// If we're showing the front runner, we need to account for that in the list arithmetic
			if (position == 0)
				return mFrontRunner;
			--position;
		}
		// Load more indicator at the end
		if (position == mResults.size()) {
			--position;
		}
		return mResults.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (mFrontRunner != null) {
			if (position == 0)
				// Front runner
				return TYPE_FRONT_RUNNER;
			--position;
		}
		// This is compared after the front-runner shift, so the load-more row sits right after the
		// last result.
		if (position == mResults.size())
			// Load more button
			return TYPE_LOAD_MORE;

		// Otherwise a result entry
		return TYPE_RESULTS;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		switch (type)
		{
		case TYPE_FRONT_RUNNER:
			FrontRunnerHolder fholder;
			// The lookup may return null, in which case the distance maximum below stays 0.
			final RaceDistance frontSession = mEvent.findSessionById(mFrontRunner.email);
			if (convertView == null) {
				fholder = new FrontRunnerHolder();
				convertView = mInflater.inflate(R.layout.view_front_runner, parent, false);
				fholder.statusText = (TextView) convertView.findViewById(R.id.txtStatus);
				fholder.timeText = (TextView) convertView.findViewById(R.id.txtRuntime);
				fholder.differenceText = (TextView) convertView.findViewById(R.id.txtDiff);
				fholder.nameText = (TextView) convertView.findViewById(R.id.font_name);
				fholder.distanceText = (TextView) convertView.findViewById(R.id.txtDistance);
				fholder.progressBar = (ProgressBar) convertView.findViewById(R.id.page_progress_linear);
				fholder.progressLayout = (LinearLayout) convertView.findViewById(R.id.page_progress_position);
				fholder.leftBar = (FrameLayout) convertView.findViewById(R.id.page_progress_left);
				fholder.rightBar = (FrameLayout) convertView.findViewById(R.id.page_progress_right);
				convertView.setTag(fholder);
			} else {
				fholder = (FrontRunnerHolder) convertView.getTag();
			}

			// Status text field
			if (mFrontRunner.license.startsWith("W")) {
				fholder.statusText.setText(R.string.font_statusWinner);
			} else {
				fholder.statusText.setText(R.string.font_statusLeader);
			}
			// The name of the leading racer
			fholder.nameText.setText(mFrontRunner.timing.course != null ? mFrontRunner.timing.course.name : "");
			// Display the timing depending on the type; without a course record the difference is 0
			int sdiff = mFrontRunner.timing.course == null ? 0 : (int) (mFrontRunner.timing.settings.startTime > 0 ?
					mFrontRunner.timing.settings.startTime : mFrontRunner.timing.getDuration()) - mFrontRunner.timing.course.time;
			// Status 2 shows the formatted duration and status 3 shows getName(). Any other status
			// shows "0:00" and zeroes the difference.
			if (mFrontRunner.timing.getStatus() == 2) {
				fholder.timeText.setText(mFrontRunner.timing.getFormattedDuration());
			} else if (mFrontRunner.timing.getStatus() == 3) {
				fholder.timeText.setText(mFrontRunner.timing.getName());
			} else {
				fholder.timeText.setText("0:00");
				sdiff = 0;
			}
			// Time difference
			if (sdiff >= 0) {
				// A negative difference is formatted from its absolute value with a "-" prefix.
				fholder.differenceText.setText("+" + Workout.formatDuration(sdiff));
			} else {
				fholder.differenceText.setText("-" + Workout.formatDuration(-sdiff));
			}
			// Distance covered for the race
			int mmax = 0;
			if (frontSession != null) {
				mmax = frontSession.thresholdDistance;
			}
			int mpos = mFrontRunner.timing.getTotalDistance();
			// Keep the covered distance just below the session length when it runs past it
			if (mpos > mmax) {
				mpos = mmax - 5;
			}
			// Setup the progressbar according to the session length with a secondary progress for the covered distance
			fholder.progressBar.setMax(mmax);
			fholder.progressBar.setProgress(mFrontRunner.timing.getDistance());
			fholder.progressBar.setSecondaryProgress(mpos);
			// For example, a covered distance of 4250 shows as "4.25 km / " followed by the
			// formatted maximum.
			if (mpos > 0 && mpos < mmax) {
				fholder.distanceText.setText(
						String.format("%.2f km / %s km", (float)mpos / 1000f, Units.format(mmax)));
			} else {
				fholder.distanceText.setText(
						Units.format(mpos) + " km / " + Units.format(mmax) + " km");
			}
			// Nested progress bar split according to the time in relation to the course time
			long localTime = (mFrontRunner.timing.getDuration() > 0 ?
					mFrontRunner.timing.getDuration() : mFrontRunner.timing.settings.startTime);
			// The split bar is only laid out when a course exists and the runner's time is still
			// below the course time.
			if ((mFrontRunner.timing.course != null) && (localTime < mFrontRunner.timing.course.time)) {
				fholder.progressLayout.setVisibility(View.VISIBLE);
				fholder.nameText.setVisibility(View.VISIBLE);
				float mprogress;
				long courseTime = mFrontRunner.timing.course.time;
				// courseTime - (courseTime - localTime) equals localTime, so mprogress is
				// localTime divided by the course time. For example, 900 of 3600 gives 0.25, which
				// sets the left weight to 0.75 and the right weight to 0.25.
				float wideCourseTime = (float) (courseTime - (courseTime - localTime));

				// Fraction of the course time
				mprogress = (float) ((wideCourseTime) / mFrontRunner.timing.course.time);

				// Split the bar by layout weight
				fholder.leftBar.setLayoutParams(
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT, 1 - mprogress));
				fholder.rightBar.setLayoutParams(
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT, mprogress));
			}
			break;

		case TYPE_RESULTS:
			ResultHolder holder;
			if (convertView == null) {
				holder = new ResultHolder();
				convertView = mInflater.inflate(R.layout.view_result_item2, parent, false);
				holder.positionText = (TextView) convertView.findViewById(R.id.res_value_position);
				holder.nameText = (TextView) convertView.findViewById(R.id.res_title_name);
				holder.clubText = (TextView) convertView.findViewById(R.id.res_value_club);
				holder.timeText = (TextView) convertView.findViewById(R.id.res_value_xtime);
				holder.differenceText = (TextView) convertView.findViewById(R.id.res_value_difftime);
				convertView.setTag(holder);
			} else {
				holder = (ResultHolder) convertView.getTag();
			}
			// Parity is counted from the first result, ignoring the front-runner row, and an index
			// of 0 gets the odd-row color.
			convertView.setBackgroundColor(((mFrontRunner != null ? (position - 1) : position) % 2 == 0) ?
					mContext.getResources().getColor(R.color.report_odd_row) :
						mContext.getResources().getColor(R.color.report_even_row));

					Result result = (Result) getItem(position);
					// For type 13, the rank shows when it is positive, otherwise the calories
					// text. Other types show the 1-based result number, which equals position when
					// the front runner fills position 0.
					if (mResultType == 13) {
						holder.positionText.setText(result.timing.rank > 0 ? String.valueOf(result.timing.rank) : result.timing.getCaloriesText());
					} else {
						holder.positionText.setText(mFrontRunner != null ?
								String.format("%d", position) : String.format("%d", position + 1));
					}
					holder.nameText.setText(result.getFullName());
					holder.clubText.setText(result.club);
					holder.timeText.setText(Workout.formatTime(result.timing.getDuration()));
					holder.differenceText.setText(result.timing.timeGap >= 0 ?
							"+" + Workout.formatDuration(result.timing.timeGap) :
								"-" + Workout.formatDuration(-result.timing.timeGap));
					break;

		case TYPE_LOAD_MORE:
			// Showing the load more row raises the record limit and reloads the results
			final ResultsFragment fragment = (ResultsFragment) mContext.pagerAdapter.findPageFragment(mContext.viewPager);
			if (fragment != null) {
				int newRecordLimit, distanceIndex = fragment.distanceIndex;
				if (distanceIndex < fragment.eventData.sessions.size()) {
					RaceDistance session = fragment.eventData.sessions.get(distanceIndex);
					int maxLimit = (fragment.eventData.isSessionActive(session.distance)) ?
							fragment.eventData.organizer.activeRecordLimit : fragment.eventData.organizer.maxRecords;
							int incLimit = (fragment.recordLimit < 100) ? (100) : (fragment.recordLimit + 100);
							newRecordLimit = (incLimit > maxLimit) ? (maxLimit) : (incLimit);
				} else {
					newRecordLimit = fragment.eventData.organizer.defaultRecords;
				}
				fragment.recordLimit = newRecordLimit;
				fragment.reloadResults(false, false);
			}
			// The load-more view is inflated anew each time rather than reusing convertView.
			convertView = mInflater.inflate(R.layout.view_result_item_more, parent, false);
			convertView.setBackgroundColor(((mFrontRunner != null ? (position - 1) : position) % 2 == 0) ?
					mContext.getResources().getColor(R.color.report_odd_row) :
						mContext.getResources().getColor(R.color.report_even_row));
					break;
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * A null list leaves all current state in place and only invalidates the list. Otherwise every
	 * field is replaced together before the change is announced.
	 */
	public void reload(List<Result> results, Event event, String split, boolean more, Result front) {
		if (results != null) {
			mResults = results;
			mEvent = event;
			mSplitDistance = split;
			isMoreData = more;
			mFrontRunner = front;
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}
}
