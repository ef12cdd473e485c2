/*
 * Custom bar for choosing a start and an end in milliseconds. It draws a track with the selected
 * span, a green start handle left of the start, a red end handle right of the end, and an optional
 * white playback marker. A touch picks the nearer handle and drags it, clamped to the bar and kept
 * at least minDistance from the other handle, and each actual change is reported to the listener.
 * toX and toPosition convert between positions and x, with handleWidth reserved at both ends.
 */
package com.lordavia.magicvideomaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 视频区域选择：进度条上的开始和结束两个滑块，位置单位毫秒
 */
public class VideoRegionSelectorView extends View {

    public interface PositionChangeListener {
        void onStartPositionChanged(VideoRegionSelectorView regionSelector, int newPosition);

        void onEndPositionChanged(VideoRegionSelectorView regionSelector, int newPosition);
    }

    private final Paint paint = new Paint();
    private final float handleWidth;
    private PositionChangeListener listener;
    /**
     * A playingPosition of -1 means no marker is drawn.
     */
    private int duration, minDistance, startPosition, endPosition, playingPosition = -1;
    /**
     * 正在拖动的滑块：0没有，1开始，2结束
     */
    private int dragging;

    public VideoRegionSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12 dp in pixels, for example 24 px at density 2.
        handleWidth = 12 * getResources().getDisplayMetrics().density;
    }

    public void setPositionChangeListner(PositionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置总时长，滑块放到两端
     *
     * @param minDistance 两个滑块之间最少相隔的毫秒
     */
    public void setDuration(int duration, int minDistance) {
        // Resets both handles without notifying the listener.
        this.duration = duration;
        this.minDistance = minDistance;
        startPosition = 0;
        endPosition = duration;
        invalidate();
    }

    public int getStartValuePosition() {
        return startPosition;
    }

    public int getEndValuePosition() {
        return endPosition;
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
        invalidate();
    }

    public void clearPlayingPosition() {
        playingPosition = -1;
        invalidate();
    }

    private float toX(int position) {
        // Example: with width 1048, handleWidth 24 and duration 10000, position 5000 maps to 24 +
        // 1000 × 0.5 = 524. Math.max(duration, 1) avoids dividing by zero before setDuration runs.
        return handleWidth + (getWidth() - 2 * handleWidth) * position / Math.max(duration, 1);
    }

    private int toPosition(float x) {
        // Inverse of toX, without clamping: touches outside the track give positions below 0 or
        // above duration, which the drag code then clamps.
        return Math.round((x - handleWidth) / (getWidth() - 2 * handleWidth) * duration);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Every down event is consumed and picks a handle, even one far from both. Ties go to
            // the start handle, which matters when both handles sit at the same x.
            case MotionEvent.ACTION_DOWN:
                // The nearer handle is taken.
                dragging = Math.abs(event.getX() - toX(startPosition)) <= Math.abs(event.getX() - toX(endPosition)) ? 1 : 2;
                return true;
            case MotionEvent.ACTION_MOVE:
                int position = toPosition(event.getX());
                if (dragging == 1) {
                    // Keeps start within 0..end-minDistance. For example, with end 8000 and
                    // minDistance 1000, a drag to 7500 stops at 7000.
                    position = Math.max(0, Math.min(position, endPosition - minDistance));
                    if (position != startPosition) {
                        startPosition = position;
                        // The listener is called only when the value changes, and it must be set
                        // before the first drag.
                        listener.onStartPositionChanged(this, position);
                    }
                } else if (dragging == 2) {
                    // Keeps end within start+minDistance..duration.
                    position = Math.min(duration, Math.max(position, startPosition + minDistance));
                    if (position != endPosition) {
                        endPosition = position;
                        listener.onEndPositionChanged(this, position);
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = toX(startPosition), end = toX(endPosition), height = getHeight();
        paint.setColor(Color.DKGRAY);
        // The track fills the middle half of the height, inset by handleWidth at both ends, and
        // the selected span is drawn over it in lighter gray.
        canvas.drawRect(handleWidth, height / 4, getWidth() - handleWidth, height * 3 / 4, paint);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(start, height / 4, end, height * 3 / 4, paint);
        paint.setColor(Color.GREEN);
        // The handles sit outside the span, so the handleWidth margin in toX leaves room for them
        // at position 0 and at duration.
        canvas.drawRect(start - handleWidth, 0, start, height, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(end, 0, end + handleWidth, height, paint);
        if (playingPosition >= 0) {
            paint.setColor(Color.WHITE);
            float x = toX(playingPosition);
            // The marker is 2 px wide, centred on the playback position.
            canvas.drawRect(x - 1, 0, x + 1, height, paint);
        }
    }
}
