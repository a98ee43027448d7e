/*
 * Shows a Report's schedule entries as rows grouped under sticky day headers, in the order of the
 * report's details list. Each row shows the entry's weekday, day, time, title and a subtitle
 * joined from its subtitle and location. Rows are grouped by TimeUtils.toDayNumber of the entry's
 * parsed date, and each header shows that day through TimeUtils.formatDayHeader. reload replaces
 * the report and tells the list to rebind.
 */
package dk.jaldedex.common.adapters;

import util.StringUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import java.text.SimpleDateFormat;
import java.util.Date;

import util.TimeUtils;

import app.feed.Report;
import app.feed.ScheduleEntry;

public class WorkoutListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    // ======================================================================
    // // Instantiation
    // ======================================================================
    private Report mWorkout;
    private final LayoutInflater mInflater;

    /**
     * The context is used only to get the inflater and is not kept.
     */
    public WorkoutListAdapter(Context context, Report workout) {
        mWorkout = workout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ======================================================================
    // // Data holders
    // ======================================================================

    // List headers
    public final class WorkoutHeaderHolder {
        public TextView titleView;
    }

    // List rows
    public final class WorkoutRowHolder {
        public TextView titleView;
        public TextView weekdayView;
        public TextView dateView;
        public TextView timeView;
        public TextView subtitleView;
    }

    // ======================================================================
    // // Adapter
    // ======================================================================
    @Override
    public int getCount() {
        // A null report, before loading or after reload(null), gives an empty list.
        if (mWorkout != null)
            return mWorkout.details.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions come from the list within getCount, which stays 0 while the report is null.
        return mWorkout.details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One layout for all rows, so a recycled row always carries a WorkoutRowHolder in its tag.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    // ======================================================================
    // // View
    // ======================================================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate view
        WorkoutRowHolder holder;
        View target;

        if (convertView == null) {
            holder = new WorkoutRowHolder();

            // Load view
            target = mInflater.inflate(R.layout.workout_list_row, parent, false);

            // Get references
            holder.weekdayView = target.findViewById(R.id.workout_weekday);
            holder.dateView = target.findViewById(R.id.workout_date);
            holder.titleView = target.findViewById(R.id.workout_title);
            holder.timeView = target.findViewById(R.id.workout_time);
            holder.subtitleView = target.findViewById(R.id.workout_subtitle);

            // Associate row with row holder
            target.setTag(holder);

        } else {
            holder = (WorkoutRowHolder) convertView.getTag();
            target = convertView;
        }

        // Load data
        ScheduleEntry row = (ScheduleEntry) getItem(position);

        Date date = row.getParsedDate();
        // Short weekday name in the app's locale with dots removed and upper-cased, so "Mon"
        // becomes "MON" and an abbreviation written with a trailing dot loses it; toUpperCase
        // without an argument uses the default locale rather than App.getLocale().
        holder.weekdayView.setText(new SimpleDateFormat("EEE", App.getLocale()).format(date).replace(".", "").toUpperCase());
        holder.dateView.setText(TimeUtils.formatDay(row.getParsedDate()));
        holder.titleView.setText(row.title);
        holder.timeView.setText(TimeUtils.formatTime(row.getParsedDate()));

        // Join the available details, or show a dash when there are none
        holder.subtitleView.setText(!StringUtils.isEmpty(row.subtitle)
                ? !StringUtils.isEmpty(row.location) ? row.subtitle + ", " + row.location : row.subtitle
                : !StringUtils.isEmpty(row.location) ? row.location : "-");

        return target;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {

        // Inflate view
        WorkoutHeaderHolder holder;
        View target;

        if (view == null) {
            holder = new WorkoutHeaderHolder();

            // Load view
            target = mInflater.inflate(R.layout.listview_tracker_header, parent, false);

            // Save references
            holder.titleView = (TextView) target.findViewById(R.id.textview_tracker_sectionheader);

            // Remember view's holder
            target.setTag(holder);

        } else {
            holder = (WorkoutHeaderHolder) view.getTag();
            target = view;
        }

        // Set data
        ScheduleEntry row = (ScheduleEntry) getItem(position);
        // The header text is the day of the entry at this position.
        holder.titleView.setText(TimeUtils.formatDayHeader(row.getParsedDate()));

        return target;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same day number share one header, and a new header starts where the number
        // changes between neighbouring rows, so a day whose entries are not next to each other
        // gets a header for each run.
        return TimeUtils.toDayNumber(((ScheduleEntry) getItem(position)).getParsedDate());
    }

    // ======================================================================
    // // Data
    // ======================================================================
    public void reload(Report workout) {
        // Replaces the report; a non-null one makes the list rebind, while null marks the data
        // invalid and getCount then returns zero.
        mWorkout = workout;

        if (mWorkout != null)
            notifyDataSetChanged();
        else
            notifyDataSetInvalidated();
    }
}
