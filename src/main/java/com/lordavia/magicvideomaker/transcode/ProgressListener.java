package com.lordavia.magicvideomaker.transcode;

/**
 * 进度回调接口
 */
public interface ProgressListener {
    /**
     * @param progress 进度，0到100
     */
    void onProgress(int progress);
}
