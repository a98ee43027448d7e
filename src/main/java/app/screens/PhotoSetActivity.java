/*
 * Shows a grid of photos for one photo set and opens a browser screen at the tapped photo.
 * onCreate reads the set's info and config from intent extras, titles the screen with the set's
 * location when there is no intent title, starts the loader only when a config exists, and binds
 * an empty list to the grid. onLoadFinished swaps in the loaded list only when it has items and
 * hides the progress shown by onCreateLoader. photoSetData is the shared state: the adapter
 * displays it and onItemClick hands it to the browser screen.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.feed.FlickrLoader;
import app.feed.Item;
import app.feed.Post;
import app.feed.PostList;
import util.StringUtils;
import app.util.Analytics;

import dk.jaldedex.common.activities.DrawerActivity;
import dk.jaldedex.common.activities.PhotoSetBrowserActivity;
import dk.jaldedex.common.adapters.PhotoSetGridAdapter;

/**
 * Grid of one photo set. Photos come from a FlickrLoader created in onCreateLoader under loader id 0. Tapping a
 * cell opens PhotoSetBrowserActivity at that position.
 */
public final class PhotoSetActivity extends DrawerActivity implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener {
    public PhotoSetGridAdapter adapter;
    public Item photoSetConfig;
    /**
     * Non-null once onCreate has run; only a non-empty load result replaces it, so an empty or
     * failed load keeps the previous list.
     */
    public PostList photoSetData;

    /**
     * Taken from the intent; it supplies the title, the loader's photo set and the analytics key.
     */
    public Post photoSetInfo;

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Runs before the extras are read so that setupLayout has stored any intent title, which
        // the check below relies on.
        setupLayout(R.layout.activity_photo_grid);

        try {
            final Intent i = this.getIntent();
            photoSetInfo = i.getParcelableExtra("dk.jaldedex.photoset_info");
            photoSetConfig = i.getParcelableExtra("dk.jaldedex.photoset_config");
        } catch (final Exception e) {
            System.out.println(e);
        }

        // The location is upper-cased here, whatever the resource flag that setTitleText checks
        // says.
        final String upperTitle = photoSetInfo.location.toUpperCase();
        if (StringUtils.isEmpty(title)) {
            setTitleText(upperTitle);
        }

        // Loader id 0 is the same id that onBackPressed destroys. The loader callbacks are on this
        // class. Without a config there is nothing to load.
        if (photoSetConfig != null) {
            // For a new loader, initLoader calls onCreateLoader at once, while photoSetData is
            // still null, so the progress dialog appears.
            LoaderManager.getInstance(this).initLoader(0, getIntent().getExtras(), this);
        }

        final GridView v = (GridView) this.findViewById(R.id.photo_grid);

        // An empty list lets the adapter be built before any result arrives. onLoadFinished replaces it once
        // the load returns items.
        photoSetData = new PostList(4);
        adapter = new PhotoSetGridAdapter(this, photoSetConfig, photoSetData);
        v.setAdapter(adapter);
        v.setOnItemClickListener(this);

        // Only on a fresh start with no saved state, so a recreated screen does not repeat the
        // alert.
        if (!isNetworkAvailable() && bundle == null) {
            showAlert(R.string.app_no_network_heading, R.string.app_no_network_alert, "app_no_network_alert");
        }
    }

    @Override
    public final void onBackPressed() {
        // Stops the load before finishing, then leaves with the same transition pair BaseActivity
        // uses for back.
        LoaderManager.getInstance(this).destroyLoader(0);
        finish();
        overridePendingTransition(2130772002, 2130772000);
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Intent i = new Intent(getApplicationContext(), PhotoSetBrowserActivity.class);
        // The browser receives the whole current list and the tapped index, with the drawer turned
        // off.
        i.putExtra("dk.jaldedex.photoset_data", photoSetData);
        i.putExtra("dk.jaldedex.photoset_pos", position);
        i.putExtra("dk.jaldedex.navigation.drawer", false);
        this.startActivity(i);
        this.overridePendingTransition(2130771999, 2130772002);

        // Gives names such as "photo_set_photo_<key>_3" for position 3; the label joins the
        // location and source name through StringUtils.formatLabel.
        final String eventName = String.format("photo_set_photo_%s_%d", photoSetInfo.getKey(), position);
        final Post info = photoSetInfo;
        Analytics.logEvent("photo_set_photo", eventName, StringUtils.formatLabel(info.location, info.getSourceName()));
    }

    @Override
    public final Loader<Object> onCreateLoader(final int id, final Bundle args) {
        // Progress is shown only while there is nothing to display yet.
        if (photoSetData == null || photoSetData.items.size() == 0) {
            showProgress(getString(R.string.downloading_image));
        }
        final Item photoSetConfig = this.photoSetConfig;
        if (photoSetConfig != null) {
            final Post photoSetInfo = this.photoSetInfo;
            final FlickrLoader loader = new FlickrLoader(this);
            loader.host = this;
            loader.config = photoSetConfig;
            loader.photoSet = photoSetInfo;
            return loader;
        }
        // Null when there is no config; onCreate does not start the loader in that case.
        return null;
    }

    @Override
    public final void onLoadFinished(final Loader<Object> loader, final Object res) {
        // The loader's result is cast to a PostList.
        final PostList list = (PostList) res;
        if (list != null && list.items.size() > 0) {
            photoSetData = list;
        }

        // The adapter is reloaded even for an empty or null result, using the list that was kept.
        adapter.reload(photoSetData);

        // Hides the progress after a short delay of 250 ms.
        dismissProgressDelayed(250);
    }

    @Override
    public final void onLoaderReset(final Loader<Object> loader) {
    }
}
