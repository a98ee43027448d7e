/*
 * Shows the details of the event stored in App.currentEvent, and closes at once when there is
 * none. onCreate builds a DetailViews holder, which looks up every widget and attaches the three
 * button listeners. It then fills the texts from the event and computes a price range from each
 * session's currently valid fee. Rows whose text is blank are hidden, and the register button is
 * set from the sale state. The listeners read this.event only when clicked. Each one logs
 * analytics, then opens its URL in an external browser if the URL contains "browserview", or in
 * WebViewActivity otherwise.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.Analytics;
import app.feed.RaceDistance;
import app.feed.EntryFee;
import app.feed.Event;
import app.feed.ImageLoader;
import app.feed.ScheduleEntry;
import helpers.MenuHelper;
import util.StringUtils;

import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.data.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public final class CalendarDetailActivity2 extends ThemedActivity {
   /**
    * Widget holder built in onCreate; it stays null if onCreate finishes early for lack of an
    * event.
    */
   public CalendarDetailActivity2.DetailViews views;
   /**
    * Taken from App.currentEvent in onCreate; the click listeners read it at click time, not at
    * construction.
    */
   public Event event;

   /**
    * Sets target to GONE (8) when the text view's text is blank and to VISIBLE (0) otherwise. The
    * target may be the text view itself, as for descriptionText. It must run after the text is
    * set, because it reads the current text.
    */
   public static void showIfNotEmpty(TextView textView, View target) {
      boolean blank = StringUtils.isBlank(textView.getText().toString());
      byte visibility;
      if (blank) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      target.setVisibility(visibility);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout has to be in place before any findViewById call, including those in the
      // DetailViews constructor.
      this.setupLayout(R.layout.event_detail);
      this.setTitleIfEmpty(R.string.event_detail_title);
      this.event = App.currentEvent;
      // Without an event, every later step would dereference null, so the screen closes instead.
      if (this.event == null) {
         this.finish();
      } else {
         CalendarDetailActivity2.DetailViews detailViews = new CalendarDetailActivity2.DetailViews(this.findViewById(R.id.event_detail_root));
         this.views = detailViews;
         Event event = this.event;
         String category = event.category;
         detailViews.title.setText(category);
         detailViews.subtitle.setText(event.formatDates());
         // The joined session names go into the view whose id names distances, and its row is
         // hidden later if the text is blank.
         String sessionNames = event.getSessionNamesJoined();
         TextView locationText = detailViews.locationText;
         locationText.setText(sessionNames);
         // -1 marks "no price seen yet". Real prices are never negative, so any price at or above
         // zero replaces it.
         double maxPrice = -1.0D;
         double minPrice = -1.0D;
         Iterator sessionIterator = event.sessions.iterator();

         // Each session contributes the price of its first currently valid fee to the min/max range
         while(true) {
            double price;
            if (sessionIterator.hasNext()) {
               // The labeled block yields the price of the first fee in the session's list that is
               // currently valid, or -1 when none is.
               findPrice: {
                  // "Now" is taken afresh for each session, so the validity test uses the time at
                  // which that session is checked.
                  Date now = new Date();
                  Iterator feeIterator = ((RaceDistance)sessionIterator.next()).entryFees.iterator();

                  EntryFee fee;
                  // A fee is skipped unless its startDate is strictly before now and its endDate
                  // is either null (open-ended) or strictly after now. For example, a fee that
                  // ended yesterday is skipped, and the next fee is tried.
                  do {
                     if (!feeIterator.hasNext()) {
                        price = -1.0D;
                        break findPrice;
                     }

                     fee = (EntryFee)feeIterator.next();
                  } while(!fee.startDate.before(now) || fee.endDate != null && !fee.endDate.after(now));

                  price = fee.price;
               }

               // Sessions with no valid fee (-1) are left out of the range. The minPrice < 0 test
               // lets the first real price set the minimum. For example, sessions priced 150, none
               // and 100 give min 100 and max 150.
               if (price >= 0.0D) {
                  if (price < minPrice || minPrice < 0.0D) {
                     minPrice = price;
                  }

                  if (price > maxPrice) {
                     maxPrice = price;
                  }
               }
            } else {
               // Once the sessions are used up, this branch runs a single time and ends the loop
               // with the break at the bottom.
               String priceLabel;
               // An empty label means no session had a valid fee, so the price row is hidden
               // below. A maximum of 0 means every counted price was 0 and shows the "free" text.
               // Equal min and max show a single value. Otherwise a range is shown, in both cases
               // prefixed by postalCode when that is not blank.
               if (maxPrice < 0.0D) {
                  priceLabel = "";
               } else if (maxPrice == 0.0D) {
                  priceLabel = App.getResourceString(R.string.event_detail_price_free);
               } else if (maxPrice == minPrice) {
                  if (StringUtils.isBlank(event.postalCode)) {
                     priceLabel = String.format("%.2f", maxPrice, event.formatPercent());
                  } else {
                     priceLabel = String.format("%s %.2f", event.postalCode, maxPrice);
                  }
               } else if (StringUtils.isBlank(event.postalCode)) {
                  // For example, min 100 and max 150 with a blank postalCode give "100.00 -
                  // 150.00". The decimal separator follows the default locale, because no locale
                  // is passed.
                  priceLabel = String.format("%.2f - %.2f", minPrice, maxPrice);
               } else {
                  priceLabel = String.format("%s %.2f - %.2f", event.postalCode, minPrice, maxPrice);
               }

               TextView priceText = detailViews.priceText;
               priceText.setText(priceLabel);
               // The formatted percentage goes into the view whose id names occupancy.
               String percent = event.formatPercent();
               TextView descriptionText = detailViews.descriptionText;
               descriptionText.setText(percent);
               // The note prefers imageUrl and falls back to description. It stays empty when both
               // are blank, which hides the note row.
               String note = "";
               if (!StringUtils.isBlank(event.imageUrl)) {
                  note = event.imageUrl;
               } else if (!StringUtils.isBlank(event.description)) {
                  note = event.description;
               }

               TextView noteText = detailViews.noteText;
               noteText.setText(note);
               // Phone is shown in extraText only when the event has no timing, because the timing
               // block overwrites it with the timing notes.
               String phone = event.phone;
               TextView extraText = detailViews.extraText;
               extraText.setText(phone);
               ScheduleEntry timing = event.timing;
               TextView websiteText = detailViews.websiteText;
               TextView detailText = detailViews.detailText;
               TextView contactText = detailViews.contactText;
               // Without timing, the contact, detail and website texts are not set here. Their
               // rows are then shown or hidden according to whatever text the layout gave them.
               if (timing != null) {
                  contactText.setText(event.timing.subtitle);
                  detailText.setText(event.timing.title);
                  websiteText.setText(event.timing.contact);
                  extraText.setText(event.timing.notes);
                  // hiddenText starts GONE in DetailViews and is revealed only when the timing
                  // notes are not blank.
                  showIfNotEmpty(extraText, detailViews.hiddenText);
               }

               // These visibility checks come after all setText calls so that each row reflects
               // the final text of its view.
               showIfNotEmpty(locationText, detailViews.locationRow);
               showIfNotEmpty(priceText, detailViews.priceRow);
               showIfNotEmpty(descriptionText, descriptionText);
               showIfNotEmpty(noteText, detailViews.noteRow);
               showIfNotEmpty(extraText, detailViews.extraRow);
               showIfNotEmpty(contactText, detailViews.contactRow);
               showIfNotEmpty(detailText, detailViews.detailRow);
               showIfNotEmpty(websiteText, detailViews.websiteRow);
               // Enabling is based on ticketInfo, the same field the info listener checks again
               // before acting.
               detailViews.infoButton.setEnabled(!StringUtils.isBlank(event.ticketInfo));
               // ticketLink is loaded as an image into the header image view, with the placeholder
               // shown in the meantime. this.views is the same holder as detailViews.
               if (!StringUtils.isBlank(event.ticketLink)) {
                  String imageSource = event.ticketLink;
                  ImageView image = this.views.image;
                  detailViews.imageLoader.displayImage(imageSource, R.drawable.launcher_placeholder, image);
               }

               Button registerButton = detailViews.registerButton;
               // Sale states: 0 hides the button, 1 shows the sale opening date as day/month
               // without leading zeros, 2 is the only state that enables registering, and 3 and 4
               // show a disabled status text. Any other value leaves the button as the layout
               // defined it.
               switch(event.getSaleState()) {
               case 0:
                  registerButton.setEnabled(false);
                  registerButton.setVisibility(8);
                  break;
               case 1:
                  registerButton.setEnabled(false);
                  String prefix = this.getString(R.string.event_detail_sale_opens);
                  Date saleStart = event.saleStart;
                  String label = prefix + " " + (new SimpleDateFormat("d/M", App.getLocale())).format(saleStart);
                  registerButton.setText(label);
                  break;
               case 2:
                  registerButton.setEnabled(true);
                  registerButton.setText(this.getString(R.string.event_detail_register));
                  break;
               case 3:
                  registerButton.setEnabled(false);
                  registerButton.setText(this.getString(R.string.event_detail_signed_up));
                  break;
               case 4:
                  registerButton.setEnabled(false);
                  registerButton.setText(this.getString(R.string.event_detail_closed));
               }

               // The extra button is only ever hidden here, never made visible. It keeps its
               // layout visibility only when sourceUrl is not blank and the sale state is 2 or
               // higher.
               boolean showExtra = !StringUtils.isBlank(event.sourceUrl) && event.getSaleState() >= 2;

               if (!showExtra) {
                  detailViews.extraButton.setVisibility(8);
               }
               // This break leaves the while(true) loop; it is the only exit.
               break;
            }
         }
      }
   }

   /**
    * Looks up every widget once and attaches the button listeners. The image field initializer
    * runs before the constructor body and searches the whole activity, not root.
    */
   public final class DetailViews {
      public final ImageView image = (ImageView)CalendarDetailActivity2.this.findViewById(R.id.event_detail_image);
      public final TextView title;
      public final TextView subtitle;
      public final TextView priceText;
      public final TextView descriptionText;
      public final TextView locationText;
      public final TextView noteText;
      public final TextView detailText;
      public final TextView contactText;
      public final TextView websiteText;
      public final TextView hiddenText;
      public final TextView extraText;
      public final Button infoButton;
      public final Button extraButton;
      public final Button registerButton;
      public final View priceRow;
      public final View locationRow;
      public final View noteRow;
      public final View detailRow;
      public final View contactRow;
      public final View websiteRow;
      public final View extraRow;
      public final ImageLoader imageLoader;

      /**
       * Called from onCreate after the event is set; the listeners attached here need that event
       * to be non-null when clicked.
       */
      public DetailViews(View root) {
         this.title = (TextView)root.findViewById(R.id.event_detail_title_text);
         this.subtitle = (TextView)root.findViewById(R.id.event_detail_dates);
         this.priceText = (TextView)root.findViewById(R.id.event_detail_price);
         this.descriptionText = (TextView)root.findViewById(R.id.event_detail_occupancy);
         this.locationText = (TextView)root.findViewById(R.id.event_detail_distances);
         this.noteText = (TextView)root.findViewById(R.id.event_detail_note);
         this.detailText = (TextView)root.findViewById(R.id.event_detail_training_event);
         this.contactText = (TextView)root.findViewById(R.id.event_detail_training_type);
         this.websiteText = (TextView)root.findViewById(R.id.event_detail_training_description);
         this.hiddenText = (TextView)root.findViewById(R.id.event_detail_hidden);
         // Hidden from the start so that it appears only when onCreate finds non-blank timing
         // notes.
         this.hiddenText.setVisibility(8);
         this.extraText = (TextView)root.findViewById(R.id.event_detail_extra);
         this.infoButton = (Button)root.findViewById(R.id.event_detail_info_button);
         this.extraButton = (Button)root.findViewById(R.id.event_detail_extra_button);
         this.registerButton = (Button)root.findViewById(R.id.event_detail_register_button);
         root.findViewById(R.id.event_detail_buttons);
         this.priceRow = root.findViewById(R.id.event_detail_price_row);
         this.locationRow = root.findViewById(R.id.event_detail_distances_row);
         this.noteRow = root.findViewById(R.id.event_detail_note_row);
         this.detailRow = root.findViewById(R.id.event_detail_training_event_row);
         this.contactRow = root.findViewById(R.id.event_detail_training_type_row);
         this.websiteRow = root.findViewById(R.id.event_detail_training_description_row);
         this.extraRow = root.findViewById(R.id.event_detail_extra_row);
         DisplayMetrics metrics = new DisplayMetrics();
         CalendarDetailActivity2.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
         CalendarDetailActivity2.this.getApplicationContext();
         this.imageLoader = new ImageLoader(360, 240);
         Button button = this.infoButton;
         // The info listener uses a sanitized form of ticketInfo as the page id, both for
         // analytics and for the WebViewActivity extra.
         View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               CalendarDetailActivity2 activity = CalendarDetailActivity2.this;
               if(!StringUtils.isBlank(activity.event.ticketInfo)) {
                  String pageId = StringUtils.sanitize(activity.event.ticketInfo);
                  Analytics.logEvent("calendar_detail_info", pageId, activity.event.category);
                  Intent intent;
                  // A URL containing "browserview" opens through ACTION_VIEW in an outside app.
                  // Any other URL opens in WebViewActivity, with a title, the URL, the page id and
                  // the drawer disabled.
                  if(activity.event.ticketInfo.contains("browserview")) {
                     intent = new Intent("android.intent.action.VIEW", Uri.parse(activity.event.ticketInfo));
                     activity.startActivity(intent);
                     BaseActivity.logBrowserEvent(pageId, activity.event.category);
                  } else {
                     intent = new Intent(activity, WebViewActivity.class);
                     String screenTitle = activity.getString(R.string.event_detail_info);
                     intent.putExtra("dk.jaldedex.title", screenTitle);
                     intent.putExtra("dk.jaldedex.url_string", activity.event.ticketInfo);
                     intent.putExtra("dk.jaldedex.page_id", pageId);
                     intent.putExtra("dk.jaldedex.navigation.drawer", false);
                     activity.startActivity(intent);
                     activity.overridePendingTransition(2130771999, 2130772002);
                  }
               }

            }
         };
         button.setOnClickListener(listener);
         button = this.extraButton;
         // The extra listener works like the info listener. Its page id is
         // "calendar_detail_extra_" joined with eventId, its URL is sourceUrl, and its title is
         // the start list string.
         listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               CalendarDetailActivity2 activity = CalendarDetailActivity2.this;
               if(!StringUtils.isBlank(activity.event.sourceUrl)) {
                  String pageId = MenuHelper.concat("calendar_detail_extra_", activity.event.eventId);
                  Analytics.logEvent("calendar_detail_extra", pageId, activity.event.category);
                  Intent intent;
                  if(activity.event.sourceUrl.contains("browserview")) {
                     intent = new Intent("android.intent.action.VIEW", Uri.parse(activity.event.sourceUrl));
                     activity.startActivity(intent);
                     BaseActivity.logBrowserEvent(pageId, activity.event.category);
                  } else {
                     intent = new Intent(activity, WebViewActivity.class);
                     String screenTitle = activity.getString(R.string.event_detail_start_list);
                     intent.putExtra("dk.jaldedex.title", screenTitle);
                     intent.putExtra("dk.jaldedex.url_string", activity.event.sourceUrl);
                     intent.putExtra("dk.jaldedex.page_id", pageId);
                     intent.putExtra("dk.jaldedex.navigation.drawer", false);
                     activity.startActivity(intent);
                     activity.overridePendingTransition(2130771999, 2130772002);
                  }
               }

            }
         };
         button.setOnClickListener(listener);
         button = this.registerButton;
         // The register listener calls getEncodedUrl anew for every check and use. It can only
         // fire when onCreate has enabled the button, which happens in sale state 2 only.
         listener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               CalendarDetailActivity2 activity = CalendarDetailActivity2.this;
               if(!StringUtils.isBlank(activity.event.getEncodedUrl())) {
                  String pageId = MenuHelper.concat("calendar_detail_register_", activity.event.eventId);
                  Analytics.logEvent("calendar_detail_register", pageId, activity.event.category);
                  Intent intent;
                  if(activity.event.getEncodedUrl().contains("browserview")) {
                     intent = new Intent("android.intent.action.VIEW", Uri.parse(activity.event.getEncodedUrl()));
                     activity.startActivity(intent);
                     BaseActivity.logBrowserEvent(pageId, activity.event.category);
                  } else {
                     intent = new Intent(activity, WebViewActivity.class);
                     String screenTitle = activity.getString(R.string.event_detail_register);
                     intent.putExtra("dk.jaldedex.title", screenTitle);
                     intent.putExtra("dk.jaldedex.url_string", activity.event.getEncodedUrl());
                     intent.putExtra("dk.jaldedex.page_id", pageId);
                     intent.putExtra("dk.jaldedex.navigation.drawer", false);
                     activity.startActivity(intent);
                     activity.overridePendingTransition(2130771999, 2130772002);
                  }
               }

            }
         };
         button.setOnClickListener(listener);
      }
   }
}
