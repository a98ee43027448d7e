/*
 * Checks how Post.getKey depends on the source number passed to the constructor. Source 0 keeps
 * only the part after the underscore, while source 2 keeps the whole key and is named "instagram".
 */
package app.feed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PostTest {

    /** A Facebook post's key is "[page id]_[post id]": the link to the post takes the post id alone. */
    @Test
    public void facebookKeyDropsThePageId() {
        Post facebook = new Post(0);
        facebook.key = "12345_678";
        assertEquals("678", facebook.getKey());
        Post instagram = new Post(2);
        instagram.key = "12345_678";
        assertEquals("12345_678", instagram.getKey());
        assertEquals("instagram", instagram.getSourceName());
    }
}
