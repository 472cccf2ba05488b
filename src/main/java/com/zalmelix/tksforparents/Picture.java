/*
 * Shows one picture full screen from the URL passed in the "Picture" intent extra, and lets the
 * user save it to the downloads folder. The download menu item checks for a file of the same name
 * before queuing a download. A receiver for download-complete broadcasts is registered in onResume
 * and removed in onPause, so completions are handled only while this screen is in the foreground.
 */
package com.zalmelix.tksforparents;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.File;

public class Picture extends AppCompatActivity {
    protected String sPicture;
    protected DownloadManager dManager;

    /**
     * Hands each finished download's id to Common.downloadCompleted. The id is -1 when the
     * broadcast carries none.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long ID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Common.downloadCompleted(Picture.this, getApplicationContext(), ID);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        sPicture = intent.getStringExtra("Picture");
        // Loads into a TouchImageView, showing the placeholder until the image arrives and
        // cross-fading to it once it does.
        GlideApp.with(this).load(sPicture).placeholder(R.mipmap.placeholder).transition(DrawableTransitionOptions.withCrossFade()).into((TouchImageView) findViewById(R.id.ivPicture));
        dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picture, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.iDownload){
            // The target path is built from the downloads folder and the file name taken from the
            // URL. A file already there blocks the download, even if it came from a different
            // picture with the same name.
            File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(sPicture));
            if(file.exists())
                Toast.makeText(this, "This Picture is already Downloaded on Phone", Toast.LENGTH_LONG).show();
            else{
                Common.addToDownloads(getApplicationContext(), sPicture);
            }
        }
        else if (id == android.R.id.home){
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Uses the application context because onResume registers with that same context, and
            // unregistering needs the matching one. The exception thrown when the receiver was
            // never registered is swallowed.
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        }
        catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Listens only for ACTION_DOWNLOAD_COMPLETE, re-registering on each resume to pair
            // with the unregister in onPause.
            ContextCompat.registerReceiver(
                    this.getApplicationContext(), brFileDownloaded,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED
            );
        }
        catch (Exception e){
        }
    }
}
