/*
 * Builds a flat row list from a menu Stage and renders three view types from it. reload fills
 * mRows and refreshes the list. rowAt turns list positions into rows, and getItem, getItemViewType
 * and getView all go through it, so a subclass that raises getCount to insert its own rows keeps
 * the menu rows aligned. Section rows are disabled, and only Item rows are returned as items.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.ConfigEvent;
import app.feed.Item;
import app.feed.Section;
import app.feed.Stage;

import dk.jaldedex.common.data.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Left menu of the drawer screens: a header row with the active event's icon at position 0, then
 * for each section of the menu stage its header (when it has one) and its items. Subclasses may
 * put rows of their own right after the header (see getCount); the menu rows follow them.
 */
public class DrawerListAdapter extends BaseAdapter {
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_SECTION = 1;
	public static final int TYPE_ITEM = 2;

	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected Stage mStage;
	protected ConfigEvent mConfigEvent;
	/** Position 0 is the header; each further entry is a Section (header row) or an Item. */
	protected final List<Object> mRows = new ArrayList<>();

	public DrawerListAdapter(Context context, Stage stage) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// In the one-argument form there is no active event, so the header keeps its default icon
		// and layout text.
		reload(stage, null);
	}

	public DrawerListAdapter(Context context, Stage stage, App app) {
		this(context, stage);
		// The stage is loaded a second time, now with the active event entry that the header
		// shows.
		reload(stage, App.getActiveEventEntry());
	}

	public void reload(Stage stage, ConfigEvent configEvent) {
		mStage = stage;
		mConfigEvent = configEvent;
		mRows.clear();
		// The null placeholder reserves index 0 for the header, so menu rows start at index 1.
		mRows.add(null);
		if (stage != null && stage.sessions != null) {
			for (Section section : stage.sessions) {
				// A section without a header adds only its items; no empty section row is added.
				if (section.header != null && section.header.length() > 0) {
					mRows.add(section);
				}
				mRows.addAll(section.rows);
			}
		}
		notifyDataSetChanged();
	}

	/** Rows a subclass adds after the header shift the menu rows by the same count. */
	public final Object rowAt(int position) {
		if (position == 0) {
			return null;
		}
		// For example, with 2 subclass rows and an mRows size of 5, getCount is 7, so position 3
		// maps to index 1, the first menu row, and position 2 maps to 0 and returns null.
		int index = position - (getCount() - mRows.size());
		return index > 0 && index < mRows.size() ? mRows.get(index) : null;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		Object row = rowAt(position);
		// The header and section rows yield null, so callers get only menu items.
		return row instanceof Item ? row : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER;
		}
		return rowAt(position) instanceof Section ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers cannot be tapped, while the header and item rows can.
		return getItemViewType(position) != TYPE_SECTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		switch (getItemViewType(position)) {
			case TYPE_HEADER:
				DrawerHolder holder;
				if (view == null) {
					view = mInflater.inflate(R.layout.navigationdrawer_header, parent, false);
					holder = new DrawerHolder();
					holder.iconImage = (ImageView) view.findViewById(R.id.image_drawer_header);
					view.setTag(holder);
					// The default icon is set only when the header is first inflated; a recycled
					// header keeps whatever it showed before.
					holder.iconImage.setImageResource(R.drawable.ic_action_trophy);
				} else {
					holder = (DrawerHolder) view.getTag();
				}
				// The header's icon is the active event's thumb (ConfigEvent.address).
				if (mConfigEvent != null) {
					// If looking up or setting the drawable throws, the icon is hidden and the
					// header still binds the name.
					try {
						holder.iconImage.setVisibility(View.VISIBLE);
						holder.iconImage.setImageResource(App.getDrawableId(mConfigEvent.address));
					} catch (Exception e) {
						holder.iconImage.setVisibility(View.GONE);
					}
					TextView name = (TextView) view.findViewById(R.id.text_drawer_header);
					if (name != null) {
						name.setText(mConfigEvent.name);
					}
				}
				break;
			case TYPE_SECTION:
				if (view == null) {
					view = mInflater.inflate(R.layout.navigationdrawer_section, parent, false);
				}
				((TextView) view.findViewById(R.id.text_drawer_section)).setText(((Section) rowAt(position)).header);
				break;
			default:
				if (view == null) {
					view = mInflater.inflate(R.layout.navigationdrawer_item, parent, false);
				}
				Item item = (Item) rowAt(position);
				((TextView) view.findViewById(R.id.text_drawer_item)).setText(item.title);
				ImageView icon = (ImageView) view.findViewById(R.id.image_drawer_item);
				// On failure the icon turns INVISIBLE rather than GONE, so it keeps its space and
				// item titles stay in line.
				try {
					icon.setImageResource(App.getDrawableId(item.thumb));
					icon.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					icon.setVisibility(View.INVISIBLE);
				}
				break;
		}
		return view;
	}

	public static final class DrawerHolder {
		public ImageView iconImage;
	}
}
