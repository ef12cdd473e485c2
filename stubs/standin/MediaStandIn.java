/*
 * Stand-in for the device's media framework: sets up the parts Robolectric already has (codecs,
 * the codec list, the player's durations) and writes input clips. Robolectric resets those
 * registries after every test, so install() runs before every test and in the start.
 */
package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class MediaStandIn {
    public static final String AAC = "audio/mp4a-latm";
    public static final int SAMPLE_RATE = 44100;
    /** PCM frames in one sound sample of a written clip. */
    public static final int FRAMES_PER_SAMPLE = 1024;
    private static final String ENCODER = "stand-in.aac.encoder";
    private static final int BUFFER_SIZE = 4096;

    /**
     * The AAC decoder and encoder pass bytes through unchanged, so a clip's sound is plain 16-bit
     * PCM; the player reads each file's duration.
     */
    public static void install() {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(AAC, passThrough);
        // A codec made by name is looked up by that name.
        ShadowMediaCodec.addEncoder(ENCODER, passThrough);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).build())
                .build());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                String path = ReflectionHelpers.getField(source, "dataSource");
                // The second argument is the preparation delay, so prepare finishes at once; the
                // duration is the clip's, cut to whole milliseconds.
                return new ShadowMediaPlayer.MediaInfo((int) (StandInClip.read(path).durationUs() / 1000), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * A clip: a 320x240 "video/avc" track whose frames (8 KB, larger than any sound sample, as on
     * a device) hold their index in their first 4 bytes, every tenth a key frame, and a mono 16-bit tone of toneHz as its "audio/mp4a-latm" track.
     */
    public static File writeClip(File file, int frames, int frameRate, int toneHz) throws IOException {
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        int videoTrack = muxer.addTrack(video);
        int audioTrack = muxer.addTrack(MediaFormat.createAudioFormat(AAC, SAMPLE_RATE, 1));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < frames; i++) {
            info.set(0, 8192, i * 1000000L / frameRate, i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(videoTrack, ByteBuffer.allocate(8192).putInt(0, i), info);
        }
        writeTone(muxer, audioTrack, frames * 1000000L / frameRate, toneHz);
        muxer.stop();
        muxer.release();
        return file;
    }

    /** An audio-only music file: a mono 16-bit tone of toneHz. */
    public static File writeMusic(File file, long durationUs, int toneHz) throws IOException {
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createAudioFormat(AAC, SAMPLE_RATE, 1));
        muxer.start();
        writeTone(muxer, track, durationUs, toneHz);
        muxer.stop();
        muxer.release();
        return file;
    }

    private static void writeTone(MediaMuxer muxer, int track, long durationUs, int toneHz) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long total = durationUs * SAMPLE_RATE / 1000000;
        // Only whole 1024-frame samples are written: a 3 s tone is 132300 frames, which gives 129
        // samples and leaves out the last 204 frames.
        for (long first = 0; first + FRAMES_PER_SAMPLE <= total; first += FRAMES_PER_SAMPLE) {
            ByteBuffer pcm = ByteBuffer.allocate(2 * FRAMES_PER_SAMPLE).order(ByteOrder.LITTLE_ENDIAN);
            for (long i = first; i < first + FRAMES_PER_SAMPLE; i++) {
                pcm.putShort((short) (10000 * Math.sin(2 * Math.PI * toneHz * i / SAMPLE_RATE)));
            }
            info.set(0, pcm.capacity(), first * 1000000 / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(track, pcm, info);
        }
    }
}
