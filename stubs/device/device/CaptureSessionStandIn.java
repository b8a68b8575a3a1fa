/*
 * Device stand-in: a capture session. A still capture puts a plain generated JPEG frame of each
 * target ImageReader's size into that reader, then reports onCaptureCompleted, on the main looper.
 * A repeating request marks its targets as streamed, so a recorder knows that frames reached it.
 */
package device;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CaptureSessionStandIn extends ShadowCameraCaptureSessionImpl {

    /** The colour of the generated frame: a dull sky, so that white text shows on it. */
    public static final int FRAME_COLOR = 0xFF3A5A78;

    private static final Set<Surface> STREAMED = Collections.newSetFromMap(new WeakHashMap<>());

    @RealObject private CameraCaptureSessionImpl session;

    static boolean streamed(Surface surface) {
        return STREAMED.contains(surface);
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        STREAMED.addAll(request.getTargets());
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        // A null handler means the calling thread's looper on a real session; this stub posts to
        // the main looper instead.
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        for (Surface surface : request.getTargets()) {
            ImageReaderStandIn reader = ImageReaderStandIn.forSurface(surface);
            if (reader != null) {
                reader.deliver(jpeg(reader.getWidth(), reader.getHeight()));
            }
        }
        if (callback != null) {
            // Only onCaptureCompleted is posted, with an empty result; a real session calls
            // onCaptureStarted first and fills in the result.
            target.post(() -> callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build()));
        }
        // A fixed sequence id, whereas a real session returns a new id for each request.
        return 1;
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        return out.toByteArray();
    }
}
