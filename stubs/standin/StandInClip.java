/*
 * Stand-in for the device's media framework: the plain file format of a clip that the stand-in
 * muxer writes and the stand-in extractor reads. Each track keeps the format entries the muxer was
 * given; each sample keeps its track, time (µs), flags and bytes.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInClip {
    private static final String MAGIC = "stand-in clip 1";
    final List<Map<String, Object>> formats = new ArrayList<>();
    final List<Sample> samples = new ArrayList<>();

    static class Sample {
        final int track;
        final long timeUs;
        final int flags;
        final byte[] data;

        Sample(int track, long timeUs, int flags, byte[] data) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    /** The track's length: its last sample's time plus the step before it. */
    long durationUs(int track) {
        // An MPEG-4 file stores its durations, but here the length comes from sample times.
        // Samples at 0, 33333 and 66666 µs give 2 * 66666 - 33333 = 99999 µs; one sample at t
        // gives 2t, and none gives 0.
        long last = 0, previous = 0;
        for (Sample sample : samples) {
            if (sample.track == track) {
                previous = last;
                last = sample.timeUs;
            }
        }
        return 2 * last - previous;
    }

    int maxSampleSize(int track) {
        int max = 0;
        for (Sample sample : samples) {
            if (sample.track == track) {
                max = Math.max(max, sample.data.length);
            }
        }
        return max;
    }

    public long durationUs() {
        long duration = 0;
        for (int track = 0; track < formats.size(); track++) {
            duration = Math.max(duration, durationUs(track));
        }
        return duration;
    }

    void write(String path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeUTF(MAGIC);
            out.writeInt(formats.size());
            for (Map<String, Object> format : formats) {
                out.writeInt(format.size());
                for (Map.Entry<String, Object> entry : format.entrySet()) {
                    out.writeUTF(entry.getKey());
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        out.writeByte('I');
                        out.writeInt((Integer) value);
                    } else if (value instanceof Long) {
                        out.writeByte('J');
                        out.writeLong((Long) value);
                    } else if (value instanceof Float) {
                        out.writeByte('F');
                        out.writeFloat((Float) value);
                    } else if (value instanceof ByteBuffer) {
                        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                        out.writeByte('B');
                        out.writeInt(buffer.remaining());
                        while (buffer.hasRemaining()) {
                            out.writeByte(buffer.get());
                        }
                    } else {
                        out.writeByte('S');
                        out.writeUTF(String.valueOf(value));
                    }
                }
            }
            out.writeInt(samples.size());
            for (Sample sample : samples) {
                out.writeInt(sample.track);
                out.writeLong(sample.timeUs);
                out.writeInt(sample.flags);
                out.writeInt(sample.data.length);
                out.write(sample.data);
            }
        }
    }

    /** Reads a clip; a missing file or one of another kind throws IOException. */
    public static StandInClip read(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("Not a clip: " + path);
            }
            StandInClip clip = new StandInClip();
            for (int tracks = in.readInt(); tracks > 0; tracks--) {
                Map<String, Object> format = new LinkedHashMap<>();
                for (int entries = in.readInt(); entries > 0; entries--) {
                    String key = in.readUTF();
                    char type = (char) in.readByte();
                    if (type == 'I') {
                        format.put(key, in.readInt());
                    } else if (type == 'J') {
                        format.put(key, in.readLong());
                    } else if (type == 'F') {
                        format.put(key, in.readFloat());
                    } else if (type == 'B') {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        format.put(key, ByteBuffer.wrap(bytes));
                    } else {
                        format.put(key, in.readUTF());
                    }
                }
                clip.formats.add(format);
            }
            for (int count = in.readInt(); count > 0; count--) {
                int track = in.readInt();
                long timeUs = in.readLong();
                int flags = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                clip.samples.add(new Sample(track, timeUs, flags, data));
            }
            return clip;
        }
    }
}
