/*
 * Device stand-in: an open camera. Robolectric's own shadow posts onConfigured to the handler it is
 * given; with a null handler, as Camera2 allows, the callback comes on the main looper here.
 */
package device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceStandIn extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // Camera2 uses the calling thread's looper for a null handler; this stub always uses the
        // main looper instead.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }
}
