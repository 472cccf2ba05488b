/*
 * Screen that shows one push notification: the title goes in a TextView and the message is
 * rendered as HTML in a WebView. Content comes from the "Title" and "Message" extras that
 * FcmNotificationService puts in its PendingIntent. When both are missing, it falls back to the
 * last notification saved in the "AppInfo" preferences, and dismiss clears that saved copy. A
 * progress box covers the page until loading finishes or fails.
 */
package com.zalmelix.tksforparents;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FcmNotification extends Activity {

    protected String sTitle;
    protected String sMessage;
    public ProgressBox progressBox;

    /**
     * Static App fields do not survive a process restart, so they are reloaded from preferences
     * before crash reports are tagged with the account.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        SharedPreferences oSharedPref = getSharedPreferences("AppInfo", MODE_PRIVATE);

        if (App.sAccountId.equalsIgnoreCase("")) {
            App.sUsername = oSharedPref.getString("Username","");
            App.sAccountId = oSharedPref.getString("AccountId","");
            App.sType = oSharedPref.getString("Type","");
            App.sBlog = oSharedPref.getString("Blog","");
            App.sEvents = oSharedPref.getString("Events","");
        }

        // Crash reports from this screen carry the account id, username and type.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setUserId(App.sAccountId);
        FirebaseCrashlytics.getInstance().setCustomKey("Username", App.sUsername);
        FirebaseCrashlytics.getInstance().setCustomKey("Type", App.sType);

        Intent intent = getIntent();
        sTitle = intent.getStringExtra("Title");
        sMessage = intent.getStringExtra("Message");

        // Missing extras become "" so the equalsIgnoreCase checks below cannot throw.
        if (sTitle == null) sTitle = "";
        if (sMessage == null) sMessage = "";

        // Falls back to the copy the service saves for a signed-in account, which lets the screen
        // open without extras.
        if (sTitle.equalsIgnoreCase("") && sMessage.equalsIgnoreCase("")) {
            sTitle = oSharedPref.getString("NotificationTitle", "");
            sMessage = oSharedPref.getString("NotificationMessage", "");
        }

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(sTitle);

        // finish() only schedules closing, so the rest of onCreate still runs and loads an empty
        // page.
        if (sTitle.equalsIgnoreCase("") && sMessage.equalsIgnoreCase("")) this.finish();

        WebView wvMessage = findViewById(R.id.wvMessage);
        WebSettings wSettings = wvMessage.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setUseWideViewPort(true);
        wSettings.setLoadWithOverviewMode(true);

        // No caching, together with the clears below, makes each open render fresh and fetch the
        // stylesheet again.
        wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSettings.setBuiltInZoomControls(false);

        wSettings.setLoadsImagesAutomatically(true);
        wSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        wSettings.setDomStorageEnabled(true);

        wvMessage.clearCache(true);
        wvMessage.clearHistory();

        wvMessage.setVerticalScrollBarEnabled(false);
        wvMessage.setHorizontalScrollBarEnabled(false);
        wvMessage.setInitialScale(100);

        // Removing "parents/" makes the stylesheet load from "css/default.css" under the API root
        // rather than under the parents path.
        String sUrl = ("https://portal.example/api/parents/".replace("parents/", ""));
        // The message is placed into the body as raw HTML, so its own markup renders. The base
        // href resolves its relative links and images against the portal root.
        String sMessageTemp = "<!DOCTYPE html><html lang=\"en\"><head>" +
                "  <title>Notification</title>" +
                "  <meta charset=\"UTF-8\" />" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
                "  <base href=\"https://portal.example/\" />" +
                "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + sUrl + "css/default.css\" />" +
                "</head><body>" +
                "  <div style=\"padding:10px 5px 10px 5px;\">" + sMessage + "</div>" +
                "</body></html>";

        try {
            // Base64 stops loadData from reading '#', '%' or '?' in the HTML as URL syntax. If
            // UTF-8 encoding fails, the plain call is used instead.
            wvMessage.loadData(Base64.encodeToString(sMessageTemp.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
        } catch (Exception e) {
            wvMessage.loadData(sMessageTemp, "text/html", "UTF-8");
        }


        // The box is closed by onPageFinished or onReceivedError.
        progressBox = ProgressBox.setup(this);
        progressBox.show();

        wvMessage.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view , url);
                if ((progressBox != null) && progressBox.isShowing()) progressBox.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) { }
                return true;
            }

            // A load error closes the progress box, shows a toast and closes the screen.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if ((progressBox != null) && progressBox.isShowing()) progressBox.dismiss();
                Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Notification.\n\nPlease re-try.", Toast.LENGTH_LONG).show();
                FcmNotification.this.finish();
            }

        });
    }



    /**
     * Clears the saved copy, so a later open without extras finds nothing and closes at once. A
     * task root, meaning the screen was opened straight from the notification, has no screen
     * beneath it, so Home is started instead of going back.
     */
    public void dismiss (View view) {
        SharedPreferences oSharedPref = getSharedPreferences("AppInfo", MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSharedPref.edit();
        oEditor.putString("NotificationTitle", "");
        oEditor.putString("NotificationMessage", "");
        oEditor.commit();

        if (isTaskRoot()) {
            Intent home = new Intent(getApplicationContext(), Home.class);
            startActivity(home);
        }
        else {
            onBackPressed();
        }
    }
}
