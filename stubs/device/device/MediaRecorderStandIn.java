/*
 * Device stand-in: the media recorder. Robolectric's shadow keeps the settings and writes nothing;
 * here prepare() opens the output file first, as the real one does, and stop() leaves a real
 * one-second video at the output file, at the size that was set, made by the machine's ffmpeg from a
 * test pattern and a tone. Like the real one, stop() throws when no frame reached the recorder.
 */
package device;

import android.media.MediaRecorder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            MediaRecorderStandIn.<RuntimeException>rethrow(e);
        }
        super.prepare();
    }

    /** Throws the checked IOException that the real prepare() declares. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void rethrow(Throwable e) throws E {
        throw (E) e;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        Surface surface = ReflectionHelpers.getField(this, "recordingSurface");
        if (surface == null || !CaptureSessionStandIn.streamed(surface)) {
            throw new RuntimeException("stop failed.");
        }
        try {
            // The video is always one second long at 30 frames, encoded with libx264 whatever
            // encoder and frame rate were set; a real recorder follows those settings and the
            // actual recording time.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                    "-f", "lavfi", "-i", "testsrc=size=" + getVideoWidth() + "x" + getVideoHeight() + ":rate=30:duration=1",
                    "-f", "lavfi", "-i", "sine=duration=1",
                    "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-shortest", getOutputPath())
                    .inheritIO().start();
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg could not write " + getOutputPath());
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
