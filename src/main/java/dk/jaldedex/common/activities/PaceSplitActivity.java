/*
 * Shows a split table for the distance, time and pace passed in the intent, and lets the user set
 * a start time from the menu. The three values default to 0 when missing and go unchanged into
 * PaceSplitAdapter. A start time picked in the dialog is handed to the same adapter in seconds.
 */
package dk.jaldedex.common.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import dk.jaldedex.common.R;
import dk.jaldedex.common.adapters.PaceSplitAdapter;
import dk.jaldedex.common.data.App;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.util.Analytics;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PaceSplitActivity extends DrawerActivity {

    public int distance;
    public double time;
    public double pace;

    public StickyListHeadersListView splitList;
    public PaceSplitAdapter adapter;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupLayout(R.layout.activity_pace_split);
		setTitleIfEmpty(R.string.pace_split_activity_name);

        try {
            Intent i = this.getIntent();
            distance = i.getIntExtra("pace_split_dist", 0);
            time = i.getDoubleExtra("pace_split_time", 0);
            pace = i.getDoubleExtra("pace_split_pace", 0);
        } catch (Exception e) {
            // A failure is only printed, leaving any unread value at 0.
            e.printStackTrace();
        }

        splitList = findViewById(R.id.pace_split_list);
        View emptyListView = findViewById(R.id.no_content);
        // The no_content view stands in for the list while the adapter has no rows.
        splitList.setEmptyView(emptyListView);

        adapter = new PaceSplitAdapter(this, distance, time, pace);
        splitList.setAdapter(adapter);
    }

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pacesplit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.set_start_time) {
			// 'clicked' R.id.set_start_time

			Date date = (App.getInstance().startTimeDate != null) ? App.getInstance().startTimeDate : new Date();

			TimeZone timeZone = TimeZone.getDefault();
			Calendar myCal = new GregorianCalendar(timeZone);
			myCal.setTime(date);
			int hour = myCal.get(Calendar.HOUR_OF_DAY);
			int minute = myCal.get(Calendar.MINUTE);

			TimePickerDialog mTimePicker;
			// The final true argument makes the picker use 24-hour format.
			mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    // Hours and minutes become seconds after midnight: 7:30 gives 27000.
                    adapter.setStartTicks((selectedHour * 60 + selectedMinute) * 60);
					String timeDescription = String.format("%d:%02d", selectedHour, selectedMinute);
					Analytics.logEvent("pace_start_time", "pace_start_time", timeDescription);
				}
			}, hour, minute, true);
			mTimePicker.show();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
