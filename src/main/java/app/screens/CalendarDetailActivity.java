/*
 * Displays one calendar Item in detail. onCreate reads the Item from the launching Intent and
 * closes the screen when it is absent. It then builds DetailViews, which looks up the views, sizes
 * the header image and wires the info and register buttons, and finally fills the labels from the
 * item. The info button opens the item's url, in the external browser when the type is "browser"
 * or "safari" and in WebViewActivity otherwise. The register button opens the item's extra as a
 * URI, and both buttons read calendarItem, which is set before DetailViews exists.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.feed.ImageLoader;
import app.feed.Item;

import dk.jaldedex.common.activities.WebViewActivity;

import java.util.Date;

import helpers.MenuHelper;
import util.StringUtils;
import app.util.Analytics;
import util.TimeUtils;

/**
 * Shows one calendar Item, passed as a parcelable extra under "dk.jaldedex.calendar_item".
 * Without it the screen closes at once.
 */
public final class CalendarDetailActivity extends ThemedActivity {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Set once in onCreate from the Intent extra. The click listeners read it later and rely on it
     * being non-null, which holds because DetailViews is only built after the null check.
     */
    public Item calendarItem;

    /**
     * An inner class, so it can reach the activity's window, display metrics and calendarItem;
     * constructing it also installs both click listeners.
     */
    public final class DetailViews {
        public final Button registerButton;
        public final ImageLoader imageLoader;
        public final ImageView backgroundImage;
        public final TextView dayOfMonthLabel;
        public final TextView timeLabel;
        public final TextView titleLabel;
        public final TextView dateTimeLabel;
        public final TextView locationLabel;
        public final TextView priceLabel;
        public final TextView detailTextLabel;

        public DetailViews(View view) {
            // Looked up on the whole activity rather than on the passed view, so the image can sit
            // outside the detail container.
            this.backgroundImage = (ImageView) CalendarDetailActivity.this.findViewById(R.id.iv_detail_background);
            this.dayOfMonthLabel = (TextView) view.findViewById(R.id.day_of_month_label);
            this.timeLabel = (TextView) view.findViewById(R.id.time_label);
            this.titleLabel = (TextView) view.findViewById(R.id.title_label);
            this.dateTimeLabel = (TextView) view.findViewById(R.id.date_time_label);
            this.locationLabel = (TextView) view.findViewById(R.id.location_label);
            this.priceLabel = (TextView) view.findViewById(R.id.price_label);
            this.detailTextLabel = (TextView) view.findViewById(R.id.detail_text_label);
            Button button = (Button) view.findViewById(R.id.button_info);
            this.registerButton = (Button) view.findViewById(R.id.button_register);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            CalendarDetailActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The header image is two thirds as tall as the screen is wide
            int i = (displayMetrics.widthPixels * 2) / 3;
            // -1 is MATCH_PARENT, so the image fills the width; on a 1080 px wide screen the
            // height is 1080 * 2 / 3 = 720 px.
            this.backgroundImage.setLayoutParams(new LinearLayout.LayoutParams(-1, i));
            CalendarDetailActivity.this.getApplicationContext();
            // 360 by 240 keeps the same 3:2 shape as the header height computed above.
            this.imageLoader = new ImageLoader(360, 240);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CalendarDetailActivity calendarDetailActivity = CalendarDetailActivity.this;
                    // With an empty url the tap does nothing and logs nothing.
                    if (!StringUtils.isEmpty(calendarDetailActivity.calendarItem.url)) {
                        Analytics.logEvent("calendar_detail_info", calendarDetailActivity.calendarItem.getKey(), calendarDetailActivity.calendarItem.title);
                        // The type match ignores case, so "Browser" or "SAFARI" also go to the
                        // external app.
                        if (calendarDetailActivity.calendarItem.type.equalsIgnoreCase("browser") || calendarDetailActivity.calendarItem.type.equalsIgnoreCase("safari")) {
                            calendarDetailActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(calendarDetailActivity.calendarItem.url)));
                            // The return keeps the in-app web view from opening as well.
                            BaseActivity.logBrowserEvent(calendarDetailActivity.calendarItem.getKey(), calendarDetailActivity.calendarItem.title);
                            return;
                        }
                        Intent intent = new Intent(calendarDetailActivity, WebViewActivity.class);
                        intent.putExtra("dk.jaldedex.title", calendarDetailActivity.calendarItem.title);
                        intent.putExtra("dk.jaldedex.url_string", calendarDetailActivity.calendarItem.url);
                        intent.putExtra("dk.jaldedex.page_id", calendarDetailActivity.calendarItem.getKey());
                        intent.putExtra("dk.jaldedex.navigation.drawer", false);
                        calendarDetailActivity.startActivity(intent);
                        calendarDetailActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }
                }
            });
            this.registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CalendarDetailActivity calendarDetailActivity = CalendarDetailActivity.this;
                    // The button is enabled only when extra is non-empty (set in onCreate), so a
                    // disabled button never reaches this parse.
                    calendarDetailActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(calendarDetailActivity.calendarItem.extra)));
                    // The analytics key joins the prefix and the extra, so an extra of "abc" gives
                    // "calendar_detail_register_abc"; the same key goes to both loggers.
                    String build = MenuHelper.concat("calendar_detail_register_", calendarDetailActivity.calendarItem.extra);
                    Analytics.logEvent("calendar_detail_register", build, calendarDetailActivity.calendarItem.title);
                    BaseActivity.logBrowserEvent(build, calendarDetailActivity.calendarItem.title);
                }
            });
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupLayout(R.layout.calendar_detail);
        setTitleIfEmpty(R.string.title_calendar);
        this.calendarItem = (Item) getIntent().getParcelableExtra("dk.jaldedex.calendar_item");
        // Finishing and returning here stops before any view binding, since every label and
        // listener below dereferences the item.
        if (this.calendarItem == null) {
            finish();
            return;
        }
        DetailViews detailViews = new DetailViews(findViewById(R.id.calendar_detail_view));
        Item item = this.calendarItem;
        // The day-of-month pattern comes from a string resource, so its form can differ per
        // locale.
        detailViews.dayOfMonthLabel.setText(TimeUtils.formatDate(item.date, getString(R.string.time_day_of_month_format)));
        detailViews.timeLabel.setText(TimeUtils.formatTime(item.date));
        detailViews.titleLabel.setText(item.title);
        String period = getString(R.string.calendar_period);
        Date date = item.date;
        Date endDate = item.endDate;
        // With an end date the period reads "<label>: <start day> - <end day>"; without one it is
        // "<label>: <start day>".
        detailViews.dateTimeLabel.setText(period + ": " + (endDate != null ? MenuHelper.concat(TimeUtils.formatDay(date), " - ", TimeUtils.formatDay(endDate)) : TimeUtils.formatDay(date)));
        detailViews.locationLabel.setText(getString(R.string.calendar_location) + ": " + item.distance);
        detailViews.priceLabel.setText(getString(R.string.calendar_price) + ": " + item.location);
        detailViews.detailTextLabel.setText(item.details);
        // Disabling the button here is what keeps its listener from parsing an empty extra.
        detailViews.registerButton.setEnabled(!StringUtils.isEmpty(item.extra));
        // thumb wins over image; when both are empty no load is started and the header is left as
        // the layout set it.
        if (!StringUtils.isEmpty(item.thumb)) {
            detailViews.imageLoader.displayImage(item.thumb, R.drawable.launcher_placeholder, detailViews.backgroundImage);
        } else if (!StringUtils.isEmpty(item.image)) {
            detailViews.imageLoader.displayImage(item.image, R.drawable.launcher_placeholder, detailViews.backgroundImage);
        }
    }
}
