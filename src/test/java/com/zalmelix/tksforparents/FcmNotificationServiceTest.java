/*
 * Drives FcmNotificationService with RemoteMessages built from key/value bundles. It checks the
 * notifications that Robolectric's NotificationManager shadow collects, and what the service
 * leaves in the "AppInfo" preferences. Data messages carry Title, Message, Summary and Website.
 * The signed-out case uses Firebase's "gcm.n." keys to build a notification message. The last test
 * works the other way round: a pending title and message already in preferences make Home start
 * FcmNotification, and its dismiss control clears them and returns to Home.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmNotificationServiceTest {
    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void setUp() {
        context = Host.start();
        // Home reads the session from this same preferences file, and the tests look for
        // NotificationTitle and NotificationMessage here.
        prefs = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
    }

    /**
     * Arguments alternate between key and value, so an odd count indexes past the end. The
     * returned list holds every notification posted so far in the test, not only the one from this
     * call.
     */
    protected List<Notification> receive(String... sKeysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < sKeysAndValues.length; i += 2)
            bundle.putString(sKeysAndValues[i], sKeysAndValues[i + 1]);
        // Each call builds a new service instance and calls onMessageReceived directly, so no
        // Firebase delivery is involved.
        Robolectric.buildService(FcmNotificationService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aDataMessageIsShownAndKeptWhileSignedInButNotAPinCode() {
        // Host.start() cleared this field, so setting it here makes the user count as signed in
        // for the service.
        App.sAccountId = "101";
        List<Notification> notifications = receive("Title", "Fee Reminder", "Message", "<b>Pay</b> by Friday", "Summary", "Pay by Friday", "Website", "school.example");

        assertEquals(1, notifications.size());
        assertEquals("Fee Reminder", shadowOf(notifications.get(0)).getContentTitle().toString());
        assertEquals("Pay by Friday", shadowOf(notifications.get(0)).getContentText().toString());
        Intent intent = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(FcmNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals("<b>Pay</b> by Friday", intent.getStringExtra("Message"));
        // The stored title is what lets Home reopen the notification later, as the third test
        // shows.
        assertEquals("Fee Reminder", prefs.getString("NotificationTitle", ""));

        // The second message is still posted, since the count grows to 2. Its body holds a PIN
        // code, so the stored title stays the first one.
        notifications = receive("Title", "Sign-in", "Message", "Your PIN Code is 1234", "Summary", "PIN", "Website", "");
        assertEquals(2, notifications.size());
        assertEquals("Fee Reminder", prefs.getString("NotificationTitle", ""));
    }

    @Test
    public void aNotificationMessageIsShownButNotKeptWhenSignedOut() {
        // With "gcm.n.e" set to "1", RemoteMessage treats the bundle as a notification message
        // whose title and body come from "gcm.n.title" and "gcm.n.body". App.sAccountId is still
        // empty, so the user is signed out.
        List<Notification> notifications = receive("gcm.n.e", "1", "gcm.n.title", "Holiday", "gcm.n.body", "School is closed on Monday");

        assertEquals(1, notifications.size());
        assertEquals("School is closed on Monday", shadowOf(notifications.get(0)).getContentText().toString());
        // Checks that the service registered the channel the notification names.
        assertTrue(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notifications.get(0).getChannelId()) != null);
        assertEquals("Holiday", shadowOf(notifications.get(0).contentIntent).getSavedIntent().getStringExtra("Title"));
        assertEquals("", prefs.getString("NotificationTitle", ""));

        // The list stays at one, so a bundle with only "from" adds no second notification.
        assertEquals(1, receive("from", "school").size());
    }

    @Test
    public void homeOpensAPendingNotificationAndDismissClearsIt() throws Exception {
        // commit() writes synchronously, so both values are in place before Home is built.
        prefs.edit().putString("NotificationTitle", "Fee Reminder").putString("NotificationMessage", "<b>Pay</b> by Friday").commit();
        Home home = Host.home("parent1", "101");
        // A stored title counts as an unread notification, and Home is expected to open it by
        // itself on creation.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FcmNotification.class.getName(), intent.getComponent().getClassName());

        FcmNotification notification = Robolectric.buildActivity(FcmNotification.class, intent).setup().get();
        assertEquals("Fee Reminder", ((TextView) notification.findViewById(R.id.tvTitle)).getText().toString());
        // The WebView was loaded with Base64-encoded data, so the page is decoded before the HTML
        // message is looked for unchanged inside it.
        String sPage = new String(Base64.decode(shadowOf((WebView) notification.findViewById(R.id.wvMessage)).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
        assertTrue(sPage.contains("<b>Pay</b> by Friday"));

        // Dismiss is tested with FcmNotification as the root of its task, which is the case in
        // which it is expected to start Home.
        shadowOf(notification).setIsTaskRoot(true);
        ViewGroup vgScreen = (ViewGroup) ((ViewGroup) notification.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the content view's root layout is taken as the dismiss control.
        vgScreen.getChildAt(vgScreen.getChildCount() - 1).performClick();
        // getString falls back to "x" for a missing key, so the joined result is "" only when both
        // keys exist and hold empty strings. If either key were removed, the result would be "x"
        // or "xx".
        assertEquals("", prefs.getString("NotificationTitle", "x") + prefs.getString("NotificationMessage", "x"));
        assertEquals(Home.class.getName(), shadowOf(notification).getNextStartedActivity().getComponent().getClassName());
    }
}
