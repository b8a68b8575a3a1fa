/*
 * Tests of LuanQingCamera that run it through ExampleHost the way the host app would. open creates
 * the component with JSON props after granting permissions, call invokes JS methods with one JSON
 * object argument, and the host's settle waits for the main looper and RxFFmpeg threads. The
 * checks then read the recorded events, private fields by reflection, pixels of saved photos,
 * files under the external directories and MediaStore inserts.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import device.CaptureSessionStandIn;
import device.MediaRecorderStandIn;
import host.ExampleHost;
import io.dcloud.uniplugin.util.CalcUtil;
import io.dcloud.uniplugin.util.SharedData;
import io.dcloud.uniplugin.view.watermark.WaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkLayout;

/**
 * Native graphics mode gives decoded photos real pixels for the color checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuanQingCameraTest {

    /**
     * A new host per test, since JUnit creates a new instance of the class for each test method.
     */
    private final ExampleHost host = new ExampleHost();

    /**
     * Grants camera, audio and storage before opening, so the camera opens at once.
     */
    private LuanQingCamera open(String props) throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.open(new JSONObject(props));
        return (LuanQingCamera) host.component;
    }

    private void call(String method, String arg) throws Exception {
        // A non-null arg becomes a one-element array holding that JSON object, which ExampleHost
        // turns into a Map.
        host.call(method, arg == null ? null : new JSONArray().put(new JSONObject(arg)));
    }

    private List<String> types() {
        return host.events.stream().map(ExampleHost.Event::type).collect(Collectors.toList());
    }

    /**
     * Returns the latest event of the type, or null when none was fired.
     */
    private ExampleHost.Event last(String type) {
        ExampleHost.Event found = null;
        for (ExampleHost.Event event : host.events) {
            if (event.type().equals(type)) found = event;
        }
        return found;
    }

    @Test
    public void openingTheViewOpensTheCameraAndStartsThePreview() throws Exception {
        LuanQingCamera camera = open("{defaultCamera: '0', resolutionRatio: 'M', isSaveVideo2Album: '0'}");

        // With all permissions granted, opening fires exactly one event: receiveRatio with code
        // 200.
        assertEquals(List.of("receiveRatio"), types());
        assertEquals(200, last("receiveRatio").params().get("code"));
        // Private fields are read by name, so renaming mCameraDevice or the other fields breaks
        // these checks.
        CameraDevice device = ReflectionHelpers.getField(camera, "mCameraDevice");
        assertEquals("0", device.getId());
        assertNotNull(ReflectionHelpers.getField(camera, "mCameraCaptureSession"));
        // 320 px wide in 470: 1280x960 is the first preview size that fits, so the reader takes the camera's 4000x3000.
        assertEquals(0.75, camera.ratio, 1e-9);
        assertEquals(3000, ((android.media.ImageReader) ReflectionHelpers.getField(camera, "mImageReader")).getHeight());
    }

    @Test
    public void refusedPermissionsAreReportedAndAskedForAgainWithoutStorage() throws Exception {
        // Opened straight through the host rather than this class's open, so no permission is
        // granted.
        host.open(new JSONObject("{}"));
        LuanQingCamera camera = (LuanQingCamera) host.component;

        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // Storage is asked for only below Q.
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        assertEquals(2003, last("receiveInfo").params().get("code"));
        assertEquals("未授予摄像头|录制录音|文件读写权限", last("receiveInfo").params().get("msg"));
        // The component records the Integer 2 under the camera permission name, which is read back
        // here with an Integer default.
        assertEquals(2, SharedData.getParam(host.activity, Manifest.permission.CAMERA, 0));
        assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));

        // Events are cleared so the checks below see only what checkPermission fires.
        host.events.clear();
        host.call("checkPermission", null);
        // A new request object shows that checkPermission asked again. It fires three receiveInfo
        // events, the first with code 2003.
        assertNotSame(asked, shadowOf(host.activity).getLastRequestedPermission());
        assertEquals(List.of("receiveInfo", "receiveInfo", "receiveInfo"), types());
        assertEquals("缺少摄像头相机权限", host.events.get(0).params().get("msg"));
        assertEquals(2003, host.events.get(0).params().get("code"));

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        host.call("checkPermission", null);
        // Once camera and audio are granted, checkPermission opens the camera itself.
        assertNotNull(ReflectionHelpers.getField(camera, "mCameraDevice"));
    }

    @Test
    public void takePhotoDrawsTheWatermarkAndSavesTheJpegInTheImgFolder() throws Exception {
        // Mode 0 adds the photo watermark fields, and flash is turned on before the shot.
        open("{defaultCamera: '0'}");
        call("addWaterText", "{mode: 0, time: '09:30', date: '2026-12-15', week: '星期二', address: '文三路',"
                + " remark: '东侧围墙完好', logo: '工程巡检', weather: '晴', logoImg: '1'}");
        call("openFlash", null);
        call("takePhoto", null);

        // Saving fires onImageSaveSuccess before takePhotoSuccess.
        assertEquals(List.of("receiveRatio", "onImageSaveSuccess", "takePhotoSuccess"), types());
        // Without album saving, exactly one .jpg lands in files/img.
        File[] photos = host.activity.getExternalFilesDir("img").listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        // The landscape 4000x3000 frame is turned upright.
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(3000, photo.getWidth());
        assertEquals(4000, photo.getHeight());
        // A pixel near the top still shows the camera frame color, so the watermark stays in the
        // bottom strip.
        assertTrue(near(CaptureSessionStandIn.FRAME_COLOR, photo.getPixel(1500, 100)));
        // Copies the bottom 400 rows, starting at y 3600, into an array with a stride of 3000, one
        // array row per photo row.
        int[] bottom = new int[3000 * 400];
        photo.getPixels(bottom, 0, 3000, 0, 4000 - 400, 3000, 400);
        // Colors are counted by half: white text and the CE3D3A bar on the left, the logo image
        // color on the right.
        assertTrue("text", count(bottom, Color.WHITE, 0, 1500) > 500);
        assertTrue("bar", count(bottom, 0xFFCE3D3A, 0, 1500) > 100);
        assertTrue("logo image", count(bottom, 0xFFF58A1F, 1500, 3000) > 1000);
    }

    @Test
    public void photoGoesThroughMediaStoreWhenSavedToTheAlbum() throws Exception {
        // With album saving on, the photo is inserted through MediaStore into Pictures and nothing
        // is left in files/img.
        LuanQingCamera camera = open("{defaultCamera: '0', isSaveImage2Album: '1'}");
        call("addWaterText", "{mode: 0, time: '09:30'}");
        call("takePhoto", null);

        assertEquals(List.of("receiveRatio", "onImageSaveSuccess", "takePhotoSuccess"), types());
        ShadowContentResolver.InsertStatement insert = shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("Pictures", insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(0, host.activity.getExternalFilesDir("img").listFiles().length);
        // After saving, imageSavePath holds a readable path to the saved photo, which is 3000 px
        // wide.
        assertEquals(3000, BitmapFactory.decodeFile(camera.imageSavePath).getWidth());
    }

    /**
     * A per-channel tolerance under 24 absorbs JPEG and anti-aliasing drift; alpha is not
     * compared.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    /**
     * Treats the array as rows 3000 wide and counts near matches whose column lies in [fromX,
     * toX).
     */
    private static int count(int[] pixels, int color, int fromX, int toX) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 3000;
            if (x >= fromX && x < toX && near(color, pixels[i])) n++;
        }
        return n;
    }

    @Test
    public void tagsArePlacedAtXYAndAMissingTagIsReported() throws Exception {
        LuanQingCamera camera = open("{}");
        // Mode 1 adds a tag. Size m gives 50 px text, the # is dropped from tagColor, alpha 128 is
        // applied, and x/y become its left and top.
        call("addWaterText", "{mode: 1, tag: '现场', tagSize: 'm', tagColor: '#FFEB3B', tagAlpha: 128, x: 40, y: 60}");
        // With no tag text, no second child is added and receiveInfo reports the problem.
        call("addWaterText", "{mode: 1, tagSize: 's'}");

        WaterMarkLayout layout = ReflectionHelpers.getField(camera, "waterMarkLayout");
        assertEquals(1, layout.getChildCount());
        WaterMark mark = (WaterMark) layout.getChildAt(0);
        assertEquals("现场", mark.getText().toString());
        assertEquals(50f, mark.getTextSize(), 0.01f);
        assertEquals(Color.argb(128, 0xFF, 0xEB, 0x3B), mark.getCurrentTextColor());
        assertEquals(40, mark.getLeft());
        assertEquals(60, mark.getTop());
        assertEquals("水印标签名称不允许为空！", last("receiveInfo").params().get("msg"));
    }

    @Test
    public void oneFingerDragsATagAndTwoFingersScaleAndRotateIt() throws Exception {
        LuanQingCamera camera = open("{}");
        call("addWaterText", "{mode: 1, tag: '现场', tagSize: 'm', x: 40, y: 60}");
        WaterMarkLayout layout = ReflectionHelpers.getField(camera, "waterMarkLayout");
        WaterMark mark = (WaterMark) layout.getChildAt(0);
        Point mid = CalcUtil.getViewMidPoint(mark);

        // A down on the midpoint selects the tag, and a move of 30, 20 then translates it by the
        // same amount.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, mid.x, mid.y));
        assertTrue(mark.isControllerVisible());
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, mid.x + 30, mid.y + 20));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, mid.x + 30, mid.y + 20));
        assertEquals(30f, mark.getTranslationX(), 0.01f);
        assertEquals(20f, mark.getTranslationY(), 0.01f);

        float x = mid.x + 30, y = mid.y + 20;
        // The second gesture starts at the dragged position. Fingers 20 px apart horizontally,
        // then 40 px apart vertically, give scale 2 and 90 degrees while the translation stays
        // put.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 10, y));
        // The pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y));
        // The fingers turn from left/right to top/bottom a quarter turn clockwise, twice as far apart.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 20, x, y + 20));
        assertEquals(2f, mark.getScaleX(), 0.01f);
        assertEquals(90f, mark.getRotation(), 0.01f);
        assertEquals(30f, mark.getTranslationX(), 0.01f);

        layout.hideAllController();
        assertFalse(mark.isControllerVisible());
        // A touch away from every tag is left to others.
        assertFalse(layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, layout.getHeight() - 5)));
    }

    /**
     * Builds a MotionEvent from x, y pairs, one pointer per pair with ids 0, 1 and so on. Times,
     * meta state, buttons, device, edges, source and flags are 0, and precision is 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void recordingSavesTheVideoAndMergesTheWatermarkIntoIt() throws Exception {
        // Level M leads to a video bit rate of 4608000.
        LuanQingCamera camera = open("{defaultCamera: '0', resolutionRatio: 'M', isSaveVideo2Album: '0'}");
        call("addWaterText", "{mode: 1, tag: '现场', tagSize: 'm', x: 40, y: 60}");
        call("startRecord", null);
        MediaRecorderStandIn recorder = Shadow.extract(ReflectionHelpers.getField(camera, "mMediaRecorder"));
        assertEquals(4608000, recorder.getVideoEncodingBitRate());
        // No still capture while recording: the recording session has no ImageReader.
        Object recording = ReflectionHelpers.getField(camera, "mCameraCaptureSession");
        call("takePhoto", null);
        assertSame(recording, ReflectionHelpers.getField(camera, "mCameraCaptureSession"));
        // stopRecord receives a logo text and size for the merged video.
        call("stopRecord", "{logoText: '工程巡检', logoSize: 36}");

        List<String> types = types();
        // receiveProgress is left out because its count varies. The second receiveRatio comes when
        // the preview is set up again after recording.
        assertEquals(List.of("receiveRatio", "recordStart", "onVideoSaveSuccess", "recordStop", "recordSuccess", "receiveRatio"),
                types.stream().filter(t -> !t.equals("receiveProgress")).collect(Collectors.toList()));
        // The last progress event reports 100.
        assertEquals(100, last("receiveProgress").params().get("progress"));
        File[] videos = host.activity.getExternalFilesDir("video").listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
        // The merge writes qsy_aw_tv.mp4, along with the overlay image qsy_aw_tv.png, under
        // files/qsy.
        File merged = new File(host.activity.getExternalFilesDir("qsy"), "qsy_aw_tv.mp4");
        assertTrue(merged.length() > 0);
        assertTrue(new File(host.activity.getExternalFilesDir("qsy"), "qsy_aw_tv.png").length() > 0);
    }

    @Test
    public void albumRecordingGoesThroughMediaStoreAndSkipsTheMergeWithoutWatermark() throws Exception {
        // Album saving with no watermark: the recording goes to the external cache and to
        // MediaStore video. No merge runs, so no progress is fired.
        open("{defaultCamera: '0', isSaveVideo2Album: '1'}");
        call("startRecord", null);
        call("stopRecord", null);

        assertEquals(1, host.activity.getExternalCacheDir().listFiles((d, n) -> n.endsWith(".mp4")).length);
        ShadowContentResolver.InsertStatement insert = shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("没有设置水印内容，跳过水印生成步骤", last("receiveInfo").params().get("msg"));
        assertNull(last("receiveProgress"));
        assertTrue(types().containsAll(List.of("onVideoSaveSuccess", "recordStop", "recordSuccess")));
    }

    @Test
    public void aRecordingThatFailsIsNotSavedAndThePreviewComesBack() throws Exception {
        LuanQingCamera camera = open("{defaultCamera: '0', isSaveVideo2Album: '0'}");
        // Stopped before the recording session delivered a frame.
        camera.startRecord();
        camera.stopRecord(null);
        // settle lets the failed stop report back before the checks.
        host.settle();
        assertEquals("录像失败，没有录到视频", last("receiveInfo").params().get("msg"));
        assertFalse(types().contains("recordSuccess"));
        assertEquals(0, host.activity.getExternalFilesDir("video").listFiles().length);
        // The preview session exists again after the failed recording.
        assertNotNull(ReflectionHelpers.getField(camera, "mCameraCaptureSession"));

        // The output file cannot be opened, so prepare() fails.
        File folder = host.activity.getExternalFilesDir("video");
        // The video folder is replaced by a plain file of the same name.
        assertTrue(folder.delete() && folder.createNewFile());
        host.events.clear();
        call("startRecord", null);
        // With prepare failing there is no recordStart, mMediaRecorder stays null, and photos
        // still work.
        assertFalse(types().contains("recordStart"));
        assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));
        call("takePhoto", null);
        assertTrue(types().contains("takePhotoSuccess"));
    }

    @Test
    public void camerasSwitchRestartAndRelease() throws Exception {
        LuanQingCamera camera = open("{defaultCamera: '0'}");
        // openFront opens camera 1 with the front table; openBack returns to camera 0 with the
        // back table.
        call("openFront", null);
        assertEquals("1", ((CameraDevice) ReflectionHelpers.getField(camera, "mCameraDevice")).getId());
        assertEquals(270, camera.ORIENTATIONS.get(Surface.ROTATION_0));
        call("openBack", null);
        assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(camera, "mCameraDevice")).getId());
        assertEquals(90, camera.ORIENTATIONS.get(Surface.ROTATION_0));

        // With the front camera gone, the back camera "0" is read and opened; the device before is closed.
        shadowOf(host.activity.getSystemService(CameraManager.class)).removeCamera("1");
        CameraDevice before = ReflectionHelpers.getField(camera, "mCameraDevice");
        host.events.clear();
        call("restartPreview", null);
        assertEquals(List.of("receiveRatio"), types());
        assertNotNull(ReflectionHelpers.getField(camera, "mCameraCaptureSession"));
        // A closed CameraDevice throws IllegalStateException from createCaptureRequest, which is
        // how these checks tell that it was closed.
        assertThrows(IllegalStateException.class, () -> before.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));

        // Going to the background closes the camera; coming back opens it again.
        ShadowSurfaceView surfaceView = shadowOf((android.view.SurfaceView) ((FrameLayout) camera.getHostView()).getChildAt(0));
        CameraDevice open = ReflectionHelpers.getField(camera, "mCameraDevice");
        // surfaceDestroyed closes the device, and surfaceCreated followed by settle opens camera 0
        // again.
        camera.surfaceDestroyed(surfaceView.getFakeSurfaceHolder());
        assertThrows(IllegalStateException.class, () -> open.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        camera.surfaceCreated(surfaceView.getFakeSurfaceHolder());
        host.settle();
        assertEquals("0", ((CameraDevice) ReflectionHelpers.getField(camera, "mCameraDevice")).getId());

        // destroyCamera clears the device and the session and unregisters the component's surface
        // callback.
        call("destroyCamera", null);
        assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));
        assertNull(ReflectionHelpers.getField(camera, "mCameraCaptureSession"));
        assertFalse(surfaceView.getFakeSurfaceHolder().getCallbacks().contains(camera));

        // onActivityDestroy drops the ImageReader and empties the orientation table.
        camera.onActivityDestroy();
        assertNull(ReflectionHelpers.getField(camera, "mImageReader"));
        assertEquals(0, camera.ORIENTATIONS.size());
    }
}
