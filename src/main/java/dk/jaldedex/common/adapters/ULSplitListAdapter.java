/*
 * Turns the first participant of a RaceTracker into a sticky-header list of splits. Each position
 * is found by walking the participant's lap groups, or the flat laps list when there are no
 * groups. getCount adds up the sizes, and getItemViewType and getSplitResult subtract them to find
 * a split, whose criterion getView and getHeaderId then use. Headers group adjacent splits by
 * their numeric value and are titled from the matching segment of the participant's race distance.
 * All rows are display-only, and reload swaps in a new tracker.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;

import java.util.List;

import app.feed.RaceDistance;
import app.feed.Criteria;
import app.feed.Event;
import app.feed.RaceTracker;
import app.feed.Result;
import app.feed.SegmentEntry;
import app.feed.Workout;

/**
 * Lists the splits of only the first entry in the RaceTracker, grouped by lap groups when there
 * are any. A trailing note row may follow the splits.
 */
public class ULSplitListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    protected Context mContext;
    /**
     * May be null; every accessor checks it before use.
     */
    protected RaceTracker mData;
    protected final LayoutInflater mInflater;

    /**
     * View type values must stay below getViewTypeCount, which is 2.
     */
    protected static final int TYPE_SPLIT_RESULTS = 0;
    /**
     * The note row exists only when there are lap groups and shows the static splits footer
     * layout.
     */
    protected static final int TYPE_SPLIT_NOTE = 1;

    /**
     * data may be null here, and the list is then empty until reload supplies a tracker.
     */
    public ULSplitListAdapter(Context context, RaceTracker data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ======================================================================
    // // Data holders
    // ======================================================================

    // List rows
    public static final class SplitRowHolder {
        public TextView nameView;
        public TextView timeView;
    }

    // List headers
    public static final class SplitHeaderHolder {
        public TextView titleView;
    }

    // ======================================================================
    // // Adapters - ListView
    // ======================================================================
    @Override
    public boolean areAllItemsEnabled() {
        // Neither split rows nor the note row can be tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        // With lap groups, every criterion in every group is counted. One more row is added for
        // the note when the last criterion of the last group is enabled, because hasRemaining is
        // overwritten on each pass. For example, groups of 3 and 2 whose last item is enabled give
        // 6 rows.
        int laps = 0;
        Result result = getParticipant();

        if (result != null) {

            // Without lap groups, only the flat laps count and no note row is ever added.
            if (result.timing.getLapGroups().size() > 0) {

                boolean hasRemaining = false;

                // For example, groups of 3 and 2 whose final criterion is not enabled end with
                // laps at 5 and hasRemaining false, so the list has no note.
                for (List<Criteria> lapGroup : result.timing.getLapGroups()) {
                    laps += lapGroup.size();

                    // Reading index size - 1 requires every lap group to be non-empty.
                    Criteria lap = lapGroup.get(lapGroup.size() - 1);
                    hasRemaining = lap.enabled;
                }

                if (hasRemaining)
                    laps += 1;

            } else if (result.timing.laps.size() > 0)
                laps += result.timing.laps.size();
        }

        return laps;
    }

    @Override
    public Object getItem(int position) {
        // Every position returns the whole tracker, not a single split.
        return mData;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are recycled separately: split rows and the note footer.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Group sizes are subtracted until the position falls inside a group. Any position past
        // all groups is the note. For example, with groups of 3 and 2, position 4 is a split and
        // position 5 is the note.
        Result result = getParticipant();
        // Without lap groups, every position counts as a split, even one past the end of laps.
        int type = TYPE_SPLIT_RESULTS;

        if (result != null) {

            // This walk must match getCount and getSplitResult so that a position maps to the same
            // split in each.
            if (result.timing.getLapGroups().size() > 0) {

                for (List<Criteria> lapGroup : result.timing.getLapGroups()) {

                    if (position < lapGroup.size())
                        return TYPE_SPLIT_RESULTS;
                    else
                        position -= lapGroup.size();
                }

                // If we've looked through all the segments, return the
                // appropriate footer
                return TYPE_SPLIT_NOTE;
            }
        }

        return type;
    }

    // ======================================================================
    // // Views - ListView
    // ======================================================================
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // With no participant, the recycled view is handed back unbound.
        Result result = getParticipant();

        // Validate parameters
        if (result == null)
            return view;

        if (getItemViewType(position) == TYPE_SPLIT_RESULTS) {
            View target;
            SplitRowHolder holder;

            // ListView recycles views by getItemViewType, so a view passed in here was built for a
            // split row and carries its SplitRowHolder.
            if (view == null) {

                // Inflate view
                target = mInflater.inflate(R.layout.listview_splits, parent, false);

                // Create view's holder
                holder = new SplitRowHolder();
                holder.nameView = (TextView) target.findViewById(R.id.textview_splits_name);
                holder.timeView = (TextView) target.findViewById(R.id.textview_splits_time);

                // Associate view with its holder
                target.setTag(holder);

            } else {
                target = view;
                holder = (SplitRowHolder) target.getTag();
            }

            // Load data
            int lapTotal = -1;
            // lapTotal becomes this row's index within the first run of positions whose values
            // equal this row's value, compared case-insensitively. For example, values A,A,B,B,B
            // give 2 at position 4. This makes the row colours restart for each value.
            Criteria criteria = getSplitResult(position);

            // Each step calls getSplitResult, so binding row n walks the lap groups n + 1 times.
            for (int pos = 0; pos <= position; pos++) {

                // A value that appears again after a different value gets the length of its first
                // run minus one: with values A,A,B,A the last row gets 1, not 0.
                if (getSplitResult(pos).value.equalsIgnoreCase(criteria.value))
                    lapTotal++;
                else if (lapTotal >= 0)
                    break;
            }

            // Set Alternating Row colors
            if (lapTotal % 2 == 0) {
                // Even run indexes take the primary style and odd ones the sub style; with
                // A,A,B,B,B, positions 0, 2 and 4 are primary.
                ViewStyler.applyStyle(mContext, R.style.ListPrimaryItemFlat, target);

            } else {
                ViewStyler.applyStyle(mContext, R.style.ListSubItemFlat, target);
            }

            // Event data
            Event event = getEventData();

            // Validate data
            if (event == null || criteria == null) {
                holder.nameView.setText("");
                holder.timeView.setText("");

                // If the event or criterion is missing, the row is blanked and given the odd
                // indexed style.
                ViewStyler.applyStyle(mContext, R.style.ListIndexedItemFlat_Odd, target);

                return target;
            }

            // Populate view
            holder.nameView.setText(criteria.unit);
            // Both style branches below reapply the text style before setting the typeface, so a
            // recycled row does not keep the other branch's look; setTypeface with a style keeps
            // the current family.
            holder.timeView.setText(Workout.formatTime(criteria.maxCount));

            // Apply styles
            if (criteria.enabled) {
                ViewStyler.applyTextStyle(mContext, R.style.Body1Secondary, holder.nameView);
                ViewStyler.applyTextStyle(mContext, R.style.Body1Secondary, holder.timeView);
                holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.ITALIC);
                holder.timeView.setTypeface(holder.timeView.getTypeface(), Typeface.ITALIC);
            } else {
                ViewStyler.applyTextStyle(mContext, R.style.Body1Primary, holder.nameView);
                ViewStyler.applyTextStyle(mContext, R.style.Body1Primary, holder.timeView);
                holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
                holder.timeView.setTypeface(holder.timeView.getTypeface(), Typeface.BOLD);
            }

            return target;
        }

        if (getItemViewType(position) == TYPE_SPLIT_NOTE) {
            View target;

            // The footer binds no data, so a recycled footer is returned as it is.
            if (view == null) {

                // Inflate view
                target = mInflater.inflate(R.layout.listview_splits_footer, parent, false);

            } else
                target = view;

            return target;
        }

        return view;
    }

    // ======================================================================
    // // Adapters - StickyHeaders -ListView
    // ======================================================================
    @Override
    public long getHeaderId(int position) {

        // A split row's header id is its criterion value parsed as an integer, so adjacent splits
        // with the same value share a header. The note uses the previous split's value so it stays
        // under the last header. A non-numeric value gives 0. A missing criterion falls back to
        // the view type.
        int headerId;

        if (getItemViewType(position) == TYPE_SPLIT_RESULTS) {
            Criteria criteria = getSplitResult(position);

            if (criteria != null) {
                headerId = 0;

                try {
                    // For example, values "3", "3" and "7" give header ids 3, 3 and 7, while a
                    // value of "x" prints the parse error and keeps 0.
                    headerId = Integer.parseInt(criteria.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The id is returned even after a failed parse, so every value that cannot be
                // parsed shares header 0.
                return headerId;
            }
        } else if (getItemViewType(position) == TYPE_SPLIT_NOTE) {
            // position - 1 is the last split, because the note always comes after every group.
            Criteria criteria = getSplitResult(position - 1);

            if (criteria != null) {
                headerId = 0;

                try {
                    headerId = Integer.parseInt(criteria.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return headerId;
            }
        }

        return getItemViewType(position);
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {

        // Only split positions get a header view; for the note, the incoming view is returned.
        if (getItemViewType(position) == TYPE_SPLIT_RESULTS) {
            View target;
            SplitHeaderHolder holder;

            // Inflate view
            if (view == null || view.getTag().getClass() != SplitHeaderHolder.class) {

                // A recycled header is reused only when its tag is a SplitHeaderHolder; any other
                // view is replaced by a newly inflated header.
                target = mInflater.inflate(R.layout.listview_splits_header, parent, false);

                // Create view's holder
                holder = new SplitHeaderHolder();
                holder.titleView = (TextView) target.findViewById(R.id.textview_splits_header_name);

                // Associate view with its holder
                target.setTag(holder);

            } else {
                target = view;
                holder = (SplitHeaderHolder) view.getTag();
            }

            // Get data
            Result result = getParticipant();
            Event event = getEventData();

            if (result == null || event == null)
                return target;

            // The title is looked up in the flat splits list by position, not through lap groups.
            // A position past that list returns the view unbound.
            if (position >= result.timing.laps.size())
                return target;

            // Use data
            Criteria crit = result.timing.laps.get(position);
            // The participant's email field is the id passed to findSessionById to find the
            // distance whose segments are searched. With more than one lap group, each header
            // shows its segment's title; with one group or none, a single shared label is shown.
            RaceDistance checkpoint = event.findSessionById(result.email);
            SegmentEntry segment = null;

            String id = crit.value;

            // The first segment whose id equals the split's value is used.
            for (SegmentEntry seg : checkpoint.segments) {

                if (seg.id.equals(id)) {
                    segment = seg;
                    break;
                }
            }

            // Populate view
            if (result.timing.getLapGroups().size() > 1)
                holder.titleView.setText(segment.title);

            else
                holder.titleView.setText(mContext.getString(R.string.tracker_splits_list_all));

            return target;
        }

        return view;
    }

    // ======================================================================
    // // Data - RaceTracker
    // ======================================================================
    public Event getEventData() {

        // Null when no tracker is loaded; getView then blanks split rows, and getHeaderView leaves
        // headers unbound.
        if (mData != null)
            return mData.event;

        return null;
    }

    public Result getParticipant() {

        // Only the first entry is ever used as the participant.
        if (mData != null && mData.entries.size() > 0)
            return mData.entries.get(0);

        return null;
    }

    /**
     * Maps a flat position into the lap groups, or into the flat split list when there are none.
     * Returns null for negative or out-of-range positions, the note row included.
     */
    public Criteria getSplitResult(int position) {
        Result result = getParticipant();

        if (result != null && position >= 0) {

            if (result.timing.getLapGroups().size() > 0) {

                // For example, with groups of 3 and 2, position 4 becomes 1 after the first group
                // and returns item 1 of the second group.
                for (List<Criteria> lapGroup : result.timing.getLapGroups()) {

                    if (position < lapGroup.size())
                        return lapGroup.get(position);
                    else
                        position -= lapGroup.size();
                }
            } else {
                if (position < result.timing.laps.size())
                    return result.timing.laps.get(position);
            }
        }

        return null;
    }

    // ======================================================================
    // // Data
    // ======================================================================
    public void reload(RaceTracker data) {
        // Null data invalidates the list. Non-null data triggers a rebind.
        mData = data;

        if (mData != null)
            notifyDataSetChanged();
        else
            notifyDataSetInvalidated();
    }
}
