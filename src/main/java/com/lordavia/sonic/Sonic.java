/*
 * Changes the playback speed of interleaved 16-bit PCM while keeping its pitch. Written bytes are
 * decoded into the input buffer, process consumes that buffer into the output buffer, and reads
 * drain the output. At any speed but 1 it finds a pitch period by average magnitude difference. It
 * then either cross-fades one period into the next to skip a period, or outputs a period and
 * cross-fades back to repeat it. Frames owed between these steps are copied unchanged so the
 * in/out ratio matches the speed. Consumed frames are shifted out of both buffers, and flushStream
 * must follow the last write or the tail stays in input.
 */
package com.lordavia.sonic;

import java.util.Arrays;

/**
 * 变速不变调：16位PCM，声道交错。快放时丢掉整个基音周期，慢放时重复，接缝处在一个周期内交叉淡入淡出
 */
public class Sonic {
    private final int channels;
    private final int minPeriod, maxPeriod;
    private float speed = 1.0f;
    private short[] input = new short[0];
    private short[] output = new short[0];
    private int inputFrames, outputFrames;
    /**
     * Frames that the last period owes to the output unchanged.
     */
    private int copyFrames;

    public Sonic(int sampleRate, int channels) {
        this.channels = channels;
        // Pitch from 65 Hz to 400 Hz.
        minPeriod = sampleRate / 400;
        // At 44100 Hz this gives periods of 110 to 678 frames. A search compares two whole
        // periods, so a normal pass needs at least 2 * maxPeriod frames buffered before it looks
        // for one.
        maxPeriod = sampleRate / 65;
    }

    /**
     * 设置速度
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * 写入PCM数据
     */
    public void writeBytesToStream(byte[] samples, int length) {
        // Bytes past the last whole frame are ignored, not kept for the next write.
        int frames = length / (2 * channels);
        input = ensure(input, inputFrames + frames);
        for (int i = 0; i < frames * channels; i++) {
            // Little-endian: the low byte is masked to stay unsigned, and the high byte keeps its
            // sign, so shifting it fills the top of the short.
            input[inputFrames * channels + i] = (short) ((samples[2 * i] & 0xff) | (samples[2 * i + 1] << 8));
        }
        inputFrames += frames;
        process(false);
    }

    /**
     * 处理剩下的所有数据
     */
    public void flushStream() {
        process(true);
    }

    /**
     * 可读取的字节数
     */
    public int availableBytes() {
        return outputFrames * channels * 2;
    }

    /**
     * 读取处理好的数据
     *
     * @return 读取的字节数
     */
    public int readBytesFromStream(byte[] out, int length) {
        int frames = Math.min(length / (2 * channels), outputFrames);
        for (int i = 0; i < frames * channels; i++) {
            out[2 * i] = (byte) output[i];
            out[2 * i + 1] = (byte) (output[i] >> 8);
        }
        outputFrames -= frames;
        // Unread frames move to the front, so output always starts with the next frame to read.
        System.arraycopy(output, frames * channels, output, 0, outputFrames * channels);
        return frames * channels * 2;
    }

    private void process(boolean flush) {
        int position = 0;
        // At 1x the whole input passes straight through and the loop is skipped, so a flush then
        // has nothing left to resample.
        if (speed == 1.0f) {
            position = inputFrames;
            append(0, inputFrames);
        }
        while (position < inputFrames) {
            // Frames owed by the last drop or repeat are paid first, even across calls, before any
            // new period is searched.
            int copy = Math.min(copyFrames, inputFrames - position);
            append(position, copy);
            position += copy;
            copyFrames -= copy;
            // A flush searches the last frames for shorter periods too.
            int left = inputFrames - position;
            if (copyFrames > 0 || left < 2 * (flush ? minPeriod : maxPeriod)) {
                break;
            }
            // On a normal pass longest is maxPeriod. On a flush it can shrink to half of what is
            // left, so both compared periods still lie inside the input.
            int period = findPeriod(position, Math.min(maxPeriod, left / 2));
            position = speed > 1.0f ? dropPeriod(position, period) : repeatPeriod(position, period);
        }
        if (flush) {
            // Too few frames are left for any period: they are resampled to the length owed.
            int frames = Math.round((inputFrames - position) / speed);
            // Nearest-frame resampling: 100 frames left at 2x give 50 frames taken from 0, 2, ...,
            // 98, and at 0.5x they give 200 with each frame used twice.
            for (int i = 0; i < frames; i++) {
                append(position + (int) (i * speed), 1);
            }
            position = inputFrames;
            copyFrames = 0;
        }
        // Consumed frames are removed, so positions on the next call start at zero.
        inputFrames -= position;
        System.arraycopy(input, position * channels, input, 0, inputFrames * channels);
    }

    /**
     * 快放：从position起的一个周期和下一个周期交叉淡化后输出，返回新的读取位置
     */
    private int dropPeriod(int position, int period) {
        // Each drop takes period + length frames in and gives length out; below 2x the frames
        // owed after it make up the speed.
        int length = speed >= 2.0f ? Math.round(period / (speed - 1.0f)) : period;
        crossFade(length, position, position + period);
        if (speed < 2.0f) {
            copyFrames = Math.round(period * (2.0f - speed) / (speed - 1.0f));
        }
        return position + period + length;
    }

    /**
     * 慢放：输出一个周期，再把它和下一个周期交叉淡化后重复一次，返回新的读取位置
     */
    private int repeatPeriod(int position, int period) {
        // Each repeat takes length frames in and gives period + length out; from 0.5x up the
        // frames owed after it make up the speed.
        int length = speed < 0.5f ? Math.round(period * speed / (1.0f - speed)) : period;
        append(position, period);
        // The fade starts on the frame right after the appended period and ends leading into
        // position + length, so the output joins both neighbours without a jump.
        crossFade(length, position + period, position);
        if (speed >= 0.5f) {
            copyFrames = Math.round(period * (2.0f * speed - 1.0f) / (1.0f - speed));
        }
        return position + length;
    }

    /**
     * 输出length帧：fadeOut处的数据淡出，fadeIn处的数据淡入
     */
    private void crossFade(int length, int fadeOut, int fadeIn) {
        output = ensure(output, outputFrames + length);
        for (int i = 0; i < length; i++) {
            for (int c = 0; c < channels; c++) {
                int out = input[(fadeOut + i) * channels + c], in = input[(fadeIn + i) * channels + c];
                // Integer weights: frame 0 is all fadeOut, and the last frame still holds 1/length
                // of it. Length 0 writes nothing, so there is no division by zero.
                output[(outputFrames + i) * channels + c] = (short) ((out * (length - i) + in * i) / length);
            }
        }
        outputFrames += length;
    }

    /**
     * 基音周期：平均幅度差最小的周期
     */
    private int findPeriod(int position, int longest) {
        int best = 0;
        long bestDiff = 0;
        for (int period = minPeriod; period <= longest; period++) {
            long diff = 0;
            for (int i = 0; i < period; i++) {
                diff += Math.abs(mono(position + i) - mono(position + i + period));
            }
            // Compares diff/period with bestDiff/best by cross-multiplying instead of dividing. On
            // a tie the shorter period stays.
            if (best == 0 || diff * best < bestDiff * period) {
                best = period;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int mono(int frame) {
        int sum = 0;
        for (int c = 0; c < channels; c++) {
            sum += input[frame * channels + c];
        }
        // Integer average over channels, so stereo samples 3 and 4 give 3.
        return sum / channels;
    }

    private void append(int position, int frames) {
        output = ensure(output, outputFrames + frames);
        System.arraycopy(input, position * channels, output, outputFrames * channels, frames * channels);
        outputFrames += frames;
    }

    private short[] ensure(short[] samples, int frames) {
        // Growth is at least doubling, so repeated appends copy the array only a logarithmic
        // number of times.
        return samples.length >= frames * channels ? samples : Arrays.copyOf(samples, Math.max(frames * channels, samples.length * 2));
    }
}
