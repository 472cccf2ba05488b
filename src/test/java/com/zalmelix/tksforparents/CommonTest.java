/*
 * Robolectric tests of the Common helpers, with the static account fields set before each test.
 * They check that stored files are scoped to the current account and username, that the
 * notification log keeps Ids 4 to 30 after 30 writes, and how dates, digests, file names and MIME
 * types are formatted. They also follow a download from being queued through the completion
 * broadcast to its toast and the opening intent, and check that connectivity broadcasts are
 * logged.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    protected Context context;

    @Before
    public void setUp() {
        context = Host.start();
        // Common builds file names from these two statics, giving "101-parent1-students.json".
        App.sAccountId = "101";
        App.sUsername = "parent1";
    }

    @Test
    public void filesAreKeptPerAccountWithTheirModifiedTime() {
        // A missing file reads as null, and its modified time as 0.
        assertNull(Common.readFile(context, "students.json"));
        assertEquals(0, Common.getModifiedTime(context, "students.json"));

        long lBefore = System.currentTimeMillis();
        assertTrue(Common.writeFile(context, "students.json", "[1]"));
        assertTrue(context.getFileStreamPath("101-parent1-students.json").exists());
        assertEquals("[1]", Common.readFile(context, "students.json"));
        // Any modified time at or after the moment before the write is accepted.
        assertTrue(Common.getModifiedTime(context, "students.json") >= lBefore);

        // Switching to another account makes the first account's file invisible.
        App.sAccountId = "102";
        App.sUsername = "parent2";
        assertNull(Common.readFile(context, "students.json"));
        assertEquals(0, Common.getModifiedTime(context, "students.json"));
    }

    @Test
    public void writeNotificationKeepsTheLog() throws Exception {
        assertTrue(Common.writeNotification(context, "Holiday", "Closed on Monday", "2026-12-01 10:00:00"));
        assertTrue(Common.writeNotification(context, "Fees", "Due on Friday", "2026-12-02 10:00:00"));

        JSONArray jaLog = new JSONArray(Common.readFile(context, "notifications.json"));
        assertEquals(2, jaLog.length());
        // Ids are numbered from 1 in write order, and the newest entry comes last.
        assertEquals(2, jaLog.getJSONObject(1).getInt("Id"));
        assertEquals("Fees", jaLog.getJSONObject(1).getString("Title"));
        assertEquals("2026-12-01 10:00:00", jaLog.getJSONObject(0).getString("DateTime"));

        // Writes up to Id 30; the test then expects 27 entries, Ids 4 through 30, with the oldest
        // dropped.
        for (int i = 3; i <= 30; i++)
            assertTrue(Common.writeNotification(context, "Notice " + i, "", "2026-12-03 10:00:00"));
        jaLog = new JSONArray(Common.readFile(context, "notifications.json"));
        assertEquals(27, jaLog.length());
        assertEquals(4, jaLog.getJSONObject(0).getInt("Id"));
        assertEquals(30, jaLog.getJSONObject(26).getInt("Id"));
    }

    @Test
    public void datesDigestsAndFileNames() {
        // The 24-hour time becomes 12-hour with AM or PM, and text that does not parse gives "".
        assertEquals("01-Dec-2026 2:05 PM", Common.formatDate("2026-12-01 14:05:00"));
        assertEquals("", Common.formatDate("tomorrow"));
        // The digest comes out as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Common.md5("abc"));
        // The query string is dropped from the file name.
        assertEquals("fees.pdf", Common.getUrlFileName("https://school.example/files/fees.pdf?v=2"));
        // Only the part after the last dot is taken, and null gives "".
        assertEquals("gz", Common.getFileExtension("notes.tar.gz"));
        assertEquals("", Common.getFileExtension(null));
        // docx is expected to map to the older Word type, not its own.
        assertEquals("application/msword", Common.getMimeType("notes.docx"));
        assertEquals("image/jpeg", Common.getMimeType("photo.jpg"));
        assertEquals("video/*", Common.getMimeType("clip.mp4"));
        // Unknown extensions give "".
        assertEquals("", Common.getMimeType("setup.exe"));
    }

    @Test
    public void downloadsAreQueuedRecordedAndReported() throws Exception {
        // A running Home is needed for downloadCompleted to start an activity.
        Home home = Host.home("parent1", "101");
        Common.addToDownloads(context, "https://school.example/files/fees.pdf");

        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // The queued request's id is saved as the first element of a JSON array under "Downloads"
        // in AppInfo.
        long lId = new JSONArray(context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).getString("Downloads", "")).getLong(0);
        DownloadManager.Request request = downloads.getRequest(lId);
        assertEquals("fees.pdf", shadowOf(request).getTitle().toString());
        assertEquals("Downloading File: fees.pdf", shadowOf(request).getDescription().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is only delivered once the main looper is idled.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fees.pdf downloaded successfully", ShadowToast.getTextOfLatestToast());

        // With the flag set to true, a successful download is opened by an intent with its MIME
        // type and a content URI from the app's provider.
        Common.downloadCompleted(home, context, lId, true);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString().startsWith("content://com.zalmelix.tksforparents.provider/"));

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        // A failed status shows the retry toast instead.
        Common.downloadCompleted(home, context, lId);
        assertEquals("Download request failed, please re-try", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void internetReceiverLogsConnectivity() {
        // The first broadcast is sent with the default network, the second after the active
        // network is cleared.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Each broadcast must add one entry under the "eSchool" tag, in order.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("eSchool");
        assertEquals("Internet Connected", logs.get(0).msg);
        assertEquals("Internet Disconnected", logs.get(1).msg);
    }
}
