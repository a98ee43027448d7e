/*
 * Extends the drawer list by putting a profile row at position 1, right after the header row at
 * position 0, while the inherited adapter draws the section and item rows. getCount and
 * getViewTypeCount each add one for this extra row, so recycled views are only handed back to a
 * matching layout. The header row gets its icon set here, and then the inherited getView finishes
 * the same view. The profile row shows either a not-registered label or the user's name and
 * initials, depending on whether every required profile field is filled.
 */
package dk.jaldedex.common.adapters;

import util.StringUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.App;

import helpers.MenuHelper;

import app.feed.ConfigEvent;
import app.feed.Stage;
import app.feed.UserProfile;

public class ProfileDrawerListAdapter extends DrawerListAdapter
{	
	public final class ProfileHolder {
		public ImageView avatarImage;
		public TextView initialsText;
		public TextView headerText;
		public TextView nameText;
	}

	/**
	 * Must differ from the inherited type constants and stay below what getViewTypeCount returns,
	 * because the list uses the type as an index into its recycler.
	 */
	protected static final int TYPE_DRAWER_PROFILE = 3;

	private UserProfile mProfile;

	public ProfileDrawerListAdapter(Context context, Stage feed, UserProfile profile) {
		super(context, feed);
		mProfile = profile;
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public long getItemId(int position) {
		// Shifts ids so that position 2 gets id 0. The header row gets -2 and the profile row gets
		// -1.
		return position - 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) return TYPE_HEADER;
		if (position == 1) return TYPE_DRAWER_PROFILE;

		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		switch (type)
		{
		case TYPE_HEADER:
			DrawerHolder dholder;
			if (convertView == null) {
				dholder = new DrawerHolder();
				convertView = mInflater.inflate(R.layout.view_drawer_item, parent, false);
				dholder.iconImage = (ImageView) convertView.findViewById(R.id.drawer_icon);
				convertView.setTag(dholder);
			} else {
				dholder = (DrawerHolder) convertView.getTag();
			}
			// mConfigEvent is inherited. If App.getDrawableId throws for its address, the icon is
			// hidden instead.
			if (mConfigEvent != null) {
				try {
					// Made visible again first, because a recycled view may have been hidden by an
					// earlier failure.
					dholder.iconImage.setVisibility(View.VISIBLE);
					int id = App.getDrawableId(mConfigEvent.address);
					dholder.iconImage.setImageResource(id);
				} catch (Exception e) {
					dholder.iconImage.setVisibility(View.GONE);
				}
			} else {
				// No event configured, show the default icon
				dholder.iconImage.setImageResource(R.drawable.ic_action_trophy);
			}
			// The view, now tagged with a DrawerHolder, is passed on so the inherited adapter can
			// finish filling it.
			convertView = super.getView(position, convertView, parent);
			break;

		case TYPE_DRAWER_PROFILE:
			ProfileHolder holder;
			if (convertView == null) {
				holder = new ProfileHolder();
				convertView = mInflater.inflate(R.layout.view_drawer_profile, parent, false);
				holder.avatarImage = (ImageView) convertView.findViewById(R.id.profile_avatar_city);
				holder.nameText = (TextView) convertView.findViewById(R.id.profile_name);
				holder.initialsText = (TextView) convertView.findViewById(R.id.profile_avatar_initials);
				holder.headerText = (TextView) convertView.findViewById(R.id.profile_priok);
				convertView.setTag(holder);
			} else {
				holder = (ProfileHolder) convertView.getTag();
			}

			// Any missing required field counts as incomplete: an id of 0, or an empty email,
			// phone, address, first name or last name.
			if (mProfile.id == 0 ||
					StringUtils.isEmpty(mProfile.email) || StringUtils.isEmpty(mProfile.phone) || StringUtils.isEmpty(mProfile.address) ||
					StringUtils.isEmpty(mProfile.firstName) || StringUtils.isEmpty(mProfile.lastName)) {
				holder.headerText.setText(R.string.label_drawer_profile_txtHeaderIncomplete);
				holder.nameText.setText(R.string.label_drawer_profile_txtNotRegistered);
				holder.initialsText.setVisibility(View.GONE);

			} else {
				// Both names are non-empty in this branch, so the name shows as first and last
				// joined by a space, for example "Ana Berg".
				holder.headerText.setText(R.string.label_drawer_profile_txtHeaderStandard);

				if (!StringUtils.isEmpty(mProfile.firstName) && !StringUtils.isEmpty(mProfile.lastName)) {
					holder.nameText.setText(mProfile.firstName + " " + mProfile.lastName);
				} else if (StringUtils.isEmpty(mProfile.firstName)) {
					holder.nameText.setText(mProfile.firstName);
				} else if (StringUtils.isEmpty(mProfile.lastName)) {
					holder.nameText.setText(mProfile.lastName);
				} else {
					holder.nameText.setText("");
				}

				// The initials come from the first letter of each name, for example "AB" for "Ana
				// Berg".
				if (!StringUtils.isEmpty(mProfile.firstName) && !StringUtils.isEmpty(mProfile.lastName)) {
					holder.initialsText.setText(MenuHelper.concat (
							mProfile.firstName.substring(0, 1),
							mProfile.lastName.substring(0, 1)));

				} else if (StringUtils.isEmpty(mProfile.firstName)) {
					holder.initialsText.setText(mProfile.firstName.substring(0, 1));
				} else if (StringUtils.isEmpty(mProfile.lastName)) {
					holder.initialsText.setText(mProfile.lastName.substring(0, 1));
				} else {
					holder.initialsText.setText("");
				}
			}

			// Every profile row gets the same default avatar image.
			holder.avatarImage.setImageResource(R.drawable.avatar_default_city);
			break;

		case TYPE_SECTION:
		case TYPE_ITEM:
			convertView = super.getView(position, convertView, parent);
			break;
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	/**
	 * The profile is stored before the inherited reload runs with the stage and event.
	 */
	public void reload(Stage stage, ConfigEvent configEvent, UserProfile profile) {
		mProfile = profile;
		super.reload(stage, configEvent);
	}
}
