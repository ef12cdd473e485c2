/*
 * Checks Sonic's speed change on a stereo 16-bit 440 Hz tone at 44100 Hz. The output's length must
 * scale by 1/speed while its zero crossings stay near 880 a second, and input too short to work on
 * must be held until flushStream.
 */
package com.lordavia.sonic;

import static org.junit.Assert.assertEquals;

import com.lordavia.magicvideomaker.Clips;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SonicTest {

    /** A stereo 440 Hz tone, 16-bit little-endian. */
    private static byte[] tone(int frames) {
        byte[] pcm = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Amplitude 10000 stays inside the 16-bit range; both channels get the same value, low
            // byte first.
            short value = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            for (int c = 0; c < 2; c++) {
                pcm[4 * i + 2 * c] = (byte) value;
                pcm[4 * i + 2 * c + 1] = (byte) (value >> 8);
            }
        }
        return pcm;
    }

    /** The left channel of what comes out, fed and read in chunks as VideoEditor does. */
    private static short[] run(float speed, byte[] in) {
        Sonic sonic = new Sonic(44100, 2);
        sonic.setSpeed(speed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 20];
        // A 4096-byte chunk is 1024 stereo frames, and all available output is read after every
        // write. The 1 MiB buffer is far more than one chunk yields, even at 0.25 (about 16 KB).
        for (int offset = 0; offset < in.length; offset += 4096) {
            byte[] chunk = Arrays.copyOfRange(in, offset, Math.min(in.length, offset + 4096));
            sonic.writeBytesToStream(chunk, chunk.length);
            out.write(buffer, 0, sonic.readBytesFromStream(buffer, sonic.availableBytes()));
        }
        sonic.flushStream();
        out.write(buffer, 0, sonic.readBytesFromStream(buffer, sonic.availableBytes()));
        byte[] bytes = out.toByteArray();
        short[] left = new short[bytes.length / 4];
        for (int i = 0; i < left.length; i++) {
            // The low byte is masked to stay unsigned, while the high byte's sign carries into the
            // short.
            left[i] = (short) ((bytes[4 * i] & 0xff) | (bytes[4 * i + 1] << 8));
        }
        return left;
    }

    @Test
    public void speedChangesTheLengthAndKeepsThePitch() {
        // Dropping periods with and without frames copied between them, repeating them likewise.
        for (float speed : new float[]{2.0f, 1.5f, 0.5f, 0.25f}) {
            short[] out = run(speed, tone(44100));
            // One second in should give 1/speed seconds out, so 4 s at 0.25, with a tolerance that
            // grows the same way (0.04 s).
            assertEquals("length at " + speed, 1 / speed, Clips.seconds(out), 0.01 / speed);
            // A 440 Hz tone crosses zero twice a cycle, so 880 times a second whatever the speed.
            assertEquals("pitch at " + speed, 880, Clips.zeroCrossingsPerSecond(out), 15);
        }
    }

    @Test
    public void flushGivesOutWhatIsHeld() {
        Sonic sonic = new Sonic(44100, 2);
        sonic.setSpeed(2.0f);
        byte[] pcm = tone(500);
        sonic.writeBytesToStream(pcm, pcm.length);
        // Too short for a period search: all of it is held until the flush.
        assertEquals(0, sonic.availableBytes());
        sonic.flushStream();
        // 500 frames at speed 2 give 250 frames of 4 bytes each.
        assertEquals(250 * 4, sonic.availableBytes());
    }
}
