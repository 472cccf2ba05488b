/*
 * Checks the posts page of Home's dashboard and the Post model. The first test taps the second
 * post and expects HomePostsDetail to show its title, date and category, non-empty details, and
 * three picture rows. The third row opens Picture with the post's second picture URL. The second
 * test sends a Post through Java serialization and reads it back, checking that its title and both
 * JSON arrays survive.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomePostsTest {

    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Test
    public void aPostOpensFromTheListWithItsPictures() throws Exception {
        Home home = Host.home("parent1", "101");
        ((ViewPager) home.findViewById(R.id.vpPages)).setCurrentItem(2);
        HomePosts posts = Host.page(home, HomePosts.class);
        Host.waitFor(() -> posts.alItems.size() == 2);

        Intent intent = Host.tap(home, posts, 1);
        Post objPost = (Post) intent.getSerializableExtra("Post");
        // The second row holds post 21.
        assertEquals(21, objPost.iPost);
        HomePostsDetail detail = Robolectric.buildActivity(HomePostsDetail.class, intent).setup().get();
        // Joining both sides checks the three text views in one assertion. A mismatch in any of
        // them changes the joined string.
        assertEquals(objPost.sTitle + objPost.sDateTime + objPost.sCategory, ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString()
                + ((TextView) detail.findViewById(R.id.tvDateTime)).getText() + ((TextView) detail.findViewById(R.id.tvCategory)).getText());
        assertTrue(((TextView) detail.findViewById(R.id.tvDetails)).getText().length() > 0);

        LinearLayout llPictures = detail.findViewById(R.id.llPictures);
        // Three rows are expected. Row 2 opens jaPictures index 1, so the asserts tie row index to
        // picture index minus one.
        assertEquals(3, llPictures.getChildCount());
        llPictures.getChildAt(2).findViewById(R.id.ivPicture).performClick();
        Intent picture = shadowOf(detail).getNextStartedActivity();
        assertEquals(Picture.class.getName(), picture.getComponent().getClassName());
        assertEquals(objPost.jaPictures.getString(1), picture.getStringExtra("Picture"));
    }

    @Test
    public void aPostSurvivesBeingSerialized() throws Exception {
        // Constructor arguments are positional. Only the id, title, category, date-time, comments
        // array and pictures array are set to values the test can tell apart.
        Post objPost = new Post(5, "Sports Day", "Events", "2026-12-01 09:00:00", "", "", "", "", "", "", 1,
                new JSONArray("[{\"Name\":\"A\"}]"), new JSONArray("[\"p.png\"]"), "");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // org.json's JSONArray does not implement Serializable, so the arrays must be handled by
        // Post itself for the copy to keep them.
        new ObjectOutputStream(output).writeObject(objPost);
        Post objCopy = (Post) new ObjectInputStream(new ByteArrayInputStream(output.toByteArray())).readObject();

        assertEquals("Sports Day", objCopy.getTitle());
        assertEquals("A", objCopy.jaComments.getJSONObject(0).getString("Name"));
        assertEquals("p.png", objCopy.jaPictures.getString(0));
    }
}
