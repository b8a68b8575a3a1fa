/*
 * Stand-in for RxFFmpeg's runner (not served by any registry here). It runs the machine's ffmpeg
 * binary on the command's arguments in the background, turns ffmpeg's "Duration:" and "time="
 * output into percent and milliseconds for onProgress, then calls onFinish, or onError with
 * ffmpeg's last message when it fails. The subscriber is called on the main looper.
 */
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void runCommand(String[] command, RxFFmpegSubscriber subscriber) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String last = "";
            try {
                Process process = new ProcessBuilder(Arrays.asList(command)).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                InputStream err = process.getErrorStream();
                StringBuilder line = new StringBuilder();
                long duration = 0;
                int c;
                while ((c = err.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    if (line.length() == 0) continue;
                    last = line.toString();
                    line.setLength(0);
                    Matcher d = DURATION.matcher(last);
                    if (duration == 0 && d.find()) duration = millis(d);
                    Matcher t = TIME.matcher(last);
                    if (duration > 0 && t.find()) {
                        long time = millis(t);
                        int progress = (int) (time * 100 / duration);
                        main.post(() -> subscriber.onProgress(progress, time));
                    }
                }
                if (process.waitFor() == 0) {
                    main.post(subscriber::onFinish);
                    return;
                }
            } catch (IOException | InterruptedException e) {
                last = e.toString();
            }
            String message = last;
            main.post(() -> subscriber.onError(message));
        }, "rxffmpeg").start();
    }

    private static long millis(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }
}
