/*
 * Displays one post: its title, date, category and HTML details as styled text. Below them, a
 * picture row is added for each non-empty fixed picture field and each URL in a JSON array, and
 * tapping a picture opens the Picture activity with its URL. The post is taken from saved state
 * when the activity is recreated, otherwise from the intent, and is saved again so it survives
 * rotation. A YouTube player position and a full-screen flag are saved and restored only when a
 * player exists, and back leaves full screen before closing.
 */
package com.zalmelix.tksforparents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * The suppression covers the single-argument Html.fromHtml call.
 */
@SuppressWarnings("deprecation")
public class HomePostsDetail extends AppCompatActivity {
    protected Post objPost;

    /**
     * Save and restore touch the video state only while this is non-null.
     */
    protected YouTubePlayer objYtPlayer = null;
    /**
     * When true, the first back press leaves full screen instead of closing the screen.
     */
    protected boolean bFullScreen = false;
    /**
     * Playback position in milliseconds, as reported by getCurrentTimeMillis.
     */
    protected int iVideoPosition = 0;

    @Override
    public void onBackPressed() {
        // This assumes objYtPlayer is non-null whenever the flag is true.
        if (bFullScreen) {
            bFullScreen = false;
            objYtPlayer.setFullscreen(false);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_posts_detail);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation, for example after rotation, the Post comes from the Bundle written by
        // onSaveInstanceState, not from the intent.
        if (savedInstanceState != null) {
            iVideoPosition = savedInstanceState.getInt("VideoPosition", 0);
            bFullScreen = savedInstanceState.getBoolean("FullScreen", false);

            objPost = (Post) savedInstanceState.getSerializable("Post");
        }
        else
            objPost = (Post) getIntent().getSerializableExtra("Post");

        final TextView tvTitle = findViewById(R.id.tvTitle);
        final TextView tvDateTime = findViewById(R.id.tvDateTime);
        final TextView tvCategory = findViewById(R.id.tvCategory);
        final TextView tvDetails = findViewById(R.id.tvDetails);
        final LinearLayout llPictures = findViewById(R.id.llPictures);

        final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tvTitle.setText(objPost.sTitle);
        tvDateTime.setText(objPost.sDateTime);
        tvCategory.setText(objPost.sCategory);
        tvDetails.setText(Html.fromHtml(objPost.sDetails));

        // An empty string means no picture; the field must not be null. Pictures appear in the
        // order 1, 2, 3, then the array.
        if (! objPost.sPicture1.equalsIgnoreCase("")) {
            final LinearLayout v = (LinearLayout) vi.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(v);

            final ImageView ivPicture = v.findViewById(R.id.ivPicture);

            ivPicture.setContentDescription(objPost.sPicture1);

            // The 0.4 thumbnail shows a reduced image first, and the URL is the cache signature.
            GlideApp.with(this)
                    .load(objPost.sPicture1)
                    .signature(new ObjectKey(objPost.sPicture1))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);

            ivPicture.setOnClickListener(onPictureClickListener);
        }


        if (! objPost.sPicture2.equalsIgnoreCase("")) {
            final LinearLayout v = (LinearLayout) vi.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(v);

            final ImageView ivPicture = v.findViewById(R.id.ivPicture);

            ivPicture.setContentDescription(objPost.sPicture2);

            GlideApp.with(this)
                    .load(objPost.sPicture2)
                    .signature(new ObjectKey(objPost.sPicture2))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);

            ivPicture.setOnClickListener(onPictureClickListener);
        }


        if (! objPost.sPicture3.equalsIgnoreCase("")) {
            final LinearLayout v = (LinearLayout) vi.inflate(R.layout.home_post_details_picture, null);
            llPictures.addView(v);

            final ImageView ivPicture = v.findViewById(R.id.ivPicture);

            ivPicture.setContentDescription(objPost.sPicture3);

            GlideApp.with(this)
                    .load(objPost.sPicture3)
                    .signature(new ObjectKey(objPost.sPicture3))
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivPicture);

            ivPicture.setOnClickListener(onPictureClickListener);
        }


        try {
            // A null array or any failure ends the loop; pictures already added stay.
            for (int iCount = 0 ; iCount < objPost.jaPictures.length() ; iCount++) {
                final LinearLayout v = (LinearLayout) vi.inflate(R.layout.home_post_details_picture, null);
                llPictures.addView(v);

                final ImageView ivPicture = v.findViewById(R.id.ivPicture);

                ivPicture.setContentDescription(objPost.jaPictures.getString(iCount));

                GlideApp.with(this)
                        .load(objPost.jaPictures.getString(iCount))
                        .signature(new ObjectKey(objPost.jaPictures.getString(iCount)))
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivPicture);

                ivPicture.setOnClickListener(onPictureClickListener);
            }
        }
        catch (Exception ex) {

        }

        if (objPost.sVideoUrl.contains(".mp4")) {


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // This calls the superclass back directly, bypassing the full-screen check above, so up
        // closes the screen even in full screen.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated leaves the options menu empty.
        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (objYtPlayer != null) {
            iVideoPosition = savedInstanceState.getInt("VideoPosition", 0);
            bFullScreen = savedInstanceState.getBoolean("FullScreen", false);
        }

        // The Post is read unconditionally, matching onSaveInstanceState, which always writes it.
        objPost = (Post) savedInstanceState.getSerializable("Post");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (objYtPlayer != null) {
            outState.putInt("VideoPosition", objYtPlayer.getCurrentTimeMillis());
            outState.putBoolean("FullScreen", bFullScreen);
        }

        outState.putSerializable("Post", objPost);
    }

    public View.OnClickListener onPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The URL comes from the content description set when the picture row was built.
            final Intent i = new Intent(getBaseContext(), Picture.class);
            i.putExtra("Picture", v.getContentDescription().toString());
            startActivity(i);
        }
    };
}
