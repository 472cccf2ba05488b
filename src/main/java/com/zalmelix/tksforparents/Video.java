/*
 * Shows a VideoView with playback controls and starts streaming the URL from the "Video" extra as
 * soon as the activity is created.
 */
package com.zalmelix.tksforparents;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the video whose URL is in the "Video" extra.
 */
public class Video extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        VideoView vvVideo = findViewById(R.id.vvVideo);
        // The MediaController provides the play, pause and seek controls.
        vvVideo.setMediaController(new MediaController(this));
        vvVideo.setVideoURI(Uri.parse(getIntent().getStringExtra("Video")));
        vvVideo.start();
    }
}
