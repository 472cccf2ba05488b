/*
 * Decides at launch between going straight to Home and showing the sign-in form, depending on
 * whether the "AppInfo" preferences hold a non-empty AccountId. The form checks both fields
 * locally before anything is sent. LoginTask then shows a ProgressBox, disables the button, posts
 * the credentials through API.POST off the main thread, and back on the main thread either saves
 * the reply's session fields and opens Home or shows a red Snackbar. The static fields are
 * process-wide state that other classes read, for example PortalList sending sAccountId with every
 * request.
 */
package com.zalmelix.tksforparents;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The launcher. It holds the signed-in session, opens Home when "AppInfo" has one, and otherwise
 * shows the sign-in form.
 */
public class App extends AppCompatActivity {
    public static String sAccountId = "";
    public static String sUsername = "";
    public static String sType = "";
    public static String sBlog = "";
    public static String sEvents = "";
    public static AtomicInteger aiNotification = new AtomicInteger(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences oSharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        // An empty or missing AccountId means there is no session; any other value counts as
        // signed in, without any check against the portal.
        if (!oSharedPref.getString("AccountId", "").equalsIgnoreCase("")) {
            openHome();
            // Returning here means the form layout is never set, so the activity finishes without
            // a login button, as savedSessionOpensHomeWithoutTheForm expects.
            return;
        }

        setContentView(R.layout.app);
        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout tilUsername = findViewById(R.id.tilUsername);
                EditText etUsername = findViewById(R.id.etUsername);
                TextInputLayout tilPassword = findViewById(R.id.tilPassword);
                EditText etPassword = findViewById(R.id.etPassword);
                // Only the username is trimmed, so a password made only of spaces still counts as
                // provided.
                String sUsername = etUsername.getText().toString().trim();
                String sPassword = etPassword.getText().toString();
                // Both errors are set on every click, and null clears an error left over from an
                // earlier attempt.
                tilUsername.setError(sUsername.isEmpty() ? "Please provide your Username" : null);
                tilPassword.setError(sPassword.isEmpty() ? "Please provide your Password" : null);
                // Focus goes to the first empty field, and the request is only sent when both
                // fields are non-empty.
                if (sUsername.isEmpty())
                    etUsername.requestFocus();
                else if (sPassword.isEmpty())
                    etPassword.requestFocus();
                else
                    new LoginTask().execute(new String[]{sUsername, sPassword});
            }
        });
    }

    public void openHome() {
        startActivity(new Intent(getApplicationContext(), Home.class));
        finish();
    }

    public void showError(String sMessage) {
        Snackbar sbError = Snackbar.make(findViewById(R.id.svContents), sMessage, Snackbar.LENGTH_LONG);
        sbError.getView().setBackgroundColor(Color.parseColor("#cc0000"));
        ((TextView) sbError.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        sbError.show();
    }

    /**
     * Posts the username and password to login.php. On "OK" the session is saved in "AppInfo" and
     * Home opens; any other reply shows its Message.
     */
    public class LoginTask extends AsyncTask {
        /**
         * The dialog is built when the task is constructed, on the main thread, before execute
         * runs onPreExecute.
         */
        public final ProgressBox pbProgress = ProgressBox.setup(App.this);

        @Override
        public void onPreExecute() {
            pbProgress.show();
            // The button stays disabled until onPostExecute, so further clicks cannot start
            // another login while one is running.
            findViewById(R.id.btnLogin).setEnabled(false);
        }

        @Override
        public Object doInBackground(Object[] credentials) {
            ContentValues cvRequest = new ContentValues();
            cvRequest.put("Username", (String) credentials[0]);
            cvRequest.put("Password", (String) credentials[1]);
            // The reply body is returned as a String, or "" when the request failed.
            return API.POST("login.php", cvRequest);
        }

        @Override
        public void onPostExecute(Object result) {
            pbProgress.dismiss();
            findViewById(R.id.btnLogin).setEnabled(true);
            try {
                // An empty reply from a failed request, or a missing Status key, makes this throw
                // JSONException, which shows the generic message.
                JSONObject joResult = new JSONObject((String) result);
                if (joResult.getString("Status").equalsIgnoreCase("OK")) {
                    // If any of these keys is missing, getString throws before commit, so no part
                    // of the session is saved; commit writes synchronously before Home opens.
                    getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit()
                            .putString("Username", joResult.getString("Username"))
                            .putString("AccountId", joResult.getString("AccountId"))
                            .putString("Type", joResult.getString("Type"))
                            .putString("Blog", joResult.getString("Blog"))
                            .putString("Events", joResult.getString("Events"))
                            .commit();
                    openHome();
                }
                else
                    showError(joResult.getString("Message"));
            } catch (JSONException e) {
                showError("An ERROR occurred, please re-try");
            }
        }
    }
}
