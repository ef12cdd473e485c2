/*
 * Drives VideoEditActivity through its five steps (Clip, Reverse, Speed, Music, Filter) by clicks,
 * touches and seek-bar events. It then checks the written clips by reading their frame indices,
 * times and sound back through Clips. Every test installs MediaStandIn and writes a fresh 60-frame
 * clip. Any action that may start processing is followed by AppStart.runBackgroundWork, so results
 * are written before assertions. The clip in use at each step is read from the activity's private
 * videoProcessor field, and butSave and butCancel move one step forward or back.
 */
package com.lordavia.magicvideomaker.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.common.base.BannerView;
import com.lordavia.common.base.thread.ThreadPool;
import com.lordavia.magicvideomaker.Clips;
import com.lordavia.magicvideomaker.filter.MovieFilter;
import com.lordavia.magicvideomaker.transcode.VideoProcessor;
import com.lordavia.magicvideomaker.util.FileStorage;
import com.lordavia.magicvideomaker.widget.VideoRegionSelectorView;
import com.lordavia.magicvideomaker.widget.VideoView;
import com.lordavia.pro.reversevideomaker.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AppStart;
import standin.MediaStandIn;
import standin.StandInClip;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private VideoEditActivity activity;
    private String clip;

    @Before
    public void setUp() throws Exception {
        MediaStandIn.install();
        // 2 s at 30 frames a second, a key frame every tenth, a 440 Hz tone.
        clip = MediaStandIn.writeClip(folder.newFile("clip.mp4"), 60, 30, 440).getPath();
    }

    /**
     * Builds and fully sets up the activity for path and runs its loading work. It then lets 300
     * ms of main-looper time pass so posted main-thread work is done before a test acts.
     */
    private void open(String path) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", path);
        activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        AppStart.runBackgroundWork();
        // The user looks at the first frame a moment before touching anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Every click runs background work afterwards, so a click that starts processing has finished
     * writing by the time it returns.
     */
    private void click(int id) throws Exception {
        view(id).performClick();
        AppStart.runBackgroundWork();
    }

    /**
     * Reads the private field by name, so renaming videoProcessor in the activity breaks every
     * test that checks a clip.
     */
    private String current() {
        VideoProcessor processor = ReflectionHelpers.getField(activity, "videoProcessor");
        return processor.getCurrentState().getVideoPath();
    }

    /**
     * Both event times are now and y is fixed at 10. x is in the view's pixels.
     */
    private void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /**
     * An inclusive range of frame indices: frames(0, 2, true) is [2, 1, 0].
     */
    private static List<Integer> frames(int first, int last, boolean reversed) {
        List<Integer> frames = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            frames.add(i);
        }
        if (reversed) {
            Collections.reverse(frames);
        }
        return frames;
    }

    /**
     * The title and the labels of the back and forward buttons together tell which step is shown.
     */
    private void assertStep(String title, String cancel, String save) {
        assertEquals(title, text(R.id.tvTitle));
        assertEquals(cancel, text(R.id.butCancel));
        assertEquals(save, text(R.id.butSave));
    }

    @Test
    public void openingShowsProgressThenTheWholeClipAtStepOne() throws Exception {
        // A task that blocks until the latch opens is queued on the shared pool before the
        // activity starts loading. The latch is opened only after the progress dialog has been
        // checked.
        CountDownLatch loading = new CountDownLatch(1);
        ThreadPool.getExecutor().execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", clip);
        activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        loading.countDown();
        AppStart.runBackgroundWork();
        assertFalse(progress.isShowing());
        assertStep("Clip", "Cancel", "Next");
        assertEquals("00:00", text(R.id.tvCutStartTime));
        assertEquals("00:01", text(R.id.tvCutEndTime));
        VideoRegionSelectorView selector = view(R.id.vrsvCut);
        assertEquals(0, selector.getStartValuePosition());
        // The end handle sits at the clip's length in milliseconds, read from the written file
        // rather than assumed to be 2000.
        assertEquals(StandInClip.read(clip).durationUs() / 1000, selector.getEndValuePosition());
    }

    @Test
    public void aClipThatCannotBeReadClosesTheScreen() throws Exception {
        File notAClip = folder.newFile("notes.mp4");
        Files.write(notAClip.toPath(), "no video".getBytes());
        // Text under an .mp4 name: loading must fail, finish the screen and show a toast.
        open(notAClip.getPath());
        assertTrue(activity.isFinishing());
        assertEquals("Processing failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipPlaysInsideTheDraggedRegionAndNextRecordsTheCut() throws Exception {
        open(clip);
        VideoRegionSelectorView selector = view(R.id.vrsvCut);
        VideoView videoView = view(R.id.videoView);
        int duration = selector.getEndValuePosition();
        // Maps milliseconds to pixels, treating the track as the selector's width less 12 dp on
        // each side, with time 0 at 12 dp.
        float pixelsPerMs = (selector.getWidth() - 24 * selector.getResources().getDisplayMetrics().density) / duration;
        float startX = 12 * selector.getResources().getDisplayMetrics().density;
        // Drags the start handle from 0 to 500 ms, then the end handle from the full length to
        // 1800 ms. Each drag is a down, a move and an up.
        touch(selector, MotionEvent.ACTION_DOWN, startX);
        touch(selector, MotionEvent.ACTION_MOVE, startX + 500 * pixelsPerMs);
        touch(selector, MotionEvent.ACTION_UP, startX + 500 * pixelsPerMs);
        touch(selector, MotionEvent.ACTION_DOWN, startX + duration * pixelsPerMs);
        touch(selector, MotionEvent.ACTION_MOVE, startX + 1800 * pixelsPerMs);
        touch(selector, MotionEvent.ACTION_UP, startX + 1800 * pixelsPerMs);
        int start = selector.getStartValuePosition(), end = selector.getEndValuePosition();
        // A 10 ms tolerance covers rounding between pixels and milliseconds.
        assertEquals(500, start, 10);
        assertEquals(1800, end, 10);
        // 1800 ms shows as 00:01, so the label drops the fraction of a second.
        assertEquals("00:01", text(R.id.tvCutEndTime));

        click(R.id.ivPlay);
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, view(R.id.ivPlay).getVisibility());
        // Playback of the original stops at the region's end and goes back to its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.ivPlay).getVisibility());
        // The position may pass the end by less than 200 ms before the stop is seen.
        assertTrue(videoView.getCurrentPosition() >= end && videoView.getCurrentPosition() < end + 200);
        // A tap on the video plays from the region's start; another one pauses.
        touch(videoView, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(videoView.isPlaying());
        assertTrue(videoView.getCurrentPosition() >= start && videoView.getCurrentPosition() < end);
        touch(videoView, MotionEvent.ACTION_UP, 10);
        // The pause takes effect at once, with no looper time passed.
        assertFalse(videoView.isPlaying());

        click(R.id.butSave);
        assertStep("Reverse", "Previous", "Next");
        // The cut starts on the key frame at or before its start (frame 10) and ends before 1.8 s.
        click(R.id.rbReverseReversed);
        // Frame 10 (333 ms) is the key frame before 500 ms, and frame 53 (1767 ms) is the last
        // before 1800 ms, so 44 frames come back reversed.
        assertEquals(frames(10, 53, true), Clips.frames(current()));
    }

    @Test
    public void eachReverseTypeWritesItsClipAndPlaysIt() throws Exception {
        open(clip);
        click(R.id.butSave);
        VideoView videoView = view(R.id.videoView);
        // Each list is what one reverse type should write for the full 60-frame clip.
        List<Integer> forward = frames(0, 59, false), backward = frames(0, 59, true);
        List<Integer> backwardForward = new ArrayList<>(backward), forwardBackward = new ArrayList<>(forward);
        backwardForward.addAll(forward);
        forwardBackward.addAll(backward);

        click(R.id.rbReverseReversed);
        assertEquals(backward, Clips.frames(current()));
        assertTrue(videoView.isPlaying());
        click(R.id.rbReverseReversedOriginal);
        assertEquals(backwardForward, Clips.frames(current()));
        click(R.id.rbReverseOriginalReversed);
        assertEquals(forwardBackward, Clips.frames(current()));
        // Choosing another type unchecks the first, so the buttons act as one group.
        assertFalse(((RadioButton) view(R.id.rbReverseReversed)).isChecked());
        click(R.id.rbReverseOriginal);
        assertEquals(forward, Clips.frames(current()));
        assertTrue(videoView.isPlaying());
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale with a decimal comma
    public void speedWritesTheClipWhenTheBarIsLetGoAndComesBackOnTheBar() throws Exception {
        open(clip);
        click(R.id.butSave);
        click(R.id.butSave);
        assertStep("Speed", "Previous", "Next");
        SeekBar bar = view(R.id.sbSpeed);
        // Calls the listener as a user drag would: a change marked as coming from the user, then
        // the end of tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(100);
        listener.onProgressChanged(bar, 100, true);
        listener.onStopTrackingTouch(bar);
        AppStart.runBackgroundWork();

        // Progress 100 shows 0.50, and 300 shows 1.00 below. The German locale checks that the
        // text keeps a dot rather than a decimal comma.
        assertEquals("0.50", text(R.id.tvSpeedValue));
        assertEquals(frames(0, 59, false), Clips.frames(current()));
        List<Long> times = Clips.videoTimes(current());
        // At half speed the 33333 µs frame spacing doubles to 66666.
        assertEquals(66666, times.get(1) - times.get(0));
        // The 2 s of sound lasts about 4 s at 0.5x.
        assertEquals(4.0, Clips.seconds(Clips.sound(current())), 0.1);
        assertTrue(((VideoView) view(R.id.videoView)).isPlaying());

        // Back to step 2 and on again: step 3 comes back with its clip and speed, the bar where the
        // listener reads that speed.
        String slow = current();
        click(R.id.butCancel);
        click(R.id.butSave);
        assertEquals(slow, current());
        // Returning to the step puts the bar back at 100.
        assertEquals(100, bar.getProgress());

        // At 1.00 the sound ends on a whole encoder buffer: the clip is written all the same.
        bar.setProgress(300);
        listener.onProgressChanged(bar, 300, true);
        listener.onStopTrackingTouch(bar);
        AppStart.runBackgroundWork();
        assertEquals(frames(0, 59, false), Clips.frames(current()));
        assertEquals(2.0, Clips.seconds(Clips.sound(current())), 0.1);
    }

    @Test
    public void musicChoicesSetTheSound() throws Exception {
        // 5 s of music (5000000 µs) with an 880 Hz tone, longer than the 2 s clip.
        File music = MediaStandIn.writeMusic(folder.newFile("music.mp4"), 5000000, 880);
        open(clip);
        // Three forward clicks reach step 4, Music.
        for (int i = 0; i < 3; i++) {
            click(R.id.butSave);
        }
        assertStep("Music", "Previous", "Next");
        assertTrue(((RadioButton) view(R.id.rbOriginalAudio)).isChecked());
        // With the original sound chosen, "select audio" opens no picker.
        click(R.id.tvSelectAudio);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        click(R.id.rbMusic);
        // Choosing music before any file is picked leaves the clip without sound.
        assertNull(Clips.sound(current()));
        click(R.id.tvSelectAudio);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        AppStart.runBackgroundWork();
        assertEquals(music.getPath(), text(R.id.tvSelectAudio));
        short[] sound = Clips.sound(current());
        assertEquals(2.0, Clips.seconds(sound), 0.1);
        // 880 Hz gives about 1760 crossings a second, which tells the music apart from the clip's
        // 440 Hz tone at about 880.
        assertEquals(1760, Clips.zeroCrossingsPerSecond(sound), 40);

        // The same file again does nothing.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is dismissed, and it is still hidden after the same file is picked
        // again, which shows no processing started.
        progress.dismiss();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
        assertFalse(progress.isShowing());

        // Step 4 comes back with the picked music chosen.
        String withMusic = current();
        click(R.id.butCancel);
        click(R.id.butSave);
        assertEquals(withMusic, current());
        assertTrue(((RadioButton) view(R.id.rbMusic)).isChecked());
        assertFalse(((RadioButton) view(R.id.rbOriginalAudio)).isChecked());
        assertEquals(music.getPath(), text(R.id.tvSelectAudio));

        click(R.id.rbOriginalAudio);
        // Going back to the original sound gives the opened clip's path itself.
        assertEquals(clip, current());
    }

    @Test
    public void aTappedStyleFiltersThePreviewAndComesBack() throws Exception {
        open(clip);
        // Four clicks reach step 5, Filter, whose forward button reads Completed.
        for (int i = 0; i < 4; i++) {
            click(R.id.butSave);
        }
        assertStep("Filter", "Previous", "Completed");
        RecyclerView styles = view(R.id.recycle_cover);
        // Seven styles, and tapping the one at position 2 applies grayscale.
        assertEquals(7, styles.getAdapter().getItemCount());
        styles.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertPreviewFilter(GPUImageGrayscaleFilter.class);

        // Going back removes the style from the preview, and coming forward restores it.
        click(R.id.butCancel);
        assertPreviewFilter(GPUImageFilter.class);
        click(R.id.butSave);
        assertPreviewFilter(GPUImageGrayscaleFilter.class);
        // Measuring and laying out the list by hand at 1000 x 100 makes its view holders available
        // to check which item is selected.
        styles.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        styles.layout(0, 0, 1000, 100);
        assertTrue(styles.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertFalse(styles.findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    /**
     * The preview's filter group holds a MovieFilter first and the chosen style second. The style
     * check compares exact classes, so a subclass would not pass.
     */
    private void assertPreviewFilter(Class<?> style) {
        GPUImageFilterGroup group = ReflectionHelpers.getField(view(R.id.videoView), "filter");
        assertTrue(group.getFilters().get(0) instanceof MovieFilter);
        assertEquals(style, group.getFilters().get(1).getClass());
    }

    @Test
    public void completedSavesTheVideoAndOpensIt() throws Exception {
        open(clip);
        click(R.id.butSave);
        click(R.id.rbReverseReversed);
        for (int i = 0; i < 3; i++) {
            click(R.id.butSave);
        }
        // A clip that is gone cannot be saved: the screen says so and stays.
        File reversed = new File(current()), away = new File(current() + ".away");
        // Renaming moves the current clip away without deleting it, so it can be put back for the
        // second save.
        assertTrue(reversed.renameTo(away));
        click(R.id.butSave);
        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        assertTrue(away.renameTo(reversed));
        click(R.id.butSave);
        // A successful save starts the detail screen with the saved path, plus a second path under
        // EXTRA_NOAD_VIDEO_PATH that must also exist.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        File saved = new File(detail.getStringExtra("EXTRA_VIDEO_PATH"));
        // The saved file lands in FileStorage's output dir, is passed to the media scanner and is
        // named in the toast.
        assertEquals(FileStorage.getOutputDir(), saved.getParentFile());
        assertEquals(frames(0, 59, true), Clips.frames(saved.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertTrue(new File(detail.getStringExtra("EXTRA_NOAD_VIDEO_PATH")).exists());
        assertEquals(saved.getAbsolutePath() + " saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stepsGoBackAndForthWithTheirChoicesAndCloseFromStepOne() throws Exception {
        open(clip);
        click(R.id.butSave);
        click(R.id.rbReverseReversed);
        String reversed = current();
        click(R.id.butSave);
        assertStep("Speed", "Previous", "Next");

        // The back key on step 3 acts like Previous.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.runBackgroundWork();
        assertStep("Reverse", "Previous", "Next");
        assertEquals(reversed, current());
        click(R.id.butCancel);
        assertStep("Clip", "Cancel", "Next");
        assertEquals(clip, current());
        // On step 1 the reverse choices are hidden.
        assertEquals(View.GONE, view(R.id.llReverse).getVisibility());

        // Step 2 comes back with its choice, without processing again.
        click(R.id.butSave);
        assertEquals(reversed, current());
        assertTrue(((RadioButton) view(R.id.rbReverseReversed)).isChecked());
        assertFalse(((RadioButton) view(R.id.rbReverseOriginal)).isChecked());
        // No progress dialog is showing, so nothing was processed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(R.id.butCancel);
        // Back from step 1 closes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void theAdSlotHoldsTheBannerSizedByDimensOnLargeScreens() throws Exception {
        open(clip);
        View ads = view(R.id.lvAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        View banner = ((ViewGroup) ads).getChildAt(0);
        assertTrue(banner instanceof BannerView);
        // The banner's measured size must match the ad_view dimens exactly.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.ad_view_width), banner.getMeasuredWidth());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.ad_view_height), banner.getMeasuredHeight());
    }
}
