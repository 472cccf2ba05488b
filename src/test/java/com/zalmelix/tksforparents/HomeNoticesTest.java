/*
 * Opens the notices page of Home's dashboard, taps the second notice, and checks
 * HomeNoticesDetail. It looks at the title, the date, the notice HTML in the WebView and four
 * attachment rows. Each kind of attachment is clicked. A picture starts an activity with a
 * "Picture" extra, a video starts Video, and a link starts a view intent. A PDF is first queued
 * with DownloadManager; once the file exists in Downloads, the same click opens it through the
 * app's content provider instead.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeNoticesTest {

    /**
     * One portal process serves the class, started before the test and destroyed after it.
     */
    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Test
    public void aNoticeOpensFromTheListWithItsAttachments() throws Exception {
        Home home = Host.home("parent1", "101");
        ((ViewPager) home.findViewById(R.id.vpPages)).setCurrentItem(1);
        HomeNotices notices = Host.page(home, HomeNotices.class);
        Host.waitFor(() -> notices.alItems.size() == 2);
        // The list is expected to start with notice 12.
        assertEquals(12, ((Notice) notices.alItems.get(0)).iNotice);

        Intent intent = Host.tap(home, notices, 1);
        assertEquals(HomeNoticesDetail.class.getName(), intent.getComponent().getClassName());
        HomeNoticesDetail detail = Robolectric.buildActivity(HomeNoticesDetail.class, intent).setup().get();
        Notice objNotice = (Notice) intent.getSerializableExtra("Notice");
        assertEquals(objNotice.sTitle, ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(objNotice.sDate, ((TextView) detail.findViewById(R.id.tvDate)).getText().toString());
        // The load data is Base64-encoded, so it is decoded before checking that the notice body
        // sits inside a div.
        String sPage = new String(Base64.decode(shadowOf(detail.wvNotice).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(sPage.contains("<div>" + objNotice.sNotice + "</div>"));

        LinearLayout llAttachments = detail.findViewById(R.id.llAttachments);
        // Four rows, in the order they are clicked below: picture, video, link and file.
        assertEquals(4, llAttachments.getChildCount());
        llAttachments.getChildAt(0).findViewById(R.id.ivPicture).performClick();
        // The picture's URL points at a file under the portal's /files/ path.
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra("Picture").endsWith("/files/notice.png"));

        ImageView ivVideo = llAttachments.getChildAt(1).findViewById(R.id.ivIcon);
        assertEquals(R.mipmap.video, shadowOf(ivVideo.getDrawable()).getCreatedFromResId());
        ivVideo.performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(Video.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("Video").endsWith("/files/clip.mp4"));

        llAttachments.getChildAt(2).findViewById(R.id.tvTitle).performClick();
        // A link attachment starts a view intent on its own URL.
        assertEquals("https://school.example/calendar", shadowOf(detail).getNextStartedActivity().getDataString());

        ImageView ivFile = llAttachments.getChildAt(3).findViewById(R.id.ivIcon);
        assertEquals(R.mipmap.pdf, shadowOf(ivFile.getDrawable()).getCreatedFromResId());
        ivFile.performClick();
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first click on a file that is not yet downloaded queues exactly one request and
        // shows a toast.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Starting download ...", ShadowToast.getTextOfLatestToast());

        // Host.start() emptied Downloads, so creating fees.pdf there makes the attachment look
        // already downloaded.
        new File(Common.getDownloadsDir(), "fees.pdf").createNewFile();
        ivFile.performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is handed over through the app's provider authority as a content URI.
        assertTrue(open.getDataString().startsWith("content://com.zalmelix.tksforparents.provider/"));
        // Still one request: the second click opened the file without downloading it again.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }
}
