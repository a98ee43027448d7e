/*
 * Holds three Event lists, items, overrides and exclusions, and passes them through a Parcel in
 * that order. itemsOfType first merges overrides and exclusions into the matching items by
 * eventId, changing them in place, and then filters the items by status and sale state.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.StringUtils;

public final class ItemGroups implements Parcelable {
	public static final Creator<ItemGroups> CREATOR = new Creator() {
		@Override
		public final ItemGroups createFromParcel(Parcel in) {
			// The int constructor leaves the lists null, so they are created here before readList
			// fills them in the order writeToParcel wrote them.
			ItemGroups groups = new ItemGroups(0);
			groups.items = new ArrayList();
			groups.overrides = new ArrayList();
			groups.exclusions = new ArrayList();
			in.readList(groups.items, Event.class.getClassLoader());
			in.readList(groups.overrides, Event.class.getClassLoader());
			in.readList(groups.exclusions, Event.class.getClassLoader());
			return groups;
		}

		@Override
		public final ItemGroups[] newArray(int size) {
			return new ItemGroups[size];
		}
	};
	public List<Event> exclusions;
	public List<Event> items;
	public List<Event> overrides;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.items);
		dest.writeList(this.overrides);
		dest.writeList(this.exclusions);
	}

	public ItemGroups() {
		this.items = new ArrayList();
		this.overrides = new ArrayList();
		this.exclusions = new ArrayList();
	}

	public ItemGroups(int unused) {}

	public final ArrayList itemsOfType(int type) {
		applyOverrides();
		ArrayList rv = new ArrayList();
		Iterator itor = this.items.iterator();
		while (itor.hasNext()) {
			Event event = (Event) itor.next();
			if (event.status == type && event.getSaleState() >= 2) {
				// For type 2 an event also needs a non-empty rawUrl; for example, a status-2 event
				// with sale state 3 and no URL is dropped.
				if (type != 2 || !StringUtils.isEmpty(event.rawUrl)) {
					rv.add(event);
				}
			}
		}
		return rv;
	}

	public final void applyOverrides() {
		Iterator it = this.items.iterator();
		while (it.hasNext()) {
			Event i = (Event) it.next();
			for (Event overri : this.overrides) {
				if (overri.eventId == i.eventId) {
					i.rawUrl = overri.rawUrl;
					i.status = overri.status;
					i.percentFull = overri.percentFull;
				}
			}
			// Exclusions run after overrides, so an exclusion's status wins; with several matches,
			// the last one in the list wins.
			for (Event exclu : this.exclusions) {
				if (exclu.eventId == i.eventId) {
					i.status = exclu.status;
				}
			}
		}
	}
}
