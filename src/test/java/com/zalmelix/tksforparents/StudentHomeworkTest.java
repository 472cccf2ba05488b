/*
 * Builds the Student activity for a child and checks that its StudentHomework fragment loads two
 * homework items from the portal, the one with id 4 first. The test then follows a tap on the
 * second item into StudentHomeworkDetail and checks the subject, date, web body, one-picture
 * layout and first file row. Clicking that file row hands the file's URL to DownloadManager, and
 * the request id is read back from the "Downloads" JSON array in the "AppInfo" preferences. A
 * second test shows that a file URL without an extension is listed by its last path segment.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentHomeworkTest {

    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Test
    public void homeworkOpensFromTheChildsPageWithPicturesAndFiles() throws Exception {
        Context context = Host.start();
        // App.sAccountId is static, so it is assigned before the activity is built.
        App.sAccountId = "101";
        Child objChild = new Child(7, "Ali Imran", "R-2019-007", "5", "A", "Main Campus", "Male", "Active", "", "{}", "{}", "{}", "{}");
        Student student = Robolectric.buildActivity(Student.class, new Intent(context, Student.class).putExtra("Child", objChild)).setup().get();
        // Picks the homework fragment from those the activity attached. get() throws if none is
        // attached.
        StudentHomework homework = (StudentHomework) student.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof StudentHomework).findFirst().get();
        Host.waitFor(() -> homework.alItems.size() == 2);
        // The item at position 0 has id 4, so the tap at position 1 below must yield the item with
        // id 3.
        assertEquals(4, ((Homework) homework.alItems.get(0)).iHomework);

        Intent intent = Host.tap(student, homework, 1);
        Homework objHomework = (Homework) intent.getSerializableExtra("Homework");
        assertEquals(3, objHomework.iHomework);
        StudentHomeworkDetail detail = Robolectric.buildActivity(StudentHomeworkDetail.class, intent).setup().get();
        assertEquals(objHomework.sSubject, ((TextView) detail.findViewById(R.id.tvSubject)).getText().toString());
        assertEquals(objHomework.sDate, ((TextView) detail.findViewById(R.id.tvDate)).getText().toString());
        // A non-null last load means the detail body was passed to the WebView through loadData.
        assertTrue(shadowOf(detail.wvHomework).getLastLoadData() != null);

        // With one picture, only the one-picture row shows and the two-picture row stays gone.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llOnePicture).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.llTwoPicture).getVisibility());
        detail.findViewById(R.id.ivOnePicture).performClick();
        assertEquals(objHomework.sPicture1, shadowOf(detail).getNextStartedActivity().getStringExtra("Picture"));

        assertEquals(View.VISIBLE, detail.findViewById(R.id.llFile1).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.llFile2).getVisibility());
        // The row shows the file name without its extension, and the pdf icon is chosen from that
        // extension.
        assertEquals("worksheet", ((TextView) detail.findViewById(R.id.tvFile1)).getText().toString());
        assertEquals(R.mipmap.pdf, shadowOf(((ImageView) detail.findViewById(R.id.ivFile1)).getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.tvFile1).performClick();
        DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the first id from the stored "Downloads" JSON array, looks up that request in the
        // shadow DownloadManager, and expects its URI to be the homework's sFile1.
        assertEquals(objHomework.sFile1, shadowOf(shadowOf(downloads).getRequest(new JSONArray(context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).getString("Downloads", "")).getLong(0))).getUri().toString());
    }

    @Test
    public void aFileWithoutAnExtensionIsListedByItsName() {
        Homework objHomework = new Homework();
        // Only the second file is set, so only its row is checked. The text after the last slash,
        // "reading-list", becomes the label.
        objHomework.sFile2 = "https://school.example/files/reading-list";
        StudentHomeworkDetail detail = Robolectric.buildActivity(StudentHomeworkDetail.class, new Intent(Host.start(), StudentHomeworkDetail.class).putExtra("Homework", objHomework)).setup().get();

        assertEquals("reading-list", ((TextView) detail.findViewById(R.id.tvFile2)).getText().toString());
    }
}
