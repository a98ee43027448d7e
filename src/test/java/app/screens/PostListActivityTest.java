/*
 * Tests PostListActivity on the post_data.xml named by its extra. The three posts are listed under
 * section headers. A link post opens in the browser through ACTION_VIEW and a video post in
 * VideoWebViewActivity. A file overwritten with unparsable XML gives an empty list instead of a
 * crash.
 */
package app.screens;

import static dk.jaldedex.chm.HostState.storeDataFile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import dk.jaldedex.common.activities.VideoWebViewActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Posts: post_data.xml's rows under their section headers; a tap opens the post by its type. */
@RunWith(RobolectricTestRunner.class)
public class PostListActivityTest {

    @Test
    public void postsListedWithHeadersAndOpenedByType() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class).putExtra("post_data.xml", "post_data.xml");
        PostListActivity activity = Robolectric.buildActivity(PostListActivity.class, intent).setup().get();
        // getCount counts only the three posts; headers come from getHeaderView and are not
        // counted.
        assertEquals(3, activity.postAdapter.getCount());
        // The header for position 2 is the section title shown above the third post.
        View header = activity.postAdapter.getHeaderView(2, null, activity.postListView.getWrappedList());
        assertEquals("From the organisers", ((TextView) header.findViewById(R.id.headerTitle)).getText().toString());
        View row = activity.postAdapter.getView(0, null, activity.postListView.getWrappedList());
        assertEquals("My first half marathon", ((TextView) row.findViewById(R.id.text1)).getText().toString());

        // row 0's view is passed for every click, so the activity must choose the action by
        // position. Position 1 is the link post and position 2 the video post.
        activity.onItemClick(null, row, 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://timing.example/pages/post-pacing.html", browser.getDataString());
        activity.onItemClick(null, row, 2, 2);
        assertEquals(VideoWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadablePostFileOpensAnEmptyList() throws Exception {
        // The file is replaced before the activity is built, so the screen parses only the broken
        // XML.
        storeDataFile("post_data.xml", "<CONTENT><LANGUAGE>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class).putExtra("post_data.xml", "post_data.xml");
        assertEquals(0, Robolectric.buildActivity(PostListActivity.class, intent).setup().get().postAdapter.getCount());
    }
}
