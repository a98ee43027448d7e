/*
 * Parcelable containers for a parsed news feed: NewsFeed holds a list of NewsItem, and each
 * NewsItem holds nine string fields. A feed is written as one list whose items write their own
 * fields, and it is read back through the CREATOR objects, so writeToParcel and createFromParcel
 * must keep the same field order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import util.StringUtils;

public final class NewsFeed implements Parcelable {
	public static final Creator<NewsFeed> CREATOR = new Creator() {
		@Override
		public final NewsFeed createFromParcel(Parcel in) {
			// The int constructor skips the list, so it is created here and then filled using
			// NewsItem's class loader.
			NewsFeed feed = new NewsFeed(0);
			feed.items = new ArrayList();
			in.readList(feed.items, NewsItem.class.getClassLoader());
			return feed;
		}

		@Override
		public final NewsFeed[] newArray(int size) {
			return new NewsFeed[size];
		}
	};
	public ArrayList<NewsItem> items;

	public NewsFeed() {
		items = new ArrayList();
	}

	public NewsFeed(int unused) {}

	/**
	 * A static nested class, so the parcel can create items without an enclosing NewsFeed.
	 */
	public static final class NewsItem implements Parcelable {
		public static final Creator<NewsItem> CREATOR = new Creator() {
			@Override
			public final NewsItem createFromParcel(Parcel in) {
				NewsItem item = new NewsItem();
				// Fields are read in exactly the order writeToParcel writes them; changing one
				// order without the other shifts every later field.
				item.title = in.readString();
				item.guid = in.readString();
				item.link = in.readString();
				item.pubDate = in.readString();
				item.creator = in.readString();
				item.description = in.readString();
				item.content = in.readString();
				item.image = in.readString();
				item.imageMedium = in.readString();
				return item;
			}

			@Override
			public final NewsItem[] newArray(int size) {
				return new NewsItem[size];
			}
		};
		public String title;
		public String guid;
		public String link;
		public String pubDate;
		public String creator;
		public String description;
		public String content;
		public String image;
		public String imageMedium;

		@Override
		public final int describeContents() {
			return 0;
		}

		/**
		 * Prefers guid, falls back to link when guid is empty, and returns the chosen value after
		 * StringUtils.sanitize.
		 */
		public final String getTargetUrl() {
			String url = this.guid;
			if (StringUtils.isEmpty(url)) {
				url = this.link;
			}
			return StringUtils.sanitize(url);
		}

		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.title);
			dest.writeString(this.guid);
			dest.writeString(this.link);
			dest.writeString(this.pubDate);
			dest.writeString(this.creator);
			dest.writeString(this.description);
			dest.writeString(this.content);
			dest.writeString(this.image);
			dest.writeString(this.imageMedium);
		}
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.items);
	}
}
