/*
 * Drives the social screens under Robolectric. SocialActivity's pager holds a merged stream on
 * page 0 and a tab per service after it. SocialActivityScreen given photo_data.xml lists photo
 * sets: a tapped set starts PhotoSetActivity, and a tapped photo there starts
 * PhotoSetBrowserActivity. openPhotoSet chains those starts, page selects a tab and fetches its
 * fragment, and filtered and sources reduce a tab's rows to the source types behind them. Each
 * test hands HostState.waitFor the state that loading must reach before the asserts run.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.storeDataFile;
import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import app.feed.Post;
import app.feed.PostList;
import app.screens.PhotoSetActivity;
import app.screens.SocialActivityScreen;
import app.screens.SocialStreamFragment;


import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Social stream, photo sets, the photo grid and the photo browser's share, with the services' replies from the local server. */
@RunWith(RobolectricTestRunner.class)
public class SocialActivityTest {

    /**
     * Resets HostState's file provider before every test, so each test starts from the same
     * provider state whatever order the tests run in.
     */
    @Before
    public void forgetSharedFolder() throws ReflectiveOperationException {
        dk.jaldedex.chm.HostState.resetFileProvider();
    }

    @Test
    public void servicesMergeIntoOneStreamNewestFirst() throws Exception {
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)).setup().get();
        assertEquals("Facebook", activity.pagerAdapter.getPageTitle(1));
        SocialStreamFragment all = page(activity, 0);
        // The stream counts as complete once posts from at least three source types are in and the
        // adapter shows every merged item; checking the order earlier could pass on a partial
        // list.
        waitFor(() -> sources(activity.socialStream).size() >= 3 && all.adapter.getCount() == activity.socialStream.items.size());
        // Each post is compared with the one above it: equal dates pass, and only a later date
        // sitting below an earlier one fails.
        for (int i = 1; i < all.adapter.getCount(); i++) {
            assertFalse(((Post) all.adapter.getItem(i)).date.after(((Post) all.adapter.getItem(i - 1)).date));
        }
        // the Facebook tab keeps the Facebook posts only
        SocialStreamFragment facebook = page(activity, 1);
        assertTrue(facebook.adapter.getCount() > 0 && facebook.adapter.getCount() < all.adapter.getCount());
        // Every post on the Facebook tab has sourceType 0, so 0 is the Facebook source in these
        // replies.
        assertEquals(Set.of(0), sources(filtered(facebook)));

        Post first = (Post) all.adapter.getItem(0);
        // Tapping the top row starts an ACTION_VIEW intent whose data string is that post's
        // headline.
        all.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(first.headline, next.getDataString());
    }

    /** A row recycled for a post without a profile picture shows none, not the previous post's. */
    @Test
    public void recycledRowDropsThePreviousPostsPicture() throws Exception {
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)).setup().get();
        SocialStreamFragment all = page(activity, 0);
        waitFor(() -> all.adapter.getCount() > 2);
        int next = 1;
        while (all.adapter.getItemViewType(next) != all.adapter.getItemViewType(0)) next++;
        View row = all.adapter.getView(0, null, new FrameLayout(activity));
        ImageView picture = row.findViewById(R.id.image_item_speaker);
        // Row 0's picture must have loaded first; otherwise an empty picture after recycling would
        // prove nothing.
        waitFor(() -> picture.getDrawable() != null);
        ((Post) all.adapter.getItem(next)).speaker = "";
        assertSame(row, all.adapter.getView(next, row, new FrameLayout(activity)));
        // Idling for a second lets any late load of row 0's picture land before the check, so a
        // stale image would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(picture.getDrawable());
    }

    /** An Instagram picture posted without a caption still joins the stream. */
    @Test
    public void instagramPictureWithoutCaptionIsShown() {
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)).setup().get();
        // Source type 2 is the one whose posts carry ig- keys.
        waitFor(() -> sources(activity.socialStream).contains(2));
        Set<String> keys = new HashSet<>();
        for (Post post : activity.socialStream.items) {
            keys.add(post.key);
        }
        assertTrue(keys.contains("ig-503"));
        assertTrue(keys.contains("ig-504"));
    }

    /** The Twitter service has no working client: its stream fails with the parser-error alert. */
    @Test
    public void twitterStreamFailsWithTheParserAlert() throws Exception {
        // Must run before buildActivity, so the screen starts on this one-row Twitter config.
        storeDataFile("social_data.xml", "<CONTENT><LANGUAGE><CODE>en</CODE><GROUP><NAME>Twitter</NAME><SECTION><ROW>"
                + "<TYPE>twitter</TYPE><URL>#cphhalf</URL></ROW></SECTION></GROUP></LANGUAGE></CONTENT>");
        SocialActivity activity = Robolectric.buildActivity(SocialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)).setup().get();
        // The expected text is looked up by its literal string resource id and compared with each
        // shown AlertDialog's message.
        String message = activity.getString(2131886805);
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(0, activity.socialStream.items.size());
    }

    @Test
    public void photoSetOpensItsGrid() throws Exception {
        PhotoSetActivity grid = openPhotoSet();
        assertTrue(grid.adapter.getCount() >= 3);
        grid.onItemClick(null, null, 1, 1);
        Intent next = shadowOf(grid).getNextStartedActivity();
        assertEquals(PhotoSetBrowserActivity.class.getName(), next.getComponent().getClassName());
        // The tapped grid position, 1, travels to the browser in the photoset_pos extra.
        assertEquals(1, next.getIntExtra("dk.jaldedex.photoset_pos", 0));
    }

    @Test
    public void browserSharesTheCachedPhoto() throws Exception {
        PhotoSetActivity grid = openPhotoSet();
        grid.onItemClick(null, null, 0, 0);
        PhotoSetBrowserActivity browser = Robolectric.buildActivity(PhotoSetBrowserActivity.class,
                shadowOf(grid).getNextStartedActivity()).setup().visible().get();
        Post photo = browser.photoSet.items.get(0);
        // The share uses the cached file, so the test waits until fileResolver has the first photo
        // on disk; a resolver error counts as not yet.
        waitFor(() -> {
            try {
                return browser.fileResolver.getFile(photo.imageUrl).exists();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(shadowOf(browser).clickMenuItem(R.id.share_photo));
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The photo goes out as a content Uri under the name photo_share.jpg, not as a file path.
        assertTrue(stream.getPath().endsWith("photo_share.jpg"));
    }

    /** A grid reloaded without a photo list lays out empty. */
    @Test
    public void photoGridReloadedWithoutPhotosShowsNone() throws Exception {
        PhotoSetActivity grid = openPhotoSet();
        grid.adapter.reload(null);
        // Idling lets the grid's layout catch up with the reloaded adapter before its count is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((GridView) grid.findViewById(R.id.photo_grid)).getCount());
    }

    @Test
    public void photoSetWithoutItsConfigOpensAnEmptyGrid() {
        Post set = new Post();
        set.location = "Finish line";
        PhotoSetActivity grid = Robolectric.buildActivity(PhotoSetActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PhotoSetActivity.class).putExtra("dk.jaldedex.photoset_info", set)).setup().get();
        assertEquals(0, grid.adapter.getCount());
        // The missing config leaves the grid empty, and no dialog is shown for it.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** The photos item (photo_data.xml) lists the photo sets; a tapped set opens its grid, loaded from the server. */
    private static PhotoSetActivity openPhotoSet() throws Exception {
        // The extra keyed social_data.xml points the screen at photo_data.xml, the photo-set list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialActivityScreen.class).putExtra("social_data.xml", "photo_data.xml");
        SocialActivity photos = Robolectric.buildActivity(SocialActivityScreen.class, intent).setup().get();
        SocialStreamFragment sets = page(photos, 0);
        waitFor(() -> sets.adapter.getCount() > 0);
        sets.onItemClick(null, null, 0, 0);
        Intent next = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhotoSetActivity.class.getName(), next.getComponent().getClassName());
        PhotoSetActivity grid = Robolectric.buildActivity(PhotoSetActivity.class, next).setup().get();
        waitFor(() -> grid.adapter.getCount() > 0);
        return grid;
    }

    private static SocialStreamFragment page(SocialActivity activity, int position) {
        // Selecting the item and idling the main looper lets the pager create that page's
        // fragment. FragmentPagerAdapter tags each fragment android:switcher:<pager
        // id>:<position>, so position 1 is found as android:switcher:<id>:1.
        activity.viewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (SocialStreamFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + activity.viewPager.getId() + ":" + position);
    }

    private static PostList filtered(SocialStreamFragment page) {
        // Copies a tab's rows, in adapter order, into a PostList so that sources can read them.
        PostList shown = new PostList(6);
        for (int i = 0; i < page.adapter.getCount(); i++) {
            shown.addItem((Post) page.adapter.getItem(i));
        }
        return shown;
    }

    /**
     * Collects the distinct sourceType values; a stream of Facebook and Instagram posts gives {0,
     * 2}.
     */
    private static Set<Integer> sources(PostList stream) {
        Set<Integer> sources = new HashSet<>();
        for (Post post : stream.items) {
            sources.add(post.sourceType);
        }
        return sources;
    }
}
