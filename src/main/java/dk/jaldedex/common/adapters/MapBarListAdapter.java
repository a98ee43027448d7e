/*
 * Backs a list of map entries with an Event list and binds each Event's category text into a
 * recycled view_map_bar_item row. A null list becomes an empty one, so getCount is then 0.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.feed.Event;

/**
 * Map list: one row per map, showing its title.
 */
public class MapBarListAdapter extends BaseAdapter
{
	protected Context mContext;
	protected final LayoutInflater mInflater;
	protected ArrayList<Event> mMaps;

	public MapBarListAdapter(Context context, ArrayList<Event> maps)
	{
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMaps = (maps != null) ? maps : new ArrayList<Event>();
	}

	public int getCount()
	{
		return mMaps.size();
	}

	public Object getItem(int position)
	{
		// Outside the list there is no map.
		return (position >= 0 && position < mMaps.size()) ? mMaps.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Unlike getItem, this indexes the list without a range check, so position must be below
	 * getCount.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			view = mInflater.inflate(R.layout.view_map_bar_item, parent, false);
		}

		((TextView)view.findViewById(R.id.map_bar_title)).setText(mMaps.get(position).category);
		return view;
	}
}
