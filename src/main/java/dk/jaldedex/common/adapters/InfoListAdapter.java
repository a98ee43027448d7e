package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;

/**
 * Rows of one info group: the sections of the Stage flattened into one list, each section under
 * its own sticky header. A row shows title, details and, when the item has one, its thumbnail.
 */
public class InfoListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	public final class HeaderHolder {
		public TextView titleText;
	}

	public final class ItemHolder {
		public TextView titleText;
		public TextView detailsText;
		public ImageView thumbImage;
	}

	private Context mContext;
	private final LayoutInflater mInflater;
	private Stage mData;
	private ImageLoader mImageLoader;

	public InfoListAdapter(Activity activity, Stage group) {
		mContext = activity;
		mData = group;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new ImageLoader(100, 100);
	}

	/**
	 * Shows another group, e.g. one loaded from the network.
	 */
	public void reload(Stage group) {
		mData = group;
		notifyDataSetChanged();
	}

	public int getCount() {
		int count = 0;
		for (Section s : mData.sessions) {
			count += s.rows.size();
		}
		return count;
	}

	public long getHeaderId(int position) {
		return getSectionId(position);
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null) {
			holder = new HeaderHolder();
			convertView = mInflater.inflate(R.layout.view_header_formal, parent, false);
			holder.titleText = (TextView) convertView.findViewById(R.id.headerTitle);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}
		holder.titleText.setText(mData.getSession(getSectionId(position)).header);
		return convertView;
	}

	public Object getItem(int position) {
		for (Section s : mData.sessions) {
			int c = s.rows.size();
			if (position < c) {
				return s.rows.get(position);
			}
			position -= c;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Index of the section holding the flat position (0 past the end).
	 */
	public int getSectionId(int position) {
		for (int i = 0, length = mData.sessions.size(); i < length; i++) {
			int c = mData.getSession(i).rows.size();
			if (position < c) {
				return i;
			}
			position -= c;
		}
		return 0;
	}

	/**
	 * Index of the row inside its section; the stripes restart at every section.
	 */
	public int getSectionItemId(int position) {
		for (Section s : mData.sessions) {
			int c = s.rows.size();
			if (position < c) {
				return position;
			}
			position -= c;
		}
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = mInflater.inflate(R.layout.view_post_list, parent, false);
			holder.titleText = (TextView) convertView.findViewById(R.id.text1);
			holder.detailsText = (TextView) convertView.findViewById(R.id.abc_text1);
			holder.thumbImage = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		ViewStyler.applyRowColor(mContext,
				(getSectionItemId(position) % 2 > 0) ? R.color.report_odd_row : R.color.report_even_row,
				convertView);
		Item item = (Item) getItem(position);

		holder.titleText.setText(item.title);
		holder.detailsText.setText(item.details);
		holder.detailsText.setVisibility(item.details.length() > 0 ? View.VISIBLE : View.GONE);
		if (item.thumb.length() > 0) {
			holder.thumbImage.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(item.thumb, R.drawable.default_image, holder.thumbImage);
		} else {
			holder.thumbImage.setVisibility(View.GONE);
		}
		return convertView;
	}
}
