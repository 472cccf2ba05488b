/*
 * Builds the Student activity for a Child whose father and mother are JSON strings, moves its
 * ViewPager to one page, and checks what that page's fragment shows. Each test sets the static App
 * account and user first, then open builds the activity and returns the fragment of the requested
 * class. The parents page must show the child's header, colour the picture border by status, and
 * fill one tab per parent. The comments page must fetch comments, cache them in
 * comments-<id>.json, order them by id descending and colour each row, show one placeholder row
 * when there are none, and show a red snackbar without caching on a bad reply.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentTest {
    /**
     * Assigned in setUp from Host.start() and reused by the Common.readFile checks.
     */
    protected Context context;

    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Before
    public void setUp() {
        context = Host.start();
        App.sAccountId = "101";
        App.sUsername = "parent1";
    }

    /**
     * Gives each of the nine keys the value "<name> <key>", for example "Imran Khan Designation",
     * and adds a fixed street, town and postal code.
     */
    protected static String parent(String sName) throws Exception {
        JSONObject joParent = new JSONObject().put("Name", sName);
        for (String sKey : new String[]{"CnicNo", "Phone", "Mobile", "Email", "Qualification", "Occupation", "Company", "Department", "Designation"})
            joParent.put(sKey, sName + " " + sKey);
        return joParent.put("StreetAddress", "12 Garden Road").put("TownCity", "Lahore").put("PostalCode", "54000").toString();
    }

    /** Opens the child's page of that class, as HomeChilds's tap and the tabs would. */
    protected <T extends Fragment> T open(int iStudent, String sStatus, int iPage, Class<T> type) throws Exception {
        // The last two arguments are the father's and then the mother's JSON, as the parents test
        // reads them back.
        Child objChild = new Child(iStudent, "Ali Imran", "R-2019-007", "5", "A", "Main Campus", "Male", sStatus, "",
                "{}", "{}", parent("Imran Khan"), parent("Sana Imran"));
        Student student = Robolectric.buildActivity(Student.class, new Intent(context, Student.class).putExtra("Child", objChild)).setup().get();
        ((ViewPager) student.findViewById(R.id.vpPages)).setCurrentItem(iPage);
        Host.waitFor(() -> true);
        for (Fragment fragment : student.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        // Returns null when no attached fragment is of that class, so a caller would fail on its
        // first use of the result.
        return null;
    }

    protected static String text(View view, int iId) {
        return ((TextView) view.findViewById(iId)).getText().toString();
    }

    @Test
    public void parentsShowTheChildsHeaderAndEachParent() throws Exception {
        // Page 2 is the parents page. The status "Active (Defaulter)" is what should produce the
        // #bb0000 border below.
        StudentParents parents = open(7, "Active (Defaulter)", 2, StudentParents.class);
        View vRoot = parents.getView();

        assertEquals("Ali Imran", text(vRoot, R.id.tvStudentName));
        assertEquals("# R-2019-007", text(vRoot, R.id.tvStudentRegNo));
        // Class and section are joined as "5 (A)".
        assertEquals("5 (A)", text(vRoot, R.id.tvClassSection));
        assertEquals(Color.parseColor("#bb0000"), ((CircularImageView) vRoot.findViewById(R.id.civPicture)).pBorder.getColor());
        // One tab for each parent.
        assertEquals(2, parents.tabLayout.getTabCount());

        View vFather = parents.getChildFragmentManager().getFragments().stream().filter(f -> f.getClass() == StudentParentsFather.class).findFirst().get().getView();
        View vMother = parents.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof StudentParentsMother).findFirst().get().getView();
        assertEquals("Imran Khan", text(vFather, R.id.tvName));
        assertEquals("Imran Khan Designation", text(vFather, R.id.tvDesignation));
        // Street on one line, then town and postal code joined by a space.
        assertEquals("12 Garden Road\nLahore 54000", text(vFather, R.id.tvAddress));
        assertEquals("Sana Imran", text(vMother, R.id.tvName));
        assertEquals("Sana Imran CnicNo", text(vMother, R.id.tvCnic));
    }

    @Test
    public void commentsAreFetchedCachedSortedAndColouredByNature() throws Exception {
        StudentComments comments = open(7, "Active", 1, StudentComments.class);
        // Waits for all three comments and for the third row to be bound, since the colours are
        // read from the row views.
        Host.waitFor(() -> comments.alComments.size() == 3 && comments.rvComments.findViewHolderForAdapterPosition(2) != null);

        assertTrue(Common.readFile(context, "comments-7.json").contains("\"Nature\""));
        // Ids are expected in descending order, with border colours matched to each row's
        // position.
        int[] iIds = {9, 7, 5};
        String[] sBorders = {"#abd7ab", "#d5eed5", "#ffdada"};
        for (int i = 0; i < 3; i++) {
            assertEquals(iIds[i], comments.alComments.get(i).iComment);
            StudentComments.CommentsAdapter.ViewHolder row = (StudentComments.CommentsAdapter.ViewHolder) comments.rvComments.findViewHolderForAdapterPosition(i);
            assertEquals(Color.parseColor(sBorders[i]), ((ColorDrawable) row.llBorder.getBackground()).getColor());
        }
    }

    @Test
    public void aChildWithoutCommentsGetsTheEmptyRow() throws Exception {
        // Child 8 gets no comments, so the test waits until the cache file has been written and
        // the placeholder row is bound.
        StudentComments comments = open(8, "Graduated", 1, StudentComments.class);
        Host.waitFor(() -> Common.readFile(context, "comments-8.json") != null && comments.rvComments.findViewHolderForAdapterPosition(0) != null);

        // The placeholder row is a comment with id 0.
        assertEquals(0, comments.alComments.get(0).iComment);
        assertEquals("No comments yet\n", Host.texts(comments.rvComments.findViewHolderForAdapterPosition(0).itemView));
    }

    @Test
    public void aBadReplyShowsTheRedError() throws Exception {
        // Child 99 gets a bad reply.
        StudentComments comments = open(99, "Active", 1, StudentComments.class);
        Host.waitFor(() -> "An ERROR occurred, please re-try".equals(text(comments.objSnackbar.getView(), com.google.android.material.R.id.snackbar_text)));

        assertEquals(Color.parseColor("#cc0000"), ((ColorDrawable) comments.objSnackbar.getView().getBackground()).getColor());
        assertTrue(comments.objSnackbar.isShownOrQueued());
        // A failed fetch leaves no cache file, so readFile returns null.
        assertEquals(null, Common.readFile(context, "comments-99.json"));
    }
}
