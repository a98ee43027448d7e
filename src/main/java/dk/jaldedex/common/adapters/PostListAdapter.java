/*
 * Presents the rows of all sections of a Stage as one flat list with sticky section headers, each
 * row showing a title, details text and a thumbnail. A flat position is mapped back to its section
 * by walking mData.sessions in order and subtracting each section's row count. getItem,
 * getSectionId and getSectionItemId repeat that walk, so they stay consistent with getCount, which
 * sums the same counts. Header and row views are recycled through holder objects kept as the
 * view's tag.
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

import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;

public class PostListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{	
	public final class HeaderHolder {
		public TextView titleText;
	}

	public final class ItemHolder {
		public TextView nameText;
		public TextView subtitleText;
		public ImageView iconImage;
	}

	private Context mContext;
	private final LayoutInflater mInflater;
	private Stage mData;
	private ImageLoader mImageLoader;

	public PostListAdapter(Context context, Stage feed) {
		mContext = context;
		mData = feed;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new ImageLoader(100, 100);
	}

	/**
	 * Sums the row counts of all sections. For example, sections of 3 and 2 rows give 5, and a
	 * stage with no sections gives 0.
	 */
	public int getCount() {
		int count = 0;
		for (Section s : mData.sessions) {
			count += s.rows.size();
		}
		return count;
	}
	
	/**
	 * The section index serves as the header id, so all rows of one section share a single sticky
	 * header.
	 */
	public long getHeaderId(int i) {
		return getSectionId(i);
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null) {
			holder = new HeaderHolder();
			convertView = mInflater.inflate (R.layout.view_header_formal, parent, false);
			holder.titleText = (TextView) convertView.findViewById(R.id.headerTitle);
			convertView.setTag(holder);
		} else {
			// A recycled header view must carry the HeaderHolder set above, or this cast fails.
			holder = (HeaderHolder) convertView.getTag();
		}
		holder.titleText.setText(getSection(position).header);
		return convertView;
	}

	/**
	 * With sections of 3 and 2 rows, position 4 skips the first section (4 - 3 = 1) and returns
	 * row 1 of the second. Positions past the end return null.
	 */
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
	
	public Section getSection(int position) {
		return mData.getSession(getSectionId(position));
	}

	/**
	 * Positions past the last row fall back to section 0.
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
	 * Returns the index within the row's own section, so the striping below restarts at an even
	 * row in every section.
	 */
	public long getSectionItemId(int position) {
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
			holder.nameText = (TextView) convertView.findViewById(R.id.text1);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.abc_text1);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		ViewStyler.applyRowColor(mContext,
				(getSectionItemId(position) % 2 > 0) ? R.color.report_odd_row : R.color.report_even_row,
						convertView);
		Item item = (Item) getItem(position);

		// Populate the text
		holder.nameText.setText(item.title);
		holder.subtitleText.setText(item.details);
		// An empty thumb sets the default avatar directly. Otherwise the loader is given the url
		// together with that default drawable.
		if (item.thumb.length() > 0) {
			mImageLoader.displayImage(item.thumb, R.drawable.avatar_default, holder.iconImage);
		} else {
			holder.iconImage.setImageResource(R.drawable.avatar_default);
		}
		return convertView;
	}
}
