/*
 * Robolectric tests of App's sign-in flow against the portal that the class rule provides. They
 * expect that portal to accept parent1 with secret1, returning account 101, and to reject other
 * passwords with "Invalid Username or Password". Each test drives a freshly built App through
 * signIn, waits through Host for the background login to finish, and then checks the errors, the
 * started activity and the saved preferences.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    protected Context context;

    /**
     * A class rule, so one portal serves every test in the class.
     */
    @ClassRule
    public static final ExternalResource portal = Host.portal();

    @Before
    public void setUp() {
        context = Host.start();
    }

    /**
     * Builds a new App each time, so each call starts from an empty form.
     */
    protected App signIn(String sUsername, String sPassword) {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ((EditText) app.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) app.findViewById(R.id.etPassword)).setText(sPassword);
        app.findViewById(R.id.btnLogin).performClick();
        return app;
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        // Both fields are empty, so both errors are set.
        App app = signIn("", "");
        assertEquals("Please provide your Username", ((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());
        assertEquals("Please provide your Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError());

        // A second App with only a username clears that field's error but keeps the password
        // error.
        app = signIn("parent1", "");
        assertNull(((TextInputLayout) app.findViewById(R.id.tilUsername)).getError());
        assertEquals("Please provide your Password", ((TextInputLayout) app.findViewById(R.id.tilPassword)).getError());
        // The enabled button and the missing started activity show that no login went ahead.
        assertTrue(app.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rightPasswordSavesTheSessionAndOpensHome() throws Exception {
        App app = signIn("parent1", "secret1");
        // openHome calls finish, so waiting for isFinishing waits for the background login to
        // succeed.
        Host.waitFor(() -> app.isFinishing());

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        SharedPreferences prefs = context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        assertEquals("parent1", prefs.getString("Username", ""));
        assertEquals("101", prefs.getString("AccountId", ""));
        assertEquals("Parent", prefs.getString("Type", ""));
        assertEquals("https://school.example/blog", prefs.getString("Blog", ""));
        assertEquals("https://school.example/events", prefs.getString("Events", ""));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        App app = signIn("parent1", "wrong");
        // The Snackbar's text view only exists after showError, which marks the end of the failed
        // login.
        Host.waitFor(() -> app.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        assertEquals("Invalid Username or Password", ((TextView) app.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertTrue(!app.isFinishing() && app.findViewById(R.id.btnLogin).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A rejected login must leave no session behind.
        assertEquals("", context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).getString("AccountId", ""));
    }

    @Test
    public void savedSessionOpensHomeWithoutTheForm() {
        // Seeds a session, so App must skip the form entirely.
        context.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit().putString("AccountId", "101").commit();
        App app = Robolectric.buildActivity(App.class).setup().get();

        // The form layout is never set, so the button cannot be found.
        assertNull(app.findViewById(R.id.btnLogin));
        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isFinishing());
    }
}
