/*
 * Shows the active profile's discounted events as a list and opens an offer's link when it is
 * tapped. onCreate reads the profile's identity, builds an adapter over the shared offers list and
 * starts loader 1 when the network is up. onCreateLoader copies the identity into the loader, so
 * identityId must be set before the loader is created. onLoadFinished refills offers in place and
 * reloads the adapter, and a row tap starts a view intent and logs it.
 */
package app.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.feed.Event;
import app.feed.EventsLoader;
import app.feed.SimpleProfile;

import dk.jaldedex.common.adapters.MyEventsAdapter;
import dk.jaldedex.common.data.App;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import util.StringUtils;

/**
 * My offers (drawer/home "my_offers"): the events with a discount (EventsLoader mode 1), the
 * profile's own discounts when it has an OnReg identity, else the general ones. A row shows the
 * discount; a tap opens its sign-up link.
 */
public final class OffersActivity extends ThemedActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Object> {
    /**
     * Decimal text of the profile's onRegId, or null when that id is 0 or negative; e.g. onRegId
     * 1234 gives "1234". Unlike the results screen, the loader still starts with a null identity.
     */
    public String identityId;
    /**
     * The adapter is built over this list, and onLoadFinished clears and refills it rather than
     * replacing it.
     */
    public ArrayList<Event> offers = new ArrayList<>();
    public StickyListHeadersListView listView;
    public MyEventsAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.fragment_event_list);
        setTitleIfEmpty(R.string.offers_title);

        SimpleProfile profile = SimpleProfile.restoreProfile(App.getActiveEventId());
        identityId = profile.onRegId > 0 ? String.valueOf(profile.onRegId) : null;

        listView = (StickyListHeadersListView) findViewById(R.id.list);
        TextView emptyView = (TextView) findViewById(R.id.empty_list_item);
        emptyView.setText(R.string.offers_empty);
        listView.setEmptyView(emptyView);
        // The anonymous subclass reuses the base row and only overwrites its info text with the
        // discount, formatted from the event's percentFull.
        adapter = new MyEventsAdapter(this, offers, true) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Event offer = (Event) getItem(position);
                ((MyEventsAdapter.ItemHolder) row.getTag()).infoText.setText(getString(R.string.offers_discount, offer.percentFull));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Without network no loader starts, and the alert appears only on a fresh start
        // (savedInstanceState null), so a rotation does not repeat it.
        if (isNetworkAvailable()) {
            // initLoader reuses an existing loader with id 1 after a configuration change instead
            // of making a new one, so onCreateLoader runs only when none exists yet.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        } else if (savedInstanceState == null) {
            showAlert(R.string.app_no_network_alert_title, R.string.app_no_network_alert, "app_no_network_alert");
        }
    }

    @Override
    public final Loader<Object> onCreateLoader(int id, Bundle args) {
        // The progress shown here is dismissed again in onLoadFinished or onLoaderReset.
        showProgress(getString(R.string.my_results_loading));
        EventsLoader loader = new EventsLoader(this, 1);
        loader.host = this;
        loader.identityId = identityId;
        return loader;
    }

    @Override
    public final void onLoadFinished(Loader<Object> loader, Object data) {
        // Clearing first makes a repeated delivery replace the rows instead of appending to them;
        // a null result leaves the list empty.
        offers.clear();
        if (data != null) {
            // The data is cast to a list of Event, so the loader must deliver that type.
            for (Event offer : (List<Event>) data) {
                // rows are grouped by month, so an offer needs its date
                if (offer.startDate != null) {
                    offers.add(offer);
                }
            }
        }
        adapter.reload(offers);
        dismissProgressDelayed(250);
    }

    @Override
    public final void onLoaderReset(Loader<Object> loader) {
        dismissProgressDelayed(250);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event offer = (Event) adapter.getItem(position);
        String url = offer.getEncodedUrl();
        // An offer with no link does nothing on tap and is not logged.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        BaseActivity.logIndexedEvent("my_offers_item", offer.eventId, offer.category);
    }
}
