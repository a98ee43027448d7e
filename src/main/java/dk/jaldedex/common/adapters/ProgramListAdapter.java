/*
 * Shows the items of a Stage's sections as a programme list with sticky section headers. Each row
 * shows title, details and extra text, and a bookmark icon appears only when the item has a url.
 * Positions are mapped to sections by the same running walk over mData.sessions in getCount,
 * getItem, getSectionId and getSectionItemId. Only rows whose item has a non-empty url are
 * enabled, and views are recycled through holder tags.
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

import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;

public class ProgramListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{	
	public final class HeaderHolder {
		public TextView titleText;
	}

	public final class ItemHolder {
		public TextView nameText;
		public TextView subtitleText;
		public TextView locationText;
		public ImageView iconImage;
	}

	Context mContext;
	Stage mData;
	private final LayoutInflater mInflater;

	public ProgramListAdapter(Context context, Stage feed) {
		mContext = context;
		mData = feed;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returning false makes the list ask isEnabled for each row instead of treating every row as
	 * clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public int getCount() {
		int count = 0;
		for (Section s : mData.sessions) {
			count += s.rows.size();
		}
		return count;
	}
	
	/**
	 * The section index is the header id, so rows of one section group under one header.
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
			holder = (HeaderHolder) convertView.getTag();
		}
		holder.titleText.setText(getSection(position).header);
		return convertView;
	}

	/**
	 * With sections of 2 and 4 rows, position 3 becomes 3 - 2 = 1 and returns row 1 of the second
	 * section. Positions past the end return null.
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
	 * Positions past the last row map to section 0.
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
	 * Gives the index inside the section, so row striping starts over in every section.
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
			convertView = mInflater.inflate(R.layout.view_program_overview, parent, false);
			holder.locationText = (TextView) convertView.findViewById(R.id.program_value_location);
			holder.nameText = (TextView) convertView.findViewById(R.id.program_title);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.program_value_date);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.program_bookmark);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// For example, index 1 within a section gets the odd-row color and index 0 gets the
		// even-row color.
		ViewStyler.applyRowColor(mContext,
				(getSectionItemId(position) % 2 > 0) ? R.color.report_odd_row : R.color.report_even_row,
						convertView);
		Item program = (Item) getItem(position);

		// Populate the text
		if (program.url.length() > 0) {
			holder.iconImage.setVisibility(View.VISIBLE);
		} else {
			holder.iconImage.setVisibility(View.GONE);
		}
		// An empty extra, title or details text hides its view so the row closes up around the
		// fields that remain.
		holder.locationText.setText(program.extra);
		if (program.extra.length() > 0) {
			holder.locationText.setVisibility(View.VISIBLE);
		} else {
			holder.locationText.setVisibility(View.GONE);
		}
		holder.nameText.setText(program.title);
		if (program.title.length() > 0) {
			holder.nameText.setVisibility(View.VISIBLE);
		} else {
			holder.nameText.setVisibility(View.GONE);
		}
		holder.subtitleText.setText(program.details);
		if (program.details.length() > 0) {
			holder.subtitleText.setVisibility(View.VISIBLE);
		} else {
			holder.subtitleText.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * getItem returns null past the end, so position must be a valid row index here.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Only items with a link can be selected
		return ((Item) getItem(position)).url.length() > 0;
	}
}
