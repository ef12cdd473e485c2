/*
 * Runs the editing steps on a video. Each step exports from the previous step's output into the
 * cache directory through VideoEditor. States live in a list indexed by step: nextStep copies the
 * current state into that step's slot, stepInput reads the slot before it, and the export methods
 * replace the current slot's video path. Export files are named by an MD5 of input, trim and
 * setting, so repeating the same edit reuses the cached file. load must run before anything else,
 * and release deletes every file recorded in writtenFiles.
 */
package com.lordavia.magicvideomaker.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lordavia.common.util.LogUtil;
import com.lordavia.magicvideomaker.application.MagicVideoMakerApp;
import com.lordavia.magicvideomaker.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频编辑的各个步骤。每一步有自己的状态，从上一步的状态开始；每一步读取上一步的视频，通过VideoEditor在缓存目录写出新的视频。
 * 后台线程调用
 */
public class VideoProcessor {
    /**
     * Marker for audioPath meaning the step keeps its input's own audio. It is compared with
     * equals, so any other value, null included, counts as a music choice.
     */
    private static final String ORIGINAL_AUDIO = "ORIGINAL_AUDIO";

    public interface OnLoadedListener {
        void onLoaded();
    }

    /**
     * 一个步骤的状态
     */
    public static class State {
        private String videoPath;
        /**
         * 这一步开始时的视频和裁剪
         */
        private String start;
        private int reverseType = 1;
        private double speed = 1.0;
        private String audioPath = ORIGINAL_AUDIO;
        private int filterIndex = 0;

        State(String videoPath) {
            this.videoPath = videoPath;
        }

        /**
         * Copies everything except start, which nextStep sets on the copy right after.
         */
        State copy() {
            State state = new State(videoPath);
            state.reverseType = reverseType;
            state.speed = speed;
            state.audioPath = audioPath;
            state.filterIndex = filterIndex;
            return state;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public int getReverseType() {
            return reverseType;
        }

        public double getSpeed() {
            return speed;
        }

        public String getAudioPath() {
            return audioPath;
        }

        public int getFilterIndex() {
            return filterIndex;
        }
    }

    private final String originalPath;
    private final OnLoadedListener onLoadedListener;
    /**
     * 第n步的状态在第n-1个，当前步骤的在stepIndex。回到上一步时后面步骤的状态保留
     */
    private final List<State> states = new ArrayList<State>();
    private int stepIndex;
    /**
     * range is the whole video, set by initRange. cut is the chosen trim, or NONE when the choice
     * equals range.
     */
    private TrimRange range = TrimRange.NONE, cut = TrimRange.NONE;
    /**
     * 抽取的帧按输入和裁剪保留，切换倒放类型时不再抽取
     */
    private String framesKey;
    /**
     * Lists handed to VideoEditor.exportClip. They are replaced with new empty lists whenever
     * framesKey changes and reused as they are otherwise.
     */
    private List<MediaCodec.BufferInfo> videoInfos, audioInfos;
    /**
     * Every cache path that may have been written, kept for release. It can contain repeats and
     * paths that were never created.
     */
    private final List<File> writtenFiles = new ArrayList<File>();

    public VideoProcessor(String videoPath, OnLoadedListener listener) {
        originalPath = videoPath;
        onLoadedListener = listener;
    }

    /**
     * 读取原视频的轨道，没有视频轨道时抛出异常
     */
    public void load(ProgressListener progressListener) throws IOException {
        // Only checks that some track has a video/ MIME type. The extractor is released in finally
        // even when the check throws.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(originalPath);
            boolean hasVideo = false;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                hasVideo |= extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/");
            }
            if (!hasVideo) {
                throw new IOException("No video track in " + originalPath);
            }
        } finally {
            extractor.release();
        }
        // Clearing the list drops all earlier steps, so a reload starts over from the original at
        // index 0.
        states.clear();
        states.add(new State(originalPath));
        stepIndex = 0;
        // Nothing is decoded here, so progress goes straight to 100. Both callbacks run on the
        // calling thread.
        progressListener.onProgress(100);
        onLoadedListener.onLoaded();
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public State getCurrentState() {
        return states.get(stepIndex);
    }

    /**
     * 原视频的整个范围
     */
    public void initRange(int start, int end) {
        range = new TrimRange(start, end);
    }

    /**
     * 第一步选好的裁剪范围，随后开始第二步。整个范围就是没有裁剪
     */
    public void setCutRange(int start, int end) {
        // Example: with range 0–10000, a selection of 0–10000 gives NONE, so exports read the
        // original untrimmed; a selection of 2000–8000 becomes a real cut.
        cut = start == range.getStart() && end == range.getEnd() ? TrimRange.NONE : new TrimRange(start, end);
        nextStep(2);
    }

    /**
     * 从当前状态开始第step步。这一步显示过、并且开始时的视频和裁剪没有变，就恢复它原来的状态
     */
    public void nextStep(int step) {
        // The new state starts as a copy of the current one, so settings carry forward from step
        // to step.
        State state = getCurrentState().copy();
        // The key joins the input path and the cut, for example "/a.mp4|2000|8000".
        state.start = state.videoPath + "|" + cut.getStart() + "|" + cut.getEnd();
        // Example: with two states and step 3, the copy is appended at index 2. step may be at
        // most one past the last state, or stepIndex would point past the list.
        if (states.size() < step) {
            states.add(state);
        } else if (!state.start.equals(states.get(step - 1).start)) {
            states.set(step - 1, state);
        }
        stepIndex = step - 1;
    }

    /**
     * 回到上一步的状态
     */
    public void previousStep() {
        // Only moves the index. Later states stay in the list, so nextStep can restore them.
        if (stepIndex > 0) {
            stepIndex--;
        }
    }

    public void reverse(final int reverseType, final ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        // Like every step export, this needs stepIndex of at least 1, because stepInput reads the
        // slot before the current one.
        String input = stepInput();
        // The frames key leaves out reverseType, so switching reverse type on the same input
        // reuses the frame lists and temp files.
        final String key = name(input, "frames");
        useFrames(key);
        // The output name does include reverseType, so each type gets its own cached file. If the
        // export throws, the assignment never happens and the state keeps its previous path and
        // type.
        getCurrentState().videoPath = new Export() {
            @Override
            void run(VideoEditor editor) throws IOException {
                editor.exportClip(reverseType, videoInfos, audioInfos, key, listener);
            }
        }.write(input, "reverse" + reverseType);
        getCurrentState().reverseType = reverseType;
    }

    public void changeSpeed(final double speed, final ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        // Example: speed 1.5 gives the setting "speed1.5", which is hashed with the step input and
        // its trim.
        getCurrentState().videoPath = new Export() {
            @Override
            void run(VideoEditor editor) throws IOException {
                editor.exportAtSpeed(speed, listener);
            }
        }.write(stepInput(), "speed" + speed);
        getCurrentState().speed = speed;
    }

    /**
     * @param audioPath "ORIGINAL_AUDIO"用这一步的输入不变；null表示选了音乐还没有文件，导出没有声音的视频；其他为音乐文件路径
     */
    public void setBackgroundMusic(final String audioPath, final ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        String videoPath = stepInput();
        // With ORIGINAL_AUDIO no export runs and the step points at its input. Any other value,
        // null included, is exported through exportFile under a name built from "music" plus the
        // value.
        if (!ORIGINAL_AUDIO.equals(audioPath)) {
            videoPath = new Export() {
                @Override
                void run(VideoEditor editor) throws IOException {
                    editor.exportFile(audioPath, listener);
                }
            }.write(videoPath, "music" + audioPath);
        }
        getCurrentState().videoPath = videoPath;
        getCurrentState().audioPath = audioPath;
    }

    public void setFilter(int filterIndex) {
        // Only recorded in the current state; nothing is exported here.
        getCurrentState().filterIndex = filterIndex;
    }

    /**
     * 把当前视频保存到输出目录
     *
     * @return 保存的文件，失败时为null
     */
    public File save(ProgressListener listener) {
        // Saves from the current step's video, which is trimmed only if it is still the original,
        // and exports it with reverse type 1.
        String input = getCurrentState().getVideoPath();
        // The output file is named from the current time in milliseconds.
        File out = new File(FileStorage.getOutputDir(), "VID_" + System.currentTimeMillis() + ".mp4");
        try {
            // Uses the same key scheme as reverse, so when the key matches the last one used, the
            // existing frame lists are reused.
            String key = name(input, "frames");
            useFrames(key);
            new VideoEditor(input, out, trimFor(input)).exportClip(1, videoInfos, audioInfos, key, listener);
            return out;
        } catch (Exception e) {
            LogUtil.e("VideoProcessor", "save failed: " + e);
            out.delete();
            return null;
        }
    }

    /**
     * 删除写到缓存目录的文件
     */
    public void release() {
        // Paths held by states may point at deleted files afterwards, so nothing should read them
        // after this call.
        for (File file : writtenFiles) {
            file.delete();
        }
    }

    /**
     * 这一步开始时的视频，即上一步的视频
     */
    private String stepInput() {
        // Throws IndexOutOfBoundsException when stepIndex is 0, because there is no earlier state
        // to read.
        return states.get(stepIndex - 1).getVideoPath();
    }

    /**
     * 裁剪只用于原视频，之前步骤写出的视频已经裁剪过
     */
    private TrimRange trimFor(String input) {
        // Paths are compared as plain strings.
        return input.equals(originalPath) ? cut : TrimRange.NONE;
    }

    /**
     * 输入、裁剪和设置的MD5
     */
    private String name(String input, String setting) throws NoSuchAlgorithmException {
        TrimRange trim = trimFor(input);
        // Example: input "/a.mp4" with no trim and setting "speed2.0" hashes the string
        // "/a.mp4|0|0|speed2.0". getBytes uses the platform default charset.
        byte[] digest = MessageDigest.getInstance("MD5").digest((input + "|" + trim.getStart() + "|" + trim.getEnd() + "|" + setting).getBytes());
        // %032x pads the unsigned digest to 32 hex digits, keeping the leading zeros that
        // BigInteger drops.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private void useFrames(String key) {
        // When the key equals the previous one, nothing changes and the same lists go to
        // VideoEditor again.
        if (!key.equals(framesKey)) {
            framesKey = key;
            videoInfos = new ArrayList<MediaCodec.BufferInfo>();
            audioInfos = new ArrayList<MediaCodec.BufferInfo>();
            String prefix = FileStorage.getCacheDir(MagicVideoMakerApp.getInstance()) + File.separator + key;
            // Records this key's frame and audio-frame temp paths so release removes them.
            writtenFiles.add(new File(prefix + "_frame.temp"));
            writtenFiles.add(new File(prefix + "_audio_frame.temp"));
        }
    }

    /**
     * 一次导出，写到缓存目录。同样的输入和设置已经写过的文件直接复用，失败的文件删除
     */
    private abstract class Export {
        /**
         * Each subclass supplies the VideoEditor call, and write builds the editor from the input
         * and its trim.
         */
        abstract void run(VideoEditor editor) throws IOException;

        String write(String input, String setting) throws IOException, NoSuchAlgorithmException {
            // A cache hit is judged by file name alone: an existing file with this hash is
            // returned without running the export.
            File out = new File(FileStorage.getCacheDir(MagicVideoMakerApp.getInstance()), name(input, setting) + ".mp4");
            if (!out.exists()) {
                // Recorded before the export runs, so release can still remove a file that failed
                // halfway.
                writtenFiles.add(out);
                try {
                    run(new VideoEditor(input, out, trimFor(input)));
                } catch (IOException | RuntimeException e) {
                    // A failed export leaves no file behind, so a later call with the same name
                    // runs the export again instead of reusing a partial file.
                    out.delete();
                    throw e;
                }
            }
            return out.getAbsolutePath();
        }
    }
}
