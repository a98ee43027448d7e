/*
 * Joins two point lists into one position range for a sticky-header list. Positions below the main
 * list's size address the main points, and the rest address the other points, shifted by that
 * size. getHeaderId splits the two ranges, getHeaderView labels them, and getView binds each
 * MapPoint, giving an icon only to main-list points. reload replaces both lists and refreshes the
 * view.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;

import app.feed.MapAnnotation;
import app.feed.MapPoint;

/**
 * Map search list: the points shown on the map under one header, then the other places under a
 * second one. Positions run through the main list first.
 */
public class MapListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	protected Context mContext;
	protected final LayoutInflater mInflater;
	protected ArrayList mMainPoints;
	protected ArrayList mOtherPoints;
	protected MapAnnotation mMapData;

	public MapListAdapter(Context context, ArrayList mainPoints, ArrayList otherPoints, MapAnnotation mapData)
	{
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMapData = mapData;
		reload(mainPoints, otherPoints);
	}

	public void reload(ArrayList mainPoints, ArrayList otherPoints)
	{
		// A missing list counts as empty.
		mMainPoints = (mainPoints != null) ? mainPoints : new ArrayList();
		mOtherPoints = (otherPoints != null) ? otherPoints : new ArrayList();
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return mMainPoints.size() + mOtherPoints.size();
	}

	public Object getItem(int position)
	{
		if (position < mMainPoints.size()) return mMainPoints.get(position);
		// For example, with 3 main points and 2 other points, position 4 returns the other list's
		// index 1.
		return mOtherPoints.get(position - mMainPoints.size());
	}

	public long getItemId(int position)
	{
		return position;
	}

	public long getHeaderId(int position)
	{
		// 0 for the points on the map, 1 for the other places.
		return (position < mMainPoints.size()) ? 0 : 1;
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			// The inflated header root is used directly as the TextView, so the layout's root must
			// be one.
			view = mInflater.inflate(R.layout.view_map_list_header, parent, false);
		}

		((TextView)view).setText(getHeaderId(position) == 0 ? R.string.map_search_points_header : R.string.map_search_other_header);
		return view;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if(view == null)
		{
			view = mInflater.inflate(R.layout.view_map_list_item, parent, false);
		}

		// Both lists must hold MapPoint objects, because the raw ArrayList types do not enforce
		// it.
		MapPoint point = (MapPoint)getItem(position);
		((TextView)view.findViewById(R.id.map_point_title)).setText(point.title);
		((TextView)view.findViewById(R.id.map_point_description)).setText(point.description);

		// Points on the map show the icon of their kind; the other places have none.
		ImageView icon = (ImageView)view.findViewById(R.id.map_point_icon);
		// The kind's icon is asked for with false as the second argument; a result of 0 or less
		// hides the icon, and other-list rows always get 0.
		int iconRes = (position < mMainPoints.size()) ? MapAnnotation.getIconResource(point.kind, false) : 0;
		if (iconRes > 0)
		{
			icon.setImageResource(iconRes);
			icon.setVisibility(View.VISIBLE);
		}
		else
		{
			icon.setVisibility(View.GONE);
		}

		return view;
	}
}
