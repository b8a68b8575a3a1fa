/*
 * Builds the FFmpeg command that overlays a still image on a video, and runs such commands through
 * the shared RxFFmpegInvoke instance, which reports to the given subscriber.
 */
package io.dcloud.uniplugin.util;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

/**
 * FFmpeg 命令
 */
public class FFmpegUtil {

    /**
     * 图片水印叠加到视频上，覆盖已有的输出文件
     */
    public static String addWaterMark(String videoPath, String imagePath, String filter, String outputPath) {
        // The video is input 0 and the image input 1, so filter must name them in that order. The
        // arguments go into the string unquoted and separated by single spaces.
        return "ffmpeg -y -i " + videoPath + " -i " + imagePath + " -filter_complex " + filter
                + " -preset ultrafast " + outputPath;
    }

    //命令按空格拆分后交给 RxFFmpeg 在后台执行
    public static void runCommand(String cmd, RxFFmpegSubscriber subscriber) {
        RxFFmpegInvoke.getInstance().runCommand(cmd.split(" "), subscriber);
    }
}
