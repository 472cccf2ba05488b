/*
 * Displays one notice received in the launching intent. The title and date go into text views, and
 * the notice's HTML body is wrapped in a full page and loaded into a WebView. A progress box stays
 * up until the page finishes, and a load error closes the screen. Attachment rows are then built
 * from a JSON array: pictures first, then other files with icons chosen by type and extension.
 * Tapping a row opens a viewer, an external app, or a local or downloaded copy. A
 * download-complete receiver is registered in onResume and removed in onPause, so completions are
 * handled only while this screen is in the foreground.
 */
package com.zalmelix.tksforparents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNoticesDetail extends AppCompatActivity {

    /**
     * Deserialized once in onCreate from the "Notice" extra and read only there.
     */
    protected Notice objNotice;
    protected WebView wvNotice;

    public ProgressBox progressBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_notices_detail);

        // Tags any crash report from this screen with the account id, username and type held in
        // App's static fields.
        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        firebaseCrashlytics.setUserId(App.sAccountId);
        firebaseCrashlytics.setCustomKey("Username", App.sUsername);
        firebaseCrashlytics.setCustomKey("Type", App.sType);

        // The intent must carry a Notice under "Notice", because its fields are read below without
        // a null check.
        objNotice = (Notice) getIntent().getSerializableExtra("Notice");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("Notice Detail");

        final TextView tvTitle = findViewById(R.id.tvTitle);
        final TextView tvDate = findViewById(R.id.tvDate);

        tvTitle.setText(objNotice.sTitle);
        tvDate.setText(objNotice.sDate);

        wvNotice = findViewById(R.id.wvNotice);
        // Clearing the cache here and using LOAD_NO_CACHE below make each opening fetch the
        // stylesheet and any images from the network again.
        wvNotice.clearCache(true);
        wvNotice.clearHistory();
        wvNotice.setVerticalScrollBarEnabled(false);
        wvNotice.setHorizontalScrollBarEnabled(false);
        wvNotice.setInitialScale(100);
        final WebSettings webSettings = wvNotice.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);

        // The notice HTML is inserted unescaped into the div. The base tag makes relative links
        // and images in it resolve against the school site. The replace strips the "parents/"
        // segment, so ".../api/parents/" becomes ".../api/" and the stylesheet loads from
        // api/css/default.css.
        final String sData = "<!DOCTYPE html><html lang=\"en\"><head>" +
                "  <title>Notice</title>" +
                "  <meta charset=\"UTF-8\" />" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
                "  <base href=https://school.example/ />" +
                "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + "https://school.example/api/parents/".replace("parents/", "") + "css/default.css\" /></head><body>" +
                "  <div>" + objNotice.sNotice + "</div></body></html>";

        try {
            // Base64-encoding the UTF-8 bytes keeps non-ASCII text intact and stops loadData from
            // reading characters such as '#' or '%' in the HTML as URL syntax.
            final String sBase64 = Base64.encodeToString(sData.getBytes("UTF-8"), Base64.DEFAULT);
            wvNotice.loadData(sBase64, "text/html; charset=utf-8", "base64");
        }
        catch (Exception ex) {
            // This fallback is reached only if encoding throws; it loads the raw HTML string,
            // which is not percent-encoded.
            wvNotice.loadData(sData, "text/html", "UTF-8");
        }

        // This is dismissed by onPageFinished or onReceivedError in the client below.
        progressBox = ProgressBox.setup(this);
        progressBox.show();

        wvNotice.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Once rendered, the view wraps its content, so the WebView takes the height of
                // the notice inside the scrolling layout.
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // The null and isShowing checks let both the finish and error callbacks run
                // without dismissing twice.
                if (progressBox != null && progressBox.isShowing()) {
                    progressBox.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch (Exception ex) {
                    Toast.makeText(HomeNoticesDetail.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error closes the screen after a toast, so the user never sees
                // a half-loaded notice.
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (progressBox != null && progressBox.isShowing()) {
                    progressBox.dismiss();
                }

                Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Notice.\n\nPlease re-try.", Toast.LENGTH_LONG).show();

                finish();
            }
        });



        // sAttachments must be a JSON array of objects with Type, URL and Title. A parse error or
        // missing key silently stops building rows, and rows added before the failure stay.
        try {
            final JSONArray jaAttachments = new JSONArray(objNotice.sAttachments);
            final LinearLayout llAttachments = findViewById(R.id.llAttachments);
            final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The first pass adds only pictures (Type "P", any case), so they always appear above
            // the other attachments.
            for (int i = 0 ; i < jaAttachments.length() ; i++) {
                if (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("P")) {
                    final LinearLayout v = (LinearLayout) vi.inflate(R.layout.global_picture_single, null);
                    llAttachments.addView(v);

                    // The URL itself is the cache signature, and the 0.2 thumbnail shows a
                    // fifth-size image while the full picture loads.
                    GlideApp.with(this)
                            .load(jaAttachments.getJSONObject(i).getString("URL"))
                            .signature(new ObjectKey(jaAttachments.getJSONObject(i).getString("URL")))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(((ImageView) v.findViewById(R.id.ivPicture)));

                    // The content description carries the picture URL so that
                    // onPictureClickListener can read it back on tap.
                    v.findViewById(R.id.ivPicture).setContentDescription(jaAttachments.getJSONObject(i).getString("URL"));
                    v.findViewById(R.id.ivPicture).setOnClickListener(onPictureClickListener);
                }
            }

            // The second pass adds every non-picture attachment below the pictures.
            for (int i = 0 ; i < jaAttachments.length() ; i++) {
                if (!jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("P")) {
                    // This lowercased copy is used only for matching hosts and extensions; the tag
                    // below keeps the original object and URL.
                    final String sUrl = jaAttachments.getJSONObject(i).getString("URL").toLowerCase();

                    final LinearLayout v = (LinearLayout) vi.inflate(R.layout.global_file_attachment, null);
                    llAttachments.addView(v);

                    // Type "V" takes precedence: it gets the video icon, or the YouTube icon for
                    // YouTube hosts. Otherwise the extension decides, and the link icon applies
                    // only when no extension matched. For example, Type "L" with a URL ending
                    // ".PDF" gets the pdf icon. A row matching nothing keeps the layout's default
                    // icon.
                    if (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("V")) {
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                        if (sUrl.contains("youtube.com") || sUrl.contains("youtu.be") || sUrl.contains(".youtube."))
                            ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
                    }
                    else if (sUrl.endsWith(".pdf"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                    else if (sUrl.endsWith(".zip") || sUrl.endsWith(".rar"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);
                    else if (sUrl.endsWith(".doc") || sUrl.endsWith(".docx"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                    else if (sUrl.endsWith(".xls") || sUrl.endsWith(".xlsx"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);
                    else if (sUrl.endsWith(".ppt") || sUrl.endsWith(".pptx"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);
                    else if (sUrl.endsWith(".flv") || sUrl.endsWith(".swf") || sUrl.endsWith(".mpg") || sUrl.endsWith(".mp4") || sUrl.endsWith(".wmv") || sUrl.endsWith(".3gp"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                    else if (sUrl.endsWith(".wav") || sUrl.endsWith(".mp3"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);
                    else if (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("L"))
                        ((ImageView) v.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);

                    // The same JSON object is tagged on both the icon and the title, so a tap on
                    // either reaches onAttachmentClickListener with the same data.
                    v.findViewById(R.id.ivIcon).setTag(jaAttachments.getJSONObject(i));
                    v.findViewById(R.id.ivIcon).setOnClickListener(onAttachmentClickListener);

                    ((TextView) v.findViewById(R.id.tvTitle)).setText(jaAttachments.getJSONObject(i).getString("Title"));
                    v.findViewById(R.id.tvTitle).setTag(jaAttachments.getJSONObject(i));
                    v.findViewById(R.id.tvTitle).setOnClickListener(onAttachmentClickListener);
                }
            }
        }
        catch (Exception ex) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button; other items go to the
        // default handling.
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        else
            onBackPressed();
        return true;
    }

    /**
     * The Picture activity receives the tapped image's URL under "Picture", taken from the content
     * description set in onCreate.
     */
    public View.OnClickListener onPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent i = new Intent(HomeNoticesDetail.this, Picture.class);
            i.putExtra("Picture", v.getContentDescription().toString());
            startActivity(i);
        }
    };

    public View.OnClickListener onAttachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag must be the attachment JSONObject set in onCreate. "V" opens the Video
                // activity, and "L" opens the URL externally. Anything else is treated as a file:
                // an existing local copy is opened, otherwise a download is queued. So a tap after
                // the download has completed opens the saved file.
                final JSONObject joAttachment = (JSONObject) v.getTag();

                final String sUrl = joAttachment.getString("URL");

                if (joAttachment.getString("Type").equalsIgnoreCase("V")) {
                    final Intent i = new Intent(HomeNoticesDetail.this, Video.class);
                    i.putExtra("Video", sUrl);
                    startActivity(i);
                }
                else if (joAttachment.getString("Type").equalsIgnoreCase("L")) {
                    try {
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                        startActivity(i);
                    }
                    catch (Exception ex) {
                        Toast.makeText(HomeNoticesDetail.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // The lookup path is the downloads directory plus the name
                    // Common.getUrlFileName gives for the URL, so attachments mapping to the same
                    // name share one local file.
                    final File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(sUrl));

                    if (file.exists())
                        Common.openApp(HomeNoticesDetail.this, file.getAbsolutePath());
                    else
                        Common.addToDownloads(HomeNoticesDetail.this, sUrl);
                }
            }
            catch (Exception ex) { }
        }
    };

    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // If the broadcast carries no download id, -1 is passed on.
            final long lId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(HomeNoticesDetail.this, getApplicationContext(), lId, true);
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if registration in onResume failed; the catch absorbs that.
        try {
            // The receiver is registered on the application context, so it must be removed from there
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        }
        catch (Exception ex) { }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The permission argument accepts the broadcast only from senders holding that
            // permission. It is exported because the download manager sends it from another
            // process. A download that finishes while this screen is paused is not handled here.
            ContextCompat.registerReceiver(
                    getApplicationContext(),
                    brFileDownloaded,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS",
                    null,
                    ContextCompat.RECEIVER_EXPORTED
            );
        }
        catch (Exception ex) { }
    }
}
