package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import util.StringUtils;

/**
 * The feed is parcelled as a single list of items. createFromParcel must read exactly what
 * writeToParcel writes, in the same order.
 */
public final class NewsFeed implements Parcelable {
	public static final Creator<NewsFeed> CREATOR = new Creator() {
		@Override
		public final NewsFeed createFromParcel(Parcel in) {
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

	/**
	 * Leaves items null. Only CREATOR uses this constructor, and it assigns the list before
	 * reading into it.
	 */
	public NewsFeed(int unused) {}

	/**
	 * This is an inner, non-static class, so each item needs an enclosing NewsFeed and is created
	 * as feed.new NewsItem().
	 */
	public final class NewsItem implements Parcelable {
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
		 * Prefers guid and falls back to link only when guid is empty by StringUtils.isEmpty.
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
