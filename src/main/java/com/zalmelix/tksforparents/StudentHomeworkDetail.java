/*
 * Shows one homework entry taken from the launching intent: its subject and date as text, its HTML
 * body in a web view, and up to three pictures and three attached files. The body is wrapped in a
 * small HTML page and loaded into the web view, and a progress box stays up until the page
 * finishes or fails to load. Each picture and file view stores its URL in its content description.
 * The two shared click listeners read that URL back to open a picture viewer, or to open or
 * download the file.
 */
package com.zalmelix.tksforparents;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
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

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;

/**
 * Activity that must be started with a serialized Homework under the "Homework" extra; all views
 * are filled once in onCreate.
 */
public class StudentHomeworkDetail extends AppCompatActivity {

    /**
     * Download service handle, fetched at the end of onCreate.
     */
    protected DownloadManager dManager;
    /**
     * Homework being shown; its picture and file strings must be non-null, because onCreate calls
     * equalsIgnoreCase on each one.
     */
    protected Homework objHomework;

    /**
     * Web view that renders the homework's HTML details.
     */
    protected WebView wvHomework;

    /**
     * Loading indicator shown while the web view loads; the web view client's finish and error
     * callbacks dismiss it.
     */
    public ProgressBox progressBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_homework_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast assumes the caller put a Homework under this exact key; every later read of
        // objHomework depends on it.
        objHomework = (Homework)getIntent().getSerializableExtra("Homework");

        TextView tvSubject = findViewById(R.id.tvSubject);
        TextView tvDate = findViewById(R.id.tvDate);

        LinearLayout llOnePicture = findViewById(R.id.llOnePicture);
        LinearLayout llTwoPicture = findViewById(R.id.llTwoPicture);
        LinearLayout llThreePicture = findViewById(R.id.llThreePicture);

        ImageView ivOnePicture = findViewById(R.id.ivOnePicture);
        ImageView ivTwoPicture = findViewById(R.id.ivTwoPicture);
        ImageView ivThreePicture = findViewById(R.id.ivThreePicture);

        LinearLayout llFiles = findViewById(R.id.llFiles);
        LinearLayout llFile1 = findViewById(R.id.llFile1);
        LinearLayout llFile2 = findViewById(R.id.llFile2);
        LinearLayout llFile3 = findViewById(R.id.llFile3);

        ImageView ivFile1 = findViewById(R.id.ivFile1);
        ImageView ivFile2 = findViewById(R.id.ivFile2);
        ImageView ivFile3 = findViewById(R.id.ivFile3);

        TextView tvFile1 = findViewById(R.id.tvFile1);
        TextView tvFile2 = findViewById(R.id.tvFile2);
        TextView tvFile3 = findViewById(R.id.tvFile3);

        tvSubject.setText(objHomework.sSubject);
        tvDate.setText(objHomework.sDate);

        wvHomework = findViewById(R.id.wvHomework);
        // Clearing the cache and history, together with LOAD_NO_CACHE below, makes each visit
        // fetch the stylesheet and any linked resources again rather than reuse an earlier copy.
        wvHomework.clearCache(true);
        wvHomework.clearHistory();

        wvHomework.setVerticalScrollBarEnabled(false);
        wvHomework.setHorizontalScrollBarEnabled(false);
        // A 100% initial scale together with wide viewport and overview mode fits the page to the
        // screen width, matching the viewport meta tag in the generated HTML.
        wvHomework.setInitialScale(100);

        WebSettings webSettings = wvHomework.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);

        // The stylesheet URL is built by removing the last path segment from the API address
        // before appending css/default.css. The base tag makes relative links and images in the
        // details resolve against the portal. The details are inserted as raw HTML inside a single
        // div.
        String sHtml = "<!DOCTYPE html><html lang=\"en\">" +
                "<head>" +
                "  <title>Homework</title>" +
                "  <meta charset=\"UTF-8\" />" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
                "  <base href=https://portal.example/ />" +
                "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + "https://portal.example/api/parents/".replace("parents/", "") + "css/default.css\" />" +
                "</head>" +
                "<body>" +
                "  <div>" + objHomework.sDetails + "</div>" +
                "</body>" +
                "</html>";

        // Loading base64 data keeps characters such as '#' and '%' in the details from being read
        // as URL syntax by loadData; if encoding fails, the raw HTML is loaded instead.
        try {
            String sBase64 = Base64.encodeToString(sHtml.getBytes("UTF-8"), Base64.DEFAULT);
            wvHomework.loadData(sBase64, "text/html; charset=utf-8", "base64");
        } catch (Exception ex) {
            wvHomework.loadData(sHtml, "text/html", "UTF-8");
        }

        // Shown before the client is set; the box is closed only by onPageFinished or
        // onReceivedError below.
        progressBox = ProgressBox.setup(this);
        progressBox.show();

        // The client handles four things: it resizes the view once loaded, closes the progress
        // box, ends the screen on a load error, and sends clicked links to other apps.
        wvHomework.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switching to wrap-content lets the web view shrink or grow to the rendered page
                // height inside the scrolling layout.
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (progressBox != null && progressBox.isShowing()) {
                    progressBox.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The null and isShowing checks allow this to run after onPageFinished has already
                // dismissed the box.
                if (progressBox != null && progressBox.isShowing()) {
                    progressBox.dismiss();
                }

                Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Homework.\n\nPlease re-try.", Toast.LENGTH_LONG).show();
                // A failed load closes the whole detail screen, so the user returns to the
                // previous screen and sees the toast.
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are opened outside the web view
                try {
                    // ACTION_VIEW lets the system choose a browser or other app for the URL; if no
                    // app can handle it, startActivity throws and the toast below is shown.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch(Exception ex) {
                    Toast.makeText(StudentHomeworkDetail.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                }
                // Returning true in every case tells the web view not to navigate itself, so the
                // homework page stays loaded.
                return true;
            }
        });

        // Each picture slot is handled on its own: an empty string leaves its layout hidden, and a
        // non-empty one becomes visible, loads and becomes clickable.
        if (!objHomework.sPicture1.equalsIgnoreCase("") || !objHomework.sPicture2.equalsIgnoreCase("") || !objHomework.sPicture3.equalsIgnoreCase("")) {
            if (!objHomework.sPicture1.equalsIgnoreCase("")) {
                llOnePicture.setVisibility(View.VISIBLE);

                // The picture URL is stored as the content description so pictureClickListener can
                // recover which picture was tapped.
                ivOnePicture.setContentDescription(objHomework.sPicture1);

                // Glide first shows a 40%-size thumbnail and the placeholder, then cross-fades to
                // the full image.
                GlideApp.with(this).load(objHomework.sPicture1)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivOnePicture);

                ivOnePicture.setOnClickListener(pictureClickListener);
            }

            if (!objHomework.sPicture2.equalsIgnoreCase("")) {
                llTwoPicture.setVisibility(View.VISIBLE);

                ivTwoPicture.setContentDescription(objHomework.sPicture2);

                GlideApp.with(this).load(objHomework.sPicture2)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivTwoPicture);

                ivTwoPicture.setOnClickListener(pictureClickListener);
            }

            if (!objHomework.sPicture3.equalsIgnoreCase("")) {
                llThreePicture.setVisibility(View.VISIBLE);

                ivThreePicture.setContentDescription(objHomework.sPicture3);

                GlideApp.with(this).load(objHomework.sPicture3)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivThreePicture);

                ivThreePicture.setOnClickListener(pictureClickListener);
            }
        }

        // The content descriptions are set for all three slots, even empty ones, but only
        // non-empty slots are made visible and given click listeners, so an empty description is
        // never clicked.
        if (!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase("")) {
            llFiles.setVisibility(View.VISIBLE);

            ivFile1.setContentDescription(objHomework.sFile1);
            ivFile2.setContentDescription(objHomework.sFile2);
            ivFile3.setContentDescription(objHomework.sFile3);

            tvFile1.setContentDescription(objHomework.sFile1);
            tvFile2.setContentDescription(objHomework.sFile2);
            tvFile3.setContentDescription(objHomework.sFile3);

            // A file name and an icon are derived from the URL. For example, ".../files/Notes.PDF"
            // gives "Notes.PDF" before getFileNameOnly is applied, and the extension "PDF" matches
            // "pdf" because the comparison ignores case.
            if (!objHomework.sFile1.equalsIgnoreCase("")) {
                llFile1.setVisibility(View.VISIBLE);

                String sFileName = Common.getFileNameOnly(objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf("/") + 1));
                // If the URL has no dot, lastIndexOf returns -1 and the whole URL becomes the
                // "extension", which matches no branch.
                String sFileExtension = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf(".") + 1);

                tvFile1.setText(sFileName);

                // An extension that matches none of these branches keeps whatever icon the layout
                // defines.
                if (sFileExtension.equalsIgnoreCase("pdf")) {
                    ivFile1.setImageResource(R.mipmap.pdf);
                } else if (sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx")) {
                    ivFile1.setImageResource(R.mipmap.doc);
                } else if (sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx")) {
                    ivFile1.setImageResource(R.mipmap.xls);
                } else if (sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar")) {
                    ivFile1.setImageResource(R.mipmap.zip);
                } else if (sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx")) {
                    ivFile1.setImageResource(R.mipmap.pdf);
                } else if (sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") || sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") || sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp")) {
                    ivFile1.setImageResource(R.mipmap.video);
                } else if (sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3")) {
                    ivFile1.setImageResource(R.mipmap.audio);
                }

                // Both the icon and the label open the same file, since each carries the same URL
                // in its content description.
                ivFile1.setOnClickListener(fileClickListener);
                tvFile1.setOnClickListener(fileClickListener);
            }

            // Same steps as the first file slot, applied to the second file.
            if (!objHomework.sFile2.equalsIgnoreCase("")) {
                llFile2.setVisibility(View.VISIBLE);

                String sFileName = Common.getFileNameOnly(objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf("/") + 1));
                String sFileExtension = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf(".") + 1);

                tvFile2.setText(sFileName);

                if (sFileExtension.equalsIgnoreCase("pdf")) {
                    ivFile2.setImageResource(R.mipmap.pdf);
                } else if (sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx")) {
                    ivFile2.setImageResource(R.mipmap.doc);
                } else if (sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx")) {
                    ivFile2.setImageResource(R.mipmap.xls);
                } else if (sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar")) {
                    ivFile2.setImageResource(R.mipmap.zip);
                } else if (sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx")) {
                    ivFile2.setImageResource(R.mipmap.pdf);
                } else if (sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") || sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") || sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp")) {
                    ivFile2.setImageResource(R.mipmap.video);
                } else if (sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3")) {
                    ivFile2.setImageResource(R.mipmap.audio);
                }

                ivFile2.setOnClickListener(fileClickListener);
                tvFile2.setOnClickListener(fileClickListener);
            }

            // Same steps as the first file slot, applied to the third file.
            if (!objHomework.sFile3.equalsIgnoreCase("")) {
                llFile3.setVisibility(View.VISIBLE);

                String sFileName = Common.getFileNameOnly(objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf("/") + 1));
                String sFileExtension = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf(".") + 1);

                tvFile3.setText(sFileName);

                if (sFileExtension.equalsIgnoreCase("pdf")) {
                    ivFile3.setImageResource(R.mipmap.pdf);
                } else if (sFileExtension.equalsIgnoreCase("doc") || sFileExtension.equalsIgnoreCase("docx")) {
                    ivFile3.setImageResource(R.mipmap.doc);
                } else if (sFileExtension.equalsIgnoreCase("xls") || sFileExtension.equalsIgnoreCase("xlsx")) {
                    ivFile3.setImageResource(R.mipmap.xls);
                } else if (sFileExtension.equalsIgnoreCase("zip") || sFileExtension.equalsIgnoreCase("rar")) {
                    ivFile3.setImageResource(R.mipmap.zip);
                } else if (sFileExtension.equalsIgnoreCase("ppt") || sFileExtension.equalsIgnoreCase("pptx")) {
                    ivFile3.setImageResource(R.mipmap.pdf);
                } else if (sFileExtension.equalsIgnoreCase("flv") || sFileExtension.equalsIgnoreCase("swf") || sFileExtension.equalsIgnoreCase("mpg") || sFileExtension.equalsIgnoreCase("mp4") || sFileExtension.equalsIgnoreCase("wmv") || sFileExtension.equalsIgnoreCase("3gp")) {
                    ivFile3.setImageResource(R.mipmap.video);
                } else if (sFileExtension.equalsIgnoreCase("wav") || sFileExtension.equalsIgnoreCase("mp3")) {
                    ivFile3.setImageResource(R.mipmap.audio);
                }

                ivFile3.setOnClickListener(fileClickListener);
                tvFile3.setOnClickListener(fileClickListener);
            }
        }

        dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the toolbar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the full-screen Picture activity for the tapped image, passing the URL stored in its
     * content description under the "Picture" extra.
     */
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getBaseContext(), Picture.class);
            intent.putExtra("Picture", view.getContentDescription().toString());
            startActivity(intent);
        }
    };

    /**
     * Used by both the icons and the labels of the file slots; the URL comes from the view's
     * content description.
     */
    public View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String sContentDescription = "";

            // A view of any other type leaves the URL empty, and the lookup below then uses an
            // empty name.
            if (view instanceof ImageView || view instanceof TextView) {
                sContentDescription = view.getContentDescription().toString();
            }

            // Open the file if already downloaded, otherwise queue its download
            File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(sContentDescription));
            // The local name is taken from the URL, so two attachments whose URLs end in the same
            // file name share one downloaded copy.
            if (file.exists()) {
                Common.openApp(StudentHomeworkDetail.this, file.getAbsolutePath());
            } else {
                Common.addToDownloads(StudentHomeworkDetail.this, sContentDescription);
            }
        }
    };
}
