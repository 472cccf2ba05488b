/*
 * Tests Home's outer behavior: drawer navigation and its back stack, logout, the launcher badge
 * broadcast, the website menu item, and cleanup after recreation. Setup writes a signed-in parent
 * session into "AppInfo" and builds Home through a controller that later tests use for recreate
 * and destroy. No portal process runs for this class.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    protected Context context;
    protected Home home;
    protected ActivityController<Home> controller;

    @Before
    public void setUp() {
        context = Host.start();
        context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit()
                .putString("Username", "parent1").putString("AccountId", "101").putString("Type", "Parent").commit();
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
    }

    /**
     * The screen switch is not visible until the main looper has run, so it is idled before any
     * check.
     */
    protected void select(int iItem) {
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(iItem));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * iChecked is the position of the menu item expected to be checked, not its id.
     */
    protected void assertScreen(String sScreen, int iChecked) {
        assertEquals(sScreen, home.getCurrentFragment());
        assertTrue(home.navigationView.getMenu().getItem(iChecked).isChecked());
    }

    @Test
    public void drawerSwitchesScreensAndBackRechecksTheItem() {
        assertScreen("Dashboard", 0);
        assertEquals("101", App.sAccountId);

        select(R.id.iSettings);
        assertScreen("Settings", 1);
        select(R.id.iAbout);
        assertScreen("About", 2);
        select(R.id.iContact);
        assertScreen("Contact", 3);
        // Selecting Contact again adds no entry: the three entries come from Settings, About and
        // Contact.
        select(R.id.iContact);
        assertEquals(3, home.getSupportFragmentManager().getBackStackEntryCount());

        home.onBackPressed();
        // idleFor lets the pop and the item re-check run before asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertScreen("About", 2);
        home.onBackPressed();
        // Two more backs go from About to Settings, then to Dashboard.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertScreen("Dashboard", 0);
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToApp() {
        select(R.id.iLogout);

        SharedPreferences prefs = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        // A missing key gives "x", so "" proves both keys exist empty and both App fields are
        // empty.
        assertEquals("", prefs.getString("AccountId", "x") + prefs.getString("Type", "x") + App.sAccountId + App.sUsername);
        assertTrue(home.isFinishing());
        assertEquals(App.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingHomeResetsTheBadgeAndTheMenuOpensTheWebsite() {
        // The badge broadcast is expected on creation; get() fails the test if there is none.
        Intent badge = shadowOf(home.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        // A count of 0 resets the badge, and the class-name extra names App.
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(App.class.getName(), badge.getStringExtra("badge_count_class_name"));

        shadowOf(home).clickMenuItem(R.id.iWebsite);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://school.example/", browser.getDataString());
    }

    @Test
    public void recreatedHomeShowsOneScreenAndLeavesNoReceiverWhenClosed() {
        // After recreation, flScreen must hold exactly one child, so the old screen's view is not
        // left beside the new one.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.flScreen)).getChildCount());

        controller.pause().stop().destroy();
        // Reads LocalBroadcastManager's private receiver map by reflection; its keys are the
        // registered receivers.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(context), "mReceivers");
        // Neither the first Home's nor the recreated Home's updateTokenId receiver may still be
        // registered after destroy.
        assertFalse(receivers.containsKey(home.updateTokenId) || receivers.containsKey(controller.get().updateTokenId));
    }
}
