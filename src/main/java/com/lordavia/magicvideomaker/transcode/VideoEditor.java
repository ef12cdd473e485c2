/*
 * Rewrites a source video into an MPEG-4 file through a MediaMuxer in one of three ways: it
 * reorders compressed frames (forward, reversed, or one pass of each), changes playback speed by
 * re-spacing video timestamps and time-stretching audio with Sonic, or replaces the sound with a
 * music file that is decoded and re-encoded. An instance serves one export. The constructor opens
 * the extractor and muxer, and the export method scans the track formats, adds muxer tracks,
 * starts the muxer, copies video samples with rebuilt timestamps, handles audio, then stops and
 * releases the muxer and extractor. The spacing of rebuilt timestamps comes from the gap between
 * two early video samples. Reordering passes through cache files that hold samples back to back,
 * with BufferInfo lists giving their sizes so offsets can be walked in either direction.
 */
package com.lordavia.magicvideomaker.transcode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lordavia.common.util.LogUtil;
import com.lordavia.magicvideomaker.application.MagicVideoMakerApp;
import com.lordavia.magicvideomaker.util.FileStorage;
import com.lordavia.sonic.Sonic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class VideoEditor {
    /**
     * Created in the constructor. Each track must be added through addTrack before start(), and
     * each export method stops and releases the muxer at its end.
     */
    MediaMuxer mediaMuxer;//合成器
    /**
     * mediaExtractor reads the source video. audioExtractor is either the same object as
     * mediaExtractor, when audio comes from the video's own track, or a separate extractor that
     * openAudioSource opens on a music file.
     */
    MediaExtractor mediaExtractor,audioExtractor;//视频，音频抽离器
    /**
     * audioFormat is the format of the audio that gets decoded. Once openAudioSource or the first
     * audio track found has set it, later audio tracks in the video no longer replace it.
     */
    private MediaFormat mediaFormat,audioFormat;
    private String mime, audioMime;
    /**
     * AAC profile from the video's audio track, or AAC LC when the key is missing. It is copied
     * into each encoder format built here.
     */
    private int aacProfile;
    /**
     * Video duration in microseconds, from KEY_DURATION. exportClip doubles it for reverse types 3
     * and 4, and the extract methods halve it again for their single pass over the source.
     */
    long videoDuration;
    /**
     * Indices returned by MediaMuxer.addTrack, where -1 means the track has not been added. While
     * audioMuxerTrack is -1, exportClip skips audio and transcodeAudioAtSpeed returns early.
     */
    int videoMuxerTrack = -1, audioMuxerTrack = -1;
    /**
     * Sizes from KEY_MAX_INPUT_SIZE, which stay 0 until a track scan fills them. The extract
     * methods allocate each sample buffer at this size.
     */
    int maxVideoInputSize = 0, maxAudioInputSize = 0;
    /**
     * Track indices inside the extractors, not inside the muxer.
     */
    int videoTrackIndex = 0, audioTrackIndex = 0;
    /**
     * Controls whether initTracksAtSpeed adds an audio muxer track and whether exportAtSpeed runs
     * its audio pass. It starts true and no method here changes it.
     */
    private boolean withAudio = true;
    private long elapsed = 0;
    private long lastTime = -1;
    boolean finished = false;
    boolean stopped = false;
    /**
     * Duration of the last audio track scanned. transcodeAudio sets it to the video duration when
     * no audio mime was found.
     */
    long audioDuration;
    /**
     * Trim bounds are in milliseconds and are multiplied by 1000 before being compared with
     * extractor times in microseconds. A bound counts only when it is above 0. exportAtSpeed and
     * exportFile check isNone() first, while the extract methods test the bounds directly.
     */
    private TrimRange trim;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * 构造函数
     * @param path 视频源路径
     * @param out 输出文件路径
     * @param trim 截取范围
     */
    public VideoEditor(String path, File out, TrimRange trim) throws IOException {
        // Opens the source now, but no track is selected until an export method scans the formats.
        this.trim = trim;
        mediaExtractor = new MediaExtractor();
        mediaExtractor.setDataSource(path);
        // Opens the output for MPEG-4 writing now. The scan at the start of each export adds the
        // tracks later.
        mediaMuxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }


    //按类型重排帧后导出：1顺序，2倒放，3先倒放再顺序，4先顺序再倒放
    public void exportClip(int reverseType, List<MediaCodec.BufferInfo> videoInfos, List<MediaCodec.BufferInfo> audioInfos, String filePrefix, ProgressListener progressListener) throws IOException {
        // Scans the tracks at speed 1, which leaves the frame rate unchanged, and adds the muxer
        // tracks. This must run before mediaMuxer.start(), because a started muxer accepts no new
        // tracks.
        initTracks();
        //类型3、4会把所有帧写两遍
        if(reverseType == 3 || reverseType == 4){
            // Types 3 and 4 write every frame twice. extractVideoFrames and extractAudioFrames
            // divide this doubled value by 2 again, so their progress covers one pass over the
            // source.
            videoDuration = videoDuration * 2;
        }
        //根据一些输入待处理视频的参数生成一个用来存放数据的ByteBuffer
        ByteBuffer inputBuffer = ByteBuffer.allocate(maxVideoInputSize);
        // initTracks has added all tracks, so the muxer can start. Each writeSampleData call below
        // needs a started muxer.
        mediaMuxer.start();//开始合成视频文件
        mediaExtractor.selectTrack(videoTrackIndex);

        // The next reads only measure the frame interval. A first sample whose flags equal
        // SAMPLE_FLAG_SYNC exactly is skipped, so the gap is taken from samples two and three
        // instead of one and two. A sample that has other flags set beside SYNC is not skipped.
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        if (mediaExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            mediaExtractor.advance();//转到指定通道指定位置（下一帧）
        }
        //这里写死了处理第一个和第二个帧数据
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        long presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
        mediaExtractor.advance();//转到指定通道指定位置（下一帧）
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        // The gap between two consecutive sample times becomes the fixed spacing for every
        // rewritten timestamp. For example, samples at 33333 and 66666 µs give 33333, so output
        // frames land at 0, 33333, 66666 and so on. abs keeps the gap positive when samples come
        // out of display order.
        long sampleTime = Math.abs(mediaExtractor.getSampleTime() - presentationTimeUs);//帧间隔时间

        //写入所有视频帧
        String videoCacheFile = FileStorage.getCacheDir(MagicVideoMakerApp.getInstance()) + File.separator + filePrefix + "_frame.temp";
        // Arguments are evaluated first. When the list is empty, extractVideoFrames seeks back to
        // the trim start, which undoes the probe reads, and fills the cache file and the list.
        // Only then does writeVideoFrames read the frames back in the order reverseType sets.
        writeVideoFrames(videoCacheFile, reverseType, videoMuxerTrack, sampleTime, mediaMuxer, extractVideoFrames(reverseType, videoInfos, videoCacheFile, mediaExtractor, videoTrackIndex, sampleTime, progressListener), progressListener);

        //抽取音轨
        if (audioMuxerTrack != -1) {
            // Audio samples are read through mediaExtractor, the same extractor that served the
            // video.
            mediaExtractor.selectTrack(audioTrackIndex);

            mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
            // Here the first sample is skipped when its time is 0, not by its flags. For example,
            // AAC frames of 1024 samples at 44100 Hz lie about 23219 µs apart, and that gap
            // becomes audioSampleTime.
            if (mediaExtractor.getSampleTime() == 0) {
                mediaExtractor.advance();//转到指定通道指定位置（下一帧）
            }
            mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
            long audioPresentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
            mediaExtractor.advance();//转到指定通道指定位置（下一帧）

            mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
            long audioSampleTime = Math.abs(mediaExtractor.getSampleTime() - audioPresentationTimeUs);//帧间隔时间
            String audioCacheFile = FileStorage.getCacheDir(MagicVideoMakerApp.getInstance()) + File.separator + filePrefix + "_audio_frame.temp";
            // As with video, extraction fills the audio cache file and list first, then
            // writeAudioFrames copies the frames in the chosen order. Progress runs 0–40 while
            // video frames are extracted, 30–60 while they are written, then 60–80 and 80–100 for
            // audio.
            writeAudioFrames(audioCacheFile, reverseType, audioSampleTime, extractAudioFrames(reverseType, audioInfos, audioCacheFile, audioSampleTime, progressListener), progressListener);
        }
        // Reaches 100 even when no audio was written, because the audio bands are skipped in that
        // case.
        progressListener.onProgress(100);
        // stop() finishes the MP4 file. The muxer and extractor are then released and the
        // extractor field cleared, so this instance cannot export again.
        mediaMuxer.stop();
        mediaMuxer.release();
        mediaExtractor.release();
        mediaExtractor = null;
    }

    /**
     * 导出某个速度的视频
     * @param selectSpeed 播放速度
     * @param progressListener 进度回调接口
     */
    public void exportAtSpeed(double selectSpeed, ProgressListener progressListener) throws IOException {
        // Adds the muxer tracks with the frame rate scaled by selectSpeed. Video samples are then
        // copied without re-encoding, and only their spacing changes. Audio is re-encoded through
        // Sonic afterwards.
        initTracksAtSpeed(selectSpeed);

        //根据一些输入待处理视频的参数生成一个用来存放数据的ByteBuffer
        ByteBuffer inputBuffer = ByteBuffer.allocate(maxVideoInputSize);
        mediaMuxer.start();//开始合成视频文件
        mediaExtractor.selectTrack(videoTrackIndex);

        //定义一些中间变量
        int lastProgress = 0;
        // The video copy reports progress from 0 up to 20. transcodeAudioAtSpeed carries it from
        // 20 to 100.
        int topProgress = 20;
        int progress = lastProgress;
        // Length in µs of the processed span, used to scale progress. With trim values in ms:
        // start 2000 and end 7000 give 5000000, end 7000 alone gives 7000000, and start 2000 alone
        // gives videoDuration minus 2000000.
        long processDuration = videoDuration;
        if(!trim.isNone()){
            if(trim.getEnd() > 0){
                if(trim.getStart() > 0){
                    processDuration = trim.getEnd() * 1000 - trim.getStart() * 1000;
                }else{
                    processDuration = trim.getEnd() * 1000;
                }
            }else if(trim.getStart() > 0){
                processDuration -= trim.getStart() * 1000;
            }
        }
        // Same probe as in exportClip: skip a first sample whose flags equal SYNC, then measure
        // the gap between the next two samples.
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        if (mediaExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            mediaExtractor.advance();//转到指定通道指定位置（下一帧）
        }
        //这里写死了处理第一个和第二个帧数据
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        long presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
        mediaExtractor.advance();//转到指定通道指定位置（下一帧）
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        long nextPresentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
        long sampleTime = Math.abs(nextPresentationTimeUs - presentationTimeUs);
        // Dividing the interval by the speed squeezes or stretches the output timeline. For
        // example, 33333 µs at speed 2.0 gives 16666 and at 0.5 gives 66666. The int cast drops
        // the fraction.
        sampleTime = (int) (sampleTime / selectSpeed);

        long newpresentationTime = 0;

        // Seeking to the sync frame at or before the trim start, or to 0, undoes the probe reads
        // and starts the copy on a key frame. The output can therefore begin slightly before the
        // trim start.
        if(!trim.isNone()){
            if(trim.getStart() > 0){
                mediaExtractor.seekTo(trim.getStart()*1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }else{
                mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }else{
            mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // The first written sample gets time 0, and each later one gets the previous time plus
        // sampleTime. Source times are used only for trimming and progress.
        MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
        sampleInfo.presentationTimeUs = 0;
        while (true) {
            // end is the sample size in bytes, or negative once the track has no more samples.
            int end = mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
            if (end < 0) {
                mediaExtractor.unselectTrack(videoTrackIndex);
                break;
            }
            int trackIndex = mediaExtractor.getSampleTrackIndex();
            presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
            int sampleFlag = mediaExtractor.getSampleFlags();
            // The trim end is checked before advance(), so the first sample at or past it ends the
            // loop without being written.
            if(!trim.isNone() && trim.getEnd() * 1000 > 0 && presentationTimeUs >= trim.getEnd() * 1000){
                mediaExtractor.unselectTrack(videoTrackIndex);
                break;
            }
            mediaExtractor.advance();//转到指定通道指定位置（下一帧）
            sampleInfo.offset = 0;
            sampleInfo.size = end;
            sampleInfo.flags = sampleFlag;
            LogUtil.d("VideoEditor","videoInfo trackIndex:" + trackIndex + ";presentationTimeUs:" + sampleInfo.presentationTimeUs + ";sampleFlag:" + sampleInfo.flags + ";sampleSize:" + sampleInfo.size);
            //写入视频信息
            mediaMuxer.writeSampleData(videoMuxerTrack, inputBuffer, sampleInfo);

            // Example: with trim start 0, processDuration 10000000 and a sample at 5000000, the
            // result is 20 * 5000000 / 10000000 = 10. The listener hears only changed values.
            int currentProgress = (int) (topProgress * (presentationTimeUs - trim.getStart() * 1000) / processDuration);
            if (currentProgress != lastProgress) {
                progress = currentProgress;
                if (progressListener != null)
                    progressListener.onProgress(progress);
                lastProgress = progress;
            }
            // A fresh BufferInfo is built for each sample. With a 16666 µs spacing, the timestamps
            // run 0, 16666, 33332 and so on.
            newpresentationTime = sampleInfo.presentationTimeUs;
            sampleInfo = new MediaCodec.BufferInfo();
            sampleInfo.presentationTimeUs = newpresentationTime + sampleTime;
        }

        // Audio follows the video pass on the same extractor, whose video track was unselected
        // when the loop ended.
        if (withAudio) {
            transcodeAudioAtSpeed(mediaExtractor, selectSpeed, progressListener);
        }

        // Stopping writes the file. The extractor is released and cleared, so the instance cannot
        // export again.
        mediaMuxer.stop();
        mediaMuxer.release();
        mediaExtractor.release();
        mediaExtractor = null;
    }


    /**
     * 导出处理
     * @param soundLoc 需要添加的音乐文件路径
     * @param progressListener 进度回调接口
     */
    public void exportFile(String soundLoc, ProgressListener progressListener) throws IOException {
        // For a non-null soundLoc, this sets audioFormat, audioTrackIndex and a separate
        // audioExtractor on the music file. The scan below then keeps the video's own audio out of
        // the decode.
        openAudioSource(soundLoc);
        //遍历所有音轨和视频轨道
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            try {
                MediaFormat format = mediaExtractor.getTrackFormat(i);//获取到对应的format信息
                String mime = format.getString(MediaFormat.KEY_MIME);//获取对应的mime类型
                //取得视频信息
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    this.mime = mime;
                    mediaFormat = format;
                    int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);//视频的宽
                    int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);//视频的高
                    maxVideoInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);//最大缓冲区长度
                    videoDuration = format.getLong(MediaFormat.KEY_DURATION);
                    // The format given to addTrack gets rotation 0, and a missing frame rate
                    // defaults to 30. The sample data itself is untouched.
                    format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    final int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                    videoMuxerTrack = mediaMuxer.addTrack(format);//向MediaMuxer中添加一条通道，此方法必须在start()方法之前调用
                }
                //取得音频信息
                else if (mime.startsWith("audio/")) {
                    // The video's audio mime and AAC profile are kept even when music is used, so
                    // the music is re-encoded with this mime.
                    audioMime = mime;
                    aacProfile = format.containsKey(MediaFormat.KEY_AAC_PROFILE) ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                    audioDuration = format.getLong(MediaFormat.KEY_DURATION);
                    // Without a music file, the video's first audio track becomes the decode
                    // source, and audioExtractor points at mediaExtractor itself.
                    if(audioFormat == null)//没有选择文件的时候才从视频中取音频
                    {
                        //取得某个轨道的format信息后，使用extractor读取这个轨道，writer向合成文件中写入这个轨道
                        audioTrackIndex = i;
                        audioFormat = format;
                        audioExtractor = mediaExtractor;
                        int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);//音频采样率
                        int audioChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
                    }
                    else{
                        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);//音频采样率
                        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
                        //创建一个音频的媒体格式，高质量的
                        MediaFormat newFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
                        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
                        newFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                    }
                }
            } catch (Exception e) {
                // A format that lacks a required key throws. The track is logged and skipped, and
                // the scan continues with the next one.
                LogUtil.e("VideoEditor", " read error " + e.getMessage());
            }
        }
        int lastProgress = 0;
        // Video copying scales progress over the full 0–100 range, or over 80–100 after the music
        // pass.
        int topProgress = 100;
        int progress = lastProgress;
        long processDuration = videoDuration;

        if(!trim.isNone()){
            if(trim.getEnd() > 0){
                if(trim.getStart() > 0){
                    processDuration = trim.getEnd() * 1000 - trim.getStart() * 1000;
                }else{
                    processDuration = trim.getEnd() * 1000;
                }
            }else if(trim.getStart() > 0){
                processDuration -= trim.getStart() * 1000;
            }
        }
        // With music, transcodeAudio runs before any video is written. It starts the muxer itself
        // when the encoder output format arrives, or at once if no encoder is found. Without
        // music, the muxer starts holding only the video track, so the output has no audio.
        if (soundLoc != null) {
            //转码有背景音乐的音频
            transcodeAudio(audioExtractor, progressListener);
            // After the audio pass, progress is set to 80, and the video copy adds up to 20 on top
            // of it.
            progress = 80;
            lastProgress = progress;
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
        }else{
            mediaMuxer.start();//开始合成视频文件
        }
        //根据一些输入待处理视频的参数生成一个用来存放数据的ByteBuffer
        ByteBuffer inputBuffer = ByteBuffer.allocate(maxVideoInputSize);

        // Same frame-interval probe as in the other exports, but this interval is not scaled by
        // any speed.
        mediaExtractor.selectTrack(videoTrackIndex);
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        if (mediaExtractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC) {
            mediaExtractor.advance();//转到指定通道指定位置（下一帧）
        }
        //这里写死了处理第一个和第二个帧数据
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        long presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
        mediaExtractor.advance();//转到指定通道指定位置（下一帧）
        mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
        long nextPresentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
        long sampleTime = (int) Math.abs(nextPresentationTimeUs - presentationTimeUs);

        long newpresentationTime = 0;
        // Seeking to the sync frame at or before the trim start, or to 0, undoes the probe reads
        // and starts the copy on a key frame.
        if(!trim.isNone()){
            if(trim.getStart() > 0){
                mediaExtractor.seekTo(trim.getStart()*1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }else{
                mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }else{
            mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
        sampleInfo.presentationTimeUs = 0;
        while (true) {
            // This loop matches the one in exportAtSpeed: the trim end stops it, samples go in
            // unchanged, and timestamps are rebuilt from 0 in steps of sampleTime.
            int end = mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
            if (end < 0) {
                mediaExtractor.unselectTrack(videoTrackIndex);
                break;
            }
            presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
            int sampleFlag = mediaExtractor.getSampleFlags();
            if(!trim.isNone() && trim.getEnd() * 1000 > 0 && presentationTimeUs >= trim.getEnd() * 1000){
                mediaExtractor.unselectTrack(videoTrackIndex);
                break;
            }
            mediaExtractor.advance();//转到指定通道指定位置（下一帧）
            sampleInfo.offset = 0;
            sampleInfo.size = end;
            sampleInfo.flags = sampleFlag;
            //写入视频信息
            mediaMuxer.writeSampleData(this.videoMuxerTrack, inputBuffer, sampleInfo);

            // At this point newpresentationTime holds the source time, which only the progress
            // formula below uses. It is replaced by the output time before the next BufferInfo is
            // built.
            newpresentationTime = presentationTimeUs;


            // Scales the remaining range by source time from the trim start. Example: with progress
            // 80, a frame at 5 s of 10 s gives 20 * 5000000 / 10000000 = 10, so 90 is reported.
            int currentProgress = (int) ((topProgress - progress) * (newpresentationTime - trim.getStart() * 1000) / processDuration);
            //计算进度
            if (currentProgress + progress >= lastProgress) {
                lastProgress = progress + currentProgress;
                if (progressListener != null) {
                    progressListener.onProgress(lastProgress);//更新进度条
                }
            }
            newpresentationTime = sampleInfo.presentationTimeUs;
            sampleInfo = new MediaCodec.BufferInfo();
            sampleInfo.presentationTimeUs = newpresentationTime + sampleTime;
        }

        // Stopping finishes the file. audioExtractor is released separately only when it was
        // opened on the music file. Otherwise it is the same object as mediaExtractor, which is
        // already released.
        mediaMuxer.stop();
        mediaMuxer.release();
        mediaExtractor.release();
        if (soundLoc != null) {
            audioExtractor.release();
        }
    }

    /**
     * 转换背景音乐
     * @param mediaExtractor 音频抽离器
     * @param progressListener 进度回调接口
     */
    private void transcodeAudio(MediaExtractor mediaExtractor, ProgressListener progressListener) throws IOException {
        // Decodes the chosen audio track to PCM and re-encodes it in chunks the size of an encoder
        // input buffer, until the source time reaches processDuration. When the video has no audio
        // track, the mime falls back to AAC and the duration to the video's.
        if (audioMime == null) {//没有音频轨道
            audioMime = "audio/mp4a-latm";
            audioDuration = videoDuration;
        }
        //查找音频编码器
        MediaCodecInfo audioCodecInfo = findEncoder(audioMime);
        // The muxer must still start here, because exportFile writes video right after this
        // returns and does not start the muxer on this path.
        if (audioCodecInfo == null) {
            LogUtil.e("VideoEditor", "Unable to find an appropriate codec for ");
            mediaMuxer.start();
            return;
        }
        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);//采样率
        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
        // The music duration, together with the video duration, caps the processed span below.
        long bgmDuration = audioFormat.getLong(MediaFormat.KEY_DURATION);
        //创建一个音频的媒体格式，高质量的
        MediaFormat newFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
        newFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);


        MediaCodec encoder = createEncoder(audioCodecInfo, newFormat);//创建音频编码器
        MediaCodec decoder = createDecoder(audioFormat);//创建音频解码器
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
        ByteBuffer currentBuffer = null;

        //计算帧时间
        long frameTime = (encoderInputBuffers[0].limit() * 1000000L) / (audioSampleRate * audioChannelCount * 2);//每帧时间=缓冲区长度*1000000/(采样率*声道数*2)  (2是ENCODING_PCM_16BIT,单位是微秒)
        long presentationTime = 0;//帧显示时间
        // No seek is made here, so the audio is read from the start of its track whatever the trim
        // start is.
        mediaExtractor.selectTrack(audioTrackIndex);
        int lastProgress = 0;
        int topProgress = 80;
        int progress = lastProgress;
        boolean isExtractorDone = false;//抽取完成
        boolean isDecoderDone = false;//解码完成
        boolean isEncoderDone = false;//编码完成
        int outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
        // Example: a 10 s video and a 60 s music file give 10000000 µs, so music samples from 10 s
        // on end the decode. When a trim is set, its length replaces this value.
        long processDuration = videoDuration > bgmDuration ? bgmDuration : videoDuration;
        if(!trim.isNone()){
            if(trim.getEnd() > 0){
                if(trim.getStart() > 0){
                    processDuration = trim.getEnd() * 1000 - trim.getStart() * 1000;
                }else{
                    processDuration = trim.getEnd() * 1000;
                }
            }else if(trim.getStart() > 0){
                processDuration -= trim.getStart() * 1000;
            }
        }
        // Each pass moves at most one buffer through each stage: feed the decoder, take one
        // decoder output, move PCM into the encoder, drain one encoder output. The loop ends only
        // when the encoder emits end of stream.
        while (!isEncoderDone) {
            if (!isExtractorDone) {
                //查询可用的输入buffer
                int inputIndex = decoder.dequeueInputBuffer(10000);
                // The 10000 µs waits keep any one stage from blocking the others. A timeout only
                // logs and lets the pass continue.
                if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    LogUtil.d("VideoEditor", "no audio decoder input buffer");
                } else {
                    ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    long sampleTime = mediaExtractor.getSampleTime();
                    LogUtil.d("presentationTime:" + sampleTime + " prcessDuration:" + processDuration);
                    // Reaching the time limit queues an empty end-of-stream buffer in place of the
                    // sample.
                    if (sampleTime >= processDuration) {//当前时间大于输出文件时长时停止
                        isExtractorDone = true;
                        //设置了end of stream的flag
                        decoder.queueInputBuffer(inputIndex, 0, 0, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        if (sampleSize >= 0) {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, mediaExtractor.getSampleFlags());
                        }
                        //读取下一帧；没有样本可读时，结束标志用一个新的输入缓冲区
                        isExtractorDone = !mediaExtractor.advance() && sampleSize < 0;
                        // Both conditions are needed. advance() also returns false right after the
                        // last sample, but that sample was just queued, so end of stream waits for
                        // the next pass, when the read returns -1 and this index is still free.
                        if (isExtractorDone) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
            }
            // A new decoder output is taken only when none is pending. outputIndex holds the
            // pending buffer, or INFO_TRY_AGAIN_LATER when there is none, until all of its bytes
            // have been handed to the encoder.
            if (!isDecoderDone && outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // decoderInfo is refilled here. It stays non-null until the pending output's bytes
                // have been appended.
                int decoderOutputIndex = decoder.dequeueOutputBuffer(decoderInfo, 10000);
                if (decoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    LogUtil.d("VideoEditor", "no audio decoder output buffer");
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderOutputBuffers = decoder.getOutputBuffers();
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new format is not read. frameTime keeps using the rate and channel count
                    // of audioFormat.
                    decoder.getOutputFormat();
                }
                else {
                    // Codec config outputs carry no PCM, so they are released without being passed
                    // on.
                    if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        decoder.releaseOutputBuffer(decoderOutputIndex, false);
                    }
                    else {
                        outputIndex = decoderOutputIndex;
                    }
                }
            }
            //当处理好解码数据后，开始编码
            encode:
            if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // decoderInfo is set to null once its bytes are appended. An output that waits
                // several passes for encoder buffers is therefore appended only once.
                if (decoderInfo != null) {
                    int data = decoderInfo.size;
                    if (data >= 0) {
                        ByteBuffer decodeOutBuffer = decoderOutputBuffers[outputIndex].duplicate();
                        decodeOutBuffer.position(decoderInfo.offset);
                        decodeOutBuffer.limit(decoderInfo.offset + data);
                        // currentBuffer collects PCM not yet sent. Bytes left over from the last
                        // output stay at its front, and new bytes are joined behind them.
                        if (currentBuffer == null) {
                            currentBuffer = ByteBuffer.allocate(decodeOutBuffer.limit());
                            currentBuffer.put(decodeOutBuffer);
                            currentBuffer.flip();
                        } else {
                            ByteBuffer buffer = ByteBuffer.allocate(currentBuffer.remaining() + decodeOutBuffer.limit());
                            buffer.put(currentBuffer);
                            buffer.put(decodeOutBuffer);
                            buffer.flip();
                            currentBuffer = buffer;
                        }
                        isDecoderDone = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;//解码是否结束
                        decoderInfo = null;
                    } else {
                        currentBuffer = null;
                    }
                }
                // With less than one encoder buffer of PCM left: once decoding is done, the rest
                // is sent with end of stream; otherwise the decoder output is released and the
                // remainder stays in currentBuffer to join the next output.
                if (currentBuffer != null && currentBuffer.remaining() < encoderInputBuffers[0].limit()) {
                    if (isDecoderDone) {
                        // If no encoder buffer is free, break encode leaves this block with
                        // outputIndex still pending, so the final chunk is retried on the next
                        // pass.
                        int encoderInputIndex = encoder.dequeueInputBuffer(10000);
                        if (encoderInputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                            break encode;
                        ByteBuffer encoderInput = encoderInputBuffers[encoderInputIndex];
                        int remaining = currentBuffer.remaining();
                        byte[] b = new byte[remaining];
                        currentBuffer.get(b);
                        encoderInput.position(0);
                        encoderInput.put(b);
                        encoder.queueInputBuffer(encoderInputIndex, 0, remaining, presentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        presentationTime += frameTime;
                    }
                    decoder.releaseOutputBuffer(outputIndex, false);
                    decoderInfo = new MediaCodec.BufferInfo();
                    outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                }
                else {
                    // Here currentBuffer holds at least one full encoder buffer. One chunk of
                    // exactly that size is sent per pass, and the decoder output stays pending
                    // until the bytes run short.
                    int encoderInputIndex = encoder.dequeueInputBuffer(10000);
                    if (encoderInputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer encoderInputBuffer = encoderInputBuffers[encoderInputIndex];
                        if (currentBuffer != null && currentBuffer.remaining() >= encoderInputBuffer.limit()) {
                            int limit = encoderInputBuffer.limit();
                            byte[] b = new byte[limit];
                            currentBuffer.get(b);
                            encoderInputBuffer.position(0);
                            encoderInputBuffer.put(b);
                            encoder.queueInputBuffer(encoderInputIndex, 0, limit, presentationTime, 0);
                            // Example: a chunk stamped 5000000 with processDuration 10000000 gives
                            // 80 * 5000000 / 10000000 = 40.
                            int currentProgress = (int) (topProgress * presentationTime / processDuration);
                            if (currentProgress >= lastProgress) {
                                progress = currentProgress;
                                lastProgress = progress;
                                if (progressListener != null) {
                                    progressListener.onProgress(progress);
                                }
                            }
                            presentationTime += frameTime;
                        }
                        else if (currentBuffer != null && currentBuffer.remaining() < encoderInputBuffer.limit()) {
                            if (isDecoderDone) {
                                int remaining = currentBuffer.remaining();
                                byte[] b = new byte[remaining];
                                currentBuffer.get(b);
                                encoderInputBuffer.position(0);
                                encoderInputBuffer.put(b);
                                encoder.queueInputBuffer(encoderInputIndex, 0, remaining, presentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                presentationTime += frameTime;
                            }
                            decoder.releaseOutputBuffer(outputIndex, false);
                            decoderInfo = new MediaCodec.BufferInfo();
                            outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                        }
                        else if (currentBuffer == null) {
                            decoder.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                }
            }
            // Draining runs on every pass, so encoded frames leave the encoder while input is
            // still arriving.
            if (!isEncoderDone) {
                int encoderOutputIndex = encoder.dequeueOutputBuffer(encoderInfo, 10000);//获取可用的编码输出流
                if (encoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    LogUtil.d("VideoEditor", "no audio encoder output buffer");
                } else if (encoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();//更新输出流缓存
                } else if (encoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat mediaFormat = encoder.getOutputFormat();
                    // The audio track is added from the encoder's actual output format and the
                    // muxer starts at once. When music is used, this is where exportFile's muxer
                    // starts, before any video sample is written.
                    audioMuxerTrack = mediaMuxer.addTrack(mediaFormat);//向合成文件中写入通道
                    mediaMuxer.start();
                } else {
                    ByteBuffer outputBuffer = encoderOutputBuffers[encoderOutputIndex];
                    // Codec config data is not written as a sample. continue goes straight to the
                    // next pass, since this is the last step.
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(encoderOutputIndex, false);
                        continue;
                    }
                    if (encoderInfo.size != 0) {
                        mediaMuxer.writeSampleData(audioMuxerTrack, outputBuffer, encoderInfo);
                    }
                    isEncoderDone = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;//编码是否结束
                    encoder.releaseOutputBuffer(encoderOutputIndex, false);
                }
            }
        }
        // Both codecs are stopped and released. The extractor passed in is left for the caller to
        // release.
        encoder.stop();
        encoder.release();
        decoder.stop();
        decoder.release();
    }

    /**
     * 用Sonic对音频变速后重新编码
     * @param mediaExtractor 音频抽离器
     * @param locSpeed 播放速度
     * @param progressListener 进度回调接口
     */
    private void transcodeAudioAtSpeed(MediaExtractor mediaExtractor, double locSpeed, ProgressListener progressListener) throws IOException {

        // Decodes the video's audio from the trim start, passes the PCM through Sonic at locSpeed
        // and re-encodes it, stamping chunks from encodeCurrentTime. initTracksAtSpeed added the
        // muxer track, so without that track there is nothing to write.
        if (audioMuxerTrack == -1) {//没有音频轨道
            return;
        }
        MediaCodecInfo audioCodecInfo = findEncoder(audioMime);
        if (audioCodecInfo == null) {
            LogUtil.e("VideoEditor", "Unable to find an appropriate codec for ");
            return;
        }
        int lastProgress = 0;
        int topProgress = 20;
        // Progress jumps to 20, where the video copy ended, and the audio fills the rest up to
        // 100. progressListener must be non-null here, because it is called directly.
        lastProgress = topProgress;
        progressListener.onProgress(topProgress);

        long processDuration = videoDuration;
        if(!trim.isNone()){
            if(trim.getEnd() > 0){
                if(trim.getStart() > 0){
                    processDuration = trim.getEnd() * 1000 - trim.getStart() * 1000;
                }else{
                    processDuration = trim.getEnd() * 1000;
                }
            }else if(trim.getStart() > 0){
                processDuration -= trim.getStart() * 1000;
            }
        }
        // The audio span shrinks or grows with the speed. For example, 10000000 µs at speed 2.0
        // gives 5000000, which the encoder timestamps approach as the audio finishes.
        processDuration = (long) (processDuration / locSpeed);
        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);//采样率
        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
        MediaFormat newFormat = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);//创建一个音频的媒体格式
        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
        newFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);

        // Sonic works at the source rate and channel count. inBuffer starts at 4096 bytes and
        // grows when Sonic has more ready.
        Sonic sonic = new Sonic(audioSampleRate, audioChannelCount);
        byte[] inBuffer = new byte[1024 * 4];
        sonic.setSpeed((float) locSpeed);

        MediaCodec encoder = createEncoder(audioCodecInfo, newFormat);//创建音频编码器
        MediaCodec decoder = createDecoder(audioFormat);//创建音频解码器
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
        ByteBuffer currentBuffer = null;
        long encodeCurrentTime = 0;

        // Same per-chunk duration as in transcodeAudio. Sonic has already changed the number of
        // bytes, so the encoder timestamps follow the stretched audio without further scaling.
        long frameTime = (encoderInputBuffers[0].limit() * 1000000L) / (audioSampleRate * audioChannelCount * 2);//每帧时间=缓冲区长度*1000000/(采样率*声道数*2)  (2是ENCODING_PCM_16BIT,单位是微秒)
        mediaExtractor.selectTrack(audioTrackIndex);
        int inputIndex;
        int outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
        boolean isExtractorDone = false;
        boolean isDecoderDone = false;
        boolean isEncoderDone = false;

        // The only caller passes this.mediaExtractor, so both seek branches act on the same
        // extractor. Seeking to the previous sync point can start the audio slightly before the
        // trim start.
        if(!trim.isNone()){
            mediaExtractor.seekTo(trim.getStart()*1000 , MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }else{
            this.mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        while (!isEncoderDone) {
            if (!isExtractorDone) {
                inputIndex = decoder.dequeueInputBuffer(10000);
                if (inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    LogUtil.d("VideoEditor", "no audio decoder input buffer");
                } else {
                    ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    long sampleTime = mediaExtractor.getSampleTime();
                    // The trim end is compared in source time. Times handed to the decoder are
                    // divided by the speed, so 4000000 at 2.0 becomes 2000000, but the encoder
                    // timestamps come from encodeCurrentTime, not from these.
                    if(!trim.isNone() && trim.getEnd() * 1000 > 0 && sampleTime >= trim.getEnd() * 1000){
                        LogUtil.d("VideoEditor", "xiaoming 超过时长" + " presentationTime:" + sampleTime + ",audioDuration:" + audioDuration);
                        isExtractorDone = true;
                        decoder.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                (long) (sampleTime / locSpeed),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }else {
                        sampleTime = (long) (sampleTime / locSpeed);
                        if (sampleSize >= 0) {
                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    sampleSize,
                                    sampleTime,
                                    mediaExtractor.getSampleFlags());
                        }
                        // As in transcodeAudio, end of stream waits for the pass after the last
                        // sample, when the read returns -1 and nothing has been queued on this
                        // index.
                        isExtractorDone = !mediaExtractor.advance() && sampleSize < 0;
                        if (isExtractorDone) {
                            decoder.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
            }
            if (!isDecoderDone && outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                int decoderOutputIndex = decoder.dequeueOutputBuffer(decoderInfo, 10000);
                if (decoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    LogUtil.d("VideoEditor", "no audio decoder output buffer");
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderOutputBuffers = decoder.getOutputBuffers();
                } else if (decoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                } else {
                    if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        LogUtil.d("VideoEditor", "audio decoder: codec config buffer");
                        decoder.releaseOutputBuffer(decoderOutputIndex, false);
                    } else {
                        outputIndex = decoderOutputIndex;
                    }
                }
            }
            encode:
            if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (decoderInfo != null) {
                    int data = decoderInfo.size;
                    if (data >= 0) {
                        ByteBuffer decodeOutBuffer = decoderOutputBuffers[outputIndex].duplicate();
                        decodeOutBuffer.position(decoderInfo.offset);
                        decodeOutBuffer.limit(decoderInfo.offset + data);
                        // The PCM is copied into a byte array because Sonic takes byte input.
                        ByteBuffer decodedBuffer = ByteBuffer.allocate(decodeOutBuffer.limit());
                        decodedBuffer.put(decodeOutBuffer);
                        decodedBuffer.flip();
                        int remaining = decodedBuffer.remaining();
                        byte[] b = new byte[remaining];
                        decodedBuffer.get(b);

                        //解码出的数据交给sonic变速
                        if (data > 0) {
                            // Zero-length outputs, such as the decoder's end-of-stream buffer, add
                            // nothing to Sonic.
                            sonic.writeBytesToStream(b, remaining);
                        }

                        // The decoder's end of stream marks decoding done. That is the only point
                        // where sonic.flushStream() is called.
                        if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            isDecoderDone = true;
                            sonic.flushStream();
                        }
                        // Clearing decoderInfo marks this output's bytes as used, so later passes
                        // that still hold outputIndex do not feed them to Sonic again.
                        decoderInfo = null;
                    }
                }

                //取出sonic处理好的数据，追加到待编码缓冲区
                int availableSize = sonic.availableBytes();
                if (availableSize > 0) {
                    if (inBuffer.length < availableSize) {
                        // Example: 5000 bytes ready with a 4096-byte array gives a new 10000-byte
                        // array, leaving room for later growth.
                        inBuffer = new byte[availableSize * 2];
                    }
                    sonic.readBytesFromStream(inBuffer, availableSize);
                    if (currentBuffer == null) {
                        currentBuffer = ByteBuffer.allocate(availableSize);
                        currentBuffer.put(inBuffer, 0, availableSize);
                        currentBuffer.flip();
                    } else {
                        ByteBuffer buffer = ByteBuffer.allocate(currentBuffer.remaining() + availableSize);
                        buffer.put(currentBuffer);
                        buffer.put(inBuffer, 0, availableSize);
                        buffer.flip();
                        currentBuffer = buffer;
                    }
                }
                // With less than one encoder buffer pending: once decoding is done, the remainder
                // goes out with end of stream; otherwise the decoder output is released and the
                // remainder waits for more Sonic output.
                if (currentBuffer != null && currentBuffer.remaining() < encoderInputBuffers[0].limit()) {
                    if (isDecoderDone) {
                        int encoderInputIndex = encoder.dequeueInputBuffer(10000);
                        if (encoderInputIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                            break encode;
                        ByteBuffer inputBuffer = encoderInputBuffers[encoderInputIndex];
                        int remaining = currentBuffer.remaining();
                        byte[] b = new byte[remaining];
                        currentBuffer.get(b);
                        inputBuffer.position(0);
                        inputBuffer.put(b);
                        encoder.queueInputBuffer(
                                encoderInputIndex,
                                0,
                                remaining,
                                encodeCurrentTime,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        encodeCurrentTime += frameTime;
                    }
                    decoder.releaseOutputBuffer(outputIndex, false);
                    decoderInfo = new MediaCodec.BufferInfo();
                    // The leftover bytes are copied into a compact buffer so the next append
                    // starts from position 0. An empty remainder sets currentBuffer to null.
                    if (currentBuffer.remaining() > 0) {
                        int remaining = currentBuffer.remaining();
                        byte[] b = new byte[remaining];
                        currentBuffer.get(b);
                        currentBuffer = ByteBuffer.allocate(remaining);
                        currentBuffer.put(b);
                        currentBuffer.flip();
                    } else {
                        currentBuffer = null;
                    }
                    // Resetting to INFO_TRY_AGAIN_LATER lets the decoder be polled again on the
                    // next pass.
                    outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                } else {
                    // Here currentBuffer is null or holds at least one full encoder buffer.
                    int encoderInputIndex = encoder.dequeueInputBuffer(10000);
                    if (encoderInputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer inputBuffer = encoderInputBuffers[encoderInputIndex];
                        if (currentBuffer != null && currentBuffer.remaining() >= inputBuffer.limit()) {
                            // One full chunk is sent. The decoder output stays held, so Sonic's
                            // remaining bytes are drained on later passes before a new output is
                            // taken.
                            int limit = inputBuffer.limit();
                            byte[] b = new byte[limit];
                            currentBuffer.get(b);
                            inputBuffer.position(0);
                            inputBuffer.put(b);
                            encoder.queueInputBuffer(
                                    encoderInputIndex,
                                    0,
                                    limit,
                                    encodeCurrentTime,
                                    0);
                            LogUtil.d("VideoEditor", "audioEncoder encoderInputBufferIndex:" + encoderInputIndex + ";encodeCurrentTime:" + encodeCurrentTime);
                            // Example: 2500000 µs encoded of a 5000000 µs span gives 80 * 2500000
                            // / 5000000 = 40, reported as 60.
                            int currentProgress = (int) (80 * encodeCurrentTime / processDuration);
                            if (currentProgress + topProgress >= lastProgress) {
                                lastProgress = topProgress + currentProgress;
                                if (progressListener != null) {
                                    progressListener.onProgress(lastProgress);
                                }
                            }
                            encodeCurrentTime += frameTime;
                        } else if (currentBuffer != null && currentBuffer.remaining() < inputBuffer.limit()) {
                            // Reached only when this input buffer is larger than the first one
                            // used in the earlier size test. The remainder is handled the same way
                            // as above.
                            if (isDecoderDone) {
                                int remaining = currentBuffer.remaining();
                                byte[] b = new byte[remaining];
                                currentBuffer.get(b);
                                inputBuffer.position(0);
                                inputBuffer.put(b);
                                encoder.queueInputBuffer(
                                        encoderInputIndex,
                                        0,
                                        remaining,
                                        encodeCurrentTime,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                encodeCurrentTime += frameTime;
                            }
                            decoder.releaseOutputBuffer(outputIndex, false);
                            outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                            decoderInfo = new MediaCodec.BufferInfo();
                            if (currentBuffer.remaining() > 0) {
                                int remaining = currentBuffer.remaining();
                                byte[] b = new byte[remaining];
                                currentBuffer.get(b);
                                currentBuffer = ByteBuffer.allocate(remaining);
                                currentBuffer.put(b);
                                currentBuffer.flip();
                            } else {
                                currentBuffer = null;
                            }
                        } else if (currentBuffer == null) {
                            // With nothing pending after decoding ends, an empty end-of-stream
                            // buffer finishes the encoder.
                            if (isDecoderDone) {
                                encoder.queueInputBuffer(encoderInputIndex, 0, 0, encodeCurrentTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                            decoder.releaseOutputBuffer(outputIndex, false);
                            outputIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                            decoderInfo = new MediaCodec.BufferInfo();
                        }
                    }
                }
            }
            if (!isEncoderDone) {
                int encoderOutputIndex = encoder.dequeueOutputBuffer(encoderInfo, 10000);
                if (encoderOutputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    LogUtil.d("VideoEditor", "no audio encoder output buffer");
                } else if (encoderOutputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format is not used, because initTracksAtSpeed added the audio
                    // muxer track from the source format before the muxer started.
                    encoder.getOutputFormat();
                } else {
                    ByteBuffer outputBuffer = encoderOutputBuffers[encoderOutputIndex];
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(encoderOutputIndex, false);
                        continue;
                    }
                    // Zero-size outputs, such as a bare end-of-stream buffer, are not written.
                    if (encoderInfo.size != 0) {
                        mediaMuxer.writeSampleData(audioMuxerTrack, outputBuffer, encoderInfo);
                    }
                    isEncoderDone = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(encoderOutputIndex, false);
                }
            }
        }
        // The extractor stays open for exportAtSpeed to release.
        encoder.stop();
        encoder.release();
        decoder.stop();
        decoder.release();
    }

    /**
     * 将帧写入文件
     * @param filename 输入文件名称
     * @param reverseType 类型：1顺序，2倒放，3先倒放再顺序，4先顺序再倒放
     * @param videoMuxerTrack 视频轨道
     * @param sampleTime 帧间隔时间
     * @param mediaMuxer 合成类
     * @param bufferInfos 信息缓冲区
     * @param progressListener 进度回调接口
     */
    private void writeVideoFrames(String filename, int reverseType, int videoMuxerTrack, long sampleTime, MediaMuxer mediaMuxer, List<MediaCodec.BufferInfo> bufferInfos, ProgressListener progressListener) throws IOException {
        // Reads each frame back from the cache file by offset and writes it to the muxer in the
        // order reverseType sets, with fresh timestamps 0, sampleTime, 2 * sampleTime and so on.
        // Frame sizes come from bufferInfos, and computeFrameOffset walks the offsets.
        int topProgress = 30;
        int progress = topProgress;
        if (progressListener != null) {
            // Writing reports 30 first, then 30 + i * 30 / totalSize, so the last value stays
            // below 60.
            progressListener.onProgress(progress);//更新进度条
        }
        FileInputStream inputStream = new FileInputStream(filename);//输入文件流
        FileChannel inputChannel = inputStream.getChannel();//获取文件流通道
        int presentationTimeUs = 0;

        int size = bufferInfos.size();
        int totalSize = size;
        // Types 3 and 4 visit every frame twice, once in each direction.
        if(reverseType == 3 || reverseType == 4){
            totalSize *= 2;
        }
        long offset = -1;
        boolean reverse = false;

        for (int i = 0; i < totalSize; i++) {
            int targetIndex = i;
            // Example with 3 frames: type 1 reads 0,1,2, type 2 reads 2,1,0, type 3 reads
            // 2,1,0,0,1,2, and type 4 reads 0,1,2,2,1,0.
            if (reverseType == 2) {
                targetIndex = size - 1 - i;
            } else if (reverseType == 1) {
                targetIndex = i;
            } else if (reverseType == 3) {
                if(i < size){
                    targetIndex = size - 1 - i;
                }else{
                    targetIndex = i - size;
                }
            }else if(reverseType == 4){
                if(i < size){
                    targetIndex = i;
                }else{
                    targetIndex = size - 1 - (i - size);
                }
            }
            // The BufferInfo from the list is changed in place. For types 3 and 4 the same object
            // is written twice, and its timestamp is set again before each write.
            MediaCodec.BufferInfo bufferInfo = bufferInfos.get(targetIndex);
            int frameSize = bufferInfo.size;
            ByteBuffer buffer = ByteBuffer.allocate(frameSize);
            // A backward pass starts at the last frame, whose start is the file size minus that
            // frame's size. A forward pass starts at 0. For types 3 and 4, index size is where the
            // second pass begins.
            if (reverseType == 2) {
                if (i == 0) {
                    offset = inputChannel.size() - frameSize;//偏移
                    reverse = true;
                }
            } else if (reverseType == 1) {
                if (i == 0) {
                    offset = 0;
                }
            } else if (reverseType == 3) {
                if(i == 0){
                    offset = inputChannel.size() - frameSize;
                    reverse = true;
                }else if(i == size){
                    offset = 0;
                    reverse = false;
                }
            }else if(reverseType == 4){
                if(i == 0){
                    offset = 0;
                    reverse = false;
                }else if(i == size){
                    offset = inputChannel.size() - frameSize;
                    reverse = true;
                }
            }
            // Going backward, the offset moves back by the current frame's size before reading,
            // except on the first frame of a backward pass. Example: sizes 100, 200, 300 in a
            // 600-byte file give offsets 300, then 100, then 0.
            if(reverse && (i != 0) && (i != size)){
                offset = computeFrameOffset(reverseType, offset, i, frameSize, size);
            }
            inputChannel.position(offset);
            inputChannel.read(buffer);
            buffer.flip();
            bufferInfo.presentationTimeUs = presentationTimeUs;
            mediaMuxer.writeSampleData(videoMuxerTrack, buffer, bufferInfo);
            presentationTimeUs += sampleTime;
            // Going forward, the offset moves past the frame just read. With the same sizes it
            // goes 0, 100, 300.
            if(!reverse){
                offset = computeFrameOffset(reverseType, offset, i, frameSize, size);
            }
            // Example: with 300 frames in total, frame 150 reports 30 + 150 * 30 / 300 = 45.
            int currentProgress = i * 30  / totalSize;
            if (currentProgress + topProgress != progress) {
                progress = topProgress + currentProgress;
                if (progressListener != null) {
                    progressListener.onProgress(progress);//更新进度条
                }
            }
        }
        inputChannel.close();
    }

    /**
     * 抽取视频帧
     * @param reverseType 类型：1顺序，2倒放，3先倒放再顺序，4先顺序再倒放
     * @param bufferInfos 信息缓冲区
     * @param filename 文件名
     * @param mediaExtractor 媒体抽离器
     * @param videoTrackIndex 视频轨道索引
     * @param sampleTime 帧间隔时间
     * @param progressListener 进度回调接口
     * @return 缓冲区信息列表
     */
    public List<MediaCodec.BufferInfo> extractVideoFrames(int reverseType, List<MediaCodec.BufferInfo> bufferInfos, String filename, MediaExtractor mediaExtractor, int videoTrackIndex, long sampleTime, ProgressListener progressListener) throws IOException {
        // Extracts only when the list has no entries. A non-empty list skips extraction, and its
        // sizes are used to read the cache file written earlier. Each sample is appended raw to
        // the file, and its size and flags are kept in the list, so the file can be walked in
        // either direction.
        if (bufferInfos == null || bufferInfos.size() <= 0) {
            int lastProgress = 0;
            int progress = lastProgress;
            long processDuration = videoDuration;
            // Divides the duration that exportClip doubled back down to one pass.
            if(reverseType == 3 || reverseType == 4){
                processDuration = videoDuration / 2;
            }
            // Unlike the export methods, this code checks the bounds without isNone(), so any
            // bound above 0 shortens processDuration.
            if(trim.getEnd() > 0){
                if(trim.getStart() > 0){
                    processDuration = trim.getEnd() * 1000 - trim.getStart() * 1000;
                }else{
                    processDuration = trim.getEnd() * 1000;
                }
            }else if(trim.getStart() > 0){
                processDuration -= trim.getStart() * 1000;
            }
            // Seeking also undoes the probe reads made in exportClip. Samples that lie between the
            // previous sync frame and the trim start are kept.
            if(trim.getStart() > 0){
                mediaExtractor.seekTo(trim.getStart()*1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }else{
                mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }


            // Any existing cache file with this name is overwritten.
            FileOutputStream outputStream = new FileOutputStream(filename);//输出文件流
            FileChannel outputChannel = outputStream.getChannel();//获取文件流通道
            long presentationTimeUs = 0;
            MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
            sampleInfo.presentationTimeUs = presentationTimeUs;
            while (true) {
                ByteBuffer inputBuffer = ByteBuffer.allocate(maxVideoInputSize);
                int end = mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
                if (end < 0) {
                    mediaExtractor.unselectTrack(videoTrackIndex);
                    break;
                }
                presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
                int sampleFlag = mediaExtractor.getSampleFlags();
                // The first sample at or past the trim end stops extraction and is not stored.
                if(trim.getEnd() * 1000 > 0 && presentationTimeUs >= trim.getEnd() * 1000){
                    mediaExtractor.unselectTrack(videoTrackIndex);
                    break;
                }
                mediaExtractor.advance();//转到指定通道指定位置（下一帧）
                sampleInfo.offset = 0;
                sampleInfo.size = end;
                sampleInfo.flags = sampleFlag;
                // position(end) followed by flip sets the limit to the sample size, so exactly the
                // sample bytes go into the file, with no header between samples.
                inputBuffer.position(end);
                inputBuffer.flip();
                outputChannel.write(inputBuffer);//写入文件通道
                // Only the size and flags of the stored BufferInfo matter, because
                // writeVideoFrames replaces its timestamp.
                bufferInfos.add(sampleInfo);
                // Progress runs from 0 to 40 over the processed span. Example: with trim start 0,
                // a 10000000 µs span and a sample at 2500000, the result is 2500000 * 40 /
                // 10000000 = 10.
                int currentProgress = (int) ((presentationTimeUs - trim.getStart() * 1000) * 40 / processDuration);
                if (currentProgress != lastProgress) {
                    progress = currentProgress;
                    if (progressListener != null)
                        progressListener.onProgress(progress);
                    lastProgress = progress;
                }
                sampleInfo = new MediaCodec.BufferInfo();
                sampleInfo.presentationTimeUs += sampleTime;
            }
            outputChannel.close();//关闭文件通道
        }else{
            if (progressListener != null) {
                // Skipping extraction jumps progress to 30, where writing starts.
                progressListener.onProgress(30);//更新进度条
            }
        }
        return bufferInfos;
    }

    /**
     * 写入音频帧
     */
    private void writeAudioFrames(String filename, int reverseType, long sampleTime, List<MediaCodec.BufferInfo> bufferInfoList, ProgressListener progressListener) throws IOException {
        // Walks the audio cache file the same way writeVideoFrames walks the video one, writing to
        // audioMuxerTrack. Progress here is 80 + i * 20 / totalSize, so it runs from 80 to just
        // below 100.
        FileInputStream inputStream = new FileInputStream(filename);//输入文件流
        FileChannel inputChannel = inputStream.getChannel();//获取文件通道
        int progress = 80;
        int presentationTimeUs = 0;

        int size = bufferInfoList.size();
        int totalSize = size;

        // Types 3 and 4 write every audio frame twice, once in each direction.
        if(reverseType == 3 || reverseType == 4){
            totalSize *= 2;
        }

        long offset = -1;
        boolean reverse = false;

        //写音频
        for (int i = 0; i < totalSize; i++) {
            int targetIndex = i;
            // Same index mapping as for video: backward passes read from the last entry down,
            // forward passes from entry 0 up.
            if (reverseType == 2) {
                targetIndex = size - 1 - i;
            } else if (reverseType == 1) {
                targetIndex = i;
            } else if (reverseType == 3) {

                if(i < size){
                    targetIndex = size - 1 - i;
                }else{
                    targetIndex = i - size;
                }
            }else if(reverseType == 4){

                if(i < size){
                    targetIndex = i;
                }else{
                    targetIndex = size - 1 - (i - size);
                }
            }
            MediaCodec.BufferInfo bufferInfo = bufferInfoList.get(targetIndex);
            int frameSize = bufferInfo.size;
            ByteBuffer buffer = ByteBuffer.allocate(frameSize);
            // A backward pass starts at the file size minus the last frame's size, and a forward
            // pass starts at 0. Index size marks the switch for types 3 and 4.
            if (reverseType == 2) {
                if (i == 0) {
                    offset = inputChannel.size() - frameSize;
                    reverse = true;
                }
            } else if (reverseType == 1) {
                if (i == 0) {
                    offset = 0;
                }
            } else if (reverseType == 3) {
                if(i == 0){
                    offset = inputChannel.size() - frameSize;
                    reverse = true;
                }else if(i == size){
                    offset = 0;
                    reverse = false;
                }
            }else if(reverseType == 4){
                if(i == 0){
                    offset = 0;
                    reverse = false;
                }else if(i == size){
                    offset = inputChannel.size() - frameSize;
                    reverse = true;
                }
            }
            // Going backward, the offset steps back by the current frame's size before reading,
            // except on the first frame of a backward pass.
            if(reverse && (i != 0) && (i != size)){
                offset = computeFrameOffset(reverseType, offset,i,frameSize,size);
            }
            inputChannel.position(offset);
            inputChannel.read(buffer);
            buffer.flip();
            bufferInfo.presentationTimeUs = presentationTimeUs;
            mediaMuxer.writeSampleData(audioMuxerTrack, buffer, bufferInfo);
            presentationTimeUs += sampleTime;

            // Going forward, the offset steps past the frame just read.
            if(!reverse){
                offset = computeFrameOffset(reverseType, offset, i, frameSize, size);
            }

            // Example: with 400 frames in total, frame 200 gives 200 * 20 / 400 = 10, reported as
            // 90.
            int currentProgress = i * 20 / totalSize;
            if (currentProgress + 80 != progress) {
                progress = 80 + currentProgress;
                if (progressListener != null)
                    progressListener.onProgress(progress);
            }
        }
        inputChannel.close();//关闭文件通道
    }

    /**
     * 抽取声音
     */
    private List<MediaCodec.BufferInfo> extractAudioFrames(int reverseType, List<MediaCodec.BufferInfo> bufferInfos, String filename,long sampleTime, ProgressListener progressListener) throws IOException {
        // Uses the same scheme as extractVideoFrames, but reads through the mediaExtractor field
        // with buffers of maxAudioInputSize and the audio track index. Progress maps the span onto
        // 60–80.
        if (bufferInfos == null || bufferInfos.size() <= 0) {
            int lastProgress = 60;
            long presentationTimeUs = 0;
            long processDuration = videoDuration;
            // Divides the duration that exportClip doubled back down to one pass.
            if(reverseType == 3 || reverseType == 4){
                processDuration = videoDuration / 2;
            }
            if(trim.getEnd() > 0){
                if(trim.getStart() > 0){
                    processDuration = trim.getEnd() * 1000 - trim.getStart() * 1000;
                }else{
                    processDuration = trim.getEnd() * 1000;
                }
            }else if(trim.getStart() > 0){
                processDuration -= trim.getStart() * 1000;
            }


            // Seeks to the trim start again, so the stored audio begins at the same trim point as
            // the video.
            if(trim.getStart() > 0){
                mediaExtractor.seekTo(trim.getStart()*1000,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }else{
                mediaExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            FileOutputStream outputStream = new FileOutputStream(filename);
            FileChannel outputChannel = outputStream.getChannel();

            MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
            sampleInfo.presentationTimeUs = presentationTimeUs;

            while (true) {
                ByteBuffer inputBuffer = ByteBuffer.allocate(maxAudioInputSize);
                int end = mediaExtractor.readSampleData(inputBuffer, 0);//读取视频文件的下一帧数据
                if (end < 0) {
                    mediaExtractor.unselectTrack(audioTrackIndex);
                    break;
                }
                presentationTimeUs = mediaExtractor.getSampleTime();//当前帧显示时间
                int sampleFlag = mediaExtractor.getSampleFlags();
                // The first sample at or past the trim end stops extraction and is not stored.
                if(trim.getEnd() * 1000 > 0 && presentationTimeUs >= trim.getEnd() * 1000){
                    mediaExtractor.unselectTrack(audioTrackIndex);
                    break;
                }
                mediaExtractor.advance();//转到指定通道指定位置（下一帧）
                sampleInfo.offset = 0;
                sampleInfo.size = end;
                sampleInfo.flags = sampleFlag;
                // Sets the limit to the sample size so only the sample bytes are appended to the
                // file.
                inputBuffer.position(end);
                inputBuffer.flip();
                outputChannel.write(inputBuffer);
                bufferInfos.add(sampleInfo);
                // Example: with a 10000000 µs span and a sample at 5000000, the result is 5000000
                // * 20 / 10000000 = 10, reported as 70.
                int currentProgress = (int) ((presentationTimeUs - trim.getStart() * 1000) * 20 / processDuration);
                if (currentProgress + 60 != lastProgress) {
                    lastProgress = 60 + currentProgress;
                    if (progressListener != null) {
                        progressListener.onProgress(lastProgress);
                    }
                }
                sampleInfo = new MediaCodec.BufferInfo();
                sampleInfo.presentationTimeUs += sampleTime;
            }
            outputChannel.close();//关闭文件通道
        }
        else{
            if (progressListener != null) {
                // Skipping extraction jumps progress to 80, where audio writing starts.
                progressListener.onProgress(80);
            }
        }
        return bufferInfos;
    }

    /**
     * 计算帧偏移
     */
    private long computeFrameOffset(int reverseType, long offset, int i, int frameSize, int size){
        // Moves the offset by one frame: forward adds frameSize and backward subtracts it. Types 3
        // and 4 choose the direction by whether i is in the first pass (i < size) or the second.
        // Any other reverseType gives 0. Example: type 3, size 3, i 4, offset 100 and frameSize
        // 200 give 300.
        long targetOffset = 0;
        if(reverseType == 2){
            targetOffset = offset - frameSize;
        }else if(reverseType == 1){
            targetOffset = offset + frameSize;
        }else if(reverseType == 3){
            if(i >= size){
                targetOffset = offset + frameSize;
            }else{
                targetOffset = offset - frameSize;
            }
        }else if(reverseType == 4){
            if(i >= size){
                targetOffset = offset - frameSize;
            }else{
                targetOffset = offset + frameSize;
            }
        }
        return targetOffset;
    }

    /**
     * 初始化轨道
     */
    private void initTracks(){
        // Speed 1 leaves each track's frame rate key unchanged.
        initTracksAtSpeed(1.0);
    }
    /**
     * 初始化视频轨道跟音频轨道
     */
    private void initTracksAtSpeed(double selectSpeed) {
        // For the video track, records the index, buffer size and duration, then adds a muxer
        // track with rotation 0 and the frame rate scaled by the speed. For audio tracks, records
        // mime, profile and duration, and adds an audio muxer track when withAudio is set. This
        // must run before mediaMuxer.start().
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            try {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i;
                    this.mime = mime;
                    mediaFormat = format;
                    int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);//视频的宽
                    int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);//视频的高
                    maxVideoInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);//最大缓冲区长度
                    videoDuration = format.getLong(MediaFormat.KEY_DURATION);
                    format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    // Example: 30 fps at speed 2.0 becomes 60 and at 0.5 becomes 15. A missing
                    // rate counts as 30.
                    if (selectSpeed != 1){
                        final int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) (frameRate * selectSpeed)); // 幀頻率
                    }
                    videoMuxerTrack = mediaMuxer.addTrack(format);//向MediaMuxer中添加一条通道，此方法必须在start()方法之前调用
                } else if (mime.startsWith("audio/")) {
                    audioMime = mime;  //视频中的音频轨道格式
                    //aac_profile The AAC audio object type. Must be set to one of the “AAC” constants from MediaCodecInfo.CodecProfileLevel.
                    aacProfile = format.containsKey(MediaFormat.KEY_AAC_PROFILE) ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                    audioDuration = format.getLong(MediaFormat.KEY_DURATION);
                    // exportClip and exportAtSpeed never call openAudioSource, so here the first
                    // audio track of the video becomes the decode source.
                    if(audioFormat == null) {//没有选择文件的时候才从视频中取音频
                        //取得某个轨道的format信息后，使用extractor读取这个轨道，writer向合成文件中写入这个轨道
                        audioTrackIndex = i;
                        audioFormat = format;
                        audioExtractor = mediaExtractor;
                        int audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);//音频采样率
                        int audioChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
                        // getInteger throws when the format lacks this key. The catch below then
                        // skips the rest of this track, so no audio muxer track is added for it.
                        maxAudioInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);//最大缓冲区长度
                    }
                    else{
                        int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);//音频采样率
                        int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
                        maxAudioInputSize = audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                        //创建一个音频的媒体格式
                        format = MediaFormat.createAudioFormat(audioMime, audioSampleRate, audioChannelCount);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
                        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
                    }
                    //如果不支持音频，就不加入音频轨道
                    if(withAudio) {
                        // exportClip writes compressed audio samples to this track unchanged, so
                        // the track carries the source format. addTrack must come before start().
                        this.audioMuxerTrack = mediaMuxer.addTrack(format);
                    }
                }
            } catch (Exception e) {
                // A track whose format lacks a key is logged and skipped, and the scan continues.
                LogUtil.e("VideoEditor", " read error " + e.getMessage());
            }
        }
    }

    /**
     * 打开背景音乐文件，取得其中的音频轨道
     * @param soundLoc 音乐文件路径，为null时不处理
     * @throws IOException
     */
    private void openAudioSource(String soundLoc) throws IOException {
        // Opens the music file and records its audio track as the decode source. With several
        // audio tracks the last one is kept, since the loop does not stop at the first match. A
        // null soundLoc leaves every field untouched.
        if(soundLoc != null) {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(soundLoc);
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                    int audioSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);//音频采样率
                    int audioChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);//声道数
                }
            }
        }
    }

    /**
     * Creates a decoder for the format's mime, configures it without a surface and starts it, so
     * its buffers can be requested right away.
     */
    private MediaCodec createDecoder(MediaFormat format) throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(getMimeType(format));
        decoder.configure(format, null, null, 0);
        decoder.start();
        return decoder;
    }

    /**
     * Creates the encoder by the exact codec name from findEncoder, configures it for encoding and
     * starts it.
     */
    private MediaCodec createEncoder(MediaCodecInfo audioCodecInfo, MediaFormat newFormat) throws IOException {
        MediaCodec encoder = MediaCodec.createByCodecName(audioCodecInfo.getName());
        encoder.configure(newFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    /**
     * 获取媒体格式的mime类型
     * @param format 媒体格式
     * @return mime类型
     */
    private static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * 查询编解码器信息,查找声音编码器
     * @param mimeType mime类型
     * @return MediaCodecInfo
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        //获取所有类型编码器数量
        int count = MediaCodecList.getCodecCount();
        //遍历所有编码器
        for (int i = 0; i < count; i++) {
            // Returns the first codec, in list order, that is an encoder and lists mimeType,
            // compared without regard to case. It returns null when none does, and both audio
            // transcode methods then skip their audio pass.
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            //是否为编码器
            if (!info.isEncoder()) {
                continue;
            }
            //支持的类型
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

}
