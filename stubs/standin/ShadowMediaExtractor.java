/*
 * Stand-in for the device's media framework: MediaExtractor over a StandInClip. The selected
 * tracks' samples come earliest time first; each track keeps its own read position.
 */
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private StandInClip clip;
    /** Each track's samples in file order, and the index of its next one. */
    private List<List<StandInClip.Sample>> tracks;
    private int[] positions;
    private boolean[] selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        clip = StandInClip.read(path);
        tracks = new ArrayList<>();
        for (int i = 0; i < clip.formats.size(); i++) {
            tracks.add(new ArrayList<StandInClip.Sample>());
        }
        for (StandInClip.Sample sample : clip.samples) {
            tracks.get(sample.track).add(sample);
        }
        positions = new int[tracks.size()];
        selected = new boolean[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    /** The stored format, with the track's length and largest sample as a device reads them. */
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = new MediaFormat();
        for (Map.Entry<String, Object> entry : clip.formats.get(index).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                format.setInteger(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                format.setLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                format.setFloat(entry.getKey(), (Float) value);
            } else if (value instanceof ByteBuffer) {
                format.setByteBuffer(entry.getKey(), (ByteBuffer) value);
            } else {
                format.setString(entry.getKey(), (String) value);
            }
        }
        format.setLong(MediaFormat.KEY_DURATION, clip.durationUs(index));
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, clip.maxSampleSize(index));
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** The selected track whose next sample comes first, or -1 when none is left. */
    @Implementation
    protected int getSampleTrackIndex() {
        int next = -1;
        for (int track = 0; track < tracks.size(); track++) {
            if (selected[track] && positions[track] < tracks.get(track).size()
                    && (next == -1 || sample(track).timeUs < sample(next).timeUs)) {
                next = track;
            }
        }
        return next;
    }

    private StandInClip.Sample sample(int track) {
        return tracks.get(track).get(positions[track]);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = getSampleTrackIndex();
        if (track == -1) {
            return -1;
        }
        byte[] data = sample(track).data;
        buffer.limit(offset + data.length);
        buffer.position(offset);
        buffer.put(data);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track == -1 ? -1 : sample(track).timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        int track = getSampleTrackIndex();
        return track == -1 ? -1 : sample(track).flags;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track == -1) {
            return false;
        }
        positions[track]++;
        return getSampleTrackIndex() != -1;
    }

    /** Each selected track goes to its last sync sample at or before timeUs, or its first. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode argument is ignored. Every mode behaves the way
        // MediaExtractor.SEEK_TO_PREVIOUS_SYNC does on a device, and a track with no sync sample
        // at or before timeUs goes back to its first sample. The platform also honours
        // SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC.
        for (int track = 0; track < tracks.size(); track++) {
            if (selected[track]) {
                positions[track] = 0;
                List<StandInClip.Sample> samples = tracks.get(track);
                for (int i = 0; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) {
                    if ((samples.get(i).flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        positions[track] = i;
                    }
                }
            }
        }
    }
}
