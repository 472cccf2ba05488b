/*
 * Tests the dashboard's children list in Home against the portal process that Host.portal() starts
 * once for the class. The cache helper writes students.json and records a timestamp for it under
 * the "Files" preference key, so each test can start with no cache, a fresh one or a stale one.
 * Tests wait with Host.waitFor until the adapter reaches the expected size, then read rows through
 * their view holders. They check names, class text, border colors, the Student intent, and the
 * placeholder row whose student id is 0.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeChildsTest {
    protected Context context;

    /**
     * Started once for the whole class, so every test here shares one server process, its data and
     * its port.
     */
    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Before
    public void setUp() {
        context = Host.start();
        // Host.start() empties these fields, so they are set again after it. cache() builds its
        // preference key from them.
        App.sAccountId = "101";
        App.sUsername = "parent1";
    }

    /**
     * findViewHolderForAdapterPosition returns null until the RecyclerView has laid out that
     * position, so the row is awaited before the cast.
     */
    protected HomeChilds.ChildAdapter.ViewHolder row(HomeChilds childs, int iPosition) throws Exception {
        Host.waitFor(() -> childs.rvChilds.findViewHolderForAdapterPosition(iPosition) != null);
        return (HomeChilds.ChildAdapter.ViewHolder) childs.rvChilds.findViewHolderForAdapterPosition(iPosition);
    }

    /**
     * lAge is how many milliseconds old the cache should look. Ids count down from 99, so the
     * first name gets "99" and the second "98".
     */
    protected void cache(long lAge, String... asNames) throws Exception {
        JSONArray jaChilds = new JSONArray();
        for (int i = 0; i < asNames.length; i++)
            jaChilds.put(new JSONObject().put("Id", "" + (99 - i)).put("Name", asNames[i]).put("RegistrationNo", "R-99").put("Class", "1")
                .put("Section", "B").put("School", "Main").put("Gender", "Female").put("Status", "Withdrawan").put("Picture", "")
                .put("PersonalInfo", new JSONObject()).put("EmergencyInfo", new JSONObject())
                .put("FatherInfo", new JSONObject()).put("MotherInfo", new JSONObject()));
        Common.writeFile(context, "students.json", jaChilds.toString());
        // The key joins account id, username and file name, for example
        // "101-parent1-students.json". The value is the current time minus lAge, which is what
        // makes the cache fresh or stale.
        context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit().putString("Files", new JSONObject()
                .put(App.sAccountId + "-" + App.sUsername + "-students.json", System.currentTimeMillis() - lAge).toString()).commit();
    }

    @Test
    public void childrenAreFetchedCachedShownByStatusAndOpenStudent() throws Exception {
        Home home = Host.home("parent1", "101");
        HomeChilds childs = Host.page(home, HomeChilds.class);
        // Two is the number of children the portal returns for account 101.
        Host.waitFor(() -> childs.objAdapter.getItemCount() == 2);

        assertTrue(Common.readFile(context, "students.json").contains("\"Ali Imran\""));
        // A fetch with no cache should both write the file and record its modified time.
        assertTrue(Common.getModifiedTime(context, "students.json") > 0);

        HomeChilds.ChildAdapter.ViewHolder graduated = row(childs, 0);
        assertEquals("Ayesha Imran", graduated.tvName.getText().toString());
        // The border color depends on the child: #00bb00 for the first row here, #bbbbbb for the
        // second, and #1e2830 for the cached child in the next test.
        assertEquals(Color.parseColor("#00bb00"), graduated.civPicture.pBorder.getColor());
        HomeChilds.ChildAdapter.ViewHolder active = row(childs, 1);
        assertEquals("Class: 5 (A)", active.tvClassSection.getText().toString());
        assertEquals(Color.parseColor("#bbbbbb"), active.civPicture.pBorder.getColor());

        active.itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Student.class.getName(), intent.getComponent().getClassName());
        // Position 1 is the child with student id 7, so the Child extra passed to Student
        // identifies the tapped row.
        assertEquals(7, ((Child) intent.getSerializableExtra("Child")).iStudent);
    }

    @Test
    public void freshCacheIsShownWithoutARequest() throws Exception {
        // A cache one minute old, far younger than the 31 minutes used for the stale case, so no
        // request is expected.
        cache(60 * 1000, "Cached Child");
        long lModified = Common.getModifiedTime(context, "students.json");
        HomeChilds childs = Host.page(Host.home("parent1", "101"), HomeChilds.class);
        Host.waitFor(() -> childs.objAdapter.getItemCount() == 1);

        assertEquals(Color.parseColor("#1e2830"), row(childs, 0).civPicture.pBorder.getColor());
        // Gives any background request time to finish. The unchanged count and file timestamp
        // below then show that nothing replaced the cache.
        Thread.sleep(500);
        // With a condition that always holds, waitFor just runs the main looper for one 20 ms
        // step.
        Host.waitFor(() -> true);
        assertEquals(1, childs.objAdapter.getItemCount());
        assertEquals(lModified, Common.getModifiedTime(context, "students.json"));
    }

    @Test
    public void staleCacheIsShownThenRefreshed() throws Exception {
        // A cache 31 minutes old counts as stale: it is shown first and then refreshed from the
        // portal.
        cache(31 * 60 * 1000, "Cached Child");
        HomeChilds childs = Host.page(Host.home("parent1", "101"), HomeChilds.class);
        // Three items means the cached child stays at the end after the two fetched children,
        // while the file on disk now holds only the fetched ones.
        Host.waitFor(() -> childs.objAdapter.getItemCount() == 3);

        assertEquals(99, childs.alChilds.get(2).iStudent);
        assertTrue(Common.readFile(context, "students.json").contains("\"Ali Imran\""));
        assertTrue(!Common.readFile(context, "students.json").contains("Cached Child"));
    }

    @Test
    public void anAccountWithoutChildrenGetsTheEmptyRow() throws Exception {
        // Account 102 has no children on the portal.
        App.sAccountId = "102";
        App.sUsername = "parent2";
        HomeChilds childs = Host.page(Host.home("parent2", "102"), HomeChilds.class);
        Host.waitFor(() -> childs.objAdapter.getItemCount() == 1);

        // The placeholder row is an item whose student id is 0.
        assertEquals(0, childs.alChilds.get(0).iStudent);
        // Host.texts gives one line per visible non-empty text, so the row shows exactly this one
        // line.
        assertEquals("No children found\n", Host.texts(row(childs, 0).itemView));
    }

    @Test
    public void childrenAddedLaterReplaceTheEmptyRow() throws Exception {
        App.sAccountId = "102";
        App.sUsername = "parent2";
        // Home is built through its own controller rather than Host.home, so the test can pause
        // and resume it. The session is therefore written here by hand.
        context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit().putString("Username", "parent2").putString("AccountId", "102").commit();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        HomeChilds childs = Host.page(controller.get(), HomeChilds.class);
        Host.waitFor(() -> childs.objAdapter.getItemCount() == 1);
        // Makes sure the empty row is laid out before the data changes.
        row(childs, 0);

        cache(60 * 1000, "Child A");
        // The fresh cache lets the resume read the new file without a request.
        controller.pause().resume();
        // Also waits for animations to end, so rows are not read mid-change.
        Host.waitFor(() -> childs.alChilds.get(0).iStudent == 99 && !childs.rvChilds.isAnimating());
        cache(60 * 1000, "Child A", "Child B");
        controller.pause().resume();
        Host.waitFor(() -> childs.objAdapter.getItemCount() == 2);

        // Child B, written second with id 98, is expected in row 0 above Child A.
        assertEquals("Child B", row(childs, 0).tvName.getText().toString());
        assertEquals("Child A", row(childs, 1).tvName.getText().toString());
    }
}
