/*
 * Relies on ProgramListAdapter for the flattened positions, section ids and sticky headers, and
 * replaces only the row view with a layout for title, details and thumbnail. reload swaps the base
 * class's mData for a new group and asks the list to rebind. All thumbnails go through the one
 * ImageLoader made in the constructor.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.ImageLoader;
import app.feed.Item;
import app.feed.Stage;

/**
 * Rows of one info group: the sections of the Stage flattened into one list under sticky headers,
 * as the programme list does. A row shows title, details and, when the item has one, its
 * thumbnail; every row can be tapped.
 */
public class InfoListAdapter extends ProgramListAdapter
{
	public final class RowHolder {
		public TextView titleText;
		public TextView detailsText;
		public ImageView thumbImage;
	}

	private final LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	public InfoListAdapter(Activity activity, Stage group) {
		super(activity, group);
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

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			holder = new RowHolder();
			convertView = mInflater.inflate(R.layout.view_post_list, parent, false);
			holder.titleText = (TextView) convertView.findViewById(R.id.text1);
			holder.detailsText = (TextView) convertView.findViewById(R.id.abc_text1);
			holder.thumbImage = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		// The stripe colour follows the id that getSectionItemId gives the row, not the raw list
		// position.
		ViewStyler.applyRowColor(mContext,
				(getSectionItemId(position) % 2 > 0) ? R.color.report_odd_row : R.color.report_even_row,
				convertView);
		Item item = (Item) getItem(position);

		holder.titleText.setText(item.title);
		holder.detailsText.setText(item.details);
		holder.detailsText.setVisibility(item.details.length() > 0 ? View.VISIBLE : View.GONE);
		// thumb must be non-null; a non-empty thumb is passed to the loader together with
		// default_image, and an empty one hides the image.
		if (item.thumb.length() > 0) {
			holder.thumbImage.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(item.thumb, R.drawable.default_image, holder.thumbImage);
		} else {
			// Hiding the image on recycled rows stops an earlier row's thumbnail from showing.
			holder.thumbImage.setVisibility(View.GONE);
		}
		return convertView;
	}
}
