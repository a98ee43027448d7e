/*
 * Shows social-media posts in a sticky-header list, optionally narrowed to a single network. The
 * config's dateText chooses the network, and setData keeps only the posts whose sourceType matches
 * it. Each row's layout follows the post's sourceType unless the screen is extra-large, and each
 * row fills only the views that its layout contains. Pictures load through one shared ImageLoader,
 * and a single header takes its title from the config's first session.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.Date;

import app.feed.ImageLoader;
import app.feed.Post;
import app.feed.PostList;
import app.feed.Stage;

import util.TimeUtils;

public class SocialListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	/* Member Data. */
	private Context mContext;
	/**
	 * Read for the stream filter (dateText), the Flickr layout choice (order) and the header title
	 * (getSession(0)).
	 */
	private Stage mConfig;
	private final LayoutInflater mInflater;
	private PostList mData;

	/**
	 * One loader shared by all rows, for both the poster picture and the post image.
	 */
	private ImageLoader mImageLoader;

	/* Constructor */
	public SocialListAdapter(Context context, Stage config, PostList data)
	{
		mContext = context;
		mConfig = config;
		// Must come after mConfig is assigned, because setData reads mConfig.dateText to choose
		// the filter.
		setData(data);

		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = new ImageLoader(R.drawable.ic_people_default, 100, 100);
	}

	/* Private Methods. */
	private int getStreamType()
	{
		// The value 6 means no filter. Names match case-insensitively: facebook 0, twitter 1,
		// instagram 2, youtube 3, flickr 4, so "Twitter" gives 1. dateText must be non-null.
		int type = 6;

		if(mConfig.dateText.equalsIgnoreCase("facebook"))
		{
			type = 0;
		}
		else if(mConfig.dateText.equalsIgnoreCase("twitter"))
		{
			type = 1;
		}
		else if(mConfig.dateText.equalsIgnoreCase("instagram"))
		{
			type = 2;
		}
		else if(mConfig.dateText.equalsIgnoreCase("youtube"))
		{
			type = 3;
		}
		else if(mConfig.dateText.equalsIgnoreCase("flickr"))
		{
			type = 4;
		}

		return type;
	}

	private void setData(PostList data)
	{
		int type = getStreamType();

		// Keep only the posts of the configured stream type
		if(type != 6 && data != null)
		{
			// Builds a new list of matching posts and leaves the incoming list untouched; with
			// type 1, only Twitter posts are kept. With no filter or null data, the given list is
			// held as it is.
			mData = new PostList(type);

			for(Post post : data.items)
			{
				if(post.sourceType == type)
				{
					mData.items.add(post);
				}
			}
		}
		else
		{
			mData = data;
		}
	}

	/* Overrides */
	@Override
	public int getCount()
	{
		return (mData == null) ? 0 : mData.items.size();
	}

	@Override
	public long getHeaderId(int position)
	{
		// A constant id keeps every post under one header.
		return 1234;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		SocialHeaderViewHolder viewHolder;

		if(view == null)
		{
			viewHolder = new SocialHeaderViewHolder();
			view = mInflater.inflate(R.layout.item_list_small_header, parent, false);
			viewHolder.titleView = (TextView)view.findViewById(R.id.text_item_smallheader_title);

			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (SocialHeaderViewHolder)view.getTag();
		}

		// The title always comes from session 0, so the config needs at least one session.
		viewHolder.titleView.setText(mConfig.getSession(0).header);
		return view;
	}

	@Override
	public Object getItem(int position)
	{
		// Requires a non-null list; getItemViewType and getView both depend on this.
		return mData.items.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		Post item = (Post)getItem(position);
		// The view type is the post's sourceType, and a list expects it to lie in 0 to
		// getViewTypeCount() - 1, which here is 0 to 4.
		return item.sourceType;
	}

	@Override
	public int getViewTypeCount()
	{
		return 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		SocialItemViewHolder viewHolder;

		if(view == null)
		{
			viewHolder = new SocialItemViewHolder();

			// Extra-large screens use one grid layout for every type. Otherwise Instagram and any
			// unlisted type fall to the Instagram layout, and Flickr uses the large layout only
			// when order is 1.
			if(mContext.getResources().getBoolean(R.bool.is_xlarge))
			{
				view = mInflater.inflate(R.layout.social_list_grid_item, parent, false);
			}
			else
			{
				switch(getItemViewType(position))
				{
					case 1: // Twitter
						view = mInflater.inflate(R.layout.social_list_item_tweet, parent, false);
						break;

					case 0: // Facebook
						view = mInflater.inflate(R.layout.social_list_item, parent, false);
						break;

					case 4: // Flickr

						if(mConfig.order == 1)
						{
							view = mInflater.inflate(R.layout.social_list_item_flickr_large, parent, false);
						}
						else
						{
							view = mInflater.inflate(R.layout.social_list_item_flickr_small, parent, false);
						}

						break;

					case 3: // YouTube
						view = mInflater.inflate(R.layout.social_list_item_youtube, parent, false);
						break;
					default:
						view = mInflater.inflate(R.layout.social_list_item_instagram, parent, false);
				}
			}

			// Layouts differ in which views they contain, so any of these may be null; each use
			// below checks for null first, except secondaryImageView.
			viewHolder.titleView = (TextView)view.findViewById(R.id.text_item_title);
			viewHolder.subtitleView = (TextView)view.findViewById(R.id.text_item_subtitle);
			viewHolder.dateView = (TextView)view.findViewById(R.id.text_item_date);
			viewHolder.bodyView = (TextView)view.findViewById(R.id.text_item_body);
			viewHolder.extraView = (TextView)view.findViewById(R.id.text_item_extra);
			viewHolder.photosView = (TextView)view.findViewById(R.id.text_item_photos);
			viewHolder.viewsView = (TextView)view.findViewById(R.id.text_item_views);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.image_item_speaker);
			viewHolder.secondaryImageView = (ImageView)view.findViewById(R.id.image_item_post);
			viewHolder.iconView = (ImageView)view.findViewById(R.id.image_item_icon);

			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (SocialItemViewHolder)view.getTag();
		}

		// Alternating row backgrounds
		if(position % 2 > 0)
		{
			ViewStyler.applyRowColor(mContext, R.color.reallylight_neutral_2, view);
		}
		else
		{
			ViewStyler.applyRowColor(mContext, R.color.reallylight_neutral, view);
		}

		Post item = (Post)getItem(position);

		if(viewHolder.iconView != null)
		{
			Resources r = mContext.getResources();

			// Picks the network logo that matches the post's own sourceType.
			switch(item.sourceType)
			{
				case 1: // Twitter
					viewHolder.iconView.setImageDrawable(r.getDrawable(R.drawable.ic_logo_twitter));
					break;

				case 0: // Facebook
					viewHolder.iconView.setImageDrawable(r.getDrawable(R.drawable.ic_logo_facebook));
					break;

				case 2: // Instagram
					viewHolder.iconView.setImageDrawable(r.getDrawable(R.drawable.ic_logo_instagram));
					break;

				case 3: // YouTube
					viewHolder.iconView.setImageDrawable(r.getDrawable(R.drawable.ic_logo_youtube));
					break;

				case 4: // Flickr
					viewHolder.iconView.setImageDrawable(r.getDrawable(R.drawable.ic_logo_flickr));
					break;

				default:
					viewHolder.iconView.setImageDrawable(r.getDrawable(0));
					break;
			}
		}

		if(viewHolder.titleView != null)
		{
			viewHolder.titleView.setText(item.description);
		}

		if(viewHolder.subtitleView != null)
		{
			viewHolder.subtitleView.setText(item.subheader);
		}

		if(viewHolder.dateView != null)
		{
			// A null date leaves the field empty; otherwise the post's own formats are used.
			String date = "";

			if(item.date != null)
			{
				Date today = new Date();

				// Posts from today show only the time
				if(TimeUtils.toDayNumber(item.date) == TimeUtils.toDayNumber(today))
				{
					date = item.timeFormat.format(item.date);
				}
				else
				{
					date = item.dateFormat.format(item.date);
				}
			}

			viewHolder.dateView.setText(date); // Date
		}

		if(viewHolder.bodyView != null)
		{
			// The body view shows the location, and the extra view shows the post body.
			viewHolder.bodyView.setText(item.location);
		}

		if(viewHolder.extraView != null)
		{
			viewHolder.extraView.setText(item.body);
		}

		if(viewHolder.photosView != null)
		{
			// The photo count comes from comments and the view count from likes; comments of 12
			// reads "12 photos".
			viewHolder.photosView.setText(String.format("%d %s", item.comments, "photos"));
		}

		if(viewHolder.viewsView != null)
		{
			viewHolder.viewsView.setText(String.format("%d %s", item.likes, "views"));
		}

		// A non-empty speaker URL loads the poster picture when the layout has an image view.
		if(item.speaker.length() > 0)
		{
			if(viewHolder.imageView != null)
			{
				mImageLoader.displayImage(item.speaker, 0, viewHolder.imageView);
			}
		}
		else if(viewHolder.imageView != null)
		{
			// A recycled row drops the earlier post's picture and any load still pending for it
			mImageLoader.displayImage(item.speaker, 0, viewHolder.imageView);
			viewHolder.imageView.setImageDrawable(null);
		}

		// A non-empty imageUrl shows the post image. Facebook and Twitter rows without one hide
		// it, and other types keep whatever visibility the recycled view had. The view is used
		// without a null check, so any row reaching this code needs image_item_post.
		if(item.imageUrl.length() > 0)
		{
			mImageLoader.displayImage(item.imageUrl, 0, viewHolder.secondaryImageView);
			viewHolder.secondaryImageView.setVisibility(View.VISIBLE);
		}
		else if(item.sourceType == 0
		        || item.sourceType == 1)
		{
			viewHolder.secondaryImageView.setVisibility(View.GONE);
		}

		return view;
	}

	public void reload(PostList data)
	{
		// The new list is filtered again, while the notification type is chosen from the
		// unfiltered argument.
		setData(data);

		if(data != null)
		{
			notifyDataSetChanged();
		}
		else
		{
			notifyDataSetInvalidated();
		}
	}

	public final class SocialHeaderViewHolder
	{
		public TextView titleView;
	}

	public final class SocialItemViewHolder
	{
		public ImageView imageView;
		public ImageView iconView;
		public ImageView secondaryImageView;
		public TextView subtitleView;
		public TextView titleView;
		public TextView dateView;
		public TextView bodyView;
		public TextView extraView;
		public TextView photosView;
		public TextView viewsView;
	}
}
