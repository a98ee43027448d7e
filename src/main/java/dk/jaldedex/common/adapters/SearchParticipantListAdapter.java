/*
 * Backs a sticky-header list of search results with rows that show each result's full name and
 * subtitle. A caller passes a result list and an event to reload, and the list then draws rows
 * through getCount, getView and getHeaderView. Rows take one of two light backgrounds depending on
 * whether their position is odd or even. A null list counts as zero rows.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.List;

import app.feed.Event;
import app.feed.Result;

public class SearchParticipantListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	protected Context mContext;
	protected final LayoutInflater mInflater;
	protected List<Result> mData = null;

	protected Event mEvent;

	public SearchParticipantListAdapter(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount()
	{
		return (mData != null) ? mData.size() : 0;
	}

	public long getHeaderId(int position)
	{
		// A constant id puts every row under one shared sticky header.
		return 1;
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			// The header is inflated once and reused as it is, with no data bound to it.
			view = mInflater.inflate(R.layout.item_list_header, parent, false);
		}

		return view;
	}

	public Object getItem(int position)
	{
		// Only valid once reload has supplied a non-null list and the position is below getCount.
		return mData.get(position);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable across reloads.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			view = mInflater.inflate(R.layout.search_result_list_item, parent, false);
		}

		// Alternating row backgrounds
		if(position % 2 > 0)
		{
			// Odd positions get the second shade, so position 3 (3 % 2 = 1) takes this branch and
			// position 4 does not.
			ViewStyler.applyRowColor(mContext, R.color.reallylight_neutral_2, view);
		}
		else
		{
			ViewStyler.applyRowColor(mContext, R.color.reallylight_neutral, view);
		}

		Result item = (Result)getItem(position);
		TextView titleTextView = (TextView)view.findViewById(R.id.text_item_participant_title);
		titleTextView.setText(item.getFullName());

		TextView subtitleTextView = (TextView)view.findViewById(R.id.text_item_participant_subtitle);
		subtitleTextView.setText(item.getSubtitle());

		return view;
	}

	public void reload(List<Result> data, Event eventConfig)
	{
		mData = data;
		mEvent = eventConfig;

		// A null list invalidates the view, while a non-null list, even an empty one, only reports
		// a change.
		if(mData != null)
		{
			notifyDataSetChanged();
		}
		else
		{
			notifyDataSetInvalidated();
		}
	}
}
