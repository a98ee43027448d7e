/*
 * Shows event lists as swipeable pages under a tab strip, with one or two EventListFragment pages
 * depending on a boolean resource. Each page learns its list type (0 or 1) from an int argument.
 * Tab changes are logged through onPageSelected, and the page shown at the first resume is logged
 * once through the logInitialContent flag. Each location update calls notifyDataSetChanged, which
 * makes the pager call getItemPosition and refresh every list in place. The search menu finds the
 * visible fragment by its pager tag and opens EventSearchActivity with that fragment's event and
 * list type.
 */
package app.screens;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.App;
import helpers.MenuHelper;
import app.util.Analytics;
import formats.Units;

public final class EventListActivity extends FusedLocationActivity {

    private static final String TAG = "MainEventListActivity";

    /**
     * Set in onCreate. onResume checks pagerAdapter for null before logging through it.
     */
    public ViewPager viewPager;
    public EventPagerAdapter pagerAdapter;
    public final class EventPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * Kept so onOptionsItemSelected can look up the visible page by its pager tag.
         */
        public final androidx.fragment.app.FragmentManager fragmentManager;

        public EventPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            // With this behavior only the visible page reaches the resumed state; the other page
            // stays at most started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragmentManager = fm;
        }

        @Override
        public final int getCount() {
            // Returns 2 when use_dropdown_nav is true, otherwise 1. With 1 page, onCreate
            // collapses the tab strip.
            return EventListActivity.this.getResources().getBoolean(R.bool.use_dropdown_nav) ? 2 : 1;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return EventListActivity.this.getString(R.string.event_list_title);
            case 1:
                return EventListActivity.this.getString(R.string.event_list_title_all);
            default:
                // Any other position gets an empty title rather than null, so callers can call
                // toString on the result.
                return "";
            }
        }

        @Override
        public final androidx.fragment.app.Fragment getItem(int position) {
            // Position 1 builds the list of type 1 (the "all" tab); position 0 and any other
            // position build type 0. The pager calls this only when it has no fragment stored
            // under the page's tag.
            switch (position) {
            case 1:
                EventListFragment fragment = new EventListFragment();
                Bundle args = new Bundle();
                args.putInt("dk.jaldedex.event_list_type", 1);
                fragment.setArguments(args);

                return fragment;
            default:
                EventListFragment fragment2 = new EventListFragment();
                Bundle args2 = new Bundle();
                args2.putInt("dk.jaldedex.event_list_type", 0);
                fragment2.setArguments(args2);

                return fragment2;
            }
        }

        @Override
        public final int getItemPosition(Object object) {
            // Only an exact EventListFragment class match is refreshed; subclasses are not.
            if (object.getClass().equals(EventListFragment.class)) {
                ((EventListFragment) object).refresh(false);
            }

            // Returning POSITION_UNCHANGED keeps every existing fragment instance, so
            // notifyDataSetChanged refreshes pages in place instead of recreating them.
            return POSITION_UNCHANGED;
        }
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout(R.layout.event_horizontal_layout);
        setTitleIfEmpty(R.string.title_event_results);

        this.pagerAdapter = new EventPagerAdapter(getSupportFragmentManager());
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pagerAdapter);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int arg1, float arg0, int arg2) { }
            public void onPageScrollStateChanged(int arg0) { }

            // The group label comes from the pager's current item (0 gives results, 1 gives
            // entries, anything else gives unknown), while the title comes from the selected
            // index.
            public void onPageSelected(int arg0) {
                int position = EventListActivity.this.viewPager.getCurrentItem();
                Analytics.logEvent("event_group",
                        (position == 0) ? "events_group_results" : ((position == 1) ? "events_group_entries" : "events_group_unknown"),
                        EventListActivity.this.pagerAdapter.getPageTitle(arg0).toString());
            }
        });

        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        strip.setAllCaps(getResources().getBoolean(R.bool.tabs_always_uppercase));
        strip.setViewPager(this.viewPager);
        strip.setTextSize(Units.toPixels(15));
        strip.setDividerColorResource(R.color.unv_tab_divider);
        strip.setUnderlineColorResource(R.color.unv_tab_underline);
        strip.setUnderlineHeight(1);
        strip.setIndicatorColorResource(R.color.unv_tab_active);

        // With a single page the strip is sized 0 by 0 so it takes no space. The initial group log
        // is also turned off, so onResume sends no tab event.
        if (this.pagerAdapter.getCount() < 2) {
            strip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            this.logInitialContent = false;
        }

        // The alert is shown on a first creation only, not when the activity is rebuilt from saved
        // state; onResume checks the network again.
        if (savedInstanceState == null && !isNetworkAvailable()) {
            showAlert(R.string.distr_no_network_alert, R.string.distr_no_network_message, "app_no_network_alert");
        }

        checkLocationSettings(true, false);
    }

    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_results, menu);
        MenuHelper.setupMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            EventPagerAdapter adapter = this.pagerAdapter;
            ViewPager pager = this.viewPager;
            // This follows the tag format FragmentPagerAdapter gives the fragments it adds, with
            // the item id equal to the position by default. For example, a pager id of 100 on page
            // 1 gives "android:switcher:100:1".
            String fragmentTag = "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem();
			EventListFragment fragment = (EventListFragment) adapter.fragmentManager.findFragmentByTag(fragmentTag);

            if (!((BaseActivity) fragment.getActivity()).isNetworkAvailable()) {
                fragment.showAlert(
                                   R.string.distr_no_network_alert,
                                   R.string.distr_no_network_message,
                                   "app_no_network_alert"
                );
            } else {
                // The fragment's event is stored in the shared App field before the search screen
                // starts.
                App.selectedEvent = fragment.event;
                Intent intent = new Intent(fragment.getActivity(), EventSearchActivity.class);
                intent.putExtra("dk.jaldedex.navigation.drawer", false);
                intent.putExtra("dk.jaldedex.event_list_type", fragment.eventListType);
                fragment.startActivity(intent);
                fragment.getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_translate);
                Analytics.logEvent("events_search", "events_search", "Search Events");
            }

            // The search item is consumed even when the only result is the no-network alert.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void onResume() {
        super.onResume();

        if (!isNetworkAvailable()) {
            showAlert(R.string.distr_no_network_alert, R.string.distr_no_network_message, "app_no_network_alert");
        }

        // Logs the page shown at the first resume, then clears the flag so later resumes do not
        // log again. Later tab changes reach the log through onPageSelected instead.
        if ((this.pagerAdapter != null) && this.logInitialContent) {
            int position = this.viewPager.getCurrentItem();
            Analytics.logEvent("event_group",
                    (position == 0) ? "events_group_results" : ((position == 1) ? "events_group_entries" : "events_group_unknown"),
                    this.pagerAdapter.getPageTitle(this.viewPager.getCurrentItem()).toString());
            this.logInitialContent = false;
        }

        // Unlike the call in onCreate, this one passes false as its first argument.
        checkLocationSettings(false, false);
    }

    @Override
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        Log.d(TAG, location.toString());

        // Makes the pager call getItemPosition on each page, so every location update refreshes
        // the EventListFragment pages.
        this.pagerAdapter.notifyDataSetChanged();
    }
}
