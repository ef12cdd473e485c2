/*
 * Opens a written clip with MediaExtractor and reads its samples back for tests. Video samples
 * become frame indices or sample times, and audio samples become 16-bit PCM for length and pitch
 * checks. Every public reader goes through samples, which selects every track of the wanted kind
 * and returns each sample as its own little-endian buffer.
 */
package com.lordavia.magicvideomaker;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a written clip back through the media stand-in.
 */
public class Clips {

    /** The index that each video frame holds, in file order. */
    public static List<Integer> frames(String path) throws IOException {
        List<Integer> frames = new ArrayList<>();
        for (ByteBuffer sample : samples(path, "video/", new ArrayList<Long>())) {
            // The first four bytes of each video sample, read big-endian, hold the frame index.
            // The order is switched here because samples come back little-endian.
            frames.add(sample.order(ByteOrder.BIG_ENDIAN).getInt(0));
        }
        return frames;
    }

    public static List<Long> videoTimes(String path) throws IOException {
        List<Long> times = new ArrayList<>();
        // Times are in microseconds, as MediaExtractor reports them, so at 30 frames a second
        // neighbouring frames differ by 33333.
        samples(path, "video/", times);
        return times;
    }

    /** The sound as 16-bit PCM (the stand-in's codecs pass it through), or null without sound. */
    public static short[] sound(String path) throws IOException {
        List<ByteBuffer> samples = samples(path, "audio/", new ArrayList<Long>());
        if (samples.isEmpty()) {
            return null;
        }
        int length = 0;
        for (ByteBuffer sample : samples) {
            // A trailing odd byte is left out of the count and skipped by the loop below.
            length += sample.remaining() / 2;
        }
        short[] pcm = new short[length];
        int i = 0;
        for (ByteBuffer sample : samples) {
            while (sample.remaining() > 1) {
                pcm[i++] = sample.getShort();
            }
        }
        return pcm;
    }

    public static double seconds(short[] pcm) {
        // Counts each short as one sample at 44100 a second, so it fits one-channel sound only.
        return pcm.length / 44100.0;
    }

    /** Twice the tone's frequency. */
    public static double zeroCrossingsPerSecond(short[] pcm) {
        int crossings = 0;
        for (int i = 1; i < pcm.length; i++) {
            // Each sign change counts once. A tone crosses zero twice a cycle, so 440 Hz gives
            // about 880.
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        return crossings / seconds(pcm);
    }

    private static List<ByteBuffer> samples(String path, String kind, List<Long> times) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // Every matching track is selected, so with two tracks of one kind their samples come
            // interleaved in file order.
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                extractor.selectTrack(i);
            }
        }
        List<ByteBuffer> samples = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
        // readSampleData returns a negative size after the last sample, which ends the loop. Each
        // sample is copied out because the 64 KiB buffer is reused.
        for (int size = extractor.readSampleData(buffer, 0); size >= 0; size = extractor.readSampleData(buffer, 0)) {
            byte[] sample = new byte[size];
            buffer.get(sample);
            samples.add(ByteBuffer.wrap(sample).order(ByteOrder.LITTLE_ENDIAN));
            times.add(extractor.getSampleTime());
            extractor.advance();
        }
        return samples;
    }
}
