/*
 * Loads one of two lists in the background and keeps it so it can be delivered again, choosing the
 * job by the type given at construction. Type 0 fetches the event-list XML from a URL built out of
 * remote-config values and parses it with EventListXmlHandler. Every other type fetches workout
 * JSON and turns each workout into a Report holding its upcoming ScheduleEntry items. Both paths
 * share failureCount, which counts loads that fail in a row and makes the host show one alert at
 * the third.
 */
package app.feed;

import android.content.Context;
import android.util.Log;

import dk.jaldedex.common.data.App;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import androidx.loader.content.AsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.screens.BaseActivity;
import util.HttpClient;
import util.RemoteConfig;
import util.TimeUtils;

// Type 0 loads the event list (XML), any other type loads the workout schedule (JSON).
public final class ScheduleLoader extends AsyncTaskLoader<Object> {

	public BaseActivity host;
	/**
	 * Reset to 0 by any load that succeeds; for example, three failures in a row give counts 1, 2
	 * and 3 with one alert, and a fourth gives 4 with no new alert.
	 */
	public int failureCount;

	public final int loaderType;
	public List results;

	/**
	 * For type 1, host is left unset and must be assigned before a load runs; for other types, the
	 * context itself must be a BaseActivity or the cast fails.
	 */
	public ScheduleLoader(Context context, int type) {
		super(context);
		loaderType = type;
		switch (loaderType) {
			case 1:
				break;
			default:
				failureCount = 0;
				host = (BaseActivity) context;
				break;
		}
	}

	// Loads the data in the background.
	@Override
	public final Object loadInBackground() {
		switch (loaderType) {
			case 0: {
				BaseActivity activity = host;
				ArrayList<Event> events = new ArrayList<>();
				try {
					// With no network, the load returns an empty list and leaves failureCount
					// unchanged.
					if (activity.isNetworkAvailable()) {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						// never resolve external entities of the remote feed
						reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
						EventListXmlHandler handler = new EventListXmlHandler();
						InputStream in = null;
						handler.events = null;
						handler.currentEvent = null;
						handler.currentDistance = null;
						handler.currentFee = null;
						reader.setContentHandler(handler);
						String url = buildUrl();
						Log.d("DEBUG", "Loading: " + url);
						URL feedUrl = new URL(url);
						Log.d("OnRegEventsLoader", "Loading: " + feedUrl.toString());
						try {
							HttpURLConnection con = (HttpURLConnection) feedUrl.openConnection();
							con.setReadTimeout(10000);
							con.setConnectTimeout(15000);
							con.setRequestMethod("GET");
							con.setDoInput(true);
							con.setUseCaches(true);
							// Starts the query
							con.connect();
							int response = con.getResponseCode();
							// Only a 200 reply supplies a stream; otherwise in stays null and is
							// still handed to the parser below.
							if (response == HttpURLConnection.HTTP_OK) {
								in = con.getInputStream();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						reader.parse(new InputSource(in));
						// This is null when the feed has no EventList element, and that null is
						// what the load returns.
						events = handler.events;
						failureCount = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					failureCount++;
					// The equality test fires the alert once per run of failures, not again on
					// later ones.
					if (failureCount == 3) {
						activity.showAlert(R.string.alert_title_parse, R.string.alert_message_parse, "results_parser_error");
					}
				}
				return events;
			}
			default: {
				String eventResult = "";
				ArrayList<Report> reports = new ArrayList<>();
				BaseActivity activity = host;
				// As in type 0, no network means an empty list and no change to failureCount.
				if (activity.isNetworkAvailable()) {
					try {
						eventResult = HttpClient.fetch(new URL(RemoteConfig.getString("UL_WORKOUTS_URL")));
						JSONObject jBase = new JSONObject(eventResult);
						JSONArray jReports = jBase.getJSONArray("workouts");
						if (jReports != null) {
							for (int i = 0; i < jReports.length(); ++i) {
								JSONObject jReport = jReports.getJSONObject(i);
								Report report = new Report();
								// The top-level keys are required. A missing one throws and ends
								// the loop, the failure is counted, and the reports added so far
								// are still returned.
								report.start = jReport.getInt("ID");
								report.end = jReport.getInt("Available");
								report.city = jReport.getString("Team");
								report.street = jReport.getString("Presentation");
								report.zip = jReport.getString("TeamWebURL");
								report.country = jReport.getString("PresentationImageURL");
								report.extraInfo = jReport.getString("ExtraInfo");
								Date now = new Date();
								Calendar limit = TimeUtils.toCalendar(now, 0, TimeZone.getDefault());
								// The cutoff is one minute before the calendar
								// TimeUtils.toCalendar gives for now in the default zone, and it
								// is rebuilt for each workout.
								limit.setTimeInMillis(limit.getTimeInMillis() - 60000);
								Date plus4days = new Date(limit.getTimeInMillis());
								if (jReport.has("details")) {
									JSONArray jDetails = jReport.getJSONArray("details");
									for (int j = 0; j < jDetails.length(); ++j) {
										JSONObject jDetail = jDetails.getJSONObject(j);
										ScheduleEntry detail = new ScheduleEntry();
										if (jDetail.has("TrainingDate")) {
											detail.dateText = jDetail.getString("TrainingDate");
										}
										if (jDetail.has("TrainingTime")) {
											detail.timeText = jDetail.getString("TrainingTime");
										}
										if (jDetail.has("TrainingEvent")) {
											String e = jDetail.getString("TrainingEvent");
											// A value that is null or the text "null" is skipped,
											// so the entry keeps its default for that field; each
											// optional key below follows the same rule.
											if ((e != null) && (!e.equals("null"))) {
												detail.title = e;
											}
										}
										if (jDetail.has("TrainingType")) {
											String t = jDetail.getString("TrainingType");
											if ((t != null) && (!t.equals("null"))) {
												detail.subtitle = t;
											}
										}
										if (jDetail.has("TrainingPlace")) {
											String pl = jDetail.getString("TrainingPlace");
											if ((pl != null) && (!pl.equals("null"))) {
												detail.location = pl;
											}
										}
										if (jDetail.has("TrainingIntensity")) {
											String in = jDetail.getString("TrainingIntensity");
											if ((in != null) && (!in.equals("null"))) {
												detail.email = in;
											}
										}
										if (jDetail.has("TrainingDescription")) {
											String desc = jDetail.getString("TrainingDescription");
											if ((desc != null) && (!desc.equals("null"))) {
												detail.contact = desc;
											}
										}
										if (jDetail.has("TrainingDistance")) {
											String dist = jDetail.getString("TrainingDistance");
											if ((dist != null) && (!dist.equals("null"))) {
												detail.website = dist;
											}
										}
										if (jDetail.has("TrainingRemark")) {
											String remark = jDetail.getString("TrainingRemark");
											if ((remark != null) && (!remark.equals("null"))) {
												detail.notes = remark;
											}
										}
										if (jDetail.has("URL")) {
											String url = jDetail.getString("URL");
											if ((url != null) && (!url.equals("null"))) {
												detail.phone = url;
											}
										}
										// Entries whose date does not parse, or falls at or before
										// the cutoff, are left out; the workout is still added
										// even when no entries remain.
										if ((detail.getParsedDate() != null) && (detail.getParsedDate().after(plus4days))) {
											report.details.add(detail);
										}
									}
								}
								reports.add(report);
							}
						}
						failureCount = 0;
					} catch (Exception e) {
						e.printStackTrace();
						failureCount++;
						if (failureCount == 3) {
							activity.showAlert(R.string.alert_title_parse, R.string.alert_message_parse, "results_parser_error");
						}
					}
				}
				return reports;
			}
		}
	}

	// Keeps the result and hands it on while the loader is started.
	@Override
	public final void deliverResult(Object data) {
		// Both types store the list the same way: the kept list is replaced even while the loader
		// is stopped, and handed on only while it is started.
		switch (loaderType) {
			case 0:
				results = (List) data;
				if (isStarted()) {
					super.deliverResult(results);
				}
				return;
			default:
				results = (List) data;
				if (isStarted()) {
					super.deliverResult(results);
				}
				return;
		}
	}

	// Start: delivers a kept result and loads when there is none or the content changed.
	@Override
	public final void onStartLoading() {
		switch (loaderType) {
			case 0:
				if (results != null) {
					deliverResult(results);
				}
				// Loads when nothing is kept or a content change was flagged; takeContentChanged
				// also clears that flag.
				if (takeContentChanged() || (results == null)) {
					forceLoad();
				}
				return;
			default:
				if (results != null) {
					deliverResult(results);
				}
				if (takeContentChanged() || (results == null)) {
					forceLoad();
				}
				return;
		}
	}

	// Stop: cancels the running load.
	@Override
	public final void onStopLoading() {
		switch (loaderType) {
			case 0:
				cancelLoad();
				return;
			default:
				cancelLoad();
				return;
		}
	}

	// Reset: cancels the running load and drops the kept result.
	@Override
	public final void onReset() {
		switch (loaderType) {
			case 0:
				cancelLoad();
				if (results != null) {
					results = null;
				}
				return;
			default:
				cancelLoad();
				if (results != null) {
					results = null;
				}
				return;
		}
	}

	// Canceled: nothing to release.
	@Override
	public final void onCanceled(Object data) {
		switch (loaderType) {
			case 0:
				return;
			default:
				return;
		}
	}

	/**
	 * Replaces each placeholder in the remote-config template. [date] becomes the current time in
	 * whole seconds (a getTime() of 12345678 ms gives 12345), and [lang] becomes the app's
	 * language string.
	 */
	public String buildUrl() {
		String url = RemoteConfig.getString("ONREG_EVENTLIST_URL");
		url = url.replace("[onreg_base]", RemoteConfig.getString("ONREG_BASE"));
		url = url.replace("[company]", RemoteConfig.getString("ONREG_COMPANY"));
		url = url.replace("[clients]", RemoteConfig.getString("ONREG_CLIENTS"));
		long seconds = (new Date().getTime() / 1000);
		url = url.replace("[date]", String.format("%d", seconds));
		String lang = App.getResourceString(R.string.ldc_lang);
		url = url.replace("[lang]", lang);
		return url;
	}
}
