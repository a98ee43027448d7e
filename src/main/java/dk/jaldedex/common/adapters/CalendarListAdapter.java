/*
 * Reuses ProgramListAdapter's rows and holders, then overwrites the location and subtitle texts
 * after the base binding, so these two fields always show the calendar's values.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.feed.Item;
import app.feed.Stage;

import util.TimeUtils;

/**
 * Calendar rows: the programme list with each item's day and time, title and location (the item's
 * distance field, as the detail screen shows it). Every row opens its detail screen, so all rows
 * are enabled, with or without a link.
 */
public class CalendarListAdapter extends ProgramListAdapter
{
	public CalendarListAdapter(Context context, Stage feed) {
		super(context, feed);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base getView must run first, because it creates or recycles the row and sets the
		// ItemHolder tag that is read next.
		View view = super.getView(position, convertView, parent);
		ItemHolder holder = (ItemHolder) view.getTag();
		Item item = (Item) getItem(position);
		showText(holder.locationText, item.distance);
		// Items without a date get an empty subtitle, which showText then hides.
		showText(holder.subtitleText, item.date != null ? TimeUtils.formatDay(item.date) + " " + TimeUtils.formatTime(item.date) : "");
		return view;
	}

	/**
	 * An empty text hides the view so that it takes no space; text must be non-null, since its
	 * length is read.
	 */
	private static void showText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
