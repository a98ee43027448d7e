/*
 * Shows a swipeable pager of the photos passed in the intent as a PostList, and shares the photo
 * on the current page through the system share sheet. onCreate reads the photo set, share message
 * and start page, then sets up the pager. The share menu item takes the current page's post, loads
 * its image from the file cache, re-saves it as a JPEG and sends it through an ACTION_SEND
 * chooser. Landscape hides the action bar.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.R;
import dk.jaldedex.common.adapters.PhotoSetBrowserAdapter;
import dk.jaldedex.common.data.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import app.feed.Post;
import app.feed.PostList;

import helpers.MenuHelper;

import app.util.Analytics;
import util.HttpClient;
import cache.FileCache;

public class PhotoSetBrowserActivity extends DrawerActivity {
    public String shareMessage = "";

    public PhotoSetBrowserAdapter adapter;

    public int startPosition;
    public ViewPager pager;
    public PostList photoSet;

    public FileCache fileResolver;

    /**
     * Landscape hides the action bar and uses a black status bar; portrait restores both. Other
     * orientations change nothing.
     */
    @Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("DEBUG", String.format("onConfigurationChanged: %d", newConfig.orientation));

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getSupportActionBar().hide();
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlackBar));
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getSupportActionBar().show();
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		}
	}

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setupLayout(R.layout.activity_photoset);

        try {
            Intent i = this.getIntent();
            photoSet = i.getParcelableExtra("dk.jaldedex.photoset_data");
            shareMessage = i.getStringExtra("dk.jaldedex.photoset_message");
            startPosition = i.getIntExtra("dk.jaldedex.photoset_pos", 0);

            // The adapter is told only whether a share message was supplied.
            adapter = new PhotoSetBrowserAdapter(this, photoSet, shareMessage != null);

            pager = findViewById(R.id.pager);
            pager.setAdapter(adapter);
            pager.setCurrentItem(startPosition);

        } catch (Exception e) {
            // Exceptions are printed, not rethrown, so setup stops at the failing step.
            System.out.println(e);
        }

        // Created outside the try block, so it is set even when pager setup fails.
        fileResolver = new FileCache(App.getInstance(), App.getCacheName());
    }

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photoset, menu);
        MenuHelper.setupMenu(this, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share_photo) {
            // 'share photo'.

            int page = pager.getCurrentItem();
            // A page index past the end of the set consumes the event without sharing.
            if (page >= photoSet.items.size())
                return true;

            Post post = photoSet.items.get(page);

            try {
                File downloadedFile = fileResolver.getFile(post.imageUrl);

                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(downloadedFile), null, null);
                // The cached file is decoded and written again as photo_share.jpg; the Uri
                // returned for that name goes into the share intent.
                HttpClient.saveBitmap(bitmap, "photo_share.jpg", Bitmap.CompressFormat.JPEG);

                Uri localUri = HttpClient.getFileUri("photo_share.jpg");

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpg");
                share.putExtra(Intent.EXTRA_STREAM, localUri);
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.new_export));
                share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                Intent chooser = Intent.createChooser(share, getResources().getText(R.string.send_to));

                // Grant all applications permission to read and write the file
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                // Each package the package manager resolves for the chooser intent gets read and
                // write access to the Uri. This happens before startActivity, so the chosen app
                // can open the file.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, localUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                startActivity(chooser);

                Analytics.logEvent("photobrowser_share", "photobrowser_share", getString(R.string.photo_shared));
                return true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
