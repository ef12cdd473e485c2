/*
 * Immutable trim start and end in milliseconds. NONE means no trim. isNone also counts any range
 * with both values at or below zero as none, so (-5, 0) is none while (0, 3000) is not.
 */
package com.lordavia.magicvideomaker.transcode;

/**
 * 截取范围，单位毫秒。end为0或更小表示没有结束位置
 */
public class TrimRange {
    public static final TrimRange NONE = new TrimRange(0, 0);
    private final long start, end;

    public TrimRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * 是否没有截取
     */
    public boolean isNone() {
        return start <= 0 && end <= 0;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
