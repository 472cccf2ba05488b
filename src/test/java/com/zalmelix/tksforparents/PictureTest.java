/*
 * Checks that the Picture activity shows the URL passed in its "Picture" extra, enlarges its image
 * after a two-finger pinch, and queues one download but refuses a second once the file exists in
 * Common.getDownloadsDir(). It also checks that the Video activity hands its "Video" extra to its
 * VideoView and starts it. pinch drives the gesture by feeding MotionEvents straight to the view,
 * and at refills one shared pair of PointerCoords for each event.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Test
    public void aPictureZoomsAndDownloadsOnce() throws Exception {
        Context context = Host.start();
        String sUrl = Host.file("pic.png");
        Picture picture = Robolectric.buildActivity(Picture.class, new Intent(context, Picture.class).putExtra("Picture", sUrl)).setup().get();
        TouchImageView ivPicture = picture.findViewById(R.id.ivPicture);
        assertEquals(sUrl, picture.sPicture);

        // The fingers start about 283 px apart, from (100,100) to (300,300), and end about 566 px
        // apart, from (0,0) to (400,400), so the span doubles and the scale must rise above 1.
        float[] fStart = {100, 100, 300, 300};
        float[] fEnd = {0, 0, 400, 400};
        pinch(ivPicture, fStart, fEnd);
        assertTrue(ivPicture.fScale > 1f);

        shadowOf(picture).clickMenuItem(R.id.iDownload);
        DownloadManager downloads = (DownloadManager) picture.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Starting download ...", ShadowToast.getTextOfLatestToast());

        // An empty pic.png in the downloads directory is enough to send the second click down the
        // already-downloaded branch, so the request count stays at 1.
        new File(Common.getDownloadsDir(), "pic.png").createNewFile();
        shadowOf(picture).clickMenuItem(R.id.iDownload);
        assertEquals("This Picture is already Downloaded on Phone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /** Two fingers moving from the start to the end points. */
    protected static void pinch(TouchImageView view, float[] fStart, float[] fEnd) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Only the second pointer's id is set, to 1, so the two pointers carry different ids.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // With a pointer count of 1, only the first entries of the properties and coords arrays
        // are read.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, properties, at(coords, fStart), 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index 1 is shifted into the action bits, marking the second finger as the
        // one going down.
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, at(coords, fStart), 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i <= 5; i++) {
            float[] fNow = new float[4];
            for (int j = 0; j < 4; j++)
                fNow[j] = fStart[j] + (fEnd[j] - fStart[j]) * i / 5;
            // The event times run from 30 to 110 ms. No up event follows, so the gesture ends
            // while both fingers are still down.
            view.onTouchEvent(MotionEvent.obtain(0, 10 + i * 20, MotionEvent.ACTION_MOVE, 2, properties, at(coords, fNow), 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Writes the two points into the shared array in place and returns that same array, so each
     * obtain call is built from the values set just before it.
     */
    protected static MotionEvent.PointerCoords[] at(MotionEvent.PointerCoords[] coords, float[] fPoints) {
        coords[0].x = fPoints[0];
        coords[0].y = fPoints[1];
        coords[1].x = fPoints[2];
        coords[1].y = fPoints[3];
        return coords;
    }

    @Test
    public void aVideoPlaysItsUrl() {
        Context context = Host.start();
        String sUrl = Host.file("clip.mp4");
        Video video = Robolectric.buildActivity(Video.class, new Intent(context, Video.class).putExtra("Video", sUrl)).setup().get();

        ShadowVideoView shadow = shadowOf((VideoView) video.findViewById(R.id.vvVideo));
        assertEquals(sUrl, shadow.getVideoURIString());
        // START means the view was told to play, not only given its URI.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
