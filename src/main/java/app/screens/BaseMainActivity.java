/*
 * Runs the app's start screen. On creation it keeps a single active instance, resolves the active
 * event against the loaded settings, and sets up analytics, remote config and messaging. It then
 * builds the feature buttons and banners from the main XML data, starts the countdown, and acts on
 * link or notification data by opening a participant, result or page screen, or by showing a
 * message. Incoming data arrives either as ACTION_VIEW query parameters or as string extras, and
 * it is parked in the id and pending fields before onCreate chooses what to open.
 * createIntentForItem turns an item's section string into a screen or browser intent for buttons,
 * banner dialogs and pending pages alike. launchingPage marks that one of the app's own pages was
 * started, so the next onResume skips its checks once.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.util.Analytics;
import util.RemoteConfig;
import app.feed.AppConfig;
import app.feed.ConfigEvent;
import app.feed.ContentParser;
import app.feed.Item;
import app.feed.Result;
import app.feed.Section;
import app.feed.SimpleProfile;
import util.StringUtils;
import app.widget.FeatureButtonView;

import dk.jaldedex.common.activities.ImageShareActivity;
import dk.jaldedex.common.activities.InfoActivity;
import dk.jaldedex.common.activities.InfoBarActivity;
import dk.jaldedex.common.activities.MapBarActivity;
import dk.jaldedex.common.activities.MapsActivity;
import dk.jaldedex.common.activities.NewsActivity;
import dk.jaldedex.common.activities.PaceActivity;
import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ProgramActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.SocialActivity;
import dk.jaldedex.common.activities.VideoActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class BaseMainActivity extends BaseLocationActivity {
	/**
	 * Set to the running instance in onCreate and cleared when back closes the screen. A non-null
	 * value seen by a newly created instance marks that instance as a duplicate, which relaunches
	 * MainActivity and finishes itself.
	 */
	public static BaseMainActivity activeInstance = null;
	/**
	 * Ids taken from link query parameters or extras through StringUtils.toInt. The value 0 means
	 * absent, and only eventId > 0 makes onCreate open a participant or result screen.
	 */
	public int eventId = 0;
	public int entryId = 0;
	public int onRegId = 0;
	public int profileId = 0;
	/**
	 * True when the favorite value, or the third part of a pid value, parses to a number above
	 * zero.
	 */
	public boolean addFavorite = false;
	/**
	 * Either shown as an alert or passed to the screen that onCreate opens. It is cleared once
	 * used, except when a pending page is opened.
	 */
	public String pendingMessage = null;
	public String pendingMessageTitle = null;

	/**
	 * Section name of a page to open when no eventId was given. onCreate wraps it in an Item
	 * together with the url, extra and title fields.
	 */
	public String pendingPage = null;
	public String pendingUrl = null;
	public String pendingExtra = null;

	/**
	 * Restored for the active event id in onCreate. getTrackingTags reads its role name, so it
	 * must be set before loadSection runs.
	 */
	public SimpleProfile menuRepository;
	public AppConfig appSettings;
	/**
	 * Exists only while the countdown views are present. It is started in onCreate and onRestart,
	 * and cancelled and nulled in onStop.
	 */
	public CountDownTimer refreshTimer = null;
	public TextView counterDaysView;
	public TextView counterHoursView;
	public TextView counterMinutesView;
	public TextView counterSecondsView;
	public TextView counterHeader;

	public View counterContainer;

	/**
	 * Set after starting one of the app's own pages. onResume reads it to skip the offline alert
	 * and permission prompt for that return, then resets it.
	 */
	public boolean launchingPage = false;
	/**
	 * Lets the notification permission be requested at most once per instance, on the first
	 * onResume that finds the network available.
	 */
	public boolean permissionPending = true;

	@Override
	public String getTrackingTags() {
		// Builds the keywords for filterByKeywords. With play services and role name "runner" the
		// result is "google,runner"; without play services it is just "runner".
		return (checkPlayServices(false) ? "google," : "")
				.concat(menuRepository.getRoleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same format is set again in onAttachedToWindow, so the window uses RGBA_8888 both
		// before and after it is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		menuRepository = SimpleProfile.restoreProfile(App.getActiveEventId());

		// Both drawer flags come from resources and must be read before setupDrawer builds the
		// layout returned by the subclass.
		useDrawer = getResources().getBoolean(R.bool.main_activity_drawer);
		hasRightDrawer = getResources().getBoolean(R.bool.has_right_drawer);

		setupDrawer(getContentLayoutId(), R.layout.activity_drawer_simple_profile);
		getSupportActionBar().setHomeButtonEnabled(false);
		// A second instance while one is registered clears the static reference, copies the known
		// values into a fresh launch intent, starts it and finishes at once, skipping all further
		// setup. Because the reference is now null, the next onCreate passes this check.
		if (activeInstance != null) {
			activeInstance = null;

			// This activity is duplicate
			Intent intent = new Intent();
			// The target is resolved by name as the package name plus ".MainActivity", so the
			// concrete subclass must carry that name in the app's root package.
			intent.setComponent(new ComponentName(getPackageName(),
					getPackageName() + ".MainActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Only values stored as strings are copied, because getString returns null for other
			// types. Each key is written only when present.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String data = extras.getString("message");
				if (data != null) {
					intent.putExtra("message", data);
				}
				data = extras.getString("title");
				if (data != null) {
					intent.putExtra("title", data);
				}
				data = extras.getString("page");
				if (data != null) {
					intent.putExtra("page", data);
				}
				data = extras.getString("url");
				if (data != null) {
					intent.putExtra("url", data);
				}
				data = extras.getString("extra");
				if (data != null) {
					intent.putExtra("extra", data);
				}
				data = extras.getString("eventid");
				if (data != null) {
					intent.putExtra("eventid", data);
				}
				data = extras.getString("entryid");
				if (data != null) {
					intent.putExtra("entryid", data);
				}

				data = extras.getString("onregid");
				if (data != null) {
					intent.putExtra("onregid", data);
				}
				data = extras.getString("profileid");
				if (data != null) {
					intent.putExtra("profileid", data);
				}
				data = extras.getString("pid");
				if (data != null) {
					intent.putExtra("pid", data);
				}
				data = extras.getString("favorite");
				if (data != null) {
					intent.putExtra("favorite", data);
				}

				// Dumps every extra to the debug log; it does not affect what is forwarded.
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					Log.d("DEBUG", "Key: " + key + " Value: " + value);
				}
				// Query parameters are copied after the extras, so when a key appears in both, the
				// link's value replaces the extra.
				if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
					Uri linkData = getIntent().getData();

					data = linkData.getQueryParameter("eventid");
					if (data != null) {
						intent.putExtra("eventid", data);
					}
					data = linkData.getQueryParameter("entryid");
					if (data != null) {
						intent.putExtra("entryid", data);
					}
					data = linkData.getQueryParameter("onregid");
					if (data != null) {
						intent.putExtra("onregid", data);
					}
					data = linkData.getQueryParameter("message");
					if (data != null) {
						intent.putExtra("message", data);
					}
					data = linkData.getQueryParameter("title");
					if (data != null) {
						intent.putExtra("title", data);
					}
					data = linkData.getQueryParameter("page");
					if (data != null) {
						intent.putExtra("page", data);
					}
					data = linkData.getQueryParameter("url");
					if (data != null) {
						intent.putExtra("url", data);
					}
					data = linkData.getQueryParameter("extra");
					if (data != null) {
						intent.putExtra("extra", data);
					}
					data = linkData.getQueryParameter("profileid");
					if (data != null) {
						intent.putExtra("profileid", data);
					}
					data = linkData.getQueryParameter("pid");
					if (data != null) {
						intent.putExtra("pid", data);
					}

					data = linkData.getQueryParameter("favorite");
					if (data != null) {
						intent.putExtra("favorite", data);
					}

					Log.d("DEBUG", "URL Query: " + linkData.getQuery());
				}
			}
			startActivity(intent);
			finish();
			return;
		}

		activeInstance = this;

		// Checks the stored active event id against the configured events and resets it to 0 when
		// no match is found, which includes an empty list. Then 0 falls back to mainEvent; for
		// example, stored 12 with events 5 and 7 and mainEvent 5 becomes 5.
		this.appSettings = App.getSettings();
		int accountId = App.getActiveEventId();
		boolean foundAccount = false;
		if (appSettings.events.size() > 0) {
			for (ConfigEvent account : appSettings.events) {
				if (account.id == accountId) {
					foundAccount = true;
					break;
				}
			}
		}
		if (!foundAccount) {
			App.setActiveEventId(0); // Not found
		}

		if (App.getActiveEventId() == 0) {
			accountId = appSettings.mainEvent;
			App.setActiveEventId(accountId);
		}

		// Assigned before any Analytics call below, since those calls go through this instance.
		Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// Fetched values are reused for up to 3600 seconds, so remote changes reach the app at
		// most once an hour.
		FirebaseRemoteConfigSettings fetchConfig = new FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(3600)
				.build();

		remoteConfig.setConfigSettingsAsync(fetchConfig);

		// The app-specific defaults are merged after the common ones, so a key defined in both
		// takes the app value.
		Map<String, Object> defaults = RemoteConfig.loadDefaults(R.xml.remote_config_defaults);
		defaults.putAll(RemoteConfig.loadDefaults(R.xml.remote_config_app));
		remoteConfig.setDefaultsAsync(defaults);

		// Subscribes on every creation; repeating the subscription to the same topic is harmless.
		FirebaseMessaging.getInstance().subscribeToTopic("all");

		RemoteConfig.update();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// calculate screen size
		String sizeName = "UNKNOWN";
		// Masks out the size bits of screenLayout. An undefined size keeps "UNKNOWN", and a long
		// screen appends a suffix such as "NORMAL_LONG"; the name is only logged.
		int layout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (layout) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				sizeName = "LARGE";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				sizeName = "SMALL";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				sizeName = "NORMAL";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				sizeName = "XLARGE";
				break;
		}

		int longLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_YES;
		if (longLayout > 0) {
			sizeName = sizeName + "_LONG";
		}

		// screen size
		String dpSizeString = String.format("%dx%d@%.2f", (int)(metrics.widthPixels/metrics.density), (int)(metrics.heightPixels/metrics.density), metrics.density);
		Log.d("DEBUG", "+-----------------------------------+");
		Log.d("DEBUG", "| VERSION = " + Build.VERSION.SDK_INT);
		Log.d("DEBUG", "| METRICS = " + metrics.toString());
		Log.d("DEBUG", "| SCREENSIZE = " + dpSizeString);
		Log.d("DEBUG", "| SCREENLAYOUT = " + sizeName);
		Log.d("DEBUG", "| LOCALE = " + getResources().getConfiguration().locale);
		String model = Build.MODEL;
		Log.d("DEBUG", "| MODEL = " + model);
		Log.d("DEBUG", "| MANUFACTURER = " + Build.MANUFACTURER);
		Log.d("DEBUG", "+----------------------------------+");

		// setUserProperty takes the value first and the property name second.
		Analytics.setUserProperty(model, "device_make");
		Analytics.setUserProperty(appSettings.version, "app_config");
		Analytics.setUserProperty(String.format("%dx%d@%.2f", (int)(metrics.widthPixels/metrics.density), (int)(metrics.heightPixels/metrics.density), metrics.density), "device_screen");

		// Runs before the counter lookup and reads section 0 through loadSection, which needs
		// menuRepository from above.
		buildFeatureButtons();

		// The countdown is optional per layout. When counter_container exists, the four counter
		// TextViews are expected by id and start at "0" until the timer's first tick.
		counterContainer = findViewByName("counter_container");
		if (counterContainer != null) {
			counterHeader = (TextView) findViewByName("counter_header");
			counterDaysView = (TextView) findViewById(R.id.days_counter);
			counterHoursView = (TextView) findViewById(R.id.hrs_counter);
			counterMinutesView = (TextView) findViewById(R.id.mins_counter);
			counterSecondsView = (TextView) findViewById(R.id.secs_counter);

			counterDaysView.setText("0");
			counterHoursView.setText("0");
			counterMinutesView.setText("0");
			counterSecondsView.setText("0");

			if (counterContainer != null && appSettings != null) {
				refreshTimer = new RaceCountdownTimer(this).start();
			}
		}

		// The dynamic link result is only logged; navigation below relies on the intent's own data
		// and extras.
		Task<PendingDynamicLinkData> pendingDynamicLinkData = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());

		pendingDynamicLinkData.addOnSuccessListener(this, link -> Log.d("DEBUG", "Dynamic link: " + (link != null ? link.getLink() : null)));
		pendingDynamicLinkData.addOnFailureListener(this, e -> Log.w("DEBUG", "getDynamicLink:onFailure", e));

		// Link parameters take priority over extras. An absent parameter gives null, and in the
		// extras branch the ids default to "0".
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri linkData = getIntent().getData();
			eventId = StringUtils.toInt(linkData.getQueryParameter("eventid"));
			entryId = StringUtils.toInt(linkData.getQueryParameter("entryid"));
			onRegId = StringUtils.toInt(linkData.getQueryParameter("onregid"));
			profileId = StringUtils.toInt(linkData.getQueryParameter("profileid"));
			addFavorite = StringUtils.toInt(linkData.getQueryParameter("favorite")) > 0 ? true : false;
			pendingUrl = linkData.getQueryParameter("url");
			pendingExtra = linkData.getQueryParameter("extra");
			pendingPage = linkData.getQueryParameter("page");
			pendingMessageTitle = linkData.getQueryParameter("title");
			pendingMessage = linkData.getQueryParameter("message");

			// Runs last, so a pid such as "42:7" replaces the eventid and onregid read just above.
			applyPidParam(linkData.getQueryParameter("pid"));
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				pendingUrl = extras.getString("url");
				pendingExtra = extras.getString("extra");
				pendingPage = extras.getString("page");
				pendingMessageTitle = extras.getString("title");
				pendingMessage = extras.getString("message");

				eventId = StringUtils.toInt(extras.getString("eventid", "0"));
				entryId = StringUtils.toInt(extras.getString("entryid", "0"));
				onRegId = StringUtils.toInt(extras.getString("onregid", "0"));
				profileId = StringUtils.toInt(extras.getString("profileid", "0"));
				addFavorite = StringUtils.toInt(extras.getString("favorite")) > 0;

				applyPidParam(extras.getString("pid"));
			}
		}

		// Picks one target. If eventId is set, an entry or onreg id opens the participant screen,
		// otherwise the event's results open. Failing that, a pending page is opened, and failing
		// that, a pending message is shown.
		if (eventId > 0) {
			Intent intent;

			if (entryId > 0 || onRegId > 0) {
				intent = new Intent(this, ParticipantActivity.class);

				// The participant screen receives entryId in sex and onRegId in ageClass of a
				// Result, as the fields stand.
				Result result = new Result();
				result.sex = entryId;
				result.ageClass = onRegId;
				intent.putExtra("dk.jaldedex.extra_participant_data", result);
				intent.putExtra("dk.jaldedex.event_id", eventId);

				intent.putExtra("dk.jaldedex.extra_add_favorite", addFavorite);
				intent.putExtra("dk.jaldedex.navigation.drawer", true);

				if (pendingMessage != null) {
					intent.putExtra("dk.jaldedex.message", pendingMessage);

					if (pendingMessageTitle != null) {
						intent.putExtra("dk.jaldedex.message_title", pendingMessageTitle);
					}
				}
			} else {
				intent = new Intent(this, ResultActivity.class);
				intent.putExtra("dk.jaldedex.navigation.drawer", true);
				intent.putExtra("dk.jaldedex.event_id", eventId);

				if (pendingMessage != null) {
					intent.putExtra("dk.jaldedex.message", pendingMessage);

					if (pendingMessageTitle != null) {
						intent.putExtra("dk.jaldedex.message_title", pendingMessageTitle);
					}
				}
			}

			startActivity(intent);
			overridePendingTransition(2130771999, 2130772002);
			// Only eventId, entryId and the message fields are reset after launching. onRegId,
			// profileId and addFavorite keep their values.
			eventId = 0;
			entryId = 0;
			pendingMessage = null;
			pendingMessageTitle = null;
		} else if (pendingPage != null) {
			Intent pageIntent;
			// build page from data
			Item result = new Item();
			result.setSection(pendingPage);
			result.setTitle(pendingMessageTitle);
			result.setUrl(pendingUrl);
			result.setExtra(pendingExtra);

			// createIntentForItem returns null for an unknown section, in which case no page opens
			// and launchingPage stays false.
			pageIntent = createIntentForItem(result);
			// an unknown page opens nothing
			if (pageIntent != null) {
				pageIntent.putExtra("dk.jaldedex.navigation.drawer", true);

				pageIntent.putExtra("android.intent.extra.TITLE", result.getHeading());
				if (pendingMessage != null) {
					pageIntent.putExtra("dk.jaldedex.message", pendingMessage);

					if (pendingMessageTitle != null) {
						pageIntent.putExtra("dk.jaldedex.message_title", pendingMessageTitle);
					}
				}

				startActivity(pageIntent);
				overridePendingTransition(2130771999, 2130772002);
				launchingPage = true;
			}
		} else if (pendingMessage != null) {
			// An empty or missing title falls back to the app name. The message is cleared so it
			// is shown only once.
			showAlertMessage(StringUtils.defaultIfEmpty(pendingMessageTitle, getString(R.string.app_name)), pendingMessage, "pending_message");
			pendingMessage = null;
			pendingMessageTitle = null;
		}

		if (appSettings != null) {
			// compare with own version
			PackageInfo pInfo = null;
			// Stays 999 when the package lookup fails, so the update alert appears only when a
			// real version code is below androidVersion. For example, installed 120 against
			// required 125 shows it.
			int versionCode = 999;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (versionCode < appSettings.androidVersion) {
				showAlert(R.string.app_old_version_title, R.string.app_old_version_message, "app_old_version");
			}
		}
	}

	/**
	 * Reads "eventid:onregid[:favorite]" from a pid parameter.
	 */
	public final void applyPidParam(String pId) {
		// Splits on ":" and keeps earlier values for missing parts. "42:7:1" sets eventId 42,
		// onRegId 7 and addFavorite true; "42:7" leaves addFavorite as it was, and "42" alone
		// changes nothing.
		if (pId != null) {
			String[] eventIds = pId.split(":");
			if ((eventIds.length) >= 2) {
				eventId = StringUtils.toInt(eventIds[0]);
				onRegId = StringUtils.toInt(eventIds[1]);
			}
			if ((eventIds.length) >= 3) {
				addFavorite = StringUtils.toInt(eventIds[2]) > 0 ? true : false;
			}
		}
	}

	/**
	 * Layout id that onCreate passes to setupDrawer as the screen's content.
	 */
	public abstract int getContentLayoutId();

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public final void onBackPressed() {
		// Back first closes an open start drawer, then an open end drawer. Only with both closed,
		// or with no drawer, does it clear activeInstance and finish, so a later launch is not
		// treated as a duplicate.
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START, true);
			} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END, true);
			} else {
				activeInstance = null;
				finish();
			}
		} else {
			activeInstance = null;
			finish();
		}
	}

	public final void showPageDialog(final Item item) {
		// The title replaces the "[Page]" placeholder with the item's title. OK builds the page
		// intent through createIntentForItem and does nothing when that returns null; both buttons
		// log their choice.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.AlertDialogTheme);
		builder.setMessage(getString(R.string.page_dialog_message))
				.setTitle(
						getString(R.string.page_dialog_title).replace(
								"[Page]", item.getTitle()))
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Analytics.logEvent(
										"main_show_page_dialog",
										"main_show_page_dialog_ok",
										getString(R.string.OK));

								Intent intent = createIntentForItem(item);
								if (intent == null) {
									return;
								}
								startActivity(intent);
								overridePendingTransition(
										2130771999,
										2130772002);
								// Marks the launch so the next onResume skips its network and
								// permission checks.
								launchingPage = true;
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog

								Analytics.logEvent(
										"main_show_page_dialog",
										"main_show_page_dialog_cancel",
										getString(R.string.cancel));
							}
						});
		builder.show();
	}

	@Override
	public final void showLinkDialog(final Item item) {
		// The positive button opens the item's url in a browser. The negative button becomes a
		// second link to the item's extra when extra is non-empty, and a plain cancel otherwise.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.AlertDialogTheme);
		builder.setMessage(getString(R.string.link_message))
				.setTitle(getString(R.string.link_title))
				.setPositiveButton(getString(R.string.finish_activity),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								Analytics.logEvent(
										"main_injurymap_dialog",
										"main_injurymap_dialog_app",
										getString(R.string.finish_activity));

								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
									// Logged only after startActivity returns, so a device without
									// a browser shows the toast and logs no browser event.
									logBrowserEvent(StringUtils.sanitize(item.getKey()), item.getTitle());
								} catch (ActivityNotFoundException e) {
									showToastText("You don't have any browser to open web pages",
											Toast.LENGTH_LONG);
								}

							}
						})
				.setNegativeButton(
						getString(StringUtils.isEmpty(item
										.getExtra()) ? R.string.cancel
								: R.string.matrix_login_another_email),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (!StringUtils.isEmpty(item.getExtra())) {
									Analytics.logEvent(
											"main_injurymap_dialog",
											"main_injurymap_dialog_more",
											getString(R.string.matrix_login_another_email));

									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(item
														.getExtra())));
										// The analytics key is the item's global id when present,
										// otherwise the sanitized extra URL.
										logBrowserEvent(StringUtils.sanitize(StringUtils.isEmpty(item.getGlobalId()) ? StringUtils.sanitize(item.getExtra()) : item.getGlobalId()), item.getTitle());
									} catch (ActivityNotFoundException e) {
										showToastText("You don't have any browser to open web pages",
												Toast.LENGTH_LONG);
									}
								}
							}
						});
		builder.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume, including returns from the app's own pages.
		App.selectedMap = null;

		if (!launchingPage) {
			if (!isNetworkAvailable()) {
				showAlert(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_offline_alert");
			} else {
				// Notifications count as wanted when settings are missing or do not disable them.
				// The runtime request happens only on API 33 and above when the permission is not
				// yet granted, but permissionPending is cleared on any version.
				if (permissionPending && (App.getSettings() != null ? !App.getSettings().notificationsDisabled : true)) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
						if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
							shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
							permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
						}
					}
					permissionPending = false;
				}
			}
		}
		// Reset on every resume, so a later return from the background runs the checks again.
		launchingPage = false;
	}

	@Override
	public final void onStop() {
		super.onStop();

		// The timer runs only while the screen is visible; onRestart creates a fresh one.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		// stopped without opening one of our own pages
		if (!launchingPage) {
			// Reached when the screen stops without having opened one of the app's own pages.
			Log.d("DEBUG", "Leaving App");
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Uses the same conditions as onCreate, so a layout without counter views never gets a
		// timer.
		if (counterContainer != null && appSettings != null) {
			refreshTimer = new RaceCountdownTimer(this).start();
		}
	}

	public final void buildFeatureButtons() {
		// build feature buttons
		Section section = loadSection(0);

		// Binds row n of section 0 to the view named "feature_button" plus n+1, looked up by
		// resource name; row 0 binds to feature_button1. Each row runs in its own try so one
		// failing row does not stop the rest.
		for (int pos = 0; pos < section.getRowCount(); pos++) {
			final Item feature = section.getRow(pos);
			try {
				final int position = pos;
				String id = String.format("feature_button%d", pos + 1);
				int button_id = App.getInstance().getResources().getIdentifier(id, "id",
						App.getInstance().getPackageName());

				FeatureButtonView b = new FeatureButtonView(this, button_id);
				// A non-empty thumb is resolved to a drawable by name and tinted, with a tint of 0
				// leaving it untinted. An empty thumb clears the icon.
				if (feature.getThumb().length() > 0) {
					final int buttonIcon = App.getDrawableId(feature.getThumb());
					int tint = ContextCompat.getColor(this,
							R.color.feature_icon_tint);

					View buttonImage = b.findViewById(R.id.feature_button_icon);
					if (buttonImage != null && buttonImage instanceof ImageView) {
						ImageView c = (ImageView) buttonImage;
						c.setImageResource(buttonIcon);
						if (tint != 0) {
							ColorStateList tintTextList = ColorStateList.valueOf(tint);

							ImageViewCompat.setImageTintList(c, tintTextList);
						}
					}
				} else {
					View buttonImage = b.findViewById(R.id.feature_button_icon);
					if (buttonImage != null && buttonImage instanceof ImageView) {
						ImageView c = (ImageView) buttonImage;
						c.setImageDrawable(null);
					}
				}
				String title = feature.getTitle();
				View buttonTitle = b.findViewById(R.id.feature_button_title);
				if (buttonTitle != null && buttonTitle instanceof TextView) {
					((TextView) buttonTitle).setText(title);
				}
				String desc = feature.getDetails();
				View buttonDescription = b
						.findViewById(R.id.feature_button_desc);
				if (buttonDescription != null
						&& buttonDescription instanceof TextView) {
					((TextView) buttonDescription).setText(desc);
				}
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						logItemEvent("main_feature", position, feature);

						// Signup items ask for confirmation first, injurymap items show the link
						// dialog, and every other section opens directly through
						// createIntentForItem.
						if (feature.getSection().equalsIgnoreCase("signup")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									BaseMainActivity.this,
									R.style.AlertDialogTheme);
							builder.setMessage(getString(R.string.signup_dialog_message))
									.setTitle(getString(R.string.signup_dialog_title))
									.setPositiveButton(getString(R.string.OK),
											new SignupOkListener(BaseMainActivity.this, feature))
									.setNegativeButton(getString(R.string.cancel),
											new SignupCancelListener(BaseMainActivity.this));
							builder.show();
						} else if (feature.getSection().equalsIgnoreCase("injurymap")) {
							showLinkDialog(feature);
						} else {
							Intent intent = createIntentForItem(feature);
							if (intent == null) {
								return;
							}
							intent.putExtra("dk.jaldedex.navigation.drawer", true);
							intent.putExtra("android.intent.extra.TITLE", feature.getHeading());
							startActivity(intent);
							overridePendingTransition(2130771999, 2130772002);
							launchingPage = true;
						}

					}
				});

				// An extra of "alert" recolours the icon and title. This relies on getExtra
				// returning a non-null string, otherwise the row's catch swallows the failure.
				if (feature.getExtra().equalsIgnoreCase("alert")) {
					ImageView iv = ((ImageView) b
							.findViewById(R.id.feature_button_icon));
					iv.setColorFilter(getResources().getColor(R.color.feature_alert_icon));
					TextView tv = ((TextView) b
							.findViewById(R.id.feature_button_title));
					tv.setTextColor(getResources().getColor(R.color.feature_alert_title));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Rows 0 and 1 of section 1 set the left and right banner images. A missing view or empty
		// thumb keeps the layout's image.
		section = loadSection(1);
		if (section.getRowCount() > 0) {
			Item banner = section.getRow(0);
			try {
				ImageView c = (ImageView) findViewByName("left_banner_image");

				if (!StringUtils.isEmpty(banner.getThumb()) && c != null) {
					c.setImageResource(App.getDrawableId(banner.getThumb()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (section.getRowCount() > 1) {
			Item banner = section.getRow(1);
			try {
				ImageView c = (ImageView) findViewByName("right_banner_image");

				if (!StringUtils.isEmpty(banner.getThumb()) && c != null) {
					c.setImageResource(App.getDrawableId(banner.getThumb()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null for a section that no screen takes.
	 */
	public Intent createIntentForItem(Item item) {
		// Sections are matched ignoring case. shop, banner, browser, safari and signup become
		// ACTION_VIEW intents on the item's url and log the browser event here, before anything is
		// started. Any exception while building is rethrown as a RuntimeException naming the
		// section.
		Intent nextActivity = null;
		try {
			if (item.getSection().equalsIgnoreCase("results")) {
				nextActivity = new Intent(this, ResultActivity.class);
			} else if (item.getSection().equalsIgnoreCase("event_bar")) {
				nextActivity = new Intent(this, EventListActivity2.class);
			} else if (item.getSection().equalsIgnoreCase("event_list")) {
				nextActivity = new Intent(this, EventsPagerActivity.class);
			} else if (item.getSection().equalsIgnoreCase("my_results")) {
				nextActivity = new Intent(this, ResultsListActivity.class);
			} else if (item.getSection().equalsIgnoreCase("my_registrations")) {
				nextActivity = new Intent(this, ResultsListActivity.class);
			} else if (item.getSection().equalsIgnoreCase("my_offers")) {
				nextActivity = new Intent(this, OffersActivity.class);
			} else if (item.getSection().equalsIgnoreCase("workouts")) {
				nextActivity = new Intent(this, MyWorkoutsActivity.class);
			} else if (item.getSection().equalsIgnoreCase("training")) {
				nextActivity = new Intent(this, ProgramActivity.class);
				// The XML file name travels as both key and value; training also sets a screen
				// name, and schedule does not.
				nextActivity.putExtra("program_data.xml", "training_data.xml");
				nextActivity.putExtra("screen_name", "Training");
			} else if (item.getSection().equalsIgnoreCase("schedule")) {
				nextActivity = new Intent(this, ProgramActivity.class);
				nextActivity.putExtra("program_data.xml", "program_data.xml");
			} else if (item.getSection().equalsIgnoreCase("calendar")) {
				nextActivity = new Intent(this, ProgramActivity2.class);
				nextActivity.putExtra("program_data.xml", "program_data.xml");
			} else if (item.getSection().equalsIgnoreCase("news")) {
				nextActivity = new Intent(this, NewsActivity.class);
			} else if (item.getSection().equalsIgnoreCase("info")) {
				nextActivity = new Intent(this, InfoActivity.class);
				nextActivity.putExtra("info_data.xml", "info_data.xml");
			} else if (item.getSection().equalsIgnoreCase("info_bar")) {
				nextActivity = new Intent(this, InfoBarActivity.class);
				nextActivity.putExtra("info_data.xml", "info_data.xml");
			} else if (item.getSection().equalsIgnoreCase("map")) {
				nextActivity = new Intent(this, MapsActivity.class);
				// A map id is passed only when extra is non-empty; the route section is always
				// enabled.
				if (!StringUtils.isEmpty(item.getExtra())) {
					nextActivity.putExtra(
							"dk.jaldedex.extra_map_id", item.getExtra());
				}
				nextActivity.putExtra("enable_route_section", true);
			} else if (item.getSection().equalsIgnoreCase("map_select")) {
				nextActivity = new Intent(this, MapBarActivity.class);
			} else if (item.getSection().equalsIgnoreCase("media")) {
				nextActivity = new Intent(this, VideoActivity.class);
			} else if (item.getSection().equalsIgnoreCase("photo")) {
				nextActivity = new Intent(getApplicationContext(), SocialActivityScreen.class);
				nextActivity.putExtra("social_data.xml", "photo_data.xml");
			} else if (item.getSection().equalsIgnoreCase("pace")) {
				nextActivity = new Intent(this, PaceActivity.class);
			} else if (item.getSection().equalsIgnoreCase("share")) {
				nextActivity = new Intent(this, ImageShareActivity.class);
				nextActivity.putExtra("dk.jaldedex.extra_share_type", 0);
			} else if (item.getSection().equalsIgnoreCase("social")) {
				nextActivity = new Intent(this, SocialActivity.class);
			} else if (item.getSection().equalsIgnoreCase("shop")) {
				nextActivity = new Intent(Intent.ACTION_VIEW,
						Uri.parse(item.getUrl()));
				logBrowserEvent(item.getKey(), item.getTitle());
			} else if (item.getSection().equalsIgnoreCase("banner")) {
				nextActivity = new Intent(Intent.ACTION_VIEW,
						Uri.parse(item.getUrl()));
				logBrowserEvent(item.getKey(), item.getTitle());
			} else if (item.getSection().equalsIgnoreCase("browser")
					|| item.getSection().equalsIgnoreCase("safari")) {
				nextActivity = new Intent(Intent.ACTION_VIEW,
						Uri.parse(item.getUrl()));
				logBrowserEvent(item.getKey(), item.getTitle());
			} else if (item.getSection().equalsIgnoreCase("signup")) {
				// the registration page
				nextActivity = new Intent(Intent.ACTION_VIEW,
						Uri.parse(item.getUrl()));
				logBrowserEvent(item.getKey(), item.getTitle());
			} else if (item.getSection().equalsIgnoreCase("webview")) {
				nextActivity = new Intent(this, WebViewActivity.class);
				nextActivity.putExtra("dk.jaldedex.title", item.getHeading());
				nextActivity.putExtra("dk.jaldedex.config", item.getCode());

				nextActivity.putExtra("dk.jaldedex.url_string",
						item.getUrl());
				nextActivity.putExtra("dk.jaldedex.page_id", item.getKey());
			}
		} catch (Exception e) {
			throw new RuntimeException("No Intent found for type: "
					+ item.getSection(), e);
		}
		return nextActivity;
	}

	/**
	 * Section 0 contains the feature buttons, section 1 the left and right banner.
	 */
	public Section loadSection(int id) {
		// Parses main_data.xml again on every call, preferring the file from AppConfig.openFile
		// and falling back to the bundled raw copy. Any failure prints the exception and returns
		// an empty Section, so callers see zero rows.
		Section section = new Section();
		try {
			ContentParser cp;
			// Obtain a reference to the SAX parser
			SAXParserFactory f = SAXParserFactory.newInstance();
			SAXParser p = f.newSAXParser();
			// Obtain a reference to the XML Reader
			XMLReader x = p.getXMLReader();
			// Do not resolve external entities
			x.setFeature("http://xml.org/sax/features/external-general-entities", false);
			x.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Tell the XML Reader to be handled by the ContentParser
			cp = new ContentParser();
			x.setContentHandler(cp);
			// Start the SAX parsing process
			BufferedInputStream file = AppConfig.openFile(this, "main_data.xml");
			if (file != null) {
				x.parse(new InputSource(file));
			} else {
				x.parse(new InputSource(getResources().openRawResource(
						R.raw.main_data)));
			}

			// The parse result is read from the static ContentParser.content right after parsing.
			// It is filtered by the language code and getTrackingTags, then the session with the
			// given id is taken from the first stage.
			section = ContentParser.content.filterByKeywords(getString(R.string.title_lang_code), getTrackingTags()).getFirstStage().getSession(id);
		} catch (Exception e) {
			System.out.println(e);
		}
		return section;
	}

	public void onLeftBannerClick(View view) {
		// Reloads section 1 on every click instead of reusing what buildFeatureButtons loaded.
		Section section = loadSection(1);
		Item banner = section.getRow(0);
		logItemEvent("main_banner", 0, banner);
		showPageDialog(banner);
	}

	public void onRightBannerClick(View view) {
		Section section = loadSection(1);
		Item banner = section.getRow(1);
		logItemEvent("main_banner", 1, banner);
		showPageDialog(banner);
	}

	public void onBannerClick(View view) {
		// The view's tag holds the banner row index, and a non-numeric tag falls back to row 0. An
		// index at or past the row count does nothing; for example, tag "2" with two banners opens
		// no dialog.
		int pos = 0;
		try {
			pos = Integer.parseInt(view.getTag().toString());
		} catch (NumberFormatException nfe) {
			// no pos
		}
		if (pos < loadSection(1).getRowCount()) {
			Item banner = loadSection(1).getRow(pos);
			logItemEvent("main_banner", pos, banner);
			showPageDialog(banner);
		}
	}

	/**
	 * Registered as a field initializer so the launcher exists before the activity starts, which
	 * registration requires. The grant result is only logged.
	 */
	public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> Log.d("DEBUG", "POST_NOTIFICATIONS granted: " + granted));
}
