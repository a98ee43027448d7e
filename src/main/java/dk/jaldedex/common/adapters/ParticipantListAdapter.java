/*
 * Shows one result as a sticky-header list. Outside landscape a participant summary row sits at
 * position 0. It is followed by an optional start row, then one row per split criterion across all
 * lap groups (or a single row when there are none), and an optional trailing note row. getCount,
 * getItemViewType, getSplitIndex and getSplitResult must agree on this layout, because each maps a
 * list position to a row kind or a split by subtracting the same leading rows. The Result, Event
 * and orientation live in fields, and reload replaces the result and orientation and then notifies
 * the list.
 */
package dk.jaldedex.common.adapters;

import styling.ViewStyler;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

import java.util.List;

import app.feed.RaceDistance;
import app.feed.Criteria;
import app.feed.Event;
import app.feed.Result;
import app.feed.Workout;

public class ParticipantListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	/**
	 * Caches the five text views of a split row. It is created once per inflated split layout and
	 * kept in the view's tag, so recycled rows skip findViewById.
	 */
	public static final class SplitResultHolder {
		public TextView distance;
		public TextView splitTime;
		public TextView cumulativeTime;
		public TextView speed;
		public TextView elapsedTime;
	}

	/**
	 * Same caching pattern for the summary row. Several fields are bound to ids with other names
	 * (statusStart, statusFinishText, statusPoints and the calories, steps and elevation ids), so
	 * read the assignments in getView rather than the field names.
	 */
	public static final class ParticipantInfoHolder {
		public TextView name;
		public TextView club;
		public TextView category;
		public TextView startNumber;
		public TextView note;
		public TextView statusLabel;
		public TextView statusValue;
		public TextView statusTitle;
		public TextView timeValue;
		public TextView timeDetail;
		public TextView totalTime;
		public TextView extraLabel;
		public TextView overallRankText;
		public TextView genderRankText;
		public TextView categoryRankText;
		public TextView firstPercent;
		public TextView secondPercent;
		public TextView thirdPercent;
		public TextView firstTotal;
		public TextView secondTotal;
		public TextView thirdTotal;
		public Button leftButton;
		public Button rightButton;
		public View divider;
	}

	/**
	 * Row kinds returned by getItemViewType. They also serve as header ids, and getViewTypeCount
	 * relies on them staying within 0 to 2.
	 */
	protected static final int TYPE_PARTICIPANT_INFO = 0;
	protected static final int TYPE_SPLIT_RESULTS = 1;
	protected static final int TYPE_SPLIT_NOTE = 2;

	/** Remember our context so we can use it when constructing views. */
	protected Context mContext;

	/** Store the participant result shown in the list */
	protected Result mData;

	/** Store the event related to the participant */
	protected Event mEvent;

	/**
	 * 0 is Configuration.ORIENTATION_UNDEFINED, which every check here treats as not landscape, so
	 * the summary row shows until reload passes Configuration.ORIENTATION_LANDSCAPE.
	 */
	protected int mOrientation = 0;

	/** Pre-allocate and keep a reference to a LayoutInflate instance */
	protected final LayoutInflater mInflater;

	/**
	 * Orientation is not set here; it stays 0 until reload(Result, int) changes it.
	 */
	public ParticipantListAdapter(Context context, Result data, Event event) {
		mContext = context;
		mData = data;
		mEvent = event;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		int count = 0;

		// The summary row at position 0 exists only outside landscape, so it contributes 1 or 0.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE)
			count = 0;
		else
			count = 1;

		// With no result, only the summary row is counted, or nothing in landscape.
		if (mData != null) {
			// Extra start row
			if (App.getBoolean(R.bool.split_times_start) == true) {
				count++;
			}

			// The trailing note row is added if the resource flag asks for it or if the last
			// criterion of any lap group is enabled. Example: portrait, start row on, groups of 3
			// and 2 with the second group's last criterion enabled gives 1 + 1 + 3 + 2 + 1 = 8
			// rows.
			boolean bAddExtraRow = App.getBoolean(R.bool.split_times_particpant_row);
			if (mData.timing.getLapGroups().size() > 0) {
				for (List<Criteria> lapList : mData.timing.getLapGroups()) {
					count += lapList.size();

					if (lapList.get(lapList.size() - 1).enabled)
						bAddExtraRow = true;
				}
			} else {
				// Without lap groups, a single split row is still counted.
				count++;
			}

			if (bAddExtraRow) {
				count++;
			}
		}

		return count;
	}

	@Override
	public long getHeaderId(int position) {
		// The note row reports the split header id, so it sits under the same sticky header as the
		// splits, while the summary row keeps id 0.
		final int type = getItemViewType(position);
		if (type == TYPE_SPLIT_NOTE)
			return TYPE_SPLIT_RESULTS;
		else
			return type;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		View v = convertView;
		// A new header is inflated on every call, without reusing convertView. A note position
		// matches no case, so convertView is returned as passed.
		switch (type) {
		case TYPE_SPLIT_RESULTS:
			v = mInflater.inflate(R.layout.participant_list_header, parent,
					false);
			break;
		case TYPE_PARTICIPANT_INFO:
			v = mInflater.inflate(R.layout.participant_list_info_header,
					parent, false);
			((TextView) v.findViewById(R.id.info_text)).setText(mContext
					.getString(R.string.common_text_result_active));
			break;
		}

		return v;
	}

	@Override
	public Object getItem(int position) {
		// Every row is backed by the same Result; rows differ only by position.
		return mData;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the summary row only outside landscape; in landscape it is the first row
		// of the split area.
		if (position == 0 && mOrientation != Configuration.ORIENTATION_LANDSCAPE)
			return TYPE_PARTICIPANT_INFO;
		else {
			// Without lap groups, every row after the summary is a split row.
			if (mData.timing.getLapGroups().size() > 0) {
				// Using the example counts from getCount: position 1 is the start row, positions 2
				// to 6 fall inside the groups, and position 7 runs past all groups and becomes the
				// note row.
				int index = getSplitIndex(position);

				// The start row takes split index 0, so later indexes are shifted down by one
				// before the groups are walked.
				if (App.getBoolean(R.bool.split_times_start) == true) {
					if (index == 0) {
						return TYPE_SPLIT_RESULTS;
					} else {
						index--;
					}
				}

				// Walks the groups in order, subtracting each group's size until the index lands
				// inside one.
				for (List<Criteria> lapList : mData.timing.getLapGroups()) {
					if (index < lapList.size()) {
						return TYPE_SPLIT_RESULTS;
					} else {
						index -= lapList.size();
					}
				}
			}
			else
				return TYPE_SPLIT_RESULTS;
		}

		// Reached only when the index runs past every group.
		return TYPE_SPLIT_NOTE;
	}

	/**
	 * Maps a list position to an index that is 0 on the first row after the summary row. For
	 * example, position 3 gives 2 in portrait and 3 in landscape.
	 */
	public int getSplitIndex(int position) {
		int index = position;
		if (mOrientation != Configuration.ORIENTATION_LANDSCAPE)
			index--;
		return index;
	}

	/**
	 * Takes an index counted across all lap groups in order, with the summary and start rows
	 * already removed by the caller. Example: with groups of 3 and 2, index 4 becomes 4 - 3 = 1,
	 * the second criterion of the second group. Returns null when there is no result, the index is
	 * negative or it lies past the last criterion.
	 */
	public Criteria getSplitResult(int position) {
		Criteria criteria = null;
		if (mData != null && position >= 0) {
			// Without lap groups, the flat laps list is indexed directly.
			if (mData.timing.getLapGroups().size() > 0) {
				int index = position;

				for (List<Criteria> lapList : mData.timing.getLapGroups()) {
					if (index < lapList.size()) {
						criteria = lapList.get(index);
						break;
					} else {
						index -= lapList.size();
					}
				}

			} else if (position < mData.timing.laps.size())
				criteria = mData.timing.laps.get(position);
		}

		return criteria;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem ignores position, so a missing Result leaves every row as the recycled view, or
		// null.
		final Result result = (Result) getItem(position);
		if (result == null)
			return convertView;

		final int type = getItemViewType(position);
		// The list recycles by view type, so a given convertView already has this type's layout
		// and can be reused directly.
		View v = convertView;

		switch (type) {
		case TYPE_PARTICIPANT_INFO:
			ParticipantInfoHolder participantViewHolder;
			// Inflates the summary layout once and caches its views in the tag; later binds read
			// the holder back.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.participant_list_info_item,
						parent, false);
				participantViewHolder = new ParticipantInfoHolder();
				participantViewHolder.name = (TextView) v
						.findViewById(R.id.fullname);
				participantViewHolder.club = (TextView) v
						.findViewById(R.id.club);
				participantViewHolder.category = (TextView) v
						.findViewById(R.id.category);
				participantViewHolder.startNumber = (TextView) v
						.findViewById(R.id.startnumber);
				participantViewHolder.note = (TextView) v
						.findViewById(R.id.note);
				participantViewHolder.statusLabel = (TextView) v
						.findViewById(R.id.statusLabel);
				participantViewHolder.statusValue = (TextView) v
						.findViewById(R.id.statusFinish);
				participantViewHolder.statusTitle = (TextView) v
						.findViewById(R.id.status_title);
				participantViewHolder.timeValue = (TextView) v
						.findViewById(R.id.time);
				participantViewHolder.timeDetail = (TextView) v
						.findViewById(R.id.timeDetail);
				participantViewHolder.totalTime = (TextView) v
						.findViewById(R.id.totalTime);
				participantViewHolder.overallRankText = (TextView) v
						.findViewById(R.id.statusStart);
				participantViewHolder.genderRankText = (TextView) v
						.findViewById(R.id.statusFinishText);
				participantViewHolder.categoryRankText = (TextView) v
						.findViewById(R.id.statusPoints);
				participantViewHolder.firstPercent = (TextView) v
						.findViewById(R.id.caloriesRatio);
				participantViewHolder.secondPercent = (TextView) v
						.findViewById(R.id.stepsRatio);
				participantViewHolder.thirdPercent = (TextView) v
						.findViewById(R.id.elevationRatio);
				participantViewHolder.firstTotal = (TextView) v
						.findViewById(R.id.caloriesTotal);
				participantViewHolder.secondTotal = (TextView) v
						.findViewById(R.id.stepsTotal);
				participantViewHolder.thirdTotal = (TextView) v
						.findViewById(R.id.elevationTotal);
				participantViewHolder.extraLabel = (TextView) v
						.findViewById(R.id.status_extra);
				participantViewHolder.leftButton = (Button) v
						.findViewById(R.id.sentence_button);
				participantViewHolder.rightButton = (Button) v
						.findViewById(R.id.due_button);
				participantViewHolder.divider = v.findViewById(R.id.divider);

				v.setTag(participantViewHolder);
			} else {
				v = convertView;
				participantViewHolder = (ParticipantInfoHolder) v.getTag();
			}

			participantViewHolder.name.setText(result.getFullName());

			// The club view gets the bib label, the category view the nation label and the start
			// number view the team name.
			String text = result.getBibLabel();
			participantViewHolder.club.setText(text);
			participantViewHolder.category.setText(result.getNationLabel());
			participantViewHolder.startNumber.setText(result.getTeamName());

			// An empty category title is shown as "-".
			String categoryTitle = result.categoryTitle.length() > 0 ? result.categoryTitle
					: "-";
			// Replace bracketed gender codes such as [M] with localized names
			if (categoryTitle.length() > 0) {
				// Copies text outside brackets unchanged and replaces each [code] with a localized
				// gender word. Codes are upper-cased first, and unknown codes are kept without
				// their brackets. Example: "Open [w] 40" copies "Open ", turns "W" into the female
				// string, sets startPos to 8, finds no further '[' and appends " 40".
				int startPos = 0;
				int endPos = categoryTitle.indexOf('[', 0);
				int closeBracketPos = categoryTitle.indexOf(']', endPos);
				text = "";

				// Stops when no '[' remains or no ']' follows it; whatever is left from startPos
				// is appended after the loop.
				while (endPos >= 0 && endPos < closeBracketPos) {
					if (endPos > startPos)
						text = new StringBuilder(text).append(
								categoryTitle.substring(startPos, endPos))
								.toString();

					int extraPos = endPos + 1;
					startPos = closeBracketPos + 1;
					String extraText = categoryTitle.substring(extraPos,
							closeBracketPos);

					extraText = extraText.toUpperCase();

					if (extraText.equals("M")) {
						extraText = App.getResourceString(R.string.competition_gender_male);
					} else if (extraText.equals("W")) {
						extraText = App.getResourceString(R.string.competition_gender_female);
					} else if (extraText.equals("B")) {
						extraText = App.getResourceString(R.string.competition_gender_boy);
					} else if (extraText.equals("G")) {
						extraText = App.getResourceString(R.string.competition_gender_girl);
					} else if (extraText.equals("X")) {
						extraText = App.getResourceString(R.string.competition_gender_mix);
					} else if (extraText.equals("Y")) {
						extraText = App.getResourceString(R.string.competition_gender_unisex);
					}

					text = new StringBuilder(text).append(extraText).toString();

					endPos = categoryTitle.indexOf('[', startPos);
					closeBracketPos = categoryTitle.indexOf(']', endPos);
				}

				if (startPos < categoryTitle.length())
					text = new StringBuilder(text).append(
							categoryTitle.substring(startPos,
									categoryTitle.length())).toString();
			} else {
				text = "";
			}

			participantViewHolder.note.setText(text);

			// Status 2 shows the formatted duration, distance and average pace, with a bold
			// finished value when the timing settings are enabled. Any other status shows the
			// timing name, current pace and kilometres, or 0.00 when the distance is not positive.
			if (result.timing.getStatus() == 2) {
				participantViewHolder.timeValue.setText(result.timing
						.getFormattedDuration());
				participantViewHolder.timeDetail.setText(result.timing
						.formatDistance(false));

				participantViewHolder.totalTime.setText(Workout
						.formatPace(result.timing.getAverageSpeed())
						+ "");

				participantViewHolder.statusLabel.setText(mContext
						.getString(R.string.common_text_statistics_active));
				participantViewHolder.statusTitle.setText(mContext
						.getString(R.string.result_titlepart_current_resslt));

				// The typeface style is set in both branches because a recycled row may carry the
				// other style.
				if (result.timing.settings.enabled) {
					participantViewHolder.statusValue.setText(mContext
							.getString(R.string.common_text_finished));
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light,
							participantViewHolder.statusValue);
					participantViewHolder.statusValue.setTypeface(
							participantViewHolder.statusValue.getTypeface(),
							Typeface.BOLD);
				} else {
					participantViewHolder.statusValue.setText(mContext
							.getString(R.string.common_text_active));
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light,
							participantViewHolder.statusValue);
					participantViewHolder.statusValue.setTypeface(
							participantViewHolder.statusValue.getTypeface(),
							Typeface.NORMAL);
				}

				participantViewHolder.extraLabel.setVisibility(View.VISIBLE);
			} else {
				participantViewHolder.timeValue.setText(result.timing
						.getName());
				participantViewHolder.totalTime.setText(Workout
						.formatPace(result.timing.getSpeed()) + "");

				if (result.timing.getDistance() > 0)
					participantViewHolder.timeDetail
							.setText(result.timing.formatKm(false));
				else
					participantViewHolder.timeDetail.setText(String.format(
							"%.02f", 0.0f));

				participantViewHolder.statusLabel.setText(mContext
						.getString(R.string.common_text_statistics_active));
				participantViewHolder.statusTitle.setText(mContext
						.getString(R.string.result_titlepart_current_result));
				participantViewHolder.statusValue.setText(mContext
						.getString(R.string.common_text_inactive));
				ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light,
						participantViewHolder.statusValue);
				participantViewHolder.statusValue.setTypeface(
						participantViewHolder.statusValue.getTypeface(),
						Typeface.NORMAL);
				// extraLabel is visible only for status 2.
				participantViewHolder.extraLabel.setVisibility(View.GONE);
			}

			participantViewHolder.overallRankText.setText(result.timing
					.getCaloriesText());
			participantViewHolder.genderRankText.setText(result.timing
					.getStepCountText());
			participantViewHolder.categoryRankText.setText(result.timing
					.getElevationText());

			Workout timing = result.timing;

			// The ratio and total block is filled only for status 3 with positive calories and a
			// positive first total; otherwise only the divider is hidden.
			if (timing.getCaloriesBurned() > 0 && timing.firstTotal > 0
					&& result.timing.getStatus() == 3) {
				participantViewHolder.divider.setVisibility(View.VISIBLE);

				// Each ratio is ceil(value * 100 / total) as a whole percent, or "-" when either
				// value is not positive. For example, 450 of 600 gives 75 and 451 of 600 gives
				// ceil(75.17) = 76. The result replaces "[top]" in the ratio format string.
				String valueText = timing.getCaloriesBurned() > 0
						&& timing.firstTotal > 0 ? Integer.toString((int) Math
						.ceil(timing.getCaloriesBurned() * 100.0
								/ timing.firstTotal)) : "-";
				
				participantViewHolder.firstPercent.setText(App.getResourceString(
						R.string.result_format_ratio).replace("[top]", valueText));

				valueText = timing.getStepCount() > 0
						&& timing.secondTotal > 0 ? Integer.toString((int) Math
						.ceil(timing.getStepCount() * 100.0
								/ timing.secondTotal)) : "-";
				
				participantViewHolder.secondPercent.setText(App.getResourceString(
						R.string.result_format_ratio).replace("[top]", valueText));

				valueText = result.timing.getElevationGain() > 0
						&& timing.thirdTotal > 0 ? Integer.toString((int) Math
						.ceil(timing.getElevationGain() * 100.0
								/ timing.thirdTotal)) : "-";
				
				participantViewHolder.thirdPercent.setText(App.getResourceString(
						R.string.result_format_ratio).replace("[top]", valueText));

				// Each total replaces the "[total]" placeholder of the total format string.
				valueText = Integer.toString(result.timing.firstTotal);
				participantViewHolder.firstTotal.setText(App.getResourceString(
						R.string.result_format_total).replace("[total]",
								valueText));

				valueText = Integer.toString(result.timing.secondTotal);
				participantViewHolder.secondTotal.setText(App.getResourceString(
						R.string.result_format_total).replace("[total]",
								valueText));

				valueText = Integer.toString(result.timing.thirdTotal);
				participantViewHolder.thirdTotal.setText(App.getResourceString(
						R.string.result_format_total).replace("[total]",
								valueText));
			} else {
				participantViewHolder.divider.setVisibility(View.GONE);
			}

			// A disqualified result turns the left button on and shows the right button only when
			// the DNF/DQ option is enabled. Otherwise the right button is hidden.
			if (result.disqualified) {
				participantViewHolder.leftButton
						.setBackgroundResource(R.drawable.sentence_button_on);

				if (App.getBoolean(R.bool.option_record_results_show_dnf_dq)) {
					participantViewHolder.rightButton
							.setVisibility(View.VISIBLE);
				}
			} else {
				participantViewHolder.leftButton
						.setBackgroundResource(R.drawable.sentence_button_off);
				participantViewHolder.rightButton.setVisibility(View.GONE);
			}

			// The right button's background follows the dnf flag whether or not the button is
			// visible.
			if (result.dnf) {
				participantViewHolder.rightButton
						.setBackgroundResource(R.drawable.due_button_on);
			} else {
				participantViewHolder.rightButton
						.setBackgroundResource(R.drawable.due_button_off);
			}

			break;
		case TYPE_SPLIT_NOTE:
			// The note row has no data to bind; its layout is inflated once and reused as is.
			if (v == null) {
				v = mInflater
						.inflate(R.layout.participant_list_info_note, parent,
								false);
			}

			break;
		case TYPE_SPLIT_RESULTS:
			SplitResultHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.participant_list_split_item,
						parent, false);
				holder = new SplitResultHolder();

				holder.distance = (TextView) v.findViewById(R.id.distanceItem);
				holder.splitTime = (TextView) v.findViewById(R.id.splitTime);
				holder.cumulativeTime = (TextView) v
						.findViewById(R.id.cumulativeTime);
				holder.speed = (TextView) v.findViewById(R.id.splitSpeed);
				holder.elapsedTime = (TextView) v.findViewById(R.id.timeItem);

				v.setTag(holder);
			} else {
				v = convertView;
				holder = (SplitResultHolder) v.getTag();
			}

			// Row shading alternates by split index, so the start row, when present, takes the
			// first shade.
			int index = getSplitIndex(position);

			if (index % 2 == 0) {
				ViewStyler.applyRowColor(mContext, R.color.white_list_bg, v);
			} else {
				ViewStyler.applyRowColor(mContext, R.color.alternate_white_list_bg, v);
			}
			
			Criteria splitResult = null;

			// The start row is shown only when the offset is positive, with elapsed time as the
			// offset split into h:mm:ss, so 3725 gives 1:02:05. With an offset of 0 or less,
			// splitResult stays null and the row is blanked below.
			if (App.getBoolean(R.bool.split_times_start) == true && index == 0) {
				if (mData.timing.offset > 0) {
					holder.distance.setText("Start");
					holder.splitTime.setText("0:00");
					holder.cumulativeTime.setText("-");
					holder.speed.setText("-");
					
					holder.elapsedTime.setText(mData.timing.offset > 0 ? String.format(
							"%d:%02d:%02d",
							mData.timing.offset / 3600,
							(mData.timing.offset % 3600) / 60,
							mData.timing.offset % 60)
					: "-");
					// Leaves the switch so the split binding below does not overwrite the start
					// row.
					break;
				}
			} else {
				if (App.getBoolean(R.bool.split_times_start) == true){
					// index - 1 removes the start row.
					splitResult = getSplitResult(index - 1);
				} else {
					splitResult = getSplitResult(index);
				}
				
			}
			
			if (splitResult != null) {
				String splitText;

				RaceDistance checkpoint = mEvent
						.findSessionById(result.email);
				// Shows the finish label when the session's checkpoint index equals minCount.
				// Otherwise minCount / 1000 is shown, with one decimal unless minCount is a
				// multiple of 1000: 1230 gives "1.2", 1500 gives "1.5", 5000 gives "5".
				if (checkpoint != null
						&& checkpoint.thresholdDistance == splitResult.minCount)
					splitText = mContext.getResources().getString(
							R.string.common_text_finish);
				else
					splitText = splitResult.minCount % 1000 > 0 ? String.format(
							"%.1f", splitResult.minCount / 1000.0f) : String
							.format("%.0f", splitResult.minCount / 1000.0f);

				// Split time comes from maxCount and cumulative time from minLevel, both through
				// Workout.formatTime.
				holder.distance.setText(splitText);
				holder.splitTime.setText(Workout
						.formatTime(splitResult.maxCount));
				holder.cumulativeTime.setText(Workout
						.formatTime(splitResult.minLevel));

				// Mode 2 shows latitude as a plain number with two decimals; any other mode
				// formats it as pace.
				holder.speed.setText(splitResult.mode == 2 ? String.format(
						"%.2f", splitResult.latitude)
						: Workout.formatPace(splitResult.latitude));

				// Elapsed time is the timing offset plus the split's maxCount.
				if (holder.elapsedTime != null)
					holder.elapsedTime.setText(Workout
							.formatTime(result.timing.offset
									+ splitResult.maxCount));

				// Enabled splits use the primary colour in italic, and others the secondary colour
				// in bold. Both branches set every view because rows are recycled.
				if (splitResult.enabled) {
					ViewStyler.setTextColor(mContext, R.color.primary_text_holo_light, holder.distance);
					ViewStyler.setTextColor(mContext, R.color.primary_text_holo_light, holder.splitTime);
					ViewStyler.setTextColor(mContext, R.color.primary_text_holo_light,
							holder.cumulativeTime);
					ViewStyler.setTextColor(mContext, R.color.primary_text_holo_light, holder.speed);
					ViewStyler.setTextColor(mContext, R.color.primary_text_holo_light,
							holder.elapsedTime);

					holder.distance.setTypeface(holder.distance.getTypeface(),
							Typeface.ITALIC);

					holder.splitTime.setTypeface(holder.splitTime.getTypeface(),
							Typeface.ITALIC);

					holder.cumulativeTime.setTypeface(
							holder.cumulativeTime.getTypeface(), Typeface.ITALIC);

					holder.speed.setTypeface(holder.speed.getTypeface(),
							Typeface.ITALIC);

					holder.elapsedTime.setTypeface(holder.speed.getTypeface(),
							Typeface.ITALIC);
				} else {
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light, holder.distance);
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light, holder.splitTime);
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light,
							holder.cumulativeTime);
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light, holder.speed);
					ViewStyler.setTextColor(mContext, R.color.secondary_text_holo_light,
							holder.elapsedTime);

					holder.distance.setTypeface(holder.distance.getTypeface(),
							Typeface.BOLD);

					holder.splitTime.setTypeface(holder.splitTime.getTypeface(),
							Typeface.BOLD);

					holder.cumulativeTime.setTypeface(
							holder.cumulativeTime.getTypeface(), Typeface.BOLD);

					holder.speed.setTypeface(holder.speed.getTypeface(),
							Typeface.BOLD);

					holder.elapsedTime.setTypeface(holder.speed.getTypeface(),
							Typeface.BOLD);
				}
			} else {
				// Without a split, the texts are cleared and the no_result background replaces the
				// alternating shade set above.
				holder.distance.setText("");
				holder.splitTime.setText("");
				holder.cumulativeTime.setText("");
				holder.speed.setText("");
				holder.elapsedTime.setText("");
			
				ViewStyler.applyRowColor(mContext, R.color.no_result, v);
			}

			break;

		}

		return v;
	}

	@Override
	public int getViewTypeCount() {
		// ListView recycles views by type and expects every getItemViewType value to be below this
		// count. All three types can occur in any orientation.
		return 3;
	}

	/**
	 * Keeps the current orientation.
	 */
	public void reload(Result data) {
		reload(data, mOrientation);
	}

	/**
	 * A null result calls notifyDataSetInvalidated instead of notifyDataSetChanged, and getCount
	 * then reports only the summary row.
	 */
	public void reload(Result data, int orientation) {
		mData = data;
		mOrientation = orientation;
		if (mData != null) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	/**
	 * No row can be selected or clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

}
