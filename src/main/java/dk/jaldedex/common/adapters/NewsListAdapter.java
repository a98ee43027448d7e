/*
 * Shows news items in a list under one sticky header, whose text is the config title. The config
 * type "external", compared ignoring case, picks the row layout and the placeholder image. Images
 * load through an ImageLoader, trying the medium image first, then the plain image, then a
 * placeholder. The list is empty until reload gives it data.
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

import java.util.List;

import app.feed.Item;
import app.feed.ImageLoader;
import app.feed.NewsFeed;

public class NewsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	public final class HeaderHolder {
		public TextView headerText;
	}
	public final class ItemHolder {
		public TextView titleText;
		public TextView dateText;
		public ImageView imageView;
	}

	private Context mContext;
	private final LayoutInflater mInflater;
	private List<NewsFeed.NewsItem> mData;
	/**
	 * Set only in the constructor, so every row of one adapter uses the same layout and
	 * placeholder.
	 */
	private Item mConfig;
	private ImageLoader mImageLoader;

	public NewsListAdapter(Context context, Item config) {
		mContext = context;
		mConfig = config;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new ImageLoader(100, 100);
	}

	@Override
	public int getCount() {
		if (mData == null) 
			return 0;
		return mData.size();
	}

	@Override
	public long getHeaderId(int position) {
		// Every row returns the same id, so one header stays above the whole list.
		return 1234;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderHolder holder;
		View itemView;
		if (convertView == null) {
			holder = new HeaderHolder();
			itemView = mInflater.inflate(R.layout.template_list_header, parent, false);
			holder.headerText = (TextView)itemView.findViewById(R.id.header_text);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (HeaderHolder)itemView.getTag();
		}

		holder.headerText.setText(mConfig.title);
		return itemView;
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		View itemView;
		if (convertView == null) {
			holder = new ItemHolder();
			// The layout is picked only when a view is inflated. Recycled views keep theirs, which
			// stays correct because the config type never changes for this adapter.
			if (mConfig.type.equalsIgnoreCase("external"))
				itemView = mInflater.inflate(R.layout.template_list_item_img_news_ext, parent, false);
			else 
				itemView = mInflater.inflate(R.layout.template_list_item_img_news, parent, false);
				
			holder.titleText = itemView.findViewById(R.id.text9);
			holder.dateText = itemView.findViewById(R.id.news_date_text);
			holder.imageView = itemView.findViewById(R.id.img);
			itemView.setTag(holder);
		} else {
			itemView = convertView;
			holder = (ItemHolder)itemView.getTag();
		}

		// set different bg for even and odd to make it easier to read
		if (position%2 > 0)
			ViewStyler.applyRowColor(mContext, R.color.listitem_odd, itemView);
		else
			ViewStyler.applyRowColor(mContext, R.color.listitem_even, itemView);

		// The title and publication date are set on every bind, so recycled rows never show stale
		// text.
		NewsFeed.NewsItem item = (NewsFeed.NewsItem)getItem(position);
		holder.titleText.setText(item.title);
		holder.dateText.setText(item.pubDate);
		
		// Load image into view
		if (mConfig.type.equalsIgnoreCase("external")) {
			// An empty medium image string falls through to the plain image. If both are empty,
			// the placeholder line below is reached.
			if (item.imageMedium.length() > 0) {
				mImageLoader.displayImage(item.imageMedium, R.drawable.default_image, holder.imageView);
				return itemView;
			}
			if (item.image.length() > 0) {
				mImageLoader.displayImage(item.image, R.drawable.default_image, holder.imageView);
				return itemView;
			}
		} else {
			if (item.imageMedium.length() > 0) {
				mImageLoader.displayImage(item.imageMedium, R.drawable.news_default, holder.imageView);
				return itemView;
			}
			if (item.image.length() > 0) {
				mImageLoader.displayImage(item.image, R.drawable.news_default, holder.imageView);
				return itemView;
			}
		}
		// Setting the placeholder explicitly keeps a recycled row from showing the previous item's
		// image.
		holder.imageView.setImageResource(mConfig.type.equalsIgnoreCase("external") ? R.drawable.default_image : R.drawable.news_default);

		return itemView;
	}

	/**
	 * reload replaces the list. Null invalidates the data and makes getCount return 0.
	 */
	public void reload(List<NewsFeed.NewsItem> data) {
		mData =  data;

		if (data != null)
			notifyDataSetChanged();
		else
			notifyDataSetInvalidated();
	}

}
