/*
 * Camera and media helpers. One picks the recording size whose aspect ratio best matches the
 * screen. The other turns a content or file Uri into a path that java.io can read, copying the
 * content into the external cache when no readable path is known.
 */
package io.dcloud.uniplugin.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 工具类
 */
public class Utils {

    /**
     * 摄像头支持的录像尺寸中，宽高比最接近屏幕的一个
     */
    public static Size getMatchingSize(Context context, CameraManager cameraManager, String cameraId) {
        // Stays null when reading the camera characteristics fails.
        Size selectSize = null;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            //尺寸按横屏给出，屏幕比例取长边比短边
            double screenRatio = (double) Math.max(metrics.widthPixels, metrics.heightPixels)
                    / Math.min(metrics.widthPixels, metrics.heightPixels);
            // For a 1080x2340 screen the ratio is 2340/1080 = 2.167. A 1920x1080 size (1.778) is
            // off by 0.389 and a 1440x720 size (2.0) by 0.167, so 1440x720 wins.
            double minDiff = Double.MAX_VALUE;
            for (Size size : map.getOutputSizes(MediaRecorder.class)) {
                double diff = Math.abs((double) size.getWidth() / size.getHeight() - screenRatio);
                // The comparison is strictly less than, so on a tie the size listed first is kept.
                if (diff < minDiff) {
                    minDiff = diff;
                    selectSize = size;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return selectSize;
    }

    /**
     * MediaStore 的 uri 转为可读的文件路径，uri 没有给出路径时复制到应用自己的目录
     */
    public static String uriToFileApiQ(Context context, Uri uri) {
        // A file Uri already carries its path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver contentResolver = context.getContentResolver();
        // Asks the provider for the DATA column. A path the app cannot read, as happens under
        // scoped storage, is passed over.
        try (Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        }
        // Otherwise the content is copied into the external cache under the Uri's last path
        // segment, replacing any file of that name. FileUtils.copy needs API 29.
        File file = new File(context.getExternalCacheDir(), uri.getLastPathSegment());
        try (InputStream inputStream = contentResolver.openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {
            FileUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null when the copy fails, so callers must check for it.
            return null;
        }
        return file.getAbsolutePath();
    }
}
