/*
 * GPUImage filter that samples a video frame from an external OES texture and outputs it
 * unchanged, using the library's pass-through vertex shader. onDraw records the texture id so that
 * onDrawArraysPre, which the base class calls just before drawing, can bind that id to the
 * external target. VideoView draws every preview frame through this filter.
 */
package com.lordavia.magicvideomaker.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * 视频帧滤镜：从视频的外部纹理（OES）读取，后面的滤镜就可以处理普通纹理
 */
public class MovieFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * Holds the id passed to the latest onDraw; it is only read during that draw.
     */
    private int textureId;

    public MovieFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        this.textureId = textureId;
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    protected void onDrawArraysPre() {
        // The frame is bound as an external texture, not as the 2D one that GPUImageFilter binds.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    }
}
