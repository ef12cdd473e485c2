/*
 * Runs a five-step video editor: step 1 trims the clip, 2 picks a reverse mode, 3 sets the speed,
 * 4 chooses the audio track and 5 applies a colour filter, after which the result is saved and
 * opened in VideoDetailActivity. The integer step selects which control panel is shown and what
 * the Next and Back buttons do. Each edit runs on ThreadPool through the shared VideoProcessor
 * behind a non-cancelable progress dialog, then posts to the main thread to reload the preview
 * from the processor's current state. A PlaybackHandler polls the player every 100 ms to drive the
 * trim selector's playing marker.
 */
package com.lordavia.magicvideomaker.activitys;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.base.AdConfig;
import com.lordavia.common.base.BannerView;
import com.lordavia.common.base.thread.ThreadPool;
import com.lordavia.common.util.LogUtil;
import com.lordavia.magicvideomaker.adapter.CoverAdapter;
import com.lordavia.magicvideomaker.ads.AdFactory;
import com.lordavia.magicvideomaker.application.MagicVideoMakerApp;
import com.lordavia.magicvideomaker.filter.MovieFilter;
import com.lordavia.magicvideomaker.transcode.VideoProcessor;
import com.lordavia.magicvideomaker.util.CoverStyles;
import com.lordavia.magicvideomaker.util.FileStorage;
import com.lordavia.magicvideomaker.util.FileUtils;
import com.lordavia.magicvideomaker.util.TimeUtils;
import com.lordavia.magicvideomaker.widget.ProgressDialog;
import com.lordavia.magicvideomaker.widget.VideoRegionSelectorView;
import com.lordavia.magicvideomaker.widget.VideoView;
import com.lordavia.pro.reversevideomaker.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

/**
 * 视频编辑界面
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key used both to read the source video path and to pass the saved file's path
     * to VideoDetailActivity.
     */
    private static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    private TextView selectAudioText;
    private LinearLayout adContainer;
    private BannerView adView;

    private Button saveButton, cancelButton;
    private TextView titleText;
    private View cutLayout, reverseLayout, speedLayout, musicLayout, filterLayout, startEndTimeLayout;
    private RadioButton reverseOriginalButton, reverseReversedButton, reverseReversedOriginalButton,
            reverseOriginalReversedButton, originalAudioButton, musicButton;
    private ImageView playButton;
    private VideoProcessor videoProcessor;
    private VideoView videoView;
    private VideoRegionSelectorView regionSelector;
    private RecyclerView coverRecycler;
    private CoverAdapter coverAdapter;

    private ProgressDialog progressDialog;
    /**
     * destroyed makes PlaybackHandler ignore queued messages after onDestroy; loadFinished and
     * videoLoaded are the two halves of the initial load, and the dialog closes only once both are
     * true.
     */
    private boolean destroyed = false, loadFinished, videoLoaded;

    /**
     * Path last handed to the VideoView; reloadVideo compares against it so the player is only
     * re-prepared when the processor's output file actually changes.
     */
    private String currentVideoPath;
    /**
     * Millisecond position where the next startPlayback or preview seek begins; it is the trim
     * start while the original video is shown and 0 for processed outputs.
     */
    private int playbackPosition;
    /**
     * Current editor step, 1 to 5; Back and Cancel finish the activity only at step 1.
     */
    private int step = 1;//当前步骤
    private TextView cutStartTimeText, cutEndTimeText, speedValueText;
    private SeekBar speedSeekBar;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean prepared;
    private boolean paused = false;

    /**
     * The speed bar runs 0..600 with 1.0x at 300; above the centre 100 ticks add 1x (600 gives
     * 4.0x), below it 400 ticks remove 1x (0 gives 0.25x).
     */
    private int seekBarMax = 600;
    private int seekBarCenter = 300;

    private List<RadioButton> reverseButtons = new ArrayList<RadioButton>();
    private List<View> layoutViews = new ArrayList<View>();

    /**
     * Set just before a reverse button is checked from code, so reverseCheckListener skips one
     * callback instead of starting a new reverse job.
     */
    private boolean reverseChecking = false;
    /**
     * Audio choice handed to VideoProcessor.setBackgroundMusic: the sentinel "ORIGINAL_AUDIO",
     * null when music is chosen but no file is picked yet, or a picked file path.
     */
    private String audioSelection = "ORIGINAL_AUDIO";
    /**
     * Set before an audio button is checked from code so audioCheckListener does not start another
     * background-music job for that change.
     */
    private boolean audioChecking = false;

    /**
     * 滤镜主类
     */
    private GPUImageFilter gpuFilter;
    /**
     * Filter type of the last switchFilter call, kept alongside the GPUImage filter instance in
     * gpuFilter.
     */
    private GPUImageFilterTools.FilterType filterType = GPUImageFilterTools.FilterType.NORMAL;

    /**
     * 滤镜类型列表
     */
    CoverStyles.CoverStyle[] filters = CoverStyles.getStyles();

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates the playback handler before initViews wires listeners that send it messages, and
        // shows a banner only when AdFactory returns one; on large screens the banner size is
        // overridden from dimension resources.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        playbackHandler = new PlaybackHandler(this);
        adContainer = findViewById(R.id.lvAds);
        AdConfig.AdSize adSize = AdConfig.AdSize.BANNER;
        if (MagicVideoMakerApp.isLargeScreen()) {
            adSize.setWidth(getResources().getDimensionPixelSize(R.dimen.ad_view_width));
            adSize.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        adView = AdFactory.getInstance().createBanner(this, adSize, "ca-app-pub-0000000000000000/0000000000");
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            adView.loadAd();
        }
        initViews();
        loadVideo();
    }


    /**
     * 监听返回键，处理步骤返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled (repeat count 0), so holding Back does not step back
        // through several steps at once; returning true stops the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (step == 1) {
                finish();
            } else {
                stepBack();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Looks up every view and installs all listeners; it must run before loadVideo because the
     * load callbacks reach regionSelector, videoView and the time labels.
     */
    private void initViews() {
        cancelButton = findViewById(R.id.butCancel);
        saveButton = findViewById(R.id.butSave);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleText = findViewById(R.id.tvTitle);
        cutLayout = findViewById(R.id.llCut);
        reverseLayout = findViewById(R.id.llReverse);
        speedLayout = findViewById(R.id.llSpeed);
        musicLayout = findViewById(R.id.llMusic);
        filterLayout = findViewById(R.id.llFilter);

        videoView = findViewById(R.id.videoView);
        playButton = findViewById(R.id.ivPlay);
        startEndTimeLayout = findViewById(R.id.selectStartEndTime);
        regionSelector = findViewById(R.id.vrsvCut);
        // Moving either trim handle seeks the preview to show that frame; only the start handle
        // also moves playbackPosition, so Play begins at the new trim start.
        regionSelector.setPositionChangeListner(new VideoRegionSelectorView.PositionChangeListener() {
            @Override
            public void onStartPositionChanged(VideoRegionSelectorView regionSelector, int newPosition) {
                videoView.seekTo(newPosition);
                cutStartTimeText.setText(TimeUtils.formatTime(newPosition));
                playbackPosition = newPosition;
            }

            @Override
            public void onEndPositionChanged(VideoRegionSelectorView regionSelector, int newPosition) {
                videoView.seekTo(newPosition);
                cutEndTimeText.setText(TimeUtils.formatTime(newPosition));
            }
        });
        cutEndTimeText = findViewById(R.id.tvCutEndTime);
        cutStartTimeText = findViewById(R.id.tvCutStartTime);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.VISIBLE);

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playbackPosition = videoView.getCurrentPosition();
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
                return true;
            }
        });

        // Fires each time a new path is set on the VideoView. At step 1 the full duration becomes
        // the initial trim range, for example a 10000 ms clip gives 0..10000; at later steps a
        // freshly processed output starts playing at once.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                if (step == 1) {
                    // Starts and then pauses playback briefly so the first frame at
                    // playbackPosition is drawn instead of a blank surface.
                    preparePreview();
                    int duration = mediaPlayer.getDuration();
                    videoProcessor.initRange(0, duration);

                    if (step == 1) {
                        regionSelector.setDuration(duration, 1000);
                        cutEndTimeText.setText(TimeUtils.formatTime(duration));
                        cutStartTimeText.setText(TimeUtils.formatTime(0L));
                        playButton.setVisibility(View.VISIBLE);
                        regionSelector.clearPlayingPosition();
                        startEndTimeLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    startPlayback();
                }
            }
        });
        // On reaching the end the UI returns to paused mode; while the original video is shown,
        // playback is rewound to the trim start so the next Play repeats the trimmed range.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LogUtil.log("videoView onCompletion");
                pausePlayback();
                if (videoProcessor.getCurrentState().getVideoPath().equals(videoProcessor.getOriginalPath())) {
                    playbackPosition = regionSelector.getStartValuePosition();
                }
            }
        });

        reverseOriginalButton = findViewById(R.id.rbReverseOriginal);
        reverseReversedButton = findViewById(R.id.rbReverseReversed);
        reverseReversedOriginalButton = findViewById(R.id.rbReverseReversedOriginal);
        reverseOriginalReversedButton = findViewById(R.id.rbReverseOriginalReversed);

        reverseButtons.add(reverseOriginalButton);
        reverseButtons.add(reverseReversedButton);
        reverseButtons.add(reverseReversedOriginalButton);
        reverseButtons.add(reverseOriginalReversedButton);

        for (RadioButton reverseButton : reverseButtons) {
            reverseButton.setOnCheckedChangeListener(reverseCheckListener);
        }


        speedValueText = findViewById(R.id.tvSpeedValue);
        speedSeekBar = findViewById(R.id.sbSpeed);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the bar to a speed using the two slopes around the centre, for example
                    // progress 400 gives (400-300)/100+1 = 2.0 and progress 100 gives
                    // (100-300)/400+1 = 0.5.
                    double speed = progress > seekBarCenter ? (progress - seekBarCenter) / 100.0 + 1 : (progress - seekBarCenter) / 400.0 + 1;
                    // Locale.US forces a dot decimal separator so changeSpeed can read this label
                    // back with Double.parseDouble.
                    DecimalFormat df = new DecimalFormat("######0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    speedValueText.setText(df.format(speed));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Processing happens only when the user lets go of the thumb, not on every
                // progress change.
                changeSpeed();
            }
        });
        speedSeekBar.setProgress(seekBarCenter);
        speedSeekBar.setMax(seekBarMax);

        originalAudioButton = findViewById(R.id.rbOriginalAudio);
        musicButton = findViewById(R.id.rbMusic);
        selectAudioText = findViewById(R.id.tvSelectAudio);
        originalAudioButton.setOnCheckedChangeListener(audioCheckListener);
        musicButton.setOnCheckedChangeListener(audioCheckListener);
        selectAudioText.setOnClickListener(this);

        coverRecycler = findViewById(R.id.recycle_cover);
        coverAdapter = new CoverAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setReverseLayout(false);
        coverRecycler.setLayoutManager(linearLayoutManager);
        coverRecycler.setAdapter(coverAdapter);
        coverAdapter.setOnCoverSelectedListener(new CoverAdapter.OnCoverSelectedListener() {
            @Override
            public void onCoverSelected(final int position, boolean isChecked) {
                // A filter change only swaps the preview filter and records the index in the
                // processor; no background job runs here.
                switchFilter(position);
            }
        });
    }

    /**
     * The two audio buttons are unchecked by hand here, and a background-music job starts only
     * when the user, not code, checks one.
     */
    CompoundButton.OnCheckedChangeListener audioCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                // A programmatic check consumes the flag and skips the job; only the flag is
                // reset, then the mirror unchecking below still runs.
                if (audioChecking) {
                    audioChecking = false;
                } else {
                    if (compoundButton.getId() == R.id.rbOriginalAudio) {
                        musicButton.setChecked(false);
                        selectAudioText.setTextColor(getResources().getColor(R.color.gray));
                        // The sentinel string tells the processor to keep the video's own sound.
                        audioSelection = "ORIGINAL_AUDIO";
                        switchBgMusic();
                    } else {
                        originalAudioButton.setChecked(false);
                        selectAudioText.setTextColor(getResources().getColor(R.color.white));
                        // Choosing music clears the selection until a file is picked through
                        // tvSelectAudio, which becomes white to show it is active.
                        audioSelection = null;
                        switchBgMusic();
                    }


                }

                // Runs for both user and programmatic checks so the other button and the label
                // colour always match the checked button.
                if (compoundButton.getId() == R.id.rbOriginalAudio) {
                    musicButton.setChecked(false);
                    selectAudioText.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    originalAudioButton.setChecked(false);
                    selectAudioText.setTextColor(getResources().getColor(R.color.white));
                }

            }
        }
    };

    /**
     * 重新加载视频
     */
    private void reloadVideo() {
        // Picks the preview start: the trim start while the processor still outputs the original
        // file, otherwise 0, because a processed output already contains only the trimmed range.
        playbackPosition = 0;
        String path = videoProcessor.getCurrentState().getVideoPath();
        if (path.equals(videoProcessor.getOriginalPath())) {
            playbackPosition = regionSelector.getStartValuePosition();
        }

        // Setting the same path again is skipped; a new path re-prepares the player and leads to
        // onPrepared.
        if (!path.equals(currentVideoPath)) {
            currentVideoPath = path;
            videoView.setVideoPath(currentVideoPath);
        }
    }

    /**
     * 加载视频，获取视频的信息
     */
    private void loadVideo() {
        // Initial load: VideoProcessor.load runs off the main thread with the dialog for progress.
        // The dialog closes only after both the OnLoadedListener callback and the main-thread post
        // have run, in either order; a failure closes the screen with a toast.
        showProgress();
        this.videoProcessor = new VideoProcessor(getIntent().getStringExtra(EXTRA_VIDEO_PATH), new VideoProcessor.OnLoadedListener() {
            @Override
            public void onLoaded() {
                loadFinished = true;
                if (videoLoaded) {
                    progressDialog.dismiss();
                }
            }
        });
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoEditActivity.this.videoProcessor.load(progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // activityDestroyed is checked before any UI work because the
                            // background job can finish after the activity is gone.
                            if (!activityDestroyed) {
                                reloadVideo();
                                videoLoaded = true;
                                if (loadFinished) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtil.error("loadVideo", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                progressDialog.dismiss();
                                finish();
                                Toast.makeText(VideoEditActivity.this, R.string.process_faild, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Runs the reverse job for type 1 to 4 (the order of the reverse buttons), then reloads the
     * output and re-syncs the step controls; any exception closes the screen.
     */
    private void reverseVideo(final int reverseType) {
        showProgress();
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    videoProcessor.reverse(reverseType, progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                reloadVideo();
                                progressDialog.dismiss();
                                applyStepState();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtil.error("reverseVideo", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                progressDialog.dismiss();
                                finish();
                                Toast.makeText(VideoEditActivity.this, R.string.process_faild, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the speed from the label rather than the bar, so the label must hold a dot-formatted
     * number; on failure the screen stays open with only a toast.
     */
    private void changeSpeed() {
        showProgress();
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    videoProcessor.changeSpeed(Double.parseDouble(speedValueText.getText().toString()), progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                reloadVideo();
                                progressDialog.dismiss();
                            }
                        }
                    });
                } catch (IOException | NoSuchAlgorithmException e) {
                    LogUtil.error("speed", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                progressDialog.dismiss();
                                Toast.makeText(VideoEditActivity.this, R.string.process_faild, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reprocesses the audio using audioSelection as it stands when the job starts; failures show a
     * toast without leaving the screen.
     */
    private void switchBgMusic() {
        showProgress();
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    videoProcessor.setBackgroundMusic(audioSelection, progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                reloadVideo();
                                progressDialog.dismiss();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtil.error("switchBgMusic", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                progressDialog.dismiss();
                                Toast.makeText(VideoEditActivity.this, R.string.process_faild, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Copies the current output to a temp file, then runs the processor's save, registers the
     * result with FileStorage and opens VideoDetailActivity with both paths. A null result from
     * save shows the save-failed toast and keeps the editor open.
     */
    private void saveVideo() {
        showProgress();
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 打水印前先把视频复制一份出来用于移除水印
                    String videoSource = videoProcessor.getCurrentState().getVideoPath();
                    File videoSourceFile = new File(videoSource);
                    // Temp name is the source base name plus "_no_logo.temp", so clip.mp4 becomes
                    // clip_no_logo.temp; a name with no dot makes substring(0, -1) throw, which
                    // the catch below reports as a failed save.
                    final File noAdTempFile = new File(FileStorage.getTempDir(VideoEditActivity.this), videoSourceFile.getName().substring(0, videoSourceFile.getName().lastIndexOf(".")) + "_no_logo" + ".temp");
                    FileUtils.copyFile(videoSource, noAdTempFile.getAbsolutePath());

                    final File outputFile = videoProcessor.save(progressDialog);
                    if (outputFile != null) {
                        FileStorage.notifySaved(outputFile);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                progressDialog.dismiss();
                                if (outputFile == null) {
                                    Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(VideoEditActivity.this, VideoDetailActivity.class);
                                    intent.putExtra(EXTRA_VIDEO_PATH, outputFile.getAbsolutePath());
                                    // The untouched copy and a flag allowing it to be used travel
                                    // with the saved path to the detail screen.
                                    intent.putExtra("EXTRA_NOAD_VIDEO_PATH", noAdTempFile.getAbsolutePath());
                                    intent.putExtra("EXTRA_IS_CAN_REMOVE_LOGO", true);
                                    startActivity(intent);
                                    finish();
                                    Toast.makeText(VideoEditActivity.this, outputFile.getAbsolutePath() + " " + getString(R.string.save_succeed), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    LogUtil.error("saveVideo", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!activityDestroyed) {
                                progressDialog.dismiss();
                                Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws a still frame whenever the screen comes back to the foreground.
        preparePreview();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so PlaybackHandler messages still queued stop touching the
        // views; the processor is released last.
        destroyed = true;
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        videoProcessor.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onClick(View view) {
        // Cancel mirrors Back: it finishes at step 1 and otherwise goes back one step.
        if (view.getId() == R.id.butCancel) {
            if (step == 1) {
                finish();
            } else {
                stepBack();
            }
        } else if (view.getId() == R.id.butSave) {
            stepForward();
        } else if (view.getId() == R.id.ivPlay) {
            startPlayback();
        } else if (view.getId() == R.id.tvSelectAudio && musicButton.isChecked()) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new file path starts a music job only when it differs from the current selection, so
        // picking the same file twice does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String audioPath = FileUtils.getPathFromUri(this, data.getData());
            if (!audioPath.equals(audioSelection)) {
                audioSelection = audioPath;
                selectAudioText.setText(audioPath);
                switchBgMusic();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Going back: the processor rolls back its state first, the old panel is hidden without the
     * slide-in, then the preview and controls are re-synced to the earlier step's saved state. At
     * step 1 nothing happens.
     */
    private void stepBack() {
        switch (step) {
            case 2:
            case 3:
            case 4:
            case 5:
                videoProcessor.previousStep();
                hideStepControls(false);
                step--;
                reloadVideo();
                applyStepState();
                showStepControls(false);
                break;
        }
    }

    /**
     * Going forward: step 1 stores the trim range and steps 2 to 4 ask the processor for the next
     * step number before the panel changes, while step 5 starts the save and keeps the current
     * panel.
     */
    private void stepForward() {
        videoView.pause();
        playButton.setVisibility(View.VISIBLE);

        switch (step) {
            case 1:
                videoProcessor.setCutRange(regionSelector.getStartValuePosition(), regionSelector.getEndValuePosition());
                break;
            case 2:
                videoProcessor.nextStep(step + 1);
                break;
            case 3:
                videoProcessor.nextStep(step + 1);
                break;
            case 4:
                videoProcessor.nextStep(step + 1);
                break;
            case 5:
                saveVideo();
                return;
            default:
                return;
        }
        hideStepControls(true);
        step++;
        reloadVideo();
        applyStepState();
        showStepControls(true);
    }

    /**
     * Copies the processor's current state into the step's controls. Each change made from code
     * sets the matching flag first so the check listeners do not start new jobs.
     */
    private void applyStepState() {
        switch (step) {
            case 1:
                regionSelector.clearPlayingPosition();
                break;
            case 2:
                switch (videoProcessor.getCurrentState().getReverseType()) {
                    case 1:
                        if (!reverseOriginalButton.isChecked()) {
                            reverseChecking = true;
                            reverseOriginalButton.setChecked(true);
                        }
                        break;
                    case 2:
                        if (!reverseReversedButton.isChecked()) {
                            reverseChecking = true;
                            reverseReversedButton.setChecked(true);
                        }
                        break;
                    case 3:
                        if (!reverseReversedOriginalButton.isChecked()) {
                            reverseChecking = true;
                            reverseReversedOriginalButton.setChecked(true);
                        }
                        break;
                    case 4:
                        if (!reverseOriginalReversedButton.isChecked()) {
                            reverseChecking = true;
                            reverseOriginalReversedButton.setChecked(true);
                        }
                        break;
                }
                break;
            case 3:
                double speed = videoProcessor.getCurrentState().getSpeed();
                int speedProgress;
                // Inverse of the bar mapping, for example 2.0 gives (2-1)*100+300 = 400 and 0.5
                // gives (0.5-1)*400+300 = 100.
                if (speed > 1) {
                    speedProgress = (int) ((speed - 1) * 100 + seekBarCenter);
                } else {
                    speedProgress = (int) ((speed - 1) * 400 + seekBarCenter);
                }
                speedValueText.setText(String.valueOf(speed));
                speedSeekBar.setProgress(speedProgress);
                break;
            case 4:
                // Restores the audio choice: null means music with no file picked, the sentinel
                // means original sound, any other value is a picked file path shown in the label.
                audioSelection = videoProcessor.getCurrentState().getAudioPath();
                if (audioSelection == null) {
                    if (!musicButton.isChecked()) {
                        audioChecking = true;
                        musicButton.setChecked(true);
                    }
                    selectAudioText.setText(R.string.add_music);
                } else if (audioSelection.equals("ORIGINAL_AUDIO")) {
                    if (!originalAudioButton.isChecked()) {
                        audioChecking = true;
                        originalAudioButton.setChecked(true);
                    }
                    selectAudioText.setText(R.string.add_music);
                } else {
                    if (!musicButton.isChecked()) {
                        audioChecking = true;
                        musicButton.setChecked(true);
                    }
                    originalAudioButton.setChecked(false);
                    selectAudioText.setText(audioSelection);
                }
                // Entering or returning to the audio step resets the filter to index 0 in both the
                // preview and the processor.
                switchFilter(0);
                break;
            case 5:
                // The stored filter index drives both the preview filter and the highlighted item
                // in the cover list.
                int filterIndex = videoProcessor.getCurrentState().getFilterIndex();
                switchFilter(filterIndex);
                coverAdapter.setSelectedPosition(filterIndex);
                break;
        }
    }


    /**
     * Makes the four reverse buttons behave as one group and starts a reverse job for user clicks;
     * unchecking the other buttons calls back with checked false, which this listener ignores.
     */
    private CompoundButton.OnCheckedChangeListener reverseCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                // A programmatic check from applyStepState only consumes the flag, then the other
                // buttons are still unchecked below.
                if (reverseChecking) {
                    reverseChecking = false;
                } else if (compoundButton.getId() == R.id.rbReverseOriginal) {
                    reverseVideo(1);
                } else if (compoundButton.getId() == R.id.rbReverseReversed) {
                    reverseVideo(2);
                } else if (compoundButton.getId() == R.id.rbReverseReversedOriginal) {
                    reverseVideo(3);
                } else if (compoundButton.getId() == R.id.rbReverseOriginalReversed) {
                    reverseVideo(4);
                }
                for (RadioButton reverseButton : reverseButtons) {
                    if (reverseButton.getId() != compoundButton.getId()) {
                        reverseButton.setChecked(false);
                    }
                }
            }
        }
    };


    /**
     * Sets the title and button labels for the current step, Completed instead of Next on step 5,
     * and shows that step's panel, with a slide-in only when moving forward.
     */
    private void showStepControls(boolean anim) {
        View stepLayout;
        switch (step) {
            case 1:
                titleText.setText(R.string.clip);
                saveButton.setText(R.string.next);
                cancelButton.setText(R.string.cancel);
                stepLayout = cutLayout;
                break;
            case 2:
                titleText.setText(R.string.reverse);
                saveButton.setText(R.string.next);
                cancelButton.setText(R.string.previous);
                stepLayout = reverseLayout;
                break;
            case 3:
                titleText.setText(R.string.speed);
                saveButton.setText(R.string.next);
                cancelButton.setText(R.string.previous);
                stepLayout = speedLayout;
                break;
            case 4:
                titleText.setText(R.string.music);
                saveButton.setText(R.string.next);
                cancelButton.setText(R.string.previous);
                stepLayout = musicLayout;
                break;
            case 5:
                titleText.setText(R.string.filter);
                saveButton.setText(R.string.completed);
                cancelButton.setText(R.string.previous);
                stepLayout = filterLayout;
                break;
            default:
                return;
        }
        stepLayout.setVisibility(View.VISIBLE);
        if (anim) {
            stepLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
        }
    }

    /**
     * Looks up the current step's panel and title. With anim false, as stepBack passes, the panel
     * is set GONE and a slide-out animation runs; with anim true this method changes only the
     * title.
     */
    private void hideStepControls(boolean anim) {
        View stepLayout;
        switch (step) {
            case 1:
                titleText.setText(R.string.clip);
                stepLayout = cutLayout;
                break;
            case 2:
                titleText.setText(R.string.reverse);
                stepLayout = reverseLayout;
                break;
            case 3:
                titleText.setText(R.string.speed);
                stepLayout = speedLayout;
                break;
            case 4:
                titleText.setText(R.string.music);
                stepLayout = musicLayout;
                break;
            case 5:
                titleText.setText(R.string.filter);
                stepLayout = filterLayout;
                break;
            default:
                return;
        }
        if (!anim) {
            stepLayout.setVisibility(View.GONE);
            stepLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
        }
    }


    /**
     * Holds the activity through a WeakReference, so queued delayed messages do not keep a
     * finished activity in memory.
     */
    private static class PlaybackHandler extends Handler {
        private WeakReference<VideoEditActivity> activityRef;

        public PlaybackHandler(VideoEditActivity activity) {
            activityRef = new WeakReference<VideoEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }

            VideoEditActivity activity = activityRef.get();
            // Polling stops as soon as the activity is destroyed or playback is paused, even when
            // a message is already queued.
            if (activity.destroyed || activity.paused) {
                return;
            }

            switch (msg.what) {
                // While the video plays, each message updates the position and schedules the next
                // one 100 ms later; once playback stops the chain ends by itself.
                case 1:// 裁剪时播放
                    if (activity.videoView.isPlaying()) {
                        activity.updatePlayingPosition();
                        sendEmptyMessageDelayed(1, 100);
                    }
                    break;
            }
        }
    }

    private PlaybackHandler playbackHandler;

    /**
     * Hides the trim times, seeks to playbackPosition, plays, and starts the 100 ms position
     * polling; paused must be cleared before the first message is handled.
     */
    private void startPlayback() {
        startEndTimeLayout.setVisibility(View.GONE);
        videoView.seekTo(playbackPosition);
        videoView.start();
        playButton.setVisibility(View.GONE);
        int currentPosition = videoView.getCurrentPosition();

        paused = false;
        cutStartTimeText.setText(TimeUtils.formatTime(currentPosition));
        regionSelector.setPlayingPosition(currentPosition);
        playbackHandler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * Stops the polling chain and restores the paused UI, showing the trim start time again in the
     * start label.
     */
    private void pausePlayback() {
        paused = true;
        playbackHandler.removeMessages(1);
        playButton.setVisibility(View.VISIBLE);
        regionSelector.clearPlayingPosition();
        startEndTimeLayout.setVisibility(View.VISIBLE);
        cutStartTimeText.setText(TimeUtils.formatTime(regionSelector.getStartValuePosition()));
    }

    /**
     * Acts only while the original video is shown, that is during trimming: when playback reaches
     * the trim end it pauses and rewinds to the trim start, for example a 2000..5000 ms range
     * pauses at 5000 or later and the next play starts at 2000.
     */
    private void updatePlayingPosition() {
        if (videoProcessor.getCurrentState().getVideoPath().equals(videoProcessor.getOriginalPath())) {

            int position = videoView.getCurrentPosition();

            LogUtil.log("position:" + position + "  vrsvCut.getEndValuePosition():" + regionSelector.getEndValuePosition());
            if (position >= regionSelector.getEndValuePosition()) {
                LogUtil.log("updatePlayingPosition videoView.pause()");
                videoView.pause();
                playbackPosition = regionSelector.getStartValuePosition();
                pausePlayback();
            } else {
                regionSelector.setPlayingPosition(position);
                cutStartTimeText.setText(TimeUtils.formatTime(position));
            }
        }
    }

    /**
     * The dialog is created once and reused, reset to 0% for each job; it cannot be cancelled, so
     * users cannot dismiss it while a background job is running.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.in_processing));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    /**
     * 在videoView的位置设置为playbackPosition来加载第一帧
     */
    private void preparePreview() {
        // The 200 ms delay gives the player time to render before pausing and seeking back to
        // playbackPosition.
        videoView.start();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.pause();
                videoView.seekTo(playbackPosition);
            }
        }, 200);
    }

    /**
     * 切换滤镜
     *
     * @param position 滤镜列表中的位置
     */
    private void switchFilter(int position) {
        // position must be a valid index into the styles array from CoverStyles.
        CoverStyles.CoverStyle cover = filters[position];
        gpuFilter = GPUImageFilterTools.createFilterForType(cover.filterType);
        LogUtil.logTagged("VideoEditActivity", "switchFilterTo: type : " + cover.filterType.toString());

        filterType = cover.filterType;

        // MovieFilter always runs first, with the chosen style layered after it in the group.
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(new MovieFilter());
        group.addFilter(gpuFilter);

        videoView.setFilter(group);
        // Only the index is passed to the processor, which applies the filter when the video is
        // saved.
        videoProcessor.setFilter(position);
    }

}
