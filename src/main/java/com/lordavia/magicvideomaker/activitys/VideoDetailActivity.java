/*
 * Screen that plays one saved video. It reads the path from the launching intent's extra, hands it
 * to the custom VideoView, and starts playback once the player reports it is prepared.
 */
package com.lordavia.magicvideomaker.activitys;

import android.media.MediaPlayer;
import android.os.Bundle;

import com.lordavia.magicvideomaker.widget.VideoView;
import com.lordavia.pro.reversevideomaker.R;

/**
 * 视频详情界面，播放保存好的视频
 */
public class VideoDetailActivity extends BaseActivity {
    private static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        final VideoView videoView = findViewById(R.id.videoView);
        // The listener is set before the path because preparation is asynchronous. VideoView.start
        // does nothing until its prepared flag is set, and that flag is set just before this
        // listener runs.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_VIDEO_PATH));
    }
}
