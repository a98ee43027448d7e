/*
 * Shows race results for the current event as a Google map and a sticky-header list, with one
 * spinner to pick a distance segment and another to pick a participant. onCreate reads the event
 * from App.currentEvent and optional tracker and participant extras from the intent, builds both
 * spinners, and asks Play services for the map; onMapReady draws the map and starts loader 0,
 * whose result arrives in onLoadFinished. That callback swaps in the new RaceTracker, refreshes
 * the list and the participant spinner, moves the markers through reloadData and arms a
 * CountDownTimer. The timer's ticks call reloadData, and when it finishes checkAndLoad restarts
 * the loader, which closes the refresh loop. Spinner choices, the km button and the loop all share
 * routeHelper, currentGroup, currentTeam, selectedParticipant and the marker arrays, and none of
 * the drawing can happen until map is set.
 */
package app.screens;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import dk.jaldedex.common.activities.DrawerActivity;
import dk.jaldedex.common.adapters.TrackerListAdapterUL;
import dk.jaldedex.common.data.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.feed.RaceDistance;
import app.feed.Event;
import app.feed.MapAnnotation;
import app.feed.MapPoint;
import app.feed.Settings;
import app.feed.RaceTracker;
import app.feed.ResultsLoader;
import app.feed.Result;
import app.feed.SegmentEntry;
import app.feed.Workout;

/**
 * The activity is itself the listener for the map, the loader and both spinners, so all their
 * callbacks update the same fields.
 */
public final class ResultsMapActivity extends DrawerActivity implements OnMapReadyCallback, LoaderManager.LoaderCallbacks,
    AdapterView.OnItemSelectedListener {
  /**
   * Current tracker snapshot, replaced by each non-empty loader result and read by the list
   * adapter, the spinner labels and marker collection.
   */
  public RaceTracker results;
  /**
   * Participant from the intent; it is handed to ResultsLoader and preselected only when the
   * participant spinner has exactly two entries.
   */
  public Result participant;

  public TrackerListAdapterUL trackerAdapter;
  public StickyListHeadersListView trackerList;
  /**
   * 0 means the map is visible and 1 means the list is visible; onOptionsItemSelected flips it.
   */
  public int listMode = 0;
  /**
   * Passed whole to routeHelper.getPoints; onKmButtonClick flips only its bit of value 2.
   */
  public int kmToggle;

  public CountDownTimer refreshTimer;
  /**
   * Marker slots indexed like the point lists that built them; refreshMap nulls both because
   * map.clear() has already removed their markers, which forces a rebuild.
   */
  public Marker[] trackerMarkers, participantMarkers;
  /**
   * Participant marker whose title equals the selected participant's full name; it is set only
   * while participant markers are being built.
   */
  public Marker selectedMarker;
  public RaceDistance currentGroup;
  public SegmentEntry currentTeam;
  public Result selectedParticipant;

  public Event session;
  /**
   * Every segment with entries across session.sessions, in order; a groupSpinner position is used
   * directly as an index into this list.
   */
  public ArrayList<SegmentEntry> filteredResults;
  /**
   * Annotation of the current segment, supplying the route path and the marker points.
   */
  public MapAnnotation routeHelper;

  public Spinner groupSpinner, participantSpinner;
  /**
   * Last handled spinner positions, used to ignore repeated selection events; participantIndex 0
   * means no participant is selected.
   */
  public int groupIndex, participantIndex;

  public GoogleMap map;
  public MenuItem toggleMenuItem;

  public final void initMap() {
    boolean sideloadingOkay = false;
    // Acts only while map is still null, so the onResume call that follows onCreate does not
    // request the map a second time.
    if (map == null) {
      int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
      if (result == ConnectionResult.SUCCESS) {
        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_canvas);
        // The fragment calls onMapReady once the map exists; a recoverable error shows the Play
        // services dialog with request code 1, and any other error ends the activity.
        mapFragment.getMapAsync(this);

      } else if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
        GooglePlayServicesUtil.getErrorDialog(result, this, 1).show();

      } else {
        showToast(R.string.app_no_play_services, Toast.LENGTH_SHORT);
        finish();
      }
    }
  }

  /* App lifecycle events */

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupLayout(R.layout.results_map);
    setTitle(R.string.menu_results);
    // Fields are reset before use because later code tests several of them for null.
    routeHelper = null;
    results = null;
    participant = null;
    refreshTimer = null;
    trackerMarkers = null;
    selectedMarker = null;
    filteredResults = null;
    currentGroup = null;
    currentTeam = null;
    selectedParticipant = null;
    groupSpinner = null;
    participantSpinner = null;
    groupIndex = 0;
    participantIndex = 0;
    toggleMenuItem = null;

    // A failure reading the event or the extras, or while starting the map, ends the activity
    // before any views are set up.
    try {
      session = App.currentEvent;
      routeHelper = session.mediaInfo != null ? session.mediaInfo : new MapAnnotation();
      Intent i = getIntent();
      results = i.getParcelableExtra("dk.jaldedex.extra_results_data");
      participant = i.getParcelableExtra("dk.jaldedex.extra_participant_data");
      if (results == null) {
        // Without an intent tracker, one is built from the event so that later code can read its
        // entries.
        results = new RaceTracker(session, false, false);
      }
      initMap();

    } catch (Exception e) {
      finish();
      return;
    }

    // Bit mask of the marker kinds to show
    kmToggle = 38;
    // The label loop below adds exactly one label for each segment kept here, in the same order,
    // so spinner positions line up with this list.
    filteredResults = new ArrayList<>();
    for (RaceDistance group : session.sessions) {
      for (SegmentEntry team : group.segments) {
        if (team.getEntryCount() > 0) {
          filteredResults.add(team);
        }
      }
    }

    SegmentEntry c = null;
    // With no entries, the first segment that has entries is shown, which expects filteredResults
    // to be non-empty.
    if (results == null || results.entries.size() <= 0) {
      c = filteredResults.get(0);
      currentTeam = c;
      currentGroup = c.distance;
    } else {
      // Otherwise the first entry's group is looked up by its email field, its segment by the
      // distance in its timing, and groupIndex becomes that segment's position.
      Result p = results.entries.get(0);
      currentGroup = session.findSessionById(p.email);
      c = currentGroup.getSegment(p.timing.getDistance());
      currentTeam = c;
      groupIndex = filteredResults.indexOf(c);
      c = currentTeam;
    }
    routeHelper = c.mapAnnotation;

    groupSpinner = (Spinner) findViewById(R.id.spinner_1);
    ArrayList<String> filteredGroups = new ArrayList<>();
    ArrayList<RaceDistance> groups = session.sessions;
    for (RaceDistance group : groups) {
      if (group.segments.size() > 1) {
        for (SegmentEntry team : group.segments) {
          if (team.getEntryCount() > 0) {
            // The group name is prefixed only when the event has more than one group; e.g. group
            // "A" with segment "B" gives "A - B", while a group with a single segment shows just
            // its name.
            filteredGroups.add(groups.size() > 1 ? group.name + " - " + team.title : team.title);
          }
        }
        continue;
      }
      if (group.segments.size() > 0 && group.segments.get(0).getEntryCount() > 0) filteredGroups.add(group.name);
    }
    ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.spinner_content, filteredGroups);
    adapter.setDropDownViewResource(R.layout.spinner_item);
    groupSpinner.setAdapter(adapter);
    groupSpinner.setOnItemSelectedListener(this);
    // Position 0 is already the default; when groupIndex is set first, the event this selection
    // raises is ignored by onItemSelected.
    if (groupIndex > 0) groupSpinner.setSelection(groupIndex);

    participantSpinner = (Spinner) findViewById(R.id.spinner_2);
    ArrayList<String> resArr = results.entryLabels();
    adapter = new ArrayAdapter(this, R.layout.spinner_content, resArr);
    adapter.setDropDownViewResource(R.layout.spinner_item);
    participantSpinner.setAdapter(adapter);
    participantSpinner.setOnItemSelectedListener(this);
    // Position 0 stands for no participant, so a count of 2 means one labelled entry; it is then
    // preselected and the group spinner is locked.
    if (participant != null) {
      if (adapter.getCount() == 2) {
        participantIndex = 1;
        selectedParticipant = participant;
        participantSpinner.setSelection(1);
        groupSpinner.setEnabled(false);
      }
    }

    trackerList = (StickyListHeadersListView) findViewById(R.id.results_list_view);
    trackerList.setEmptyView(findViewById(R.id.results_empty_list_view));
    trackerAdapter = new TrackerListAdapterUL(this, results);
    trackerList.setAdapter(trackerAdapter);
  }

  @Override public final boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.results_options, menu);
    // Kept so the toggle branch can retitle this item.
    toggleMenuItem = menu.findItem(R.id.menu_results_toggle);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      overridePendingTransition(R.anim.no_anim, R.anim.pull_out_right);
      return true;

    } else if (item.getItemId() == R.id.menu_results_toggle) {
      // Switches between map and list by swapping visibility, so both views keep their state.
      if (listMode == 1) {
        listMode = 0;
        toggleMenuItem.setTitle(R.string.menu_results_show_list);
        findViewById(R.id.results_map_fragment).setVisibility(View.VISIBLE);
        findViewById(R.id.list_container).setVisibility(View.INVISIBLE);
      } else {
        listMode = 1;
        toggleMenuItem.setTitle(R.string.menu_results_show_map);
        findViewById(R.id.list_container).setVisibility(View.VISIBLE);
        findViewById(R.id.results_map_fragment).setVisibility(View.INVISIBLE);
      }
    }

    // Home returns early with true; the toggle and every other item fall through to the
    // superclass.
    return super.onOptionsItemSelected(item);
  }

  @Override public final void onRestart() {
    super.onRestart();
    Log.d("DEBUG", "onRestart");
    // onStop cancelled the timer, so the data is ticked locally and a fresh load is requested,
    // which re-arms the timer through onLoadFinished or the offline path.
    reloadData();
    checkAndLoad();
  }

  @Override public final void onResume() {
    super.onResume();
    Log.d("DEBUG", "onResume");
    initMap();
  }

  @Override public final void onStop() {
    super.onStop();
    Log.d("DEBUG", "onStop");
    // Cancelling here stops ticks and loads while the activity is not visible.
    if (refreshTimer != null) refreshTimer.cancel();
    refreshTimer = null;
  }

  /*AdapterView.OnItemSelectedListener */

  @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    boolean update = false;
    final int parentId = parent.getId();
    if (parentId == R.id.spinner_1) {
      // Repeat events for the current position are ignored, which also absorbs the events from the
      // setSelection calls below, because each index is updated before its spinner is set.
      if (position == groupIndex) return;
      groupIndex = position;
      // Choosing a segment also clears the participant and resets that spinner to position 0.
      SegmentEntry c = filteredResults.get(position);
      currentTeam = c;
      currentGroup = c.distance;
      routeHelper = c.mapAnnotation;
      selectedParticipant = null;
      participantIndex = 0;
      participantSpinner.setSelection(0);
      update = true;

    } else if (parent.getId() == R.id.spinner_2) {
      if (position == participantIndex) return;

      participantIndex = position;
      if (position != 0) {
        // The label is matched against bib text and full name joined by " - "; the first entry
        // that matches wins.
        String teamfull = (String) results.entryLabels().get(position);
        for (Result p : results.entries) {
          if ((p.getBibText() + " - " + p.getFullName()).equals(teamfull)) {
            selectedParticipant = p;
            currentGroup = session.findSessionById(p.email);
            // A timing status of 4 picks segment distance 0 instead of the timing's distance.
            int d = (selectedParticipant.timing.getStatus() == 4) ? 0 : selectedParticipant.timing.getDistance();
            currentTeam = currentGroup.getSegment(d);
            groupIndex = filteredResults.indexOf(currentTeam);
            routeHelper = currentTeam.mapAnnotation;
            groupSpinner.setSelection(groupIndex);
            break;
          }
        }

      } else {
        selectedParticipant = null;
      }
      update = true;

    } else {
      return;
    }

    // Redraws for the new choice and, since update is true on both handled paths, requests a fresh
    // load.
    focusSelected(update);
  }

  @Override public final void onNothingSelected(AdapterView<?> parent) {}

  /*  Refresh mechanism */

  public final void scheduleRefresh() {
    // Replaces any running timer, and arms a new one only while the organizer's delay is positive
    // and session.isSessionActive("") holds.
    if (refreshTimer != null) refreshTimer.cancel();
    refreshTimer = null;
    int rate = session.organizer.getRefreshDelay(false);
    int delay = session.organizer.intervalMillis;
    if (rate > 0 && session.isSessionActive("")) {
      // The timer lasts delay + 500 ms and ticks every intervalMillis; e.g. a delay of 30000 and
      // an interval of 5000 give a 30500 ms timer whose first tick, near the full 30500 ms, is
      // skipped, while later ticks reload.
      refreshTimer = new CountDownTimer(rate + 500, delay) {
        public void onFinish() {
          checkAndLoad();
        }

        public void onTick(long timeLeft) {
          // The delay is read again on each tick rather than taken from rate.
          if (timeLeft < session.organizer.getRefreshDelay(false)) reloadData();
        }
      }.start();
    }
  }

  public final void checkAndLoad() {
    if (isNetworkAvailable()) {
      // Stays 100 if the package lookup fails.
      int currentApiVersion = 100;
      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        currentApiVersion = pInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {}
      // If the installed versionCode is below the organizer's version, only an alert is shown,
      // with no load and no reschedule, so refreshing stops there.
      if (currentApiVersion < session.organizer.version) {
        showAlert(R.string.app_required_version_title, R.string.app_required_version_message, "app_wrong_version");
      } else {
        // restartLoader discards the previous loader, so each call starts a new load that reports
        // to onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
      }
    } else {
      showAlert(R.string.app_no_network, R.string.app_no_network_msg, "app_no_network_alert");
      // Offline, the timer is rearmed so the next finish tries again.
      scheduleRefresh();
    }
  }

  /*  Map updating */

  public final void refreshMap(boolean update) {
    // Any exception here, including map still being null before onMapReady, is only printed.
    trackerMarkers = null;
    participantMarkers = null;
    try {
      // Reset the map and its UI settings
      map.clear();
      UiSettings uiSettings = map.getUiSettings();
      uiSettings.setZoomControlsEnabled(false);
      uiSettings.setMapToolbarEnabled(false);
      uiSettings.setCompassEnabled(true);
      uiSettings.setMyLocationButtonEnabled(true);
      // The route is drawn first (update decides whether the camera fits it), then tracker points
      // filtered by kmToggle, then participant points for the current group and team.
      drawRoute(update);
      updateTrackerMarkers(routeHelper.getPoints(kmToggle, 0));
      updateParticipantMarkers(routeHelper.collectPoints(currentGroup, currentTeam, results));

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void focusSelected(boolean reloadData) {
    if (selectedParticipant != null) {
      // With a participant selected, the route fit is skipped and the camera zooms to 14 on the
      // participant's checkpoint location, opening the selected marker's info window.
      refreshMap(false);
      LatLng point = selectedParticipant.timing.checkpoint.location;
      if (point != null) {
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(point, 14.0F);
        map.animateCamera(zoom);
        selectedMarker.showInfoWindow();
      }

    } else {
      refreshMap(true);
    }

    if (reloadData) checkAndLoad();
  }

  /*  User interaction events */

  public void onKmButtonClick(View view) {
    Button b = (Button) view;
    // Flips the bit of value 2; e.g. the starting 38 becomes 36 and then 38 again. The text color
    // shows whether the bit is set, and the redraw leaves the camera where it is.
    kmToggle = kmToggle ^ 2;
    if ((kmToggle & 2) > 0) {
      b.setTextColor(getResources().getColor(R.color.textSelected));
    } else {
      b.setTextColor(getResources().getColor(R.color.firebrick2));
    }

    refreshMap(false);
  }

  /*  App helper methods */

  public final BitmapDescriptor createMarkerIcon(int markerSpot, int code, String title) {
    // The decoded resource is copied as a mutable ARGB_8888 bitmap so the Canvas below can draw on
    // it.
    Bitmap bm = BitmapFactory.decodeResource(getResources(), markerSpot).copy(Bitmap.Config.ARGB_8888, true);

    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setAntiAlias(true);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextSize(dpToPx(10));

    // At most 10 characters are drawn; e.g. a 14-character title keeps its first 10.
    String label = title.substring(0, Math.min(10, title.length()));

    Canvas canvas = new Canvas(bm);
    // Text offsets depend on code: 2 and 4 each have their own position, and any other code leaves
    // the pin without text.
    if (code == 2) {
      canvas.drawText(label, (float) dpToPx(11), (float) dpToPx(15), paint);
    } else if (code == 4) {
      canvas.drawText(label, (float) dpToPx(28), (float) dpToPx(13), paint);
    }

    return BitmapDescriptorFactory.fromBitmap(bm);
  }

  public final void updateParticipantMarkers(ArrayList<MapPoint> validPoints) {
    if (validPoints.size() > 0) {
      // More points than slots means every marker is removed and the whole set is rebuilt.
      if (participantMarkers != null && validPoints.size() > participantMarkers.length) {
        for (Marker m : participantMarkers) {
          if (m != null) m.remove();
        }
        participantMarkers = null;
      }

      // Reset on both paths but found again only while building, by comparing marker title with
      // the participant's full name.
      selectedMarker = null;
      if (participantMarkers == null) {
        Resources rsrc = getResources();
        participantMarkers = new Marker[validPoints.size()];
        int index = 0;
        // The last created icon is kept for the following points
        BitmapDescriptor icon = null;
        for (int i = 0; i < validPoints.size(); i++) {
          MapPoint p = validPoints.get(i);
          // Only kind 32 points build a new balloon icon with their code drawn in black; a point
          // with no icon yet gets no marker, and since index advances only on adds, unused slots
          // stay null at the end of the array.
          if (p.kind == 32) {
            String label = p.code;
            Bitmap bm = BitmapFactory.decodeResource(rsrc, R.drawable.pin_baluun).copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(10));
            Canvas canvas = new Canvas(bm);
            canvas.drawText(label, (float) dpToPx(18), (float) dpToPx(12), paint);
            icon = BitmapDescriptorFactory.fromBitmap(bm);
          }

          if (icon != null) {
            MarkerOptions m = new MarkerOptions();
            m.position(p.offsetLocation());
            m.title(p.title);
            m.snippet(p.description);
            m.icon(icon);
            Marker marker = map.addMarker(m);
            participantMarkers[index++] = marker;
            if (selectedParticipant != null) {
              if (marker.getTitle().equals(selectedParticipant.getFullName())) {
                selectedMarker = marker;
              }
            }
          }
        }

      } else {
        // Update position of all markers
        for (Marker m : participantMarkers) {
          // Slots left empty by points without an icon have no marker to move
          if (m == null) continue;
          boolean riderPresent = false;
          // Points are matched to markers by comparing p.title with m.getTitle(). Markers without a
          // matching point are removed.
          for (int i = 0; i < validPoints.size(); i++) {
            MapPoint p = validPoints.get(i);
            if (p.title.equals(m.getTitle())) {
              riderPresent = true;
              p.offsetLocation();
              m.setPosition(p.offsetLocation());
              m.setSnippet(p.description);
              // Hiding and showing the open info window makes it show the new snippet.
              if (m.isInfoWindowShown()) {
                m.hideInfoWindow();
                m.showInfoWindow();
              }
              break;
            }
          }
          if (!riderPresent) {
            m.remove();
          }
        }
      }

    } else if (participantMarkers != null) {
      for (Marker m : participantMarkers) {
        if (m != null) m.remove();
      }
      participantMarkers = null;
    }
  }

  /**
   * Uses the same build-or-move scheme as participant markers, but markers are matched by index:
   * slot i always belongs to points[i].
   */
  public final void updateTrackerMarkers(ArrayList<MapPoint> points) {
    if (points.size() > 0) {
      if (trackerMarkers != null && points.size() > trackerMarkers.length) {
        for (Marker m : trackerMarkers) {
          m.remove();
        }
        trackerMarkers = null;
      }

      if (trackerMarkers == null) {
        trackerMarkers = new Marker[points.size()];
        for (int i = 0; i < points.size(); i++) {
          MapPoint p = points.get(i);
          BitmapDescriptor icon = null;
          int kind = p.kind;
          if (kind == 2) icon = createMarkerIcon(R.drawable.pin_50, kind, p.title);
          if (kind == 4) icon = createMarkerIcon(R.drawable.pin_100, kind, p.title);

          // Kind 2 markers are centered and untitled, kind 4 markers carry the title with the
          // default anchor, and any other kind leaves its slot null.
          if (p.kind == 2) {
            MarkerOptions m = new MarkerOptions();
            m.position(p.location);
            m.anchor(0.5F, 0.5F);
            m.icon(icon);
            trackerMarkers[i] = map.addMarker(m);
          } else if (p.kind == 4) {
            MarkerOptions m = new MarkerOptions();
            m.position(p.location);
            m.title(p.title);
            m.icon(icon);
            trackerMarkers[i] = map.addMarker(m);
          }
        }

      } else {
        // Update position of all markers
        for (int i = 0; i < points.size(); i++) {
          // Slot i is moved to point i's offsetLocation, so points must arrive in the order they
          // were built in.
          MapPoint p = points.get(i);
          String description = p.description;
          Marker m = trackerMarkers[i];
          m.setPosition(p.offsetLocation());
          m.setSnippet(description);
          if (m.isInfoWindowShown()) {
            m.hideInfoWindow();
            m.showInfoWindow();
          }
        }
      }
    }
  }

  /**
   * Draws the segment path as a 3 dp polyline with 6 m circles at its first and last vertex; a
   * path with fewer than two points draws nothing and leaves the camera alone.
   */
  public final void drawRoute(boolean updateCamera) {
    Resources rsrc = getResources();
    int color = rsrc.getColor(R.color.route);
    List<LatLng> path = routeHelper.points;

    PolylineOptions line = new PolylineOptions();
    line.width(dpToPx(3));
    line.color(color);

    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    if (path == null || path.size() <= 1) return;

    for (int z = 0; z < path.size(); z++) {
      LatLng point = path.get(z);
      line.add(point);
      builder.include(point);
    }
    map.addPolyline(line);

    if (updateCamera) {
      boolean recenter = true;
      LatLngBounds bounds = null;
      try {
        bounds = builder.build();
      } catch (IllegalStateException e) {
        recenter = false;
      }
      if (recenter) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        // Bounds are padded by 5% of their span on each side; e.g. latitudes 55.00 to 55.02, a
        // span of 0.02, widen to 54.999 to 55.021, on top of the 20 dp padding.
        double latSpan = ne.latitude - sw.latitude;
        double lngSpan = ne.longitude - sw.longitude;
        LatLng expandNE = new LatLng(ne.latitude + latSpan * 0.05f, ne.longitude + lngSpan * 0.05f);
        LatLng expandSW = new LatLng(sw.latitude - latSpan * 0.05f, sw.longitude - lngSpan * 0.05f);
        try {
          builder.include(expandNE);
          builder.include(expandSW);
          // Moving to bounds can throw IllegalStateException before the map has been laid out;
          // that case falls through to the load callback below.
          CameraUpdate cam = CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(20));
          map.moveCamera(cam);
        } catch (IllegalStateException e) {
          recenter = false;
        }
      }

      if (!recenter) {
        // Retry the refresh once the map calls back, then drop the callback
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
          @Override
          public final void onMapLoaded() {
            refreshMap(true);
            map.setOnMapLoadedCallback(null);
          }
        });
      }
    }

    // The end circles are added after the camera step, so they are drawn even when recentering is
    // postponed.
    LatLng startVertex = path.get(0);
    CircleOptions c = new CircleOptions();
    c.center(startVertex);
    c.radius(6.0);
    c.strokeColor(color);
    c.strokeWidth(6.0F);
    c.fillColor(color);
    map.addCircle(c);

    int l = path.size();
    LatLng endVertex = path.get(l - 1);
    CircleOptions endCircle = new CircleOptions();
    endCircle.center(endVertex);
    endCircle.radius(6.0);
    endCircle.strokeColor(color);
    endCircle.strokeWidth(6.0F);
    endCircle.fillColor(color);
    map.addCircle(endCircle);
  }

  public final int dpToPx(int dp) {
    float density = getResources().getDisplayMetrics().density;
    // Scales by screen density and adds 0.75 before truncating; e.g. 10 dp at density 1.5 gives
    // (int) 15.75 = 15, and 3 dp at 2.0 gives 6.
    return (int) (density * dp + 0.75f);
  }

  public final void reloadData() {
    if (results != null) {
      // Advances the current tracker locally with tick(false) between network loads, then
      // refreshes the list and the participant markers.
      results.tick(false);
      trackerAdapter.reload(results);

      try {
        updateParticipantMarkers(routeHelper.collectPoints(currentGroup, currentTeam, results));
        if (selectedParticipant != null) {
          Workout p = selectedParticipant.timing;
          Settings progress = p.settings;
          // The camera follows the selected participant only once progress.position reaches 3.
          if (progress != null && progress.position >= 3) {
            // Only recenters, keeping the current zoom.
            CameraUpdate followPath = CameraUpdateFactory.newLatLngZoom(p.checkpoint.location, map.getCameraPosition().zoom);
            map.animateCamera(followPath);
          }
        }
      } catch (IOException e) {
        // An IOException from collecting points is only printed; the list has already been
        // updated.
        e.printStackTrace();
      }
    }
  }

  @Override public final void onMapReady(GoogleMap m) {
    map = m;
    // Dummy marker
    MarkerOptions options = new MarkerOptions();
    // Placed at 0,0 with the title "Marker"; the refreshMap call below clears it together with
    // every other overlay.
    options.position(new LatLng(0.0, 0.0));
    options.title("Marker");
    m.addMarker(options);

    refreshMap(true);
    // initLoader reuses an existing loader 0 if there is one, whereas checkAndLoad restarts it.
    LoaderManager.getInstance(this).initLoader(0, null, this);
  }

  @Override public final void onLoaderReset(Loader loader) {}

  @Override public final Loader onCreateLoader(int id, Bundle args) {
    // Each load is built from the current session and the intent participant.
    return new ResultsLoader(this, session, participant, 32L, false);
  }

  @Override public final void onLoadFinished(Loader loader, Object data) {
    RaceTracker tracker = (RaceTracker) data;
    // A null or empty result keeps the previous tracker, but reloadData and scheduleRefresh still
    // run below, so the refresh loop carries on.
    if (tracker != null && tracker.entries.size() > 0) {
      this.results = tracker;
      trackerAdapter.reload(tracker);

      ArrayList<String> resArr = results.entryLabels();
      // The adapter is replaced only when the number of labels changes; otherwise the existing
      // adapter's contents are swapped in place.
      if (resArr.size() != participantSpinner.getAdapter().getCount()) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this, R.layout.spinner_content, resArr);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        participantSpinner.setAdapter(adapter);
      } else {
        ArrayAdapter adapter = (ArrayAdapter) participantSpinner.getAdapter();
        adapter.clear();
        adapter.addAll(resArr);
      }
      if (selectedParticipant != null) { // We need to reset the selected participant here
        // Re-resolves the selection to the object in the new tracker; an index of -1 gives
        // participantIndex 0, which clears the selection and resets the spinner.
        int i = results.indexOfEntry(selectedParticipant);
        participantIndex = i + 1;
        if (participantIndex > 0) {
          selectedParticipant = results.entries.get(i);
        } else {
          selectedParticipant = null;
          participantSpinner.setSelection(0);
        }
      }
    }

    reloadData();
    scheduleRefresh();
  }
}
