/*
 * Wraps each screen's layout either in a navigation drawer or in a plain layout with an up button,
 * builds the drawer menu from XML, and turns a tapped menu entry into navigation. onCreate must
 * run first, because it sets useDrawer from the launching intent and creates the handler that
 * setupLayout, setupDrawer and the click listener depend on. setupDrawer calls loadMenu and feeds
 * the resulting first stage to the list adapter. DrawerItemClickListener logs the picked Item and
 * hands it to navigateTo, which maps the item's type to a screen intent, an external launch, a
 * dialog or nothing. openFromDrawer marks each screen intent with the same drawer flag, so the
 * next screen also shows the drawer.
 */
package dk.jaldedex.common.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Item;
import app.feed.Stage;
import helpers.MenuHelper;
import app.screens.BaseActivity;
import app.screens.EventListActivity2;
import app.screens.EventSelectActivity;
import app.screens.EventsPagerActivity;
import app.screens.MyWorkoutsActivity;
import app.screens.OffersActivity;
import app.screens.PostListActivity;
import app.screens.ProgramActivity2;
import app.screens.ResultsListActivity;
import app.screens.SocialActivityScreen;
import util.StringUtils;

import dk.jaldedex.chm.MainActivity;
import dk.jaldedex.chm.R;
import dk.jaldedex.common.adapters.DrawerListAdapter;
import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DrawerActivity extends BaseActivity {
	/**
	 * Root stage of the parsed menu, set only by setupDrawer; it is null when loadMenu failed.
	 */
	public Stage menuItems;

	public DrawerLayout drawerLayout;
	public ListView drawerList;
	public FrameLayout contentFrame;

	public DrawerListAdapter drawerAdapter;

	/**
	 * Set in onCreate; setupLayout and setupDrawer read it to choose between the drawer layout and
	 * the plain one.
	 */
	public boolean useDrawer;

	@Override
	public void setupLayout(int layoutResID) {
		// Both branches inflate the screen's own layout into frame_content of a wrapper layout.
		// Only the plain branch turns on the home button, since in the drawer branch the toggle
		// drives the toolbar button.
		if (useDrawer) {
			setupDrawer(layoutResID, R.layout.drawer_main_activity);
		} else {
			super.setupLayout(R.layout.base_main_activity);
			contentFrame = findViewById(R.id.frame_content);
			getLayoutInflater().inflate(layoutResID, contentFrame, true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	public void setupDrawer(int layoutResID, int navigationLayoutId) {
		// Repeats the plain branch of setupLayout so a direct caller still gets a working screen
		// when useDrawer is false; navigationLayoutId is ignored then.
		if (!useDrawer) {
			super.setupLayout(R.layout.base_main_activity);
			contentFrame = findViewById(R.id.frame_content);
			getLayoutInflater().inflate(layoutResID, contentFrame, true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			return;
		}

		// Views are looked up only after super.setupLayout has set the content view. The
		// navigation layout therefore has to contain frame_content, drawer_layout and drawer_list.
		super.setupLayout(navigationLayoutId);
		contentFrame = findViewById(R.id.frame_content);
		getLayoutInflater().inflate(layoutResID, contentFrame, true);

		drawerLayout = findViewById(R.id.drawer_layout);

		toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(toggle);

		// sync the toggle's indicator with the current drawer state
		toggle.syncState();

		// If loadMenu returns null, the adapter is built with a null stage.
		menuItems = loadMenu();
		drawerList = findViewById(R.id.drawer_list);

		drawerAdapter = new DrawerListAdapter(this, menuItems, App.getInstance());

		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());

	}

	/**
	 * Builds the comma-terminated tag string passed to the menu filter: "google," when
	 * checkPlayServices(false) passes, and an empty string otherwise.
	 */
	public String getTrackingTags() {
		StringBuilder tags = new StringBuilder();
		if (checkPlayServices(false)) {
			tags.append("google,");
		}
		return tags.toString();
	}

	/**
	 * Tries menu_data.xml through AppConfig.openFile first and falls back to the bundled raw
	 * app_config resource when opening or parsing that file throws anything. The parsed content is
	 * then filtered by the list id string and the tracking tags, and its first stage is returned.
	 * A failure in parser setup, in the fallback parse or in filtering is printed and yields null.
	 */
	public final Stage loadMenu() {
		try {
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();

			// The parsed data is read back from the static ContentParser.content, so this handler
			// instance is not kept.
			xmlR.setContentHandler(new ContentParser());

			try {
				BufferedInputStream in = AppConfig.openFile(this, "menu_data.xml");
				InputSource is = new InputSource(in);
				xmlR.parse(is);
			} catch (Exception e) {
				InputStream in = getResources().openRawResource(R.raw.app_config);
				InputSource is = new InputSource(in);
				xmlR.parse(is);
			}

			return ContentParser.content.filterByKeywords(this.getString(R.string.m2m_list_id), getTrackingTags()).getFirstStage();
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Replaces the current content with the plain base layout and puts a SettingsFragment into
	 * frame_content, with the up button shown.
	 */
	public final void showSettings() {
		super.setupLayout(R.layout.base_main_activity);
		getFragmentManager().beginTransaction().replace(R.id.frame_content, new SettingsActivity.SettingsFragment(0)).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * The positive button opens item.url. The negative button opens item.extra when it is
	 * non-empty and otherwise only closes the dialog; its label switches between two string
	 * resources on the same emptiness test. Both launches catch a missing browser and show a toast
	 * instead.
	 */
	public void showLinkDialog(final Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

		builder.setMessage(getString(R.string.link_message))
				.setTitle(getString(R.string.link_title))
				.setPositiveButton(getString(R.string.finish_activity), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
							logBrowserEvent(item.getKey(), item.title);
						} catch (ActivityNotFoundException e) {
							showToastText("You don't have any browser to open web pages", Toast.LENGTH_LONG);
						}
					}
				})
				.setNegativeButton(getString(StringUtils.isEmpty(item.extra) ? R.string.cancel : R.string.matrix_login_another_email), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (!StringUtils.isEmpty(item.extra)) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.extra)));
								// When the item has no globalId, the event key falls back to a
								// sanitized form of the extra URL.
								logBrowserEvent(StringUtils.isEmpty(item.globalId) ? StringUtils.sanitize(item.extra) : item.globalId, item.title);
							} catch (ActivityNotFoundException e) {
								showToastText("You don't have any browser to open web pages", Toast.LENGTH_LONG);
							}
						}
					}
				});

		builder.show();
	}

	/**
	 * Schedules a drawer close without animation 500 ms after the click. The close happens only if
	 * drawerClosePending is still true by then, so navigateTo can keep the drawer open by clearing
	 * the flag.
	 */
	public final class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (drawerClosePending) {
						drawerLayout.closeDrawer(Gravity.LEFT, false);
					}
				}
			}, 500);

			drawerList.setItemChecked(position, true);

			// Set before navigateTo runs, so that navigateTo is able to clear it.
			drawerClosePending = true;

			ListAdapter adapter = drawerList.getAdapter();

			// When the adapter returns null, the click only checks the row and schedules the
			// close.
			Item item = (Item) adapter.getItem(position);
			if (item != null) {
				logItemEvent("menu_item", position, item);
				navigateTo(item);
			}
		}
	}

	/**
	 * Matches item.type case-insensitively down a fixed chain. Types that build an intent fall
	 * through to openFromDrawer. browser, safari, injurymap, mail, app_share and settings handle
	 * themselves and return, and an unknown type returns doing nothing. title starts as
	 * item.getHeading(), and only webview replaces it with item.title.
	 */
	public final void navigateTo(Item item) {
		Intent myIntent = null;
		String title = item.getHeading();

		boolean isAnimationReversed = false;

		if (item.type.equalsIgnoreCase("main") || item.type.equalsIgnoreCase("home")) {
			myIntent = new Intent();
			// Main is addressed by the package name plus ".MainActivity". REORDER_TO_FRONT brings
			// an existing instance forward instead of stacking a new one.
			myIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivity"));
			myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else if (item.type.equalsIgnoreCase("results")) {
			App.selectedMap = null;
			myIntent = new Intent(getApplicationContext(), ResultActivity.class);
		} else if (item.type.equalsIgnoreCase("event_bar")) {
			myIntent = new Intent(getApplicationContext(), EventListActivity2.class);
		} else if (item.type.equalsIgnoreCase("event_list")) {
			myIntent = new Intent(getApplicationContext(), EventsPagerActivity.class);
		} else if (item.type.equalsIgnoreCase("event_select")) {
			myIntent = new Intent(getApplicationContext(), EventSelectActivity.class);
			// Only event_select gets the reversed enter animation in openFromDrawer.
			isAnimationReversed = true;
		} else if (item.type.equalsIgnoreCase("my_results")) {
			myIntent = new Intent(getApplicationContext(), ResultsListActivity.class);
		} else if (item.type.equalsIgnoreCase("my_registrations")) {
			myIntent = new Intent(getApplicationContext(), ResultsListActivity.class);
		} else if (item.type.equalsIgnoreCase("my_offers")) {
			myIntent = new Intent(getApplicationContext(), OffersActivity.class);
		} else if (item.type.equalsIgnoreCase("workouts")) {
			myIntent = new Intent(getApplicationContext(), MyWorkoutsActivity.class);
		} else if (item.type.equalsIgnoreCase("training")) {
			myIntent = new Intent(getApplicationContext(), ProgramActivity.class);
			// The extra keyed "program_data.xml" carries a data file name: training_data.xml here,
			// and program_data.xml for schedule and calendar.
			myIntent.putExtra("program_data.xml", "training_data.xml");
			myIntent.putExtra("screen_name", "Training");
		} else if (item.type.equalsIgnoreCase("schedule")) {
			myIntent = new Intent(getApplicationContext(), ProgramActivity.class);
			myIntent.putExtra("program_data.xml", "program_data.xml");
		} else if (item.type.equalsIgnoreCase("calendar")) {
			myIntent = new Intent(getApplicationContext(), ProgramActivity2.class);
			myIntent.putExtra("program_data.xml", "program_data.xml");
		} else if (item.type.equalsIgnoreCase("post")) {
			myIntent = new Intent(getApplicationContext(), PostListActivity.class);
			myIntent.putExtra("post_data.xml", "post_data.xml");
		} else if (item.type.equalsIgnoreCase("info")) {
			myIntent = new Intent(getApplicationContext(), InfoActivity.class);
			// item.extra must not be null here. An empty extra selects the default info_data.xml
			// name, and anything else is passed through as the file name.
			if (item.extra.length() <= 0) {
				myIntent.putExtra("info_data.xml", "info_data.xml");
			} else {
				myIntent.putExtra("info_data.xml", item.extra);
			}
		} else if (item.type.equalsIgnoreCase("info_bar")) {
			myIntent = new Intent(getApplicationContext(), InfoBarActivity.class);
			if (item.extra.length() <= 0) {
				myIntent.putExtra("info_data.xml", "info_data.xml");
			} else {
				myIntent.putExtra("info_data.xml", item.extra);
			}
		} else if (item.type.equalsIgnoreCase("news")) {
			myIntent = new Intent(getApplicationContext(), NewsActivity.class);
		} else if (item.type.equalsIgnoreCase("share")) {
			myIntent = new Intent(getApplicationContext(), ImageShareActivity.class);
			myIntent.putExtra("dk.jaldedex.extra_share_type", 0);
		} else if (item.type.equalsIgnoreCase("social")) {
			myIntent = new Intent(getApplicationContext(), SocialActivity.class);
		} else if (item.type.equalsIgnoreCase("pace")) {
			myIntent = new Intent(getApplicationContext(), PaceActivity.class);
		} else if (item.type.equalsIgnoreCase("map")) {
			myIntent = new Intent(getApplicationContext(),  MapsActivity.class);
			// The map id extra is added only for a non-empty extra; otherwise the map screen gets
			// no id.
			if (!StringUtils.isEmpty(item.extra)) {
				myIntent.putExtra("dk.jaldedex.extra_map_id", item.extra);
			}
			App.selectedMap = null;
		} else if (item.type.equalsIgnoreCase("map_select")) {
			myIntent = new Intent(getApplicationContext(), MapBarActivity.class);
		} else if (item.type.equalsIgnoreCase("offline_map")) {
			myIntent = new Intent(getApplicationContext(), MapsActivity.class);
			myIntent.putExtra("enable_offline_map", true);
		} else if (item.type.equalsIgnoreCase("photo")) {
			myIntent = new Intent(getApplicationContext(), SocialActivityScreen.class);
			myIntent.putExtra("social_data.xml", "photo_data.xml");
		} else if (item.type.equalsIgnoreCase("media")) {
			myIntent = new Intent(getApplicationContext(), VideoActivity.class);
		} else if (item.type.equalsIgnoreCase("browser") || item.type.equalsIgnoreCase("safari")) {
			try {
				// Launched directly with ACTION_VIEW and without the drawer flag, so this screen
				// is not finished.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
				logBrowserEvent(item.getKey(), item.getHeading());
			} catch (ActivityNotFoundException e) {
				showToastText("You don't have any browser to open web pages", Toast.LENGTH_LONG);
			}
			return;
		} else if (item.type.equalsIgnoreCase("webview")) {
			myIntent = new Intent(getApplicationContext(), WebViewActivity.class);
			myIntent.putExtra("dk.jaldedex.title", item.title);
			myIntent.putExtra("dk.jaldedex.url_string", item.url);
			myIntent.putExtra("dk.jaldedex.config", item.code);
			myIntent.putExtra("dk.jaldedex.page_id", item.getKey());
			title = item.title;
		} else if (item.type.equalsIgnoreCase("injurymap")) {
			// Clearing the flag cancels the delayed drawer close that the click listener already
			// posted, so the drawer stays open behind the dialog.
			drawerClosePending = false;
			showLinkDialog(item);
			return;
		} else if (item.type.equalsIgnoreCase("mail")) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			// item.user is split on commas into the recipient array, for example "a,b" gives two
			// recipients; spaces around the commas are kept.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, item.user.split(","));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, item.extra);

			// Stays 0 when the package info lookup throws.
			int versionCode = 0;
			try {
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				// the version stays 0 when the package info is unavailable
			}

			// The body begins with two blank lines, leaving room to type above a block giving the
			// device model, the SDK level and the app version. The HTML extra repeats the same
			// block using br tags.
			emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n------------------------------\nDevice: %s\nAPI: %d\nVersion: %d\n------------------------------\n\n", android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, versionCode));
			emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, String.format("<br><br>------------------------------<br>Device: %s<br>API: %d<br>Version: %d<br>------------------------------<br><br>", android.os.Build.MODEL, android.os.Build.VERSION.SDK_INT, versionCode));
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
				showToastText("There are no email clients installed.", Toast.LENGTH_SHORT);
			}
			return;
		} else if (item.type.equalsIgnoreCase("app_share")) {
			// details must not be null; an empty string ends the method with nothing shared.
			if (item.details.length() <= 0) {
				return;
			}

			String body = item.details;
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			if (item.url != null) {
				// When a URL is present, it is appended on a new line after the details.
				body = MenuHelper.concat(body, "\r\n", item.url);
			}

			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, App.getResourceString(R.string.share_email_title));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

			myIntent = Intent.createChooser(intent, "Share to");
			startActivity(myIntent);
			return;
		} else if (item.type.equalsIgnoreCase("settings")) {
			// Settings is started plainly: no drawer flag is set and this screen is not finished.
			myIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(myIntent);
			return;
		} else {
			return;
		}

		openFromDrawer(myIntent, title, isAnimationReversed);
	}

	/**
	 * Tags the intent so the next screen's onCreate turns the drawer on, passes the title as
	 * EXTRA_TITLE, and picks the enter animation from isAnimationReversed. Every screen except
	 * MainActivity then finishes itself, so drawer hops don't pile screens on the back stack while
	 * the main screen stays underneath.
	 */
	public final void openFromDrawer(Intent myIntent, String title, boolean isAnimationReversed) {
		myIntent.putExtra("dk.jaldedex.navigation.drawer", true);
		myIntent.putExtra(Intent.EXTRA_TITLE, title);
		startActivity(myIntent);
		overridePendingTransition(isAnimationReversed ? R.anim.activity_anim_out_reverse : R.anim.activity_anim_in, R.anim.activity_anim_statics_drawer_out);
		if (!(this instanceof MainActivity)) {
			finish();
		}
	}

	/**
	 * Set on each menu click and cleared by navigateTo for injurymap; the delayed close task reads
	 * it.
	 */
	public boolean drawerClosePending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A drawer flag in the launching intent takes priority; the main_activity_drawer resource
		// is the default for screens started without one.
		useDrawer = getIntent().getBooleanExtra("dk.jaldedex.navigation.drawer", getResources().getBoolean(R.bool.main_activity_drawer));
		handler = new Handler();
	}

	/**
	 * Created in onCreate, so it posts to the main thread; it carries the delayed drawer close.
	 */
	public Handler handler;

	/**
	 * The drawer's toggle, set by setupDrawer when the drawer is used.
	 */
	public ActionBarDrawerToggle toggle;

	/**
	 * Returns null when setupDrawer did not build the drawer.
	 */
	public ActionBarDrawerToggle getDrawer() {
		return toggle;
	}
}
