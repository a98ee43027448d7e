/*
 * Shows events in a ViewPager of EventListFragment pages with a tab strip above it. The resource
 * flag tabs_enabled decides whether there are two pages, completed and upcoming, or only one, and
 * with one page the tab strip is collapsed. Each page change logs the selected group. onResume
 * logs the starting group once through the inherited logInitialContent flag. A missing network
 * raises an alert on first creation and again on every resume.
 */
package app.screens;

import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import formats.Units;
import helpers.MenuHelper;
import app.util.Analytics;

public final class EventsPagerActivity extends ThemedActivity {
    public EventsPagerAdapter pagerAdapter;
    public ViewPager pager;

    /**
     * FragmentStatePagerAdapter builds each page on demand through getItem and can destroy and
     * rebuild pages as the user swipes.
     */
    public final class EventsPagerAdapter extends FragmentStatePagerAdapter {
        public EventsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // Two pages when tabs_enabled is true, otherwise one.
            return EventsPagerActivity.this.getResources().getBoolean(R.bool.tabs_enabled) ? 2 : 1;
        }

        @Override
        public final Fragment getItem(int i) {
            // Position 1 gets list type 1 and every other position gets type 0. The single page
            // shown without tabs therefore uses type 0, the same type as the completed tab.
            int i2 = 1;
            if (i != 1) {
                i2 = 0;
            }
            Fragment eventListFragment = new EventListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("dk.jaldedex.event_list_type", i2);
            // The list type reaches the fragment only through its arguments bundle.
            eventListFragment.setArguments(bundle);
            return eventListFragment;
        }

        @Override
        public final CharSequence getPageTitle(int i) {
            int i2;
            if (i == 0) {
                i2 = R.string.program_group_completed;
            } else if (i == 1) {
                i2 = R.string.program_group_upcoming;
            } else {
                // Positions past 1 get an empty title.
                return "";
            }
            return EventsPagerActivity.this.getString(i2);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupLayout(R.layout.events_menu_tabs);
        setTitleIfEmpty(R.string.drawer_event);
        this.pagerAdapter = new EventsPagerAdapter(getSupportFragmentManager());
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int i, float f, int i2) {
            }

            @Override
            public final void onPageScrollStateChanged(int i) {
            }

            @Override
            public final void onPageSelected(int i) {
                EventsPagerActivity eventsPagerActivity = EventsPagerActivity.this;
                // The analytics key comes from the pager's current item while the title comes from
                // the callback position; both name the newly selected page.
                int currentItem = eventsPagerActivity.pager.getCurrentItem();
                String str = "events_group_unknown";
                if (currentItem == 0) {
                    str = "events_group_completed";
                } else if (currentItem == 1) {
                    str = "events_group_upcoming";
                }
                // getPageTitle returns a String in every branch, including the empty title, so the
                // cast holds.
                String charSequence = ((String) eventsPagerActivity.pagerAdapter.getPageTitle(i)).toString();
                Analytics.logEvent("event_group", str, charSequence);
            }
        });
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pagerSlidingTabStrip.setAllCaps(getResources().getBoolean(R.bool.tab_all_caps));
        pagerSlidingTabStrip.setViewPager(this.pager);
        pagerSlidingTabStrip.setTextSize(Units.toPixels(15));
        pagerSlidingTabStrip.setDividerColorResource(R.color.tab_default_divider);
        pagerSlidingTabStrip.setUnderlineColorResource(R.color.tab_default_underline);
        pagerSlidingTabStrip.setUnderlineHeight(1);
        pagerSlidingTabStrip.setIndicatorColorResource(R.color.tab_default_indicator);
        // With a single page the tab strip is collapsed to 0 by 0, and logInitialContent is cleared
        // so onResume logs no group.
        if (this.pagerAdapter.getCount() < 2) {
            pagerSlidingTabStrip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            this.logInitialContent = false;
        }
        // bundle is null only on first creation, so this alert is not raised again when the
        // activity is recreated with saved state.
        if (bundle == null && !isNetworkAvailable()) {
            showAlert(R.string.app_no_network_heading, R.string.app_no_network_message, "app_no_network_alert");
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the events menu, then passes it to MenuHelper.setupMenu before the parent's own
        // handling.
        getMenuInflater().inflate(R.menu.events, menu);
        MenuHelper.setupMenu(this, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!isNetworkAvailable()) {
            showAlert(R.string.app_no_network_heading, R.string.app_no_network_message, "app_no_network_alert");
        }
        // The group is logged at most once, because logInitialContent is cleared right after the
        // event.
        if (this.pagerAdapter != null && this.logInitialContent) {
            // Same mapping as onPageSelected: 0 is completed, 1 is upcoming, anything else is
            // unknown.
            int currentItem = this.pager.getCurrentItem();
            String str = "events_group_unknown";
            if (currentItem == 0) {
                str = "events_group_completed";
            } else if (currentItem == 1) {
                str = "events_group_upcoming";
            }
            // The title is read from the adapter for the same current page.
            String charSequence = ((String) this.pagerAdapter.getPageTitle(this.pager.getCurrentItem())).toString();
            Analytics.logEvent("event_group", str, charSequence);
            this.logInitialContent = false;
        }
    }
}
