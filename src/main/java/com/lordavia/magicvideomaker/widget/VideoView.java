/*
 * GLSurfaceView that previews a video through a GPUImage filter. MediaPlayer decodes into a
 * Surface built on a SurfaceTexture that is bound to an external texture. Each new frame requests
 * a render, and onDrawFrame latches the frame and draws it through the current filter, which
 * starts as MovieFilter reading the OES texture. Player calls run on the caller's thread behind
 * the prepared flag, while GL work runs on the render thread, so filter changes are queued there.
 * setVideoPath can come before or after the surface exists, because whichever happens later
 * attaches the surface.
 */
package com.lordavia.magicvideomaker.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.lordavia.common.util.LogUtil;
import com.lordavia.magicvideomaker.filter.MovieFilter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * 视频预览：MediaPlayer把视频播放到SurfaceTexture上，每一帧经过滤镜画出来
 */
public class VideoView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * A full-screen quad in triangle-strip order, in normalized device coordinates.
     */
    private static final float[] CUBE = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    private final MediaPlayer player = new MediaPlayer();
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Set only by the player's prepared callback and cleared by setVideoPath.
     */
    private boolean prepared;
    private GPUImageFilter filter = new MovieFilter();
    private final FloatBuffer cubeBuffer = floatBuffer(CUBE);
    // Video frames come upside down for GL, so the texture is flipped vertically.
    private final FloatBuffer textureBuffer = floatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * textureId is created on the GL thread. outputWidth and outputHeight keep the last surface
     * size so a new filter can be sized.
     */
    private int textureId, outputWidth, outputHeight;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Renders only on request, that is, when a frame arrives or the filter changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The flag is set before the outer listener runs, so a listener that calls start
                // gets playback.
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
            }
        });
    }

    /**
     * 加载新的视频，准备好后回调OnPreparedListener
     */
    public void setVideoPath(String path) {
        prepared = false;
        // reset returns the player to the idle state, so a new data source can be set after a
        // previous video.
        player.reset();
        try {
            player.setDataSource(path);
            // Before onSurfaceCreated there is no surface yet, and onSurfaceCreated attaches it
            // later.
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (IOException e) {
            LogUtil.error("setVideoPath", e);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    // Until a video is prepared, the player calls below do nothing.
    public void start() {
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * 设置滤镜，在GL线程里初始化
     */
    public void setFilter(final GPUImageFilter filter) {
        // The field changes at once on the calling thread, while destroying the old filter and
        // initialising the new one are queued to the GL thread, where the GL context is current.
        final GPUImageFilter old = this.filter;
        this.filter = filter;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                old.destroy();
                filter.init();
                // Sized with the last known surface size, which is 0 by 0 if onSurfaceChanged has
                // not run yet.
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        });
        // Redraws the current frame with the new filter even while playback is paused.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Frames decoded by the player arrive on this texture, with the linear filtering set
        // above.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // Attaches the surface whether or not a video is loaded yet.
        player.setSurface(surface);
        filter.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        outputWidth = width;
        outputHeight = height;
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Runs on the GL thread that owns the texture and latches the newest decoded frame before
        // the filter samples it.
        surfaceTexture.updateTexImage();
        filter.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only asks for a render; the frame itself is taken in onDrawFrame.
        requestRender();
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order with 4 bytes per float, as GL requires. The
        // position is reset to 0 so reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
