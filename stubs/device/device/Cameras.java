/*
 * Device stand-in: the phone's two cameras, "0" (back, sensor at 90 degrees) and "1" (front, at 270),
 * each with preview, JPEG and MediaRecorder sizes, put into Robolectric's CameraManager.
 */
package device;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class Cameras {

    /** The HAL formats that SurfaceTexture and MediaRecorder outputs, and JPEG outputs, are listed under. */
    private static final int PRIVATE = 0x22;
    private static final int BLOB = 0x21;

    public static void install(Context context) {
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        manager.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    private static CameraCharacteristics camera(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        // Only PRIVATE and BLOB sizes are listed, so no YUV_420_888 output is offered, which every
        // real camera2 device supports; other keys that a real device always reports are unset
        // here.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(PRIVATE, new Size(1920, 1080))
                .addOutputSize(PRIVATE, new Size(1280, 960))
                .addOutputSize(PRIVATE, new Size(1280, 720))
                .addOutputSize(PRIVATE, new Size(640, 480))
                .addOutputSize(BLOB, new Size(4000, 3000))
                .build());
        return characteristics;
    }
}
