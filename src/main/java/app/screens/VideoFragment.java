/*
 * Shows one video item's thumbnail, title and details. On a play click it either warns that no
 * signal is available or opens the item according to its type. The item arrives as a parcelable
 * argument. Its date and endDate bound when it can be played, and a blank url also blocks
 * playback. Allowed plays are logged to analytics and then sent to an external browser, an in-app
 * web view or the video player.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.feed.Item;
import app.feed.ImageLoader;
import dk.jaldedex.common.activities.VideoPlayerActivity;
import dk.jaldedex.common.activities.VideoWebViewActivity;
import dk.jaldedex.common.data.App;
import helpers.MenuHelper;
import util.StringUtils;
import app.util.Analytics;
import cache.FileCache;
import cache.MemoryCache;
import util.TimeUtils;

import java.util.Collections;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

public class VideoFragment extends BaseFragment
{
   public Item videoData;
   public ImageLoader imageLoader;

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
   {
      View view = inflater.inflate(R.layout.fragment_video, container, false);
      // The item comes from the arguments under "dk.jaldedex.video_data". Its thumb must be
      // non-null. An empty thumb skips image loading entirely.
      this.videoData = (Item)this.getArguments().getParcelable("dk.jaldedex.video_data");
      if(this.videoData.thumb.length() > 0)
      {
         ImageView thumbView = (ImageView)view.findViewById(R.id.video_thumb);
         BaseActivity activity = (BaseActivity)this.getActivity();
         // Each call to this method builds a new loader with its own memory cache, file cache and
         // five-thread pool, which is shut down with the view.
         imageLoader = new ImageLoader();
         imageLoader.memoryCache = new MemoryCache();
         imageLoader.imageViews = Collections.synchronizedMap(new WeakHashMap<>());
         imageLoader.placeholderResId = R.drawable.image_placeholder;
         imageLoader.scaleEnabled = false;
         App app = App.getInstance();
         String cacheName = App.getCacheName();
         imageLoader.fileCache = new FileCache(app, cacheName);
         imageLoader.executor = Executors.newFixedThreadPool(5);
         imageLoader.displayImage(this.videoData.thumb, 0, thumbView);
      }

      ((TextView)view.findViewById(R.id.video_title)).setText(this.videoData.title);
      ((TextView)view.findViewById(R.id.video_details)).setText(this.videoData.details);
      return view;
   }

   @Override
   public final void onDestroyView()
   {
      super.onDestroyView();
      // imageLoader is created only for non-empty thumbs, so it stays null when no thumbnail was
      // loaded. shutdown lets queued loads finish but accepts no new ones.
      if(this.imageLoader != null)
      {
         this.imageLoader.executor.shutdown();
      }
   }

   @Override
   public final void onActivityCreated(Bundle savedState)
   {
      super.onActivityCreated(savedState);
   }

   public void onVideoPlayClick(View view)
   {
      // All three checks give the same alert: the start date is still ahead, the end date has
      // already passed, or there is no usable url. A null date or endDate leaves that side of the
      // window open.
      if(this.videoData.date != null && TimeUtils.timeUntil(this.videoData.date) > 0L)
      {
         ((BaseActivity)this.getActivity()).showAlert(R.string.video_no_signal_title, R.string.video_no_signal_message, "video_no_signal");
      }
      else if(this.videoData.endDate != null && TimeUtils.timeUntil(this.videoData.endDate) < 0L)
      {
         ((BaseActivity)this.getActivity()).showAlert(R.string.video_no_signal_title, R.string.video_no_signal_message, "video_no_signal");
      }
      else if(StringUtils.isBlank(this.videoData.url))
      {
         ((BaseActivity)this.getActivity()).showAlert(R.string.video_no_signal_title, R.string.video_no_signal_message, "video_no_signal");
      }
      else
      {
         BaseActivity activity = (BaseActivity)this.getActivity();
         // The event is logged before the type branches, so a type that matches no branch below is
         // still logged even though nothing opens.
         String eventName = MenuHelper.concat("video_play_", this.videoData.type);
         String key = this.videoData.getKey();
         String title = this.videoData.title;
         activity.getClass();
         Analytics.logEvent(eventName, key, title);
         // type must be non-null here because equals is called on it. A type other than browser,
         // webview or video opens nothing.
         if(this.videoData.type.equals("browser"))
         {
            // Hands the url to whatever app handles ACTION_VIEW, then records a separate browser
            // event.
            Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.videoData.url));
            this.startActivity(browserIntent);
            BaseActivity browserActivity = (BaseActivity)this.getActivity();
            key = this.videoData.getKey();
            String browserTitle = this.videoData.title;
            browserActivity.getClass();
            BaseActivity.logBrowserEvent(key, browserTitle);
         }
         else if(this.videoData.type.equals("webview"))
         {
            Intent webIntent = new Intent((BaseActivity)this.getActivity(), VideoWebViewActivity.class);
            webIntent.putExtra("dk.jaldedex.title", this.videoData.title);
            webIntent.putExtra("dk.jaldedex.url_string", this.videoData.url);
            webIntent.putExtra("dk.jaldedex.config", this.videoData.code);
            webIntent.putExtra("dk.jaldedex.page_id", this.videoData.getKey());
            // The web view activity starts with its navigation drawer turned off and receives the
            // item's code as config.
            webIntent.putExtra("dk.jaldedex.navigation.drawer", false);
            this.startActivity(webIntent);
            ((BaseActivity)this.getActivity()).overridePendingTransition(2130771999, 2130772002);
         }
         else if(this.videoData.type.equals("video"))
         {
            Intent playerIntent = new Intent((BaseActivity)this.getActivity(), VideoPlayerActivity.class);
            playerIntent.putExtra("dk.jaldedex.video_title", this.videoData.title);
            playerIntent.putExtra("dk.jaldedex.video_path", this.videoData.url);
            playerIntent.putExtra("dk.jaldedex.video_id", this.videoData.getKey());
            Item item = this.videoData;
            // The start offset in milliseconds is the difference between priority and sortOrder
            // taken as seconds: priority 90 and sortOrder 30 give 60000.
            playerIntent.putExtra("dk.jaldedex.video_seek_to", (item.priority - item.sortOrder) * 1000);
            this.startActivity(playerIntent);
         }
      }
   }
}
