/*
 * Plays the video named by the "videourl" extra, with playback controls, as soon as the screen
 * opens. Back either just finishes, or, when "fromactivity" is "vmaker", starts MainActivity
 * first.
 */
package picture.videomakerthree.tovideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;

public class VideoViewActivity extends AppCompatActivity {

    // "main" when opened from the video list, "vmaker" when the video was just made
    String fromActivity;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        fromActivity = getIntent().getStringExtra("fromactivity");
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Calling equals on the constant keeps a missing extra (null) from throwing; null just
        // finishes.
        if ("vmaker".equals(fromActivity)) {
            // the video maker has exited: go back to the main screen
            Intent i = new Intent(VideoViewActivity.this, MainActivity.class);
            // CLEAR_TOP removes activities stacked above an existing MainActivity in the task
            // instead of piling a new copy on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        finish();
    }
}
