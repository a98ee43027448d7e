/*
 * Lists a Stage's videos grouped into sections, with a sticky header per section showing the
 * section's header text. Sections are flattened into one run of positions in section order.
 * getItem, getSectionId and getSectionItemId each walk the sections, subtracting section sizes, to
 * turn a list position into a section index and a row within it. Rows whose url is empty are
 * disabled, and one ImageLoader loads the thumbnails of all rows.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;

import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;

public class VideoListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    // ======================================================================
    // // Instantiation
    // ======================================================================
    private Context mContext;
    private Stage mData;
    private final LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public VideoListAdapter(Context context, Stage data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Image loader
        // A single image loader is created here and shared by all rows.
        mImageLoader = new ImageLoader(100, 100);
    }

    // ======================================================================
    // // Data holders
    // ======================================================================

    // List rows
    public final class VideoRowHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView thumbnailView;
    }

    // List headers
    public final class VideoHeaderHolder {
        public TextView titleView;
    }

    // ======================================================================
    // // Adapter
    // ======================================================================
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = (Item) getItem(position);

        // A row is clickable only when its item has a non-empty url; rows with an empty url still
        // show but cannot be tapped.
        return item.url.length() > 0;
    }

    @Override
    public int getCount() {
        int total = 0;

        // The row total is the sum of every section's row count; headers do not take positions.
        for (Section section : mData.sessions)
            total += section.rows.size();

        return total;
    }

    @Override
    public Object getItem(int position) {
        // Subtracts each section's size until the remainder falls inside one; with sections of 3
        // and 2 rows, position 4 becomes 1 after the first section, giving the second section's
        // row 1. A position past the last row returns null.
        int filtered = position;

        for (Section section : mData.sessions) {
            int count = section.rows.size();

            if (filtered < count)
                return section.rows.get(filtered);
            else
                filtered -= count;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // ======================================================================
    // // View
    // ======================================================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate view
        VideoRowHolder holder;
        View target;

        if (convertView == null) {
            holder = new VideoRowHolder();

            // Load view
            target = mInflater.inflate(R.layout.listview_video, parent, false);

            // Get references
            holder.titleView = (TextView) target.findViewById(R.id.textview_listview_title);
            holder.subtitleView = (TextView) target.findViewById(R.id.textview_listview_subtitle);
            holder.thumbnailView = (ImageView) target.findViewById(R.id.imageview_listview_thumbnail);

            // Associate row with row holder
            target.setTag(holder);

        } else {
            holder = (VideoRowHolder) convertView.getTag();
            target = convertView;
        }

        // Set Alternating Row colors
        if (getSectionItemId(position) % 2 > 0)
            ViewStyler.applyStyle(mContext, R.style.ListPrimaryItemFlat, target);
        else
            ViewStyler.applyStyle(mContext, R.style.ListSubItemFlat, target);

        // Load data
        Item item = (Item) getItem(position);

        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.details);

        mImageLoader.displayImage(item.thumb, 0, holder.thumbnailView);

        return target;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {

        // Inflate view
        VideoHeaderHolder holder;
        View target;

        if (view == null) {
            holder = new VideoHeaderHolder();

            // Load view
            target = mInflater.inflate(R.layout.listview_tracker_header, parent, false);

            // Save references
            holder.titleView = (TextView) target.findViewById(R.id.textview_tracker_sectionheader);

            // Remember view's holder
            target.setTag(holder);

        } else {
            holder = (VideoHeaderHolder) view.getTag();
            target = view;
        }

        // Set data
        Section section = getSection(position);
        // The title comes from the section that contains this position.
        holder.titleView.setText(section.header);

        return target;
    }

    @Override
    public long getHeaderId(int position) {
        // The section index is the header id, so a new header starts at the first row of each
        // section.
        return getSectionId(position);
    }

    // ======================================================================
    // // Data
    // ======================================================================
    public int getSectionId(int position) {
        // Same walk as getItem but returns the section index; with sizes 3 and 2, positions 0 to 2
        // give 0 and positions 3 and 4 give 1, and positions past the end fall back to 0.
        int filtered = position;

        for (int index = 0; index < mData.sessions.size(); index++) {
            Section section = mData.getSession(index);
            int count = section.rows.size();

            if (filtered < count)
                return index;
            else
                filtered -= count;
        }

        return 0;
    }

    /**
     * Returns the row's index inside its section; getView uses it for row colours, so striping
     * restarts in each section and every section's first row gets the sub-item style.
     */
    public long getSectionItemId(int position) {
        int filtered = position;

        for (Section section : mData.sessions) {
            int count = section.rows.size();

            if (filtered < count)
                return filtered;
            else
                filtered -= count;
        }

        return 0;
    }

    public Section getSection(int position) {
        // Goes through getSectionId, so a position past the end yields the first section.
        int sectionId = getSectionId(position);

        return mData.getSession(sectionId);
    }
}
