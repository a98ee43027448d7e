/*
 * Shows the training schedule of one team at a time and lets the user make that team their
 * favorite. A loader fetches the team list into `workouts`. The spinner and the list adapter are
 * then rebuilt around the team chosen by `getSelectedTeam`. `selectedPosition` is the index shared
 * by the spinner, the list and the star icon, and it stays -1 until a choice exists. Confirming
 * the star dialog runs `SetFavoriteTeamTask`, which reports the team to a remote service. On
 * success the task saves the profile to shared preferences and re-tints the star.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.jaldedex.common.adapters.WorkoutListAdapter;
import dk.jaldedex.common.data.App;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.feed.RaceDistance;
import app.feed.Event;
import app.feed.EventData;
import app.feed.Report;
import app.feed.ScheduleEntry;
import app.feed.ScheduleLoader;
import app.feed.UserProfile;
import formats.Units;
import helpers.MenuHelper;
import util.HttpClient;
import util.RemoteConfig;

/**
 * Serves as its own loader callback, list click listener and spinner listener, so every path ends
 * up reading `workouts` and `selectedPosition` through `getSelectedTeam`.
 */
public final class MyWorkoutsActivity extends ThemedActivity implements
        androidx.loader.app.LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

  /**
   * Sends the selected team as the user's favorite team to the registration service.
   */
  public final class SetFavoriteTeamTask extends AsyncTask<Boolean, Void, Boolean> {

    /**
     * Runs off the main thread and ignores its argument. Any exception, including the null team
     * returned for an empty list, is caught, so the result falls back to FALSE.
     */
    @Override
    public final Boolean doInBackground(Boolean[] p_verifyInput) {
      Boolean t_result = Boolean.FALSE;
      try {
        Report t_team = MyWorkoutsActivity.this.getSelectedTeam();
        // Record key: hash of id, profile key, form name, team id and the hashed change-value secret
        String t_value = String.format("%s@%s@%s@%d%s",
                String.format("%d", MyWorkoutsActivity.this.userProfile.id),
                MyWorkoutsActivity.this.userProfile.onRegId,
                "Material18", t_team.start, Units.checksum("YOUR_CHANGE_VALUE_SECRET"));
        // The record key is the checksum of the joined string. For id 42, onRegId "abc" and team
        // start 7, the input is "42@abc@Material18@7" followed by the checksum of the secret.
        t_value = Units.checksum(t_value);

        // The URL is a remote-config template with bracketed placeholders. `String.replace` swaps
        // every occurrence of each one and leaves the template unchanged when a placeholder is
        // absent.
        String t_url = RemoteConfig.getString("ONREG_SET_TEAM_URL");

        // Replace base and onregId
        t_url = t_url.replace("[onreg_base]", RemoteConfig.getString("ONREG_BASE"));
        t_url = t_url.replace("[onreg_id]", RemoteConfig.getString("ONREG_ID"));
        t_url = t_url.replace("[recordid]", String.format("%d", MyWorkoutsActivity.this.userProfile.id));
        t_url = t_url.replace("[recordkey]", t_value);
        t_url = t_url.replace("[setvalue]", String.format("%d", t_team.start));

        Log.d("MyWorkoutsActivity", "Set favorite team");
        // The task's result is whatever `HttpClient.getBoolean` yields for the finished URL.
        t_result = HttpClient.getBoolean(new URL(t_url));
      } catch (Exception e) {
        e.printStackTrace();
      }
      return t_result;
    }

    @Override
    public final void onPostExecute(Boolean p_result) {
      // A null result counts as failure, the same as FALSE.
      if (p_result != null && p_result.booleanValue()) {
        Log.d("MyWorkoutsActivity", "Update favorite team success");
        MyWorkoutsActivity.this.showToast(R.string.workout_set_team_success, Toast.LENGTH_LONG);
        // Set team, and save it to profile
        Report t_selectedTeam = MyWorkoutsActivity.this.getSelectedTeam();
        MyWorkoutsActivity.this.userProfile.favoriteTeamId = t_selectedTeam.start;
        MyWorkoutsActivity.this.userProfile.favoriteTeamName = t_selectedTeam.city;
        SharedPreferences t_prefs = App.getPreferences();
        final String BL_PROFILE_KEY = RemoteConfig.getString("BL_PROFILE_KEY");
        SharedPreferences.Editor t_editor;
        if (MyWorkoutsActivity.this.userProfile != null) {
          Log.d("DEBUG", "Save profile: ".concat(BL_PROFILE_KEY));
          // The whole profile is stored as Gson JSON under a key that itself comes from remote
          // config.
          t_editor = t_prefs.edit().putString(BL_PROFILE_KEY, new com.google.gson.Gson().toJson(MyWorkoutsActivity.this.userProfile));
        } else {
          Log.d("DEBUG", "Remove profile: ".concat(BL_PROFILE_KEY));
          t_editor = t_prefs.edit().remove(BL_PROFILE_KEY);
        }
        // `apply` commits the edit to memory at once and writes it to disk in the background.
        t_editor.apply();
        MyWorkoutsActivity.this.updateFavoriteIcon(t_selectedTeam);
      } else {
        Log.d("MyWorkoutsActivity", "Update favorite team failed");
        MyWorkoutsActivity.this.showToast(R.string.workout_set_team_fail, Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * With no position chosen yet, return the profile's favorite team if it is in the list.
   * Else return first team
   */
  public final Report getSelectedTeam() {
    // With no teams loaded this returns null, and callers such as `onOptionsItemSelected` and
    // `updateFavoriteIcon` check for it.
    if (this.workouts.size() == 0) {
      return null;
    }
    Report t_selectedTeam = null;
    // -1 means nothing has been chosen yet, so the favorite is searched for and its index cached.
    // For favoriteTeamId 7 and team starts [3, 7, 9], `selectedPosition` becomes 1.
    if (this.selectedPosition == -1) {
      int t_count = 0;
      while (t_selectedTeam == null && this.userProfile != null && t_count < this.workouts.size()) {
        Report t_team = this.workouts.get(t_count);
        // A negative favoriteTeamId means no favorite, so no team can match.
        if (this.userProfile.favoriteTeamId >= 0 && t_team.start == this.userProfile.favoriteTeamId) {
          t_selectedTeam = t_team;
          this.selectedPosition = t_count;
        }
        t_count++;
      }
      if (t_selectedTeam == null) {
        t_selectedTeam = this.workouts.get(MyWorkoutsActivity.DEFAULT_INDEX);
      }
    } else if (this.selectedPosition < this.workouts.size()) {
      t_selectedTeam = this.workouts.get(this.selectedPosition);
    } else {
      t_selectedTeam = this.workouts.get(MyWorkoutsActivity.DEFAULT_INDEX);
    }
    return t_selectedTeam;
  }

  /**
   * Names of all teams, in list order, for the team spinner.
   */
  public final ArrayList getTeamNames() {
    // Names are added in `workouts` order, so a spinner position is also an index into `workouts`.
    final ArrayList t_teamNameList = new ArrayList<>();
    for (Report t_team : this.workouts) {
      t_teamNameList.add(t_team.city);
    }
    return t_teamNameList;
  }

  /**
   * Creates the loader for the team list.
   */
  @Override
  public androidx.loader.content.Loader onCreateLoader(int p_id, Bundle p_args) {
    // The progress overlay is shown only while there is nothing to display; a refresh relies on
    // the swipe indicator instead.
    if (this.workouts.size() == 0) {
      showProgress(getString(R.string.my_workouts_loading));
    }
    ScheduleLoader t_loader = new ScheduleLoader(this, 1);
    t_loader.getContext().getPackageManager();
    t_loader.host = this;
    return t_loader;
  }

  @Override
  public void onLoadFinished(androidx.loader.content.Loader p_loader, Object p_data) {
    // A null result keeps the previous list. The progress and refresh indicators are still cleared
    // below.
    List t_teamList = (List) p_data;
    if (t_teamList != null) {
      this.workouts = t_teamList;
      if (this.adapter != null) {
        Report t_team = getSelectedTeam();
        this.adapter.reload(t_team);
        updateFavoriteIcon(t_team);
      }
      if (this.teamSpinner != null) {
        // Each load builds a fresh spinner adapter from the new names, replacing the one created
        // in `onCreate`.
        ArrayAdapter t_favoriteTeamAdapter = new ArrayAdapter(this,
                R.layout.my_workouts_spinner_view, this.getTeamNames());
        t_favoriteTeamAdapter.setDropDownViewResource(R.layout.my_workouts_dropdown_view);
        this.teamSpinner.setAdapter(t_favoriteTeamAdapter);
        // `setSelection` fires `onItemSelected` with the same position. That call does nothing
        // because the position equals `selectedPosition`, so the list is not reloaded twice.
        if (this.selectedPosition >= 0) {
          this.teamSpinner.setSelection(this.selectedPosition);
        }
      }
    }
    // The overlay is dismissed after 250 ms whether or not data arrived.
    dismissProgressDelayed(250);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  public void onLoaderReset(androidx.loader.content.Loader p_loader) {
    dismissProgressDelayed(250);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(false);
    }
  }

  /**
   * Sets up the workout list, pull-to-refresh and the team spinner, then starts loading the teams.
   *
   * @param p_savedInstanceState saved state, or null on a fresh start
   */
  @Override
  public void onCreate(final Bundle p_savedInstanceState) {
    super.onCreate(p_savedInstanceState);
    setupLayout(R.layout.my_workouts_view);
    setTitleIfEmpty(R.string.my_workouts_title);
    this.listView = (StickyListHeadersListView) findViewById(R.id.list);
    this.listView.setEmptyView(findViewById(R.id.empty_view));
    this.listView.setOnItemClickListener(this);
    this.listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    // Find favorite team in workouts first
    if (this.userProfile != null && this.userProfile.favoriteTeamId >= 0) {
      for (int t_i = 0; t_i < this.workouts.size(); t_i++) {
        final Report t_team = this.workouts.get(t_i);
        if (t_team.start == this.userProfile.favoriteTeamId) {
          this.selectedPosition = t_i;
        }
      }
    }
    // The adapter starts with no team and gets one through `reload` once the loader delivers.
    this.adapter = new WorkoutListAdapter(this, null);
    this.listView.setAdapter(this.adapter);
    this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setOnRefreshListener(
              new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                  MyWorkoutsActivity t_activity = MyWorkoutsActivity.this;
                  // A pull restarts loader 0 so a fresh fetch replaces the cached result. When
                  // offline, the spinner is stopped by hand, because no load will finish to stop
                  // it.
                  if (t_activity.isNetworkAvailable()) {
                    androidx.loader.app.LoaderManager.getInstance(t_activity).restartLoader(0, null, t_activity);
                  } else {
                    t_activity.showAlert(R.string.app_no_network_alert_title,
                            R.string.app_no_network_alert,
                            "app_no_network_alert");
                    t_activity.swipeRefresh.setRefreshing(false);
                  }
                }
              }
      );
    }
    findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
    this.teamSpinner = (Spinner) findViewById(R.id.my_workouts_spinner);
    // The spinner starts with the names of the current, possibly empty list. `onLoadFinished`
    // replaces its adapter.
    this.teamAdapter = new ArrayAdapter(this, R.layout.my_workouts_spinner_view,
            this.getTeamNames());
    this.teamAdapter.setDropDownViewResource(R.layout.my_workouts_dropdown_view);
    this.teamSpinner.setAdapter(this.teamAdapter);
    this.teamSpinner.setOnItemSelectedListener(this);
    // `initLoader` reuses an existing loader and its data after a configuration change. The
    // offline alert here appears only on a fresh start, not on recreation.
    if (isNetworkAvailable()) {
      androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
    } else {
      if (p_savedInstanceState == null) {
        showAlert(R.string.app_no_network_alert_title,
                R.string.app_no_network_alert,
                "app_no_network_alert");
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The offline check repeats each time the screen returns to the foreground.
    if (!isNetworkAvailable()) {
      showAlert(R.string.app_no_network_alert_title,
              R.string.app_no_network_alert,
              "app_no_network_alert");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu p_menu) {
    final MenuInflater t_inflater = getMenuInflater();
    t_inflater.inflate(R.menu.workouts_menu, p_menu);
    MenuHelper.setupMenu(this, p_menu);
    // The menu item is kept so `updateFavoriteIcon` can recolor it later; until this runs that
    // method returns early.
    this.favoriteMenuItem = p_menu.findItem(R.id.menu_workout_favorite);
    // Teams may have loaded before the menu exists (a quick load, or a cached one after rotation)
    updateFavoriteIcon(getSelectedTeam());
    return super.onCreateOptionsMenu(p_menu);
  }

  @Override
  public void onItemSelected(AdapterView<?> p_parent, View p_view, int p_position, long p_id) {
    // Only the team spinner is handled. Reselecting the current position is ignored, which also
    // covers the programmatic selection made after a load.
    if (p_parent.getId() == R.id.my_workouts_spinner && this.selectedPosition != p_position) {
      this.selectedPosition = p_position;
      if (this.adapter != null) {
        Report t_team = this.getSelectedTeam();
        this.adapter.reload(t_team);
        this.updateFavoriteIcon(t_team);
      }
      // Logs the chosen index with the team name, taken from a freshly built name list.
      BaseActivity.logIndexedEventSecondary("my_workouts_select", this.selectedPosition,
              (String) this.getTeamNames().get(this.selectedPosition));
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> p_parent) {
  }

  /**
   * The user has selected a workout; open it as a single-day event of the selected team.
   *
   * @param p_parent AdapterView a ListView
   * @param p_view   The view within the AdapterView that was clicked (this
   *                 will be a view provided by the adapter)
   * @param p_pos    The position of the view in the adapter
   * @param p_id     The row id of the item that was clicked
   */
  @Override
  public void onItemClick(final AdapterView<?> p_parent, final View p_view,
                          final int p_pos, final long p_id) {
    // A row with no schedule entry shows a generic error instead of opening anything.
    final ScheduleEntry t_schedule = (ScheduleEntry) this.adapter.getItem(p_pos);
    if (t_schedule == null) {
      showAlert(R.string.app_unknown_error_alert_title,
              R.string.app_unknown_error_alert, "app_unknown_error_alert_title");
      return;
    }

    Report t_team = this.getSelectedTeam();
    // Every field is blanked first and then filled from the team and schedule, so fields not set
    // below stay empty.
    Event t_event = new Event();
    t_event.eventId = 0;
    t_event.status = 0;
    t_event.category = "";
    t_event.name = "";
    t_event.subtitle = "";
    t_event.description = "";
    t_event.phone = "";
    t_event.address = "";
    t_event.email = "";
    t_event.imageUrl = "";
    t_event.city = "";
    t_event.ticketLink = "";
    t_event.ticketInfo = "";
    t_event.ageLimit = 0;
    t_event.timing = null;
    // Status is 1 when the team's `end` is positive and 0 otherwise. The existing offset turns
    // team start 12 into event id 999012.
    t_event.status = t_team.end > 0 ? 1 : 0;
    // Workout events get ids offset by 999000 from the team id
    t_event.eventId = t_team.start + 999000;
    t_event.timing = t_schedule;
    t_event.category = t_team.city;
    t_event.primaryTags.add("Training");
    t_event.phone = t_team.phone;
    t_event.ticketInfo = t_team.zip;
    t_event.ticketLink = t_team.country;
    t_event.description = t_schedule.contact;
    t_event.address = t_schedule.location;
    // The email field receives the same value as the address, the schedule's location.
    t_event.email = t_event.address;
    t_event.startDate = t_schedule.getParsedDate();
    // Add location (single day event)
    final RaceDistance t_location = new RaceDistance(0);
    t_location.startTime = t_event.startDate;
    t_event.sessions.add(t_location);
    EventData eventData = new EventData();
    eventData.addEvent(t_event);
    // The event reaches the detail screen through App's static fields; the intent itself carries
    // only the drawer flag.
    App.currentEvents = eventData;
    App.currentEvent = t_event;
    final Intent t_intent = new Intent(this, CalendarDetailActivity2.class);
    t_intent.putExtra("dk.jaldedex.navigation.drawer", false);
    startActivity(t_intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    BaseActivity.logIndexedEvent("workout_event_select", t_event.eventId, t_event.category);
  }

  /**
   * Show warning dialog when favorite team is set from this view
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem p_item) {
    // The favorite item opens a yes/no dialog. Yes starts `SetFavoriteTeamTask` through
    // `SetTeamConfirmListener`, and no only logs through `SetTeamCancelListener`.
    switch (p_item.getItemId()) {
      case R.id.menu_workout_favorite:
        // No team to offer until the team list has loaded
        if (getSelectedTeam() == null) break;
        String t_selectedTeamName = MyWorkoutsActivity.this.getSelectedTeam().city;
        // The dialog text comes from a string resource whose "[TEAM]" marker is replaced by the
        // team name.
        final String t_familyTeam = getString(R.string.workout_set_team_dialog).replace("[TEAM]", t_selectedTeamName);
        final AlertDialog.Builder t_builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dark_Dialog);
        final DialogInterface.OnClickListener t_confirmListener = new SetTeamConfirmListener(this);
        final DialogInterface.OnClickListener t_cancelListener = new SetTeamCancelListener(this);
        t_builder.setMessage(t_familyTeam)
                .setPositiveButton(getString(R.string.app_dialog_yes_button), t_confirmListener)
                .setNegativeButton(getString(R.string.app_dialog_no_button), t_cancelListener);
        t_builder.show();
        break;
    }
    // Every item, the favorite one included, still goes to the superclass.
    return super.onOptionsItemSelected(p_item);
  }

  /**
   * Update star icon, highlight showing favorite team.
   */
  public final void updateFavoriteIcon(Report p_team) {
    // Until the menu is inflated there is nothing to update; `onCreateOptionsMenu` calls this
    // again once the item exists.
    if (this.favoriteMenuItem == null) {
      return;
    }
    // The favorite drawable is used only when the shown team's start equals the profile's
    // favoriteTeamId; a null team or any other team gets the black one.
    if (p_team != null && p_team.start == this.userProfile.favoriteTeamId) {
      this.favoriteMenuItem.setIcon(R.drawable.ic_rating_favorite);
    } else {
      this.favoriteMenuItem.setIcon(R.drawable.ic_rating_favorite_black);
    }
    // Whichever icon was chosen is tinted with icon_color and set again.
    final Drawable t_drawable = this.favoriteMenuItem.getIcon();
    if (t_drawable != null) {
      androidx.core.graphics.drawable.DrawableCompat.setTint(t_drawable, androidx.core.content.ContextCompat.getColor(this, R.color.icon_color));
      this.favoriteMenuItem.setIcon(t_drawable);
    }
  }

  /**
   * The profile is the shared singleton, so the task's changes to it are seen wherever
   * `getInstance` is used.
   */
  public final UserProfile userProfile = UserProfile.getInstance();
  public StickyListHeadersListView listView;
  public MenuItem favoriteMenuItem;
  /**
   * -1 until a team is chosen, then an index into both `workouts` and the spinner.
   */
  public int selectedPosition = -1;
  /**
   * Replaced as a whole by each successful load; never modified in place here.
   */
  public List<Report> workouts = new ArrayList<>();
  public WorkoutListAdapter adapter;
  public SwipeRefreshLayout swipeRefresh; // Okay to have nulls
  public Spinner teamSpinner = null;
  public ArrayAdapter<String> teamAdapter = null;
  /**
   * Index used whenever no valid position or favorite is found.
   */
  public static final int DEFAULT_INDEX = 0;
}
