/*
 * Stand-in for the device's media framework: MediaMuxer. The platform's own MediaMuxer code keeps
 * the order of calls (addTrack before start, writeSampleData after it, and so on, else
 * IllegalStateException); this shadow takes the place of its native part and writes a StandInClip.
 */
package standin;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<Long, StandInClip> clips = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer realMuxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The format argument is ignored and never checked, so any value opens the file and later
        // writes a StandInClip. The platform's constructor instead rejects an unknown format with
        // IllegalArgumentException and writes the chosen container.
        new FileOutputStream(path).close();
        long handle = handles.incrementAndGet();
        paths.put(handle, path);
        clips.put(handle, new StandInClip());
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mState", 0); // initialized
        ReflectionHelpers.setField(MediaMuxer.class, realMuxer, "mNativeObject", handle);
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Map<String, Object> format = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            format.put(keys[i], values[i]);
        }
        StandInClip clip = clips.get(handle);
        clip.formats.add(format);
        return clip.formats.size() - 1;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        byte[] data = new byte[size];
        ByteBuffer source = buffer.duplicate();
        source.limit(offset + size).position(offset);
        source.get(data);
        // A device keeps only the key frame mark of a sample.
        clips.get(handle).samples.add(new StandInClip.Sample(track, timeUs, flags & MediaCodec.BUFFER_FLAG_KEY_FRAME, data));
    }

    @Implementation
    protected static void nativeStop(long handle) {
        try {
            clips.remove(handle).write(paths.remove(handle));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
