/*
 * Exercises the change-password screen reached from Home's drawer. It runs against a fresh portal
 * process for every test, since one test changes the account's password on the server. Helpers
 * fill the three fields and press Save, read a TextInputLayout's error, and read the newest
 * snackbar. Another helper signs in through API.POST to see which password the server accepts.
 * Tests cover the order of field checks, the offline case, wrong and right current passwords, and
 * recreating Home while the request runs.
 */
package com.zalmelix.tksforparents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
    protected Home home;
    protected View vRoot;

    /**
     * A Rule rather than a ClassRule: each test gets a new server, so a password changed in one
     * test cannot affect another.
     */
    @Rule
    public final ExternalResource portal = Host.portal();

    @Before
    public void setUp() throws Exception {
        home = Host.home("parent1", "101");
        // Waits for the children page to load and its snackbar to leave, so a dashboard snackbar
        // cannot be the newest one when snackbar() reads it.
        Host.waitFor(() -> Host.page(home, HomeChilds.class).objAdapter.getItemCount() == 2 && !Host.page(home, HomeChilds.class).objSnackbar.isShownOrQueued());
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.iSettings));
        // The Settings fragment's view is created on a later looper pass, so it is awaited before
        // use.
        Host.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Settings").getView() != null);
        vRoot = home.getSupportFragmentManager().findFragmentByTag("Settings").getView();
    }

    protected void save(String sCurrent, String sNew, String sConfirm) {
        ((EditText) vRoot.findViewById(R.id.etCurrentPassword)).setText(sCurrent);
        ((EditText) vRoot.findViewById(R.id.etNewPassword)).setText(sNew);
        ((EditText) vRoot.findViewById(R.id.etConfirmPassword)).setText(sConfirm);
        // Validation and any request start from this click; each call replaces all three field
        // texts first.
        vRoot.findViewById(R.id.btnSave).performClick();
    }

    /**
     * An empty error and no error both come back as null.
     */
    protected String error(int iField) {
        CharSequence sError = ((TextInputLayout) vRoot.findViewById(iField)).getError();
        return sError == null || sError.length() == 0 ? null : sError.toString();
    }

    /** The newest snackbar's text. */
    protected String snackbar() {
        // The content view's last child is read as the newest snackbar. null means that child has
        // no snackbar text view.
        ViewGroup vgContent = home.findViewById(android.R.id.content);
        TextView tvSnackbar = vgContent.getChildAt(vgContent.getChildCount() - 1).findViewById(com.google.android.material.R.id.snackbar_text);
        return tvSnackbar == null ? null : tvSnackbar.getText().toString();
    }

    /**
     * Signs in straight against login.php without the UI and returns the Status field, which is
     * "OK" or "Error" in these tests.
     */
    protected static String signIn(String sPassword) throws Exception {
        ContentValues cvRequest = new ContentValues();
        cvRequest.put("Username", "parent1");
        cvRequest.put("Password", sPassword);
        return new JSONObject(API.POST("login.php", cvRequest)).getString("Status");
    }

    @Test
    public void fieldsAreCheckedOneAtATimeInOrder() {
        // "abc" fails as a current password, and only that field gets an error; the later fields
        // are not checked yet.
        save("abc", "", "");
        assertEquals("Please provide a valid Current Password", error(R.id.tilCurrentPasword));
        assertNull(error(R.id.tilNewPassword));

        save("secret1", "abc", "");
        assertNull(error(R.id.tilCurrentPasword));
        assertEquals("Invalid New Password, please enter a valid Password", error(R.id.tilNewPassword));

        // "SECRET1" counts as the same as "secret1", so the comparison ignores case. The confirm
        // field is also cleared.
        save("secret1", "SECRET1", "SECRET1");
        assertEquals("The Current and New Passwords cannot be same", error(R.id.tilNewPassword));
        assertEquals("", ((EditText) vRoot.findViewById(R.id.etConfirmPassword)).getText().toString());

        // Only the mismatched confirmation is flagged, and no dialog was shown because nothing was
        // sent.
        save("secret1", "newpass1", "newpass2");
        assertNull(error(R.id.tilNewPassword));
        assertEquals("Invalid Password, please re-type your password to confirm", error(R.id.tilConfirmPassword));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineNothingIsSent() throws Exception {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        save("secret1", "newpass1", "newpass1");
        Host.waitFor(() -> "Please connect to Internet first".equals(snackbar()));

        assertEquals("secret1", ((EditText) vRoot.findViewById(R.id.etCurrentPassword)).getText().toString());
        // The server still accepts the old password, so no change reached it.
        assertEquals("OK", signIn("secret1"));
    }

    @Test
    public void theServerChecksTheCurrentPasswordAndStoresTheNewOne() throws Exception {
        save("wrong-password", "newpass1", "newpass1");
        Host.waitFor(() -> "The Current Password is incorrect".equals(snackbar()));

        save("secret1", "newpass1", "newpass1");
        // The current-password field being emptied marks the successful request as finished.
        Host.waitFor(() -> ((EditText) vRoot.findViewById(R.id.etCurrentPassword)).length() == 0);
        assertEquals("Your Account Password has been Updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) vRoot.findViewById(R.id.etNewPassword)).getText().toString());
        assertEquals("OK", signIn("newpass1"));
        // After the change, the old password is refused.
        assertEquals("Error", signIn("secret1"));
    }

    @Test
    public void aRotationDuringTheRequestStillReportsAndEndsIt() throws Exception {
        save("secret1", "newpass1", "newpass1");
        // Recreating Home while the request runs checks that the result is still reported and its
        // progress dialog closed.
        home.recreate();

        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your Account Password has been Updated successfully", ShadowToast.getTextOfLatestToast());
    }
}
