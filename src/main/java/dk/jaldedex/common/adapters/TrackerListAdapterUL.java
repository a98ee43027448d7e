/*
 * Shows a race tracker's entries as a list of non-clickable rows under a single sticky header, one
 * row per entry of the RaceTracker. For each entry the session is looked up through
 * App.currentEvent by the entry's email. A session with fewer than two segments gets a one-bar row
 * showing total distance against the session's threshold. Any other session gets a three-bar row
 * with a bar for each of its first three positive-length segments. getItemViewType and getView
 * make that choice the same way, so the list recycles each row only into a row of its own layout,
 * and reload swaps the data and notifies the list.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import app.feed.RaceDistance;
import app.feed.Criteria;
import app.feed.RaceTracker;
import app.feed.Result;
import app.feed.SegmentEntry;

import formats.Units;

public class TrackerListAdapterUL extends BaseAdapter implements StickyListHeadersAdapter {

    // ======================================================================
    // // Instantiation
    // ======================================================================
    private Context mContext;
    /**
     * Source of the rows; it may be null, in which case getCount reports zero rows.
     */
    private RaceTracker mData;
    private final LayoutInflater mInflater;

    /**
     * The context is kept for applying row styles in getView, and the inflater is fetched once
     * here for every row and header.
     */
    public TrackerListAdapterUL(Context context, RaceTracker data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ======================================================================
    // // Data holders
    // ======================================================================

    // List rows
    public final class TrackerSingleRowHolder {
        public TextView nameView;
        public TextView statusView;
        public TextView distanceLabelView;
        public TextView progressTextView;
        public ProgressBar progressBar;
    }

    // List rows
    public final class TrackerDoubleRowHolder {
        public TextView nameView;
        public TextView statusView;
        public TextView firstSplitLabelView;
        public TextView firstSplitProgressText;
        public ProgressBar firstSplitProgressBar;
        public TextView secondSplitLabelView;
        public TextView secondSplitProgressText;
        public ProgressBar secondSplitProgressBar;
        public TextView thirdSplitLabelView;
        public TextView thirdSplitProgressText;
        public ProgressBar thirdSplitProgressBar;
    }

    // List headers
    public final class TrackerHeaderHolder {
        public TextView titleView;
    }

    // ======================================================================
    // // Adapter
    // ======================================================================
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false here and from isEnabled makes every row non-selectable and
        // non-clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        // A null tracker, as before the first load or after reload(null), gives an empty list.
        if (mData != null)
            return mData.entries.size();

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        if (position < mData.entries.size())
            return mData.entries.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the list keeps a separate pool of
        // recycled views for each layout.
        return 2;
    }

    /**
     * The list hands getView a convertView only from the same view type, which lets each branch of
     * getView cast the recycled tag to its own holder class.
     */
    @Override
    public int getItemViewType(int position) {
        // 0 for the single layout, 1 for the split layout, chosen as getView chooses them.
        return App.currentEvent.findSessionById(((Result) getItem(position)).email).getSegmentCount() < 2 ? 0 : 1;
    }

    // ======================================================================
    // // View
    // ======================================================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Result result;

        // Calculate position in results
        result = (Result) getItem(position);
        // The session for this entry, found by its email; its segment count picks the layout, and
        // its thresholdDistance and segments feed the bars.
        RaceDistance checkpoint = App.currentEvent.findSessionById(result.email);

        // Same test as getItemViewType: zero or one segment uses the single layout.
        if (checkpoint.getSegmentCount() < 2) {

            // Inflate view
            TrackerSingleRowHolder holder;
            View target;

            // A new row is inflated and its child views looked up once; a recycled row reuses the
            // holder stored in its tag, so findViewById is not repeated on each bind.
            if (convertView == null) {
                holder = new TrackerSingleRowHolder();

                // Load view
                target = mInflater.inflate(R.layout.listview_tracker_single, parent, false);

                // Get references
                holder.nameView = (TextView) target.findViewById(R.id.textview_tracker_name);
                holder.statusView = (TextView) target.findViewById(R.id.textview_tracker_status);
                holder.distanceLabelView = (TextView) target
                        .findViewById(R.id.textview_tracker_split_distance_single);
                holder.progressTextView = (TextView) target
                        .findViewById(R.id.textview_tracker_split_progress_text_single);
                holder.progressBar = (ProgressBar) target
                        .findViewById(R.id.progressbar_tracker_split_single);

                // Associate row with row holder
                target.setTag(holder);

            } else {
                holder = (TrackerSingleRowHolder) convertView.getTag();
                target = convertView;
            }

            // Set Alternating Row colors
            if (position % 2 == 0) {
                // Even positions get the sub-item style and odd ones the primary style, so
                // positions 0, 2 and 4 share one look; it is applied on every bind because a
                // recycled row may still carry the other style.
                ViewStyler.applyStyle(mContext, R.style.ListSubItemFlat, target);
            } else {
                ViewStyler.applyStyle(mContext, R.style.ListPrimaryItemFlat, target);
            }

            // Load data
            holder.nameView.setText(result.getTitle());

            // Status 2 shows the formatted duration and status 3 the timing's name; any other
            // status clears the text, which also wipes what a recycled row showed before.
            if (result.timing.getStatus() == 2)
                holder.statusView.setText(result.timing.getFormattedDuration());
            else if (result.timing.getStatus() == 3)
                holder.statusView.setText(result.timing.getName());
            else
                holder.statusView.setText("");

            // Load progress
            holder.distanceLabelView.setText(App
                    .getResourceString(R.string.label_total_distance_v2)
                    + " " + result.timing.formatKm(true));

            // The bar runs from 0 to the session's threshold distance and is filled by the entry's
            // total distance; the km text divides these values by 1000.
            int totalDistance = checkpoint.thresholdDistance;
            int splitProgress = result.timing.getTotalDistance();
            holder.progressBar.setMax(totalDistance);
            holder.progressBar.setProgress(splitProgress);

            // Only a distance strictly between zero and the threshold gets two decimals, e.g.
            // 12340 of 42195 gives "12.34 km / " plus the formatted threshold, with the decimal
            // separator taken from the default locale. Zero, a finished distance or one past the
            // threshold goes through Units.format instead.
            if (splitProgress > 0 && splitProgress < totalDistance) {
                holder.progressTextView.setText(String.format("%.2f km / %s km", (float) splitProgress / 1000,
                        Units.format(totalDistance)));
            } else {
                holder.progressTextView.setText(Units.format(splitProgress) + " km / "
                        + Units.format(totalDistance) + " km");
            }

            return target;

        } else {

            // Inflate view
            TrackerDoubleRowHolder holder;
            View target;

            if (convertView == null) {
                holder = new TrackerDoubleRowHolder();

                // Load view
                target = mInflater.inflate(R.layout.listview_tracker_double, parent, false);

                // Get references
                holder.nameView = (TextView) target.findViewById(R.id.textview_tracker_name);
                holder.statusView = (TextView) target.findViewById(R.id.textview_tracker_status);
                holder.firstSplitLabelView = (TextView) target
                        .findViewById(R.id.textview_tracker_split_distance_first);
                holder.firstSplitProgressText = (TextView) target
                        .findViewById(R.id.textview_tracker_split_progress_text_first);
                holder.firstSplitProgressBar = (ProgressBar) target
                        .findViewById(R.id.progressbar_tracker_split_first);
                holder.secondSplitLabelView = (TextView) target
                        .findViewById(R.id.textview_tracker_split_distance_second);
                holder.secondSplitProgressText = (TextView) target
                        .findViewById(R.id.textview_tracker_split_progress_text_second);
                holder.secondSplitProgressBar = (ProgressBar) target
                        .findViewById(R.id.progressbar_tracker_split_second);
                holder.thirdSplitLabelView = (TextView) target
                        .findViewById(R.id.textview_tracker_split_distance_third);
                holder.thirdSplitProgressText = (TextView) target
                        .findViewById(R.id.textview_tracker_split_progress_text_third);
                holder.thirdSplitProgressBar = (ProgressBar) target
                        .findViewById(R.id.progressbar_tracker_split_third);

                // Associate row with row holder
                target.setTag(holder);

            } else {
                holder = (TrackerDoubleRowHolder) convertView.getTag();
                target = convertView;
            }

            // Set Alternating Row colors
            if (position % 2 == 0) {
                ViewStyler.applyStyle(mContext, R.style.ListSubItemFlat, target);
            } else {
                ViewStyler.applyStyle(mContext, R.style.ListPrimaryItemFlat, target);
            }

            // Load data
            holder.nameView.setText(result.getTitle());

            if (result.timing.getStatus() == 2)
                holder.statusView.setText(result.timing.getFormattedDuration());
            else if (result.timing.getStatus() == 3)
                holder.statusView.setText(result.timing.getName());
            else
                holder.statusView.setText("");

            // Up to three bars, each needing a segment of the session and the entry's lap for that
            // segment.
            Criteria firstSplit = null, secondSplit = null, thirdSplit = null;
            SegmentEntry firstSegment = null;
            SegmentEntry secondSegment = null;
            SegmentEntry thirdSegment = null;
            int splitTotal = 0;

            // Takes the first three segments of positive length in list order and labels the bars
            // with their titles; zero-length segments are skipped and any further segments get no
            // bar. With segment lengths 0, 5000, 0 and 10000 the first bar is the 5000 segment and
            // the second the 10000 one.
            for (SegmentEntry segment : checkpoint.segments) {
                if (segment.getLength() > 0) {
                    if (firstSegment == null) {
                        holder.firstSplitLabelView.setText(segment.title);
                        firstSegment = segment;
                    } else if (secondSegment == null) {
                        holder.secondSplitLabelView.setText(segment.title);
                        secondSegment = segment;
                    } else if (thirdSegment == null) {
                        holder.thirdSplitLabelView.setText(segment.title);
                        thirdSegment = segment;
                    }
                }
            }

            // Pairs each lap with a chosen segment when the lap's value equals the segment id; the
            // else-if chain gives each lap at most one bar, and when several laps match the same
            // segment the last one wins.
            for (Criteria split : result.timing.laps) {

                if (firstSegment != null && split.value.equals(firstSegment.id))
                    firstSplit = split;

                else if (secondSegment != null && split.value.equals(secondSegment.id))
                    secondSplit = split;

                else if (thirdSegment != null && split.value.equals(thirdSegment.id))
                    thirdSplit = split;
            }

            // A bar shows progress only when the entry has a lap for its segment; the distance
            // comes from getDistanceForLabel with the segment id, and the bar's maximum is that
            // segment's length.
            if (firstSplit != null && firstSegment != null) {
                splitTotal = result.timing.getDistanceForLabel(firstSegment.id);
                holder.firstSplitProgressBar.setMax(firstSegment.getLength());
                holder.firstSplitProgressBar.setProgress(splitTotal);

                // ProgressBar clamps progress into 0..max, so this test holds only while the
                // distance is below the segment length; then two decimals are shown, including
                // "0.00 km" for zero, while a full or overshooting split goes through
                // Units.format.
                if (holder.firstSplitProgressBar.getProgress() < holder.firstSplitProgressBar.getMax())
                    holder.firstSplitProgressText.setText(String.format("%.2f km / %s km", (float) splitTotal / 1000,
                            Units.format(firstSegment.getLength())));
                else
                    holder.firstSplitProgressText.setText(Units.format(splitTotal) + " km / "
                            + Units.format(firstSegment.getLength()) + " km");
            } else {

                // Without a matching lap the bar is empty and scaled to the session's threshold
                // distance rather than a segment length, with the text "0 km / " plus that
                // threshold.
                holder.firstSplitProgressBar.setMax(checkpoint.thresholdDistance);
                holder.firstSplitProgressBar.setProgress(0);
                holder.firstSplitProgressText.setText("0 km / "
                        + Units.format(checkpoint.thresholdDistance) + " km");
            }

            // The second and third bars follow the first bar's rules with their own lap and
            // segment; splitTotal is overwritten for each.
            if (secondSplit != null && secondSegment != null) {
                splitTotal = result.timing.getDistanceForLabel(secondSegment.id);
                holder.secondSplitProgressBar.setMax(secondSegment.getLength());
                holder.secondSplitProgressBar.setProgress(splitTotal);

                if (holder.secondSplitProgressBar.getProgress() < holder.secondSplitProgressBar.getMax())
                    holder.secondSplitProgressText.setText(String.format("%.2f km / %s km", (float) splitTotal / 1000,
                            Units.format(secondSegment.getLength())));
                else
                    holder.secondSplitProgressText.setText(Units.format(splitTotal) + " km / "
                            + Units.format(secondSegment.getLength()) + " km");
            } else {

                holder.secondSplitProgressBar.setMax(checkpoint.thresholdDistance);
                holder.secondSplitProgressBar.setProgress(0);
                holder.secondSplitProgressText.setText("0 km / "
                        + Units.format(checkpoint.thresholdDistance) + " km");
            }

            if (thirdSplit != null && thirdSegment != null) {
                splitTotal = result.timing.getDistanceForLabel(thirdSegment.id);
                holder.thirdSplitProgressBar.setMax(thirdSegment.getLength());
                holder.thirdSplitProgressBar.setProgress(splitTotal);

                if (holder.thirdSplitProgressBar.getProgress() < holder.thirdSplitProgressBar.getMax())
                    holder.thirdSplitProgressText.setText(String.format("%.2f km / %s km", (float) splitTotal / 1000,
                            Units.format(thirdSegment.getLength())));
                else
                    holder.thirdSplitProgressText.setText(Units.format(splitTotal) + " km / "
                            + Units.format(thirdSegment.getLength()) + " km");
            }

            else {

                holder.thirdSplitProgressBar.setMax(checkpoint.thresholdDistance);
                holder.thirdSplitProgressBar.setProgress(0);
                holder.thirdSplitProgressText.setText("0 km / "
                        + Units.format(checkpoint.thresholdDistance) + " km");
            }

            return target;
        }
    }

    /**
     * One header layout with a fixed title; because getHeaderId returns the same id for every row,
     * the whole list sits under this single header.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {

        // Inflate view
        TrackerHeaderHolder holder;
        View target;

        if (view == null) {
            holder = new TrackerHeaderHolder();

            // Load view
            target = mInflater.inflate(R.layout.listview_tracker_header, parent, false);

            // Save references
            holder.titleView = (TextView) target.findViewById(R.id.textview_tracker_sectionheader);

            // Remember view's holder
            target.setTag(holder);

        } else {
            holder = (TrackerHeaderHolder) view.getTag();
            target = view;
        }

        // Set data
        holder.titleView.setText(R.string.tracker_list_header);

        return target;
    }

    @Override
    public long getHeaderId(int position) {
        // Constant id: every position belongs to the same header group.
        return 1234;
    }

    // ======================================================================
    // // Data
    // ======================================================================
    public void reload(RaceTracker data) {
        // Replaces the tracker; a non-null one makes the list rebind its rows, while null marks
        // the data invalid and getCount then returns zero.
        mData = data;

        if (mData != null)
            notifyDataSetChanged();
        else
            notifyDataSetInvalidated();
    }
}
