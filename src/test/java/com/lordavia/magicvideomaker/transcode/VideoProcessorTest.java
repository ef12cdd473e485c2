/*
 * Exercises VideoProcessor without the activity. Each test loads the same 60-frame clip, sets a
 * cut, calls reverse, nextStep, changeSpeed, setBackgroundMusic or previousStep directly, and
 * reads the resulting clip through Clips. OpenCodecs is installed as the MediaCodec shadow, so
 * speed and music changes can be checked for leaving no codec open. Extracted frame files in the
 * cache dir are checked by modification time to show they are reused.
 */
package com.lordavia.magicvideomaker.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.lordavia.magicvideomaker.Clips;
import com.lordavia.magicvideomaker.OpenCodecs;
import com.lordavia.magicvideomaker.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MediaStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenCodecs.class)
public class VideoProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Ignores progress reports.
     */
    private final ProgressListener progress = p -> { };
    /** 2 s at 30 frames a second, a key frame every tenth, a 440 Hz tone. */
    private String clip;

    @Before
    public void setUp() throws IOException {
        MediaStandIn.install();
        clip = MediaStandIn.writeClip(folder.newFile("clip.mp4"), 60, 30, 440).getPath();
    }

    /**
     * Every test uses a range of 0 to 2000 ms, the clip's whole length, before setting its cut.
     */
    private VideoProcessor load(int cutStart, int cutEnd) throws IOException {
        // The second argument is a callback. The last test makes it fail if it is ever called for
        // an unreadable file.
        VideoProcessor processor = new VideoProcessor(clip, () -> { });
        processor.load(progress);
        processor.initRange(0, 2000);
        processor.setCutRange(cutStart, cutEnd);
        return processor;
    }

    private String current(VideoProcessor processor) {
        return processor.getCurrentState().getVideoPath();
    }

    private static List<Integer> frames(int first, int last) {
        List<Integer> frames = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            frames.add(i);
        }
        return frames;
    }

    private static List<Integer> join(List<Integer> first, List<Integer> second) {
        List<Integer> frames = new ArrayList<>(first);
        frames.addAll(second);
        return frames;
    }

    @Test
    public void reverseTypesOrderTheCutFramesAndExtractThemOnce() throws Exception {
        // The cut 400..800 ms starts on the key frame before it (frame 10) and ends before 800 ms.
        VideoProcessor processor = load(400, 800);
        // Frame 10 (333 ms) is the key frame before 400 ms, and frame 23 (767 ms) is the last
        // before 800 ms.
        List<Integer> cut = frames(10, 23), reversed = new ArrayList<>(cut);
        Collections.reverse(reversed);

        processor.reverse(2, progress);
        assertEquals(reversed, Clips.frames(current(processor)));
        // Reversing leaves exactly two .temp frame files. Their times are set back to 1000 so that
        // any later rewrite would show as a newer time.
        File[] frameFiles = FileStorage.getCacheDir(RuntimeEnvironment.getApplication()).listFiles((dir, name) -> name.endsWith(".temp"));
        assertEquals(2, frameFiles.length);
        for (File file : frameFiles) {
            file.setLastModified(1000);
        }

        processor.reverse(3, progress);
        assertEquals(join(reversed, cut), Clips.frames(current(processor)));
        processor.reverse(4, progress);
        assertEquals(join(cut, reversed), Clips.frames(current(processor)));
        processor.reverse(1, progress);
        assertEquals(cut, Clips.frames(current(processor)));
        // Type 1 gives the cut forward, and the state records that type.
        assertEquals(1, processor.getCurrentState().getReverseType());
        // The frames of one input and cut are extracted once.
        for (File file : frameFiles) {
            assertEquals(1000, file.lastModified());
        }
    }

    @Test
    public void speedSpacesTheFramesAndShortensTheCutSound() throws Exception {
        VideoProcessor processor = load(0, 1000);
        processor.nextStep(3);
        // The codec count before and after shows that changeSpeed releases every codec it opens.
        int codecs = OpenCodecs.count;
        processor.changeSpeed(2.0, progress);
        assertEquals(codecs, OpenCodecs.count);

        String path = current(processor);
        assertEquals(frames(0, 29), Clips.frames(path));
        List<Long> times = Clips.videoTimes(path);
        // At 2x the 33333 µs frame spacing halves to 16666.
        assertEquals(16666, times.get(29) - times.get(28));
        // 1 s of cut sound at 2x lasts about half a second, with the tone's pitch.
        short[] sound = Clips.sound(path);
        assertEquals(0.5, Clips.seconds(sound), 0.05);
        // About 880 crossings a second is the 440 Hz tone's own rate, even though the sound is
        // shortened.
        assertEquals(880, Clips.zeroCrossingsPerSecond(sound), 30);
    }

    @Test
    public void musicReplacesTheSoundWithinTheVideosLength() throws Exception {
        String music = MediaStandIn.writeMusic(folder.newFile("music.mp4"), 5000000, 880).getPath();
        VideoProcessor processor = load(0, 2000);
        processor.nextStep(3);
        processor.nextStep(4);

        // The same count check shows setBackgroundMusic releases its codecs.
        int codecs = OpenCodecs.count;
        processor.setBackgroundMusic(music, progress);
        assertEquals(codecs, OpenCodecs.count);
        String path = current(processor);
        assertEquals(frames(0, 59), Clips.frames(path));
        short[] sound = Clips.sound(path);
        assertEquals(2.0, Clips.seconds(sound), 0.1);
        assertEquals(1760, Clips.zeroCrossingsPerSecond(sound), 40);
        String shortMusic = MediaStandIn.writeMusic(folder.newFile("short.mp4"), 1000000, 880).getPath();
        processor.setBackgroundMusic(shortMusic, progress);
        // 1 s of music under a 2 s video gives 1 s of sound: the music is not repeated or padded.
        assertEquals(1.0, Clips.seconds(Clips.sound(current(processor))), 0.1);

        // null removes the sound, and ORIGINAL_AUDIO returns the opened clip's path itself.
        processor.setBackgroundMusic(null, progress);
        assertNull(Clips.sound(current(processor)));
        processor.setBackgroundMusic("ORIGINAL_AUDIO", progress);
        assertEquals(clip, current(processor));

        // A music file that cannot be read fails each time: no broken clip is kept for it.
        File notMusic = folder.newFile("notes.txt");
        // A second attempt must fail too, rather than reuse anything from the first.
        for (int i = 0; i < 2; i++) {
            assertThrows(IOException.class, () -> processor.setBackgroundMusic(notMusic.getPath(), progress));
        }
    }

    @Test
    public void stepsKeepTheirStatesGoingBackAndComeBackUnlessTheirStartChanged() throws Exception {
        VideoProcessor processor = load(0, 2000);
        processor.reverse(2, progress);
        String reversed = current(processor);
        processor.nextStep(3);
        processor.changeSpeed(0.5, progress);
        String slow = current(processor);
        processor.nextStep(4);

        // Each previousStep brings back the state that step had before.
        processor.previousStep();
        assertEquals(slow, current(processor));
        assertEquals(0.5, processor.getCurrentState().getSpeed(), 0);
        processor.previousStep();
        assertEquals(reversed, current(processor));
        processor.previousStep();
        assertEquals(clip, current(processor));

        // Setting the same cut again keeps step 2's reversed clip and step 3's slow clip.
        processor.setCutRange(0, 2000);
        assertEquals(reversed, current(processor));
        processor.nextStep(3);
        assertEquals(slow, current(processor));

        processor.previousStep();
        // Changing the reverse type at step 2 changes step 3's input, so step 3 starts again at 1x
        // with 120 frames, reversed then forward.
        processor.reverse(3, progress);
        processor.nextStep(3);
        assertEquals(1.0, processor.getCurrentState().getSpeed(), 0);
        assertEquals(120, Clips.frames(current(processor)).size());
    }

    @Test
    public void loadFailsForAFileThatIsNoClipOrHasNoVideo() throws Exception {
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "no video".getBytes());
        String music = MediaStandIn.writeMusic(folder.newFile("music.mp4"), 1000000, 880).getPath();
        // A text file, a missing path and a file with only sound must each fail to load, and the
        // callback throws if it is ever called.
        for (String path : new String[]{text.getPath(), folder.getRoot() + "/missing.mp4", music}) {
            VideoProcessor processor = new VideoProcessor(path, () -> { throw new AssertionError("loaded " + path); });
            assertThrows(IOException.class, () -> processor.load(progress));
        }
    }
}
