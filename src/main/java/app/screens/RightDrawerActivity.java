/*
 * Adds an optional right-hand drawer that lists a menu Stage parsed from XML, with rows shaped by
 * the user's SimpleProfile. setupLayout routes through setupDrawer. hasRightDrawer decides whether
 * the right list and its button are wired up or the button is hidden. The profile is restored for
 * the active event, or the settings' main event, in both onCreate and onResume. onResume also
 * reloads both drawer adapters. A tap on a right-drawer row navigates to its item and closes the
 * drawer after a delay.
 */
package app.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.feed.AppConfig;
import app.feed.ContentParser;
import app.feed.Item;
import app.feed.Stage;
import app.feed.SimpleProfile;
import dk.jaldedex.common.activities.DrawerActivity;
import dk.jaldedex.common.activities.HomeActivity;
import dk.jaldedex.common.adapters.SimpleProfileDrawerListAdapter;
import dk.jaldedex.common.data.App;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RightDrawerActivity extends DrawerActivity {

    public Stage menuGroup;
    public SimpleProfileDrawerListAdapter drawerAdapter2;
    public ListView drawerList2;
    public SimpleProfile profile;

    public Handler handler2;

    public ImageButton drawerButton;

    /**
     * When false, setupDrawer only hides the button, and onResume skips reloading the right
     * adapter.
     */
    public boolean hasRightDrawer;

    @Override
    public void setupLayout(int layoutId) {
        setupDrawer(layoutId, R.layout.activity_drawer_simple_profile);
    }

    @Override
    public final void setupDrawer(int layoutId, int menuRef) {
        super.setupDrawer(layoutId, menuRef);

        if (this.hasRightDrawer) {
            this.drawerList2 = (ListView) findViewById(R.id.right_drawer);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                ContentHandler parserBuilder = new ContentParser();
                reader.setContentHandler(parserBuilder);
                InputStream in;
                try {
                    // Reads the file from AppConfig first. Any exception there falls back to the
                    // bundled raw resource, parsed with the same reader and handler.
                    BufferedInputStream inputStream = AppConfig.openFile(this, "rightmenu_data.xml");
                    reader.parse(new InputSource(inputStream));

                } catch (Exception e) {
                    // fall back to the bundled menu
                    in = getResources().openRawResource(R.raw.rightmenu_data);
                    reader.parse(new InputSource(in));
                }
                // The parsed content is read from ContentParser's static field. The entry named by
                // the apptag_menu_root string supplies its first stage as the menu.
                menuGroup = ContentParser.content.findEntry(getString(R.string.apptag_menu_root)).getFirstStage();
            } catch (Exception e) {
                System.out.println(e);
            }

            this.drawerAdapter2 = new SimpleProfileDrawerListAdapter(this, this.menuGroup, this.profile);
            this.drawerList2.setAdapter(this.drawerAdapter2);
            this.drawerList2.setOnItemClickListener(new DrawerItemClickListener());

            // Both branches look the button up by its resource name. Only the else branch checks
            // it for null.
            this.drawerButton = (ImageButton) findViewByName("right_drawer_button");
            this.drawerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // All three calls name the same drawer edge and must stay in step.
                    if (RightDrawerActivity.this.drawerLayout.isDrawerOpen(Gravity.END)) {
                        RightDrawerActivity.this.drawerLayout.closeDrawer(Gravity.END, true);
                    } else {
                        RightDrawerActivity.this.drawerLayout.openDrawer(Gravity.END);
                    }
                }
            });
            // Role 2 gets the gear icon; every other role gets the alert icon.
            if (this.profile.role == 2) {
                this.drawerButton.setImageResource(R.drawable.ic_action_gear);
            } else {
                this.drawerButton.setImageResource(R.drawable.ic_action_alert);
            }
        }
        else {
            this.drawerButton = (ImageButton) findViewByName("right_drawer_button");
            if (this.drawerButton != null) {
                this.drawerButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public String getTrackingTags() {
        // For example, with Play services available and a role name "guest", the tags are
        // "google,guest"; without Play services they are just "guest".
        return (checkPlayServices(false) ? "google," : "").concat(this.profile.getRoleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler2 = new Handler();
        // A positive active event id wins; 0 or below falls back to the settings' main event.
        int uid = App.getActiveEventId() > 0 ? App.getActiveEventId() : App.getSettings().mainEvent;
        this.profile = SimpleProfile.restoreProfile(uid);
    }

    @Override
    public void onResume() {
        super.onResume();
        int uid = App.getActiveEventId() > 0 ? App.getActiveEventId() : App.getSettings().mainEvent;
        this.profile = SimpleProfile.restoreProfile(uid);

        if (this.useDrawer) {
            // The left menu is rebuilt before the adapter reloads, so it reflects the current
            // active event entry.
            this.menuItems = loadMenu();
            this.drawerAdapter.reload(this.menuItems, App.getActiveEventEntry());
        }

        if (this.hasRightDrawer) {
            // The right adapter is reloaded with the profile restored just above.
            this.drawerAdapter2.reload(this.menuGroup, App.getActiveEventEntry(), this.profile);
        }
    }

    public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The right drawer closes 500 ms later on handler2, which onCreate created on the main thread.
            RightDrawerActivity.this.handler2.postDelayed(new Runnable() {
                public void run() {
                    // Passing false closes the drawer without animation.
                    RightDrawerActivity.this.drawerLayout.closeDrawer(Gravity.END, false);
                }
            }, 500L);
            // Marks the tapped row as checked before navigating.
            RightDrawerActivity.this.drawerList2.setItemChecked(position, true);

            Item item = (Item) RightDrawerActivity.this.drawerList2.getAdapter().getItem(position);
            // A non-null item is logged and opened. When the row has no item, only position 1 on a
            // HomeActivity does anything.
            if (item != null) {
                BaseActivity.logItemEvent("profile_menu_item", position, item);
                RightDrawerActivity.this.navigateTo(item);
            } else if (position == 1 && RightDrawerActivity.this instanceof HomeActivity) {
                // The profile row opens the profile choice, as the home's "Change profile" button
                ((HomeActivity) RightDrawerActivity.this).onProfileButtonClick(view);
            }
        }
    }
}
