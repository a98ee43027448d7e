/*
 * A countdown that never runs out in practice and ticks each second, writing the time to or since
 * the race into the home screen's counter views. Each tick computes the time from
 * appSettings.date. After the race, the shown time is capped at the race length taken from remote
 * config, the home refresh timer is stopped, and the counter can hide itself.
 */
package app.screens;

import android.os.CountDownTimer;
import android.view.View;

import dk.jaldedex.common.R;

import util.RemoteConfig;
import util.TimeUtils;

public final class RaceCountdownTimer extends CountDownTimer {
	public final BaseMainActivity home;
	public final boolean autoHide;
	public final long raceTime;

	public RaceCountdownTimer(BaseMainActivity home) {
		super(Long.MAX_VALUE, 1000);
		this.home = home;
		autoHide = RemoteConfig.getBoolean("BL_HOME_CD_AUTO_HIDE");
		// Remote config gives seconds; multiplying by 1000L converts to milliseconds in long
		// arithmetic.
		raceTime = RemoteConfig.getInt("BL_HOME_CD_RACE_TIME") * 1000L;
	}

	@Override
	public final void onFinish() {
		home.counterDaysView.setText("0");
		home.counterHoursView.setText("0");
		home.counterMinutesView.setText("0");
		home.counterSecondsView.setText("0");
	}

	@Override
	public final void onTick(long elapsedMillis) {
		home.counterContainer.setVisibility(View.VISIBLE);
		long timeToRace = TimeUtils.secondsUntil(home.appSettings.date) * 1000L;
		if (timeToRace >= 0) {
			if (home.counterHeader != null) home.counterHeader.setText(R.string.home_countdown_to_race_heading);
			// The value passed in is replaced by the time computed from the race date.
			elapsedMillis = timeToRace;
		}
		else {
			if (home.counterHeader != null) home.counterHeader.setText(R.string.home_countdown_since_race_heading);
			elapsedMillis = -timeToRace;
			if (elapsedMillis > raceTime) {
				if (home.refreshTimer != null) {
					home.refreshTimer.cancel();
					home.refreshTimer = null;
				}
				if (autoHide) home.counterContainer.setVisibility(View.INVISIBLE);
				elapsedMillis = raceTime;
			}
		}

		// Splits the milliseconds into units: 90061000 ms shows 1 day, 1 hour, 1 minute and 1
		// second.
		home.counterDaysView.setText(String.format("%d", elapsedMillis / 86400000L));
		home.counterHoursView.setText(String.format("%d", elapsedMillis % 86400000L / 3600000L));
		home.counterMinutesView.setText(String.format("%d", elapsedMillis % 3600000L / 60000L));
		home.counterSecondsView.setText(String.format("%d", elapsedMillis % 60000L / 1000L));
	}
}
