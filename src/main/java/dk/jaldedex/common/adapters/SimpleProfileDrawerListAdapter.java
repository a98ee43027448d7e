/*
 * Extends the drawer list so that a profile row sits at position 1, right after the header at
 * position 0, and leaves every later position to DrawerListAdapter. The header is styled here and
 * then passed to the base getView. The profile row is built here alone and shows either a login
 * prompt or the user's name, depending on the profile's role. reload stores the new profile before
 * it hands the stage and config event to the base reload.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.App;

import app.feed.ConfigEvent;
import app.feed.Stage;
import app.feed.SimpleProfile;

public class SimpleProfileDrawerListAdapter extends DrawerListAdapter
{
	/**
	 * The view-type value for the profile row; getViewTypeCount adds one to the base count to make
	 * room for it.
	 */
	protected static final int TYPE_DRAWER_PROFILE = 3;
	private SimpleProfile mProfileData;

	public SimpleProfileDrawerListAdapter(Context context, Stage stage, SimpleProfile profileData)
	{
		super(context, stage);

		mProfileData = profileData;
	}

	@Override
	public int getCount()
	{
		// One extra row for the profile.
		return super.getCount() + 1; // Add 1 for profile
	}

	@Override
	public long getItemId(int position)
	{
		// Shifts ids down by two, so position 2 gets id 0, the profile row gets -1 and the header
		// gets -2.
		return position - 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Positions 0 and 1 are fixed here, and any other position is passed to the base class
		// unchanged.
		if(position == 0)
		{
			return TYPE_HEADER;
		}
		else if(position == 1)
		{
			return TYPE_DRAWER_PROFILE;
		}
		else
		{
			return super.getItemViewType(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		int viewType = getItemViewType(position);

		switch(viewType)
		{
			case TYPE_HEADER:
				DrawerHolder drawerViewHolder;

				// A holder is made only when a view is first inflated and is kept as the view's
				// tag, so recycled header views skip the lookups.
				if(view == null)
				{
					drawerViewHolder = new DrawerHolder();
					view = mInflater.inflate(R.layout.navigationdrawer_header, parent, false);
					drawerViewHolder.iconImage = (ImageView)view.findViewById(R.id.image_drawer_header);


					view.setTag(drawerViewHolder);

				}
				else
				{
					drawerViewHolder = (DrawerHolder)view.getTag();
				}

				// With a config event present, the icon comes from its address through
				// App.getDrawableId, and any exception hides the icon. With no event, a fixed
				// drawable is shown instead.
				if(mConfigEvent != null)
				{
					try
					{
						drawerViewHolder.iconImage.setVisibility(View.VISIBLE);
						int iconId = App.getDrawableId(mConfigEvent.address);
						drawerViewHolder.iconImage.setImageResource(iconId);
					}
					catch(Exception e)
					{
						drawerViewHolder.iconImage.setVisibility(View.GONE);
					}
				}
				else
				{
					drawerViewHolder.iconImage.setImageResource(R.drawable.ic_menu_bug);
				}

				// The base getView receives the view already inflated here and returns the final
				// header row.
				view = super.getView(position, view, parent);
				break;

			case TYPE_DRAWER_PROFILE:
				ProfileViewHolder profileViewHolder;

				if(view == null)
				{
					profileViewHolder = new ProfileViewHolder();
					view = mInflater.inflate(R.layout.navigationdrawer_session, parent, false);
					profileViewHolder.iconView = (ImageView)view.findViewById(R.id.image_drawer_icon);
					profileViewHolder.titleView = (TextView)view.findViewById(R.id.text_drawer_title);
					profileViewHolder.subtitleView = (TextView)view.findViewById(R.id.text_drawer_subtitle);
					profileViewHolder.detailView = (TextView)view.findViewById(R.id.text_drawer_details);
					view.setTag(profileViewHolder);

				}
				else
				{
					profileViewHolder = (ProfileViewHolder)view.getTag();
				}

				// Role 2 counts as logged in and shows the name, with [NAME] in the profile_x
				// string replaced by it. Any other role shows the login prompt and icon.
				if(mProfileData.role != 2)
				{
					profileViewHolder.titleView.setText(R.string.login);
					profileViewHolder.subtitleView.setText(R.string.please_login_to_access_profile);
					profileViewHolder.detailView.setText(R.string.click_to_login);

					profileViewHolder.iconView.setImageResource(R.drawable.ic_action_login);
				}
				else
				{
					profileViewHolder.titleView.setText(mProfileData.name);
					profileViewHolder.subtitleView.setText(App.getResourceString(R.string.profile_x).replace("[NAME]", mProfileData.name));
					profileViewHolder.detailView.setText(R.string.click_to_view_profile);

					profileViewHolder.iconView.setImageResource(R.drawable.ic_action_profile);
				}

				break;

			case TYPE_SECTION:
			case TYPE_ITEM:
				// Handled by the base adapter
				view = super.getView(position, view, parent);
				break;
		}

		return view;
	}

	/**
	 * The profile is assigned first, so it is already in place when the base reload runs.
	 */
	public void reload(Stage stage, ConfigEvent configEvent, SimpleProfile profileData)
	{
		mProfileData = profileData;

		super.reload(stage, configEvent);
	}

	public int getViewTypeCount()
	{
		// Adds the single extra profile row type.
		return super.getViewTypeCount() + 1;
	}

	/**
	 * Cached as the tag of profile rows so the four views are looked up only once per inflated
	 * view.
	 */
	public final class ProfileViewHolder
	{
		public ImageView iconView;
		public TextView subtitleView;
		public TextView titleView;
		public TextView detailView;
	}
}
