/*
 * Calculates race time, distance and pace from one another. The user picks a preset distance in a
 * segmented control, or taps a label to choose which quantity the single slider edits, and the
 * dependent value is recomputed. The shared distance, time and pace fields are rewritten by the
 * slider, segment and click handlers, and updateLabels renders them. sliderOffset maps the
 * slider's zero-based progress to absolute values. Releasing the slider re-centres a narrower
 * window on the new value.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.jaldedex.common.R;

import app.feed.ParsedValues;
import app.screens.BaseActivity;
import app.screens.ThemedActivity;

import dk.jaldedex.common.widget.SegmentedRadioGroup;

import app.util.Analytics;
import util.RemoteConfig;

public class PaceActivity extends ThemedActivity implements SeekBar.OnSeekBarChangeListener {

	private static final int MODE_TIME = 0;
	private static final int MODE_DISTANCE = 1;
	private static final int MODE_PACE = 2;

	/**
	 * Filled from remote config as used below: labels and values hold the comma-separated segment
	 * titles and distances, minValue the default segment index, columnCount the default time in
	 * seconds, maxValue and rowCount the distance bounds in metres, and defaultValue and flags the
	 * pace bounds in seconds per km.
	 */
	public final ParsedValues settings;

	public SeekBar seekBar;
	public TextView timeLabel;
	public TextView distanceLabel;
	public TextView paceLabel;
	public SegmentedRadioGroup segmentedGroup;
	public int mode;

	public int distance; // Meter
	public double time; // Sekunder
	public double pace; // Sekunder pr. km
	/**
	 * The absolute value at slider progress zero, set by setProgressRange.
	 */
	public int sliderOffset;

	public PaceActivity() {
		settings = new ParsedValues();
		settings.labels = new String[]{};
		settings.values = new String[]{};
		settings.minValue = 0;
		settings.maxValue = 0;
		settings.rowCount = 0;
		settings.columnCount = 0;
		settings.defaultValue = 0;
		settings.flags = 0;

		settings.labels = RemoteConfig.getString("BL_PACE_TITLES").split(",");
		settings.values = RemoteConfig.getString("BL_PACE_DISTANCES").split(",");
		settings.minValue = RemoteConfig.getInt("BL_PACE_DEFAULT_SEGMENT");
		settings.columnCount = RemoteConfig.getInt("BL_PACE_DEFAULT_TIME");
		settings.maxValue = RemoteConfig.getInt("BL_PACE_MIN_DISTANCE");
		settings.rowCount = RemoteConfig.getInt("BL_PACE_MAX_DISTANCE");
		settings.defaultValue = RemoteConfig.getInt("BL_PACE_MIN_PACE");
		settings.flags = RemoteConfig.getInt("BL_PACE_MAX_PACE");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupLayout(R.layout.activity_pace);
		setTitleIfEmpty(R.string.pace_activity_name);

		distance = (int) settings.parseValue(settings.minValue);
		// Pace is seconds per km: for example, 1500 s over 5000 m gives 300 s/km, shown as 5:00.
		pace = settings.columnCount * 1000.0F / settings.parseValue(settings.minValue);
		time = settings.columnCount;

		segmentedGroup = findViewById(R.id.pace_segments);

		segmentedGroup.setButtonCount(settings.labels.length);

		for (int i = 0; i < settings.labels.length; i++) {
			RadioButton rb = (RadioButton) segmentedGroup.getChildAt(i);
			rb.setText(settings.labels[i]);
			rb.setChecked(i == settings.minValue);
		}
		
		timeLabel = findViewById(R.id.time_label);
		distanceLabel = findViewById(R.id.distance_label);
		paceLabel = findViewById(R.id.pace_label);
		
		seekBar = findViewById(R.id.distance_slider);
		seekBar.setOnSeekBarChangeListener(this);
		
		mode = MODE_TIME;
		
		timeLabel.setTextColor(getResources().getColor(R.color.label_selected));

		// In time mode the slider spans the times that the minimum and maximum pace give over the
		// current distance: 180 to 420 s/km over 10000 m yields 1800 to 4200 s.
		setProgressRange((int)((settings.defaultValue*distance)/1000), (int)((settings.flags*distance)/1000), time);
		updateLabels();

		if (segmentedGroup != null) {
			segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
					View radioButton = findViewById(checkedId);

					if (radioButton != null) {
						// The button's tag holds its segment index as text, which picks both the
						// distance and the logged label.
						int index = Integer.parseInt(radioButton.getTag().toString());

						int old_distance = distance;
						distance = (int) settings.parseValue(index);
						// Scaling time by the distance ratio keeps pace unchanged: 1500 s over
						// 5000 m becomes 3000 s over 10000 m.
						time = (time * distance) / old_distance;

						// Pace mode keeps its range because pace did not change.
						if (mode == MODE_TIME) {
							setProgressRange((int)((settings.defaultValue*distance)/1000), (int) ((settings.flags*distance)/1000), time);
						}
						if (mode == MODE_DISTANCE) {
							setProgressRange((int) settings.maxValue, (int) settings.rowCount, (double) distance);
						}

						updateLabels();

						BaseActivity.logIndexedEventSecondary("pace_distance", index, settings.labels[index]);
					}
				}
			});
		}
	}
	
	/**
	 * Makes time the edited quantity and gives the slider the full time span for the current
	 * distance; the pace and distance handlers do the same for theirs.
	 */
	public void onRaceTimeClick(View v) {
		mode = MODE_TIME;
		timeLabel.setTextColor(getResources().getColor(R.color.label_selected));
		distanceLabel.setTextColor(getResources().getColor(R.color.label_deselected));
		paceLabel.setTextColor(getResources().getColor(R.color.label_deselected));
		setProgressRange((int)((settings.defaultValue*distance)/1000), (int)((settings.flags*distance)/1000), time);
		Analytics.logEvent("pace_edit", "pace_edit_time", "Time");
	}
	
	public void onPaceClick(View v) {
		mode = MODE_PACE;
		timeLabel.setTextColor(getResources().getColor(R.color.label_deselected));
		distanceLabel.setTextColor(getResources().getColor(R.color.label_deselected));
		paceLabel.setTextColor(getResources().getColor(R.color.label_selected));
		setProgressRange((int)settings.defaultValue, (int)settings.flags, pace);
		Analytics.logEvent("pace_edit", "pace_edit_pace", "Pace");
	}
	
	public void onDistanceClick(View v) {
		mode = MODE_DISTANCE;
		timeLabel.setTextColor(getResources().getColor(R.color.label_deselected));
		distanceLabel.setTextColor(getResources().getColor(R.color.label_selected));
		paceLabel.setTextColor(getResources().getColor(R.color.label_deselected));
		setProgressRange((int)settings.maxValue, (int)settings.rowCount, (double)distance);
		Analytics.logEvent("pace_edit", "pace_edit_distance", "Distance");
	}

	public void onPaceSplitClick(View v) {
		Intent i = new Intent(getApplicationContext(), PaceSplitActivity.class);
		i.putExtra("pace_split_dist", distance);
		i.putExtra("pace_split_time", time);
		i.putExtra("pace_split_pace", pace);
		i.putExtra("dk.jaldedex.navigation.drawer", false);
		this.startActivity(i);
		this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_out);

		Analytics.logEvent("pace_splits", "pace_show_splits", String.format("Splits[%d,%.0f,%.0f]", distance, pace, time) );
	}

	/**
	 * Adds sliderOffset to the user's progress, sets the edited quantity, recomputes the dependent
	 * one and refreshes the labels. Changes made by setProgressRange are ignored, so they cannot
	 * feed back into the values.
	 */
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser)
			return;
		
		int absProgress = progress + sliderOffset;
		
		switch (mode) {
		case MODE_TIME:
			// Choose step sizes
			if (distance >= 21097) {
				// Integer division rounds down to the step: 3617 at 21097 m or more gives 3600.
				time = (absProgress/30)*30;
			} else if (distance >= 10000) {
				time = (absProgress/20)*20;
			} else {
				time = (absProgress/10)*10;
			}
			pace = time*1000D/(double)distance;
			break;
		case MODE_DISTANCE:
			// A slider-chosen distance is not a preset, so any checked segment is cleared.
			if (segmentedGroup != null && segmentedGroup.getCheckedRadioButtonId() > 0) {
				segmentedGroup.clearCheck();
			}
			if (absProgress <  42195) {
				// Below 42195 m the distance snaps down to whole 100 m; from there on every metre
				// counts, so 42195 itself can be selected.
				distance = (absProgress/100)*100;
			} else {
				distance = absProgress;
			}
			// Pace is held, so time follows distance; in pace mode, distance is held instead.
			time = (pace*distance)/1000D;
			break;
		case MODE_PACE:
			pace = absProgress;
			time = (pace*distance)/1000D;
			break;
		}
		updateLabels();
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * On release, narrows the slider to a window around the current value, pinned to a configured
	 * bound when the value lies near it.
	 */
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		int min, max;
		switch (mode) {
		case MODE_TIME:
			// 20 min range as default
			int range = 1200;
			if (distance > 10000) {
				// 1 hr range at longer distances
				range = 3600;
			}
			// Centered where possible
			min = (int) ((settings.defaultValue*distance)/1000);
			max = (int) ((settings.flags*distance)/1000);
			
			// The window applies only when the full span is wider. For bounds 1800 to 4200 s, a
			// time of 3000 s gives 2400 to 3600 s, and a time of 2000 s gives 1800 to 3000 s.
			if ((max-min) > range) {
				if (time - range/2 < min) {
					max = min + range;
				} else if (time + range/2 > max) {
					min = max - range;
				} else {
					min = (int) time - range/2;
					max = (int) time + range/2;
				}
			}

			setProgressRange(min, max, time);
			break;
		case MODE_DISTANCE:
			// Always centered if possible
			int dist_range = 5000*2;
			min = (int) settings.maxValue;
			max = (int) settings.rowCount;
			if (distance < min + dist_range/2) {
				max = min + dist_range;
			} else if (distance > max - dist_range/2) {
				min = max - dist_range;
			} else {
				min = distance - dist_range/2;
				max = distance + dist_range/2;
			}
			setProgressRange(min, max, distance);
			break;
		case MODE_PACE:
			// Always centered with a range of 2 min
			if (pace < (int)settings.defaultValue + 60) {
				min = (int)settings.defaultValue;
				max = (int)settings.defaultValue + 2*60;
			} else if (pace > (int)settings.flags - 60) {
				min = (int)settings.flags - 2*60;
				max = (int)settings.flags;
			} else {
				min = (int) pace - 60;
				max = (int) pace + 60;
			}
			setProgressRange(min, max, pace);
			break;
		}
	}
	
	/**
	 * For origin 1800, limit 4200 and value 3000.4, the slider max becomes 2400 and progress 1200,
	 * the value being rounded to the nearest unit.
	 */
	public final void setProgressRange(int origin, int limit, double value) {
		sliderOffset = origin;
		seekBar.setMax(limit-origin);
		seekBar.setProgress((int)(value+0.5)-sliderOffset);
	}
	
	public final void updateLabels() {
		// Rounded to whole seconds; shown as m:ss under an hour, otherwise h:mm:ss, so 3725 s
		// shows as 1:02:05.
		int sec = (int)(time + 0.5);
		if (time < 3600) {
			timeLabel.setText(String.format("%d:%02d", sec/60, sec%60) );
		} else {
			timeLabel.setText(String.format("%d:%02d:%02d", sec/3600, (sec%3600)/60, sec%60) );
		}
		
		// Three decimals for exact race distances
		if (this.distance == 42195 ||
			this.distance == 21097 ||
			this.distance == 1609 ||
			this.distance == settings.rowCount) {
			// The configured maximum distance also gets three decimals, so 42195 m shows as 42.195
			// while 10000 m shows as 10.00.
			distanceLabel.setText(String.format("%.3f", ((float)distance)/1000));
		} else {
			distanceLabel.setText(String.format("%.2f", ((float)distance)/1000));
		}

		sec = (int)(pace + 0.5);
		paceLabel.setText(String.format("%d:%02d", sec/60, sec%60));
	}
}
