/*
 * Runs a uni-app native camera component that shows a Camera2 preview on a SurfaceView, takes JPEG
 * photos with a text watermark drawn onto them, and records MP4 video through MediaRecorder.
 * Control starts at surfaceCreated, which goes through checkPermission to initCameraOption, then
 * configureCamera (builds the JPEG ImageReader), then switchCamera/openCamera, and finally
 * startPreview once the device opens. takePhoto sends a still capture into the ImageReader, whose
 * listener runs saveImage2Sdcard to decode, rotate and watermark the image and hand it to
 * fileSaveToPublic. startRecord replaces the preview session with a recording session. stopRecord
 * saves the clip, can overlay a watermark image on it with FFmpeg, and reopens the preview. All of
 * these share the device, the current session, the recorder and the reader, plus the inherited
 * watermark fields that addWaterText fills.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.apeng.permissions.EsayPermissions;
import com.apeng.permissions.OnPermission;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.feature.uniapp.utils.UniViewUtils;
import io.dcloud.uniplugin.util.CalcUtil;
import io.dcloud.uniplugin.util.FFmpegUtil;
import io.dcloud.uniplugin.util.ImageUtil;
import io.dcloud.uniplugin.util.PermissionEntity;
import io.dcloud.uniplugin.util.SharedData;
import io.dcloud.uniplugin.util.Utils;
import io.dcloud.uniplugin.view.watermark.WaterMark;
import io.dcloud.uniplugin.view.watermark.WaterMarkLayout;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.luanqing.camera.R;

/**
 * The SurfaceHolder callbacks tie the camera to the preview surface: creating the surface starts
 * the permission check that ends in opening the camera, and destroying it closes the device.
 */
public class LuanQingCamera extends BaseCamera implements SurfaceHolder.Callback {

    /**
     * Set in configureCamera; openCamera, configMediaRecorder and getSensorOrientation use it, so
     * configureCamera must run before any of them.
     */
    private CameraManager mCameraManager;       //摄像头管理器
    private CameraDevice mCameraDevice;         //摄像头设备
    /**
     * Holds whichever session is current: the preview session from startPreview (SurfaceView plus
     * ImageReader surfaces) or the recording session from config (SurfaceView plus recorder
     * surface).
     */
    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest mPreviewCaptureRequest;      //开启预览请求
    /**
     * Reassigned by both startPreview and config, so it always describes the session that was
     * built most recently.
     */
    private CaptureRequest.Builder mPreviewCaptureRequestBuilder;   //开启预览请求的builder
    /**
     * Rebuilt on every configureCamera; its surface is part of the preview session only, so
     * takePhoto can target it only while that session is active.
     */
    private ImageReader mImageReader;       //图像阅读器
    /**
     * Created in configMediaRecorder and set back to null by a failed prepare, stopRecord or
     * destroyMediaRecord; takePhoto treats non-null as "recording in progress".
     */
    private MediaRecorder mMediaRecorder;   //媒体录制

    /**
     * Assigned once in initComponentHostView; its surface is a target of both the preview and the
     * recording session.
     */
    private SurfaceHolder mHolder;  //视图的保持者
    private String backCameraId;    //id为"0"的摄像头
    /**
     * Both camera ids stay null when the device reports no camera with that exact id.
     */
    private String frontCameraId;   //id为"1"的摄像头
    /**
     * Decides which of the two ids is opened, sized and used for the video size, and whether saved
     * photos are mirrored.
     */
    private boolean isDefaultBackCamera = true;
    /**
     * Holds the tags added by addWaterText in non-zero mode; mergeWaterMark4Video renders it into
     * a PNG that is overlaid on recorded video.
     */
    private WaterMarkLayout waterMarkLayout;    //加水印的视图

    public LuanQingCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @UniComponentProp(name = "defaultCamera")
    public void setDefaultCamera(String args){
        // Only the exact string "0" selects the back camera; any other value, including null,
        // selects the front one. The choice takes effect the next time initCameraOption runs.
        isDefaultBackCamera = "0".equals(args);
        UniLogUtils.e("默认摄像头:"+args+" "+isDefaultBackCamera);
    }

    @UniComponentProp(name = "address")
    public void setAddress(String args){
        // The value is only logged; the address drawn on photos comes from addWaterText.
        UniLogUtils.e("水印地址:"+args+" ");
    }

    @UniComponentProp(name = "resolutionRatio")
    public void setResolutionRatio(String args){
        // Expected to be one of XS, S, M, L or XL, which configMediaRecorder maps to a bitrate;
        // null becomes "L" there and any other string keeps the default rate.
        resolutionRatio = args ;
        UniLogUtils.e("分辨率等级:"+args+" ");
    }

    @UniComponentProp(name = "isSaveVideo2Album")
    public void setSaveVideo2Album(String args){
        // Only the string "1" turns album saving on; anything else, including null, keeps videos
        // in the app's own folder.
        isSaveVideo2Album = "1".equals(args);
        UniLogUtils.e("是否保存到相册:"+args+" ");
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // The SurfaceView is added first and the watermark layout second, so the layout draws on
        // top of the preview.
        FrameLayout parentLayout = new FrameLayout(context);
        SurfaceView surfaceView = new SurfaceView(context);
        parentLayout.addView(surfaceView);
        waterMarkLayout = new WaterMarkLayout(mUniSDKInstance.getContext());
        parentLayout.addView(waterMarkLayout);
        // The guard registers the callback only once even if the host view is built again, so
        // surface events do not open the camera twice.
        if (mHolder == null) {
            mHolder = surfaceView.getHolder();
            mHolder.addCallback(this);
        }
        return parentLayout;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each new surface runs the full permission check; when everything is already granted it
        // goes straight on to open the camera and start the preview.
        checkPermission();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released while the surface is gone, e.g. in the background; surfaceCreated
        // opens it again through checkPermission.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    /**
     * 在视频上面加上水印
     * @param videoPath 视频存储绝对路径
     */
    private void mergeWaterMark4Video(String videoPath){
        // Skips when there is no layout, or when the layout has no tags and there is no logo text
        // either; either one alone is enough to go on.
        if (waterMarkLayout == null || (!waterMarkLayout.hasMark() && TextUtils.isEmpty(waterTextLogo4Video))){
            backInfo("没有设置水印内容，跳过水印生成步骤");
            return;
        }

        // Hides the tag controls before rendering so they do not show in the overlay image.
        waterMarkLayout.hideAllController();

        FileOutputStream fos = null;
        Bitmap watermarkBitmap = ImageUtil.getBitmap(waterMarkLayout,waterTextLogo4Video,waterTextLogo4VideoSize);
        // Cropping from 0,0 to the layout's width and height keeps the overlay exactly the size of
        // the on-screen watermark layer.
        Bitmap bitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0,
                waterMarkLayout.getWidth(), waterMarkLayout.getHeight());
        try {

            // Both files use fixed names in the app's "qsy" external folder, so each run
            // overwrites the previous overlay image and merged video.
            String imgPath = mUniSDKInstance.getContext().getExternalFilesDir("qsy") + File.separator + "qsy_aw_tv.png";
            String mergedVideoPath = mUniSDKInstance.getContext().getExternalFilesDir("qsy") + File.separator + "qsy_aw_tv.mp4";
            fos = new FileOutputStream(imgPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            // The FFmpeg overlay filter at 0:0 puts the PNG's top-left corner on the video's
            // top-left corner; the result goes to a separate file and the recorded clip is left as
            // it is.
            String cmd = FFmpegUtil.addWaterMark(videoPath, imgPath, "overlay=0:0",mergedVideoPath);

            FFmpegUtil.runCommand(cmd, new RxFFmpegSubscriber() {
                @Override
                public void onFinish() {
                    UniLogUtils.e("水印添加结束");
                    backProgress(100,-1);
                }
                @Override
                public void onProgress(int progress, long progressTime) {
                    // Progress above 99 is dropped so that 100 is reported only from onFinish;
                    // negative values are raised to 0 before being forwarded.
                    if (progress > 99){
                        //不处理 最大只能99
                    }else {
                        if (progress < 0){
                            progress = 0;
                        }
                        backProgress(progress,progressTime);
                    }
                }
                @Override
                public void onCancel() {
                    UniLogUtils.e("水印添加取消：");
                }
                @Override
                public void onError(String message) {
                    UniLogUtils.e("水印添加异常："+message);
                    backInfo("水印添加异常："+message);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                watermarkBitmap.recycle();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 配置摄像头设备
     */
    public void configureCamera() {
        // Camera2 exists only from Lollipop on; below it nothing is configured and mCameraManager
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //1. 初始化摄像头管理器
            mCameraManager = (CameraManager) mUniSDKInstance.getContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = null;
            String[] cameras = new String[0];
            try {
                cameras = mCameraManager.getCameraIdList();  //得到所有摄像头id
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // Only the ids "0" and "1" are kept, so any further cameras the device lists are
            // ignored.
            for (String id : cameras) {
                //遍历当前摄像头，记录id为"0"和"1"的摄像头
                if (id.equals("0"))
                    backCameraId = id;
                else if (id.equals("1"))
                    frontCameraId = id;
            }

            //2. 获取摄像头信息
            try {
                characteristics = mCameraManager.getCameraCharacteristics(isDefaultBackCamera?backCameraId:frontCameraId);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            //3. 获取StreamConfigurationMap，它是管理摄像头支持的所有输出格式和尺寸
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Candidate sizes are the ones the camera reports for SurfaceTexture outputs, in the
            // order the camera returns them.
            List<Size> sizeList = new ArrayList<>(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)));
            int width = UniViewUtils.getWeexWidth(mUniSDKInstance.getInstanceId());
            int height = UniViewUtils.getUniHeight(mUniSDKInstance.getInstanceId());
            // Takes the first size whose ratio lets the component's width fit within its height.
            // Example: view 1080 x 2000 and size 1920 x 1080 give ratio 0.5625, and 1080 / 0.5625
            // = 1920 <= 2000, so it is picked. The inherited ratio field is written on every pass,
            // so if no size qualifies it keeps the last size's value.
            for (Size size:sizeList){
                ratio = (double)size.getHeight()/size.getWidth();
                UniLogUtils.e("计算值支持高度："+size.getWidth()+"  宽度："+size.getHeight()+"  比例："+ratio);
                if ((int) (width/ratio) <= height) {//最佳
                    backData("receiveRatio", 200, "返回最优的摄像头宽高比");
                    break;
                }
            }
            // The capture width is fixed and only the height follows the chosen ratio, so the
            // camera's own size list does not limit the reader.
            int imageWidth = 4000 ;
            // The capture height follows the chosen ratio, in the sensor's landscape orientation. With
            // ratio 0.75 the reader is 4000 x 3000.
            int imageHeight = (int) (imageWidth*ratio);
            // The old reader is closed before it is replaced, because restartPreview and
            // stopRecord both run configureCamera again.
            if (mImageReader != null) {
                mImageReader.close();
            }
            // With maxImages 1 only one photo can be held at a time; saveImage2Sdcard closes it in
            // its finally block so the next capture can be delivered.
            mImageReader = ImageReader.newInstance(imageWidth,imageHeight, ImageFormat.JPEG, 1);
            //配置一个监听，监听拍照的reader
            mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    saveImage2Sdcard(reader);
                }
            }, null);
        }
    }

    //读取拍照结果，绘制水印后保存
    public void saveImage2Sdcard(ImageReader reader) {
        UniLogUtils.e("拍照保存：开始");
        // For JPEG images plane 0 holds the whole encoded file, so copying its remaining bytes
        // gives a complete JPEG to decode.
        Image img = reader.acquireNextImage();
        ByteBuffer buffer = img.getPlanes()[0].getBuffer();
        //读数据
        byte[] data = new byte[buffer.remaining()];
        UniLogUtils.e("检查旋转角度："+"  w="+img.getWidth()+"  "+img.getHeight());
        buffer.get(data);

        File file = new File(imageSavePath);    //文件
        if (!file.exists()) file.mkdirs();      //文件夹不存在，则创建文件
        try {
            //bitmap相对地址转换
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution, e.g. a full 4000 x 3000 bitmap held
            // in memory together with its rotated copy.
            opt.inSampleSize = 1;   //原本大小
            //data也是一个byte数组
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            //旋转/翻转图片
            Matrix matrix = new Matrix();
            // A landscape bitmap is turned upright, so 4000 x 3000 becomes 3000 x 4000; a bitmap
            // that is already portrait is not rotated.
            if (bitmap.getWidth() > bitmap.getHeight()){
                matrix.postRotate(90);// 旋转90度
            }

            // For the front camera the vertical flip after the 90° turn adds up to a 270° turn
            // plus a left-right mirror: (x,y) goes to (-y,x) and then to (-y,-x).
            if (!isDefaultBackCamera){
                //如果是前置摄像头，则把图片反转
                matrix.postScale(1f,-1f);
            }

            // createBitmap shifts the transformed result back into positive coordinates, so the
            // rotation and flip about the origin still give a full image; filtering smooths the
            // resampling.
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            Paint paint = new Paint();
            Bitmap.Config bitmapConfig = finalBitmap.getConfig();
            paint.setAlpha(255);//透明度0-255
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setARGB(255,255,255,255);
            paint.setFakeBoldText(true);
            paint.setAntiAlias(true);// 设置画笔的锯齿效果
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(infoTextSize * 2);//文字大小
            paint.setColor(Color.WHITE);
            // getConfig can return null for some bitmap formats, so RGB_565 is used as a fallback
            // for the copy.
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.RGB_565;
            }
            // The copy is made mutable because a Canvas can only draw into a mutable bitmap.
            finalBitmap = finalBitmap.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(finalBitmap);
            paint.setTextSize(infoTextSize * 2);//文字大小
            Rect bounds = new Rect();//单个文字的大小
            paint.setTypeface(Typeface.DEFAULT);
            // The height of one CJK glyph at the info size, plus 4, is used as the line height for
            // every text row. With infoTextSize 14 the paint size is 28 px.
            paint.getTextBounds("字",0,1,bounds);
            int timeHeight = bounds.height() + 4;
            int timeWidth = 0;      //时间文字宽度
            int timeTextHeight = 0; //时间文字高度

            // The time is drawn at twice timeTextSize, i.e. 70 px with the default of 35, and this
            // size is used to measure timeWidth and timeTextHeight.
            paint.setTextSize(timeTextSize * 2);//文字大小

            //绘制逻辑： 从下往上
            //先统计所有坐标(bottom)   距离左边的距离，距离底部的距离
            //第一层 时间  height
            //第二次 地点   height
            //第三次 备注区域   height   随着文字的长度变化
            //第四次 左边 (水印信息区域+logo+自定义的logo)

            //计算坐标
            int addressHeight = 0; // 地址区域高度
            int marginLeft = 20;
            int timeBottom = 20; //时间区域距离底部
            int remarkWidth = 0 ; //备注所占长度
            int remarkHeight = 0 ;  //备注区域高度
            //计算第二行左侧的额 动态区域
            if (waterTextAddress != null && waterTextAddress.length() > 0){
                //存在地址信息
                addressHeight += timeHeight + 10;
            }
            // The remark is measured in chars, not in pixels, so line breaks are the same whatever
            // the glyph widths.
            if (waterTextRemark != null && waterTextRemark.length() > 0){
                remarkWidth = waterTextRemark.length();
            }
            // Estimated height: under 13 chars gives one line; otherwise one line plus len/13
            // lines. Example: 30 chars with timeHeight 30 gives 30 + (int)(2.3077 * 30) = 30 + 69
            // = 99 px.
            if (remarkWidth > 0){
                //计算备注的高度
                if (remarkWidth < 13 ){
                    //只有一行的情况
                    remarkHeight += timeHeight ;
                }else {
                    //多行 按13个字估算行数
                    remarkHeight += timeHeight + (int)((remarkWidth/13.0) * timeHeight) ;
                }
            }
            //拆分备注，每14个字一行
            List<String> rows = new ArrayList<>() ;
            // Splits the remark into rows of 14 chars and closes the last, shorter row at the end
            // of the text. Example: 30 chars become rows of 14, 14 and 2.
            if (remarkWidth > 0){
                int currentRow = 1 ;
                String temp = "";
                char[] src = null;
                if (waterTextRemark != null && waterTextRemark.length() > 0){
                    src = waterTextRemark.toCharArray();
                }
                int index = 0 ;
                while (index < src.length){
                    temp = temp + src[index];
                    index++;
                    if (index == currentRow*14){
                        //换行
                        currentRow += 1 ;
                        rows.add(temp) ;
                        temp = "";
                    }
                    if (index == src.length){
                        //最后一行需要强制换行
                        rows.add(temp) ;
                        temp = "";
                    }
                }
            }

            //水印时间
            int timeBottomY = finalBitmap.getHeight() - addressHeight - remarkHeight - timeBottom;
            if(waterTextTime != null && waterTextTime.length() > 0) {
                Rect timeRect = new Rect();
                // The measured bounds set timeWidth and timeTextHeight, which place the weather,
                // date, weekday and red bar; both stay 0 when there is no time text.
                paint.getTextBounds(waterTextTime,0,waterTextTime.length(),timeRect);
                timeTextHeight = timeRect.height();
                timeWidth = timeRect.width();
                canvas.drawText(waterTextTime,marginLeft,timeBottomY,paint);
            }

            //天气信息
            paint.setTextSize(infoTextSize * 2);//文字大小
            paint.setFakeBoldText(false);
            paint.setLetterSpacing(0.025f);
            Rect weatherRect = new Rect();
            paint.getTextBounds("字",0,1,weatherRect);
            // Weather sits above the time line by the time text's height plus 20 px.
            if (waterTextWeather != null && !"".equals(waterTextWeather)){
                //存在天气
                canvas.drawText(waterTextWeather,marginLeft,timeBottomY - timeTextHeight - 20,paint);
            }

            // Address baseline sits 20 px above the remark block, below the time line.
            if (addressHeight > 0){
                //地址
                canvas.drawText(waterTextAddress,marginLeft,finalBitmap.getHeight() - 20 - remarkHeight,paint);
            }

            //绘制日期
            if(waterTextDate != null && waterTextDate.length() > 0) {
                // Date and weekday start 68 px to the right of the time (past the bar). The
                // weekday shares the time's baseline and the date sits one line height above it.
                canvas.drawText(waterTextDate,timeWidth +marginLeft+28+20,finalBitmap.getHeight() - timeHeight - addressHeight - remarkHeight - 20,paint);
            }

            if(waterTextWeekday != null && waterTextWeekday.length() > 0) {
                canvas.drawText(waterTextWeekday,timeWidth +marginLeft+28+20,finalBitmap.getHeight() - addressHeight - remarkHeight - 20,paint);
            }

            //设置了logo水印
            if (waterTextLogo != null && waterTextLogo.length() > 0){

                // The logo text is split on "|", escaped because split takes a regex. Each piece
                // is right-aligned and the first piece is placed highest.
                String[] logos = waterTextLogo.split("\\|");
                UniLogUtils.e("logo距离底部的值："+logoMarginBottom+"  "+timeHeight);
                int size = logos.length;
                for (int i = 0; i< logos.length; i++){
                    String logo = logos[i];
                    size -= 1;
                    float logoWidth = paint.measureText(logo) ;
                    // Example: height 4000, logoMarginBottom 15 and timeHeight 30 with two pieces
                    // put the first baseline at 4000 - 9 - 60 = 3931 and the second at 3961.
                    canvas.drawText(logo,finalBitmap.getWidth() - logoWidth -18 - logoMarginRight,(float) (finalBitmap.getHeight()- logoMarginBottom*0.6 - (size+1)*timeHeight),paint);
                }
            }

            // Only "1" draws the bundled logo image, scaled to 100 x 100 px whatever its original
            // aspect ratio.
            if ("1".equals(waterTextLogoImg)) {
                Bitmap waterTextLogoBitmap = BitmapFactory.decodeResource(mUniSDKInstance.getContext().getResources(), R.drawable.logo225);
                int width = waterTextLogoBitmap.getWidth();
                int height = waterTextLogoBitmap.getHeight();
                float newWidth = 100; // 新的宽度
                float newHeight = 100; // 新的高度
                Matrix logoMatrix = new Matrix();
                logoMatrix.postScale(newWidth / width, newHeight / height);
                Bitmap logoImg = Bitmap.createBitmap(waterTextLogoBitmap,0,0,width,height,logoMatrix,true);
                waterTextLogoBitmap.recycle();
                // Right-aligned like the logo text; its top is set two padded lines, 16 px and
                // logoSpace plus its own height above the logoMarginBottom offset, so it sits
                // above the logo text rows.
                canvas.drawBitmap(logoImg,finalBitmap.getWidth() - logoImg.getWidth() - 18 - logoMarginRight,(float) (finalBitmap.getHeight()- logoMarginBottom*0.6 - (timeHeight + 5)*2 - logoImg.getHeight() - 12 - 4 - logoSpace),new Paint());
                UniLogUtils.e("绘制了logo 15");
            }

            //绘制备注
            if(remarkWidth > 0) {
                // Rows are reversed so that i = 0 is the last row, drawn with its baseline 10 px
                // above the bottom; each earlier row sits one line height higher.
                Collections.reverse(rows);
                for (int i = 0; i< rows.size(); i++){
                    String text = rows.get(i);
                    canvas.drawText(text, marginLeft, finalBitmap.getHeight() - (i*timeHeight+10), paint);
                }
            }

            //画竖线
            paint.setColor(0xFFCE3D3A);  //竖线颜色
            canvas.drawRect(marginLeft + timeWidth + 30,finalBitmap.getHeight() - timeTextHeight - addressHeight - remarkHeight - 24,marginLeft + 8 + timeWidth + 30,finalBitmap.getHeight() - addressHeight - remarkHeight - 12,paint);
            // The return value is not used; the save routines record the result in imageSavePath.
            fileSaveToPublic(mUniSDKInstance.getContext(), imageFileName, finalBitmap);
            finalBitmap.recycle();
        }catch (Exception e) {
            UniLogUtils.e("拍照保存出现异常："+e.toString());
            backData("receiveInfo", 2004, "图片保存失败:[" + e.toString() + "]");
            e.printStackTrace();
        } finally {
            img.close();
        }
    }


    /**
     * 向沙箱目录中保存照片
     * @param bmp
     */
    private void save2SandboxSimple(String fileName,Bitmap bmp){
        File appDir = null;
        FileOutputStream fos = null;
        try {
            UniLogUtils.e("开始图片保存：");
            // The app-specific external folder needs no storage permission; mkdir creates only its
            // last level.
            appDir = mUniSDKInstance.getContext().getExternalFilesDir("img");
            if(appDir.exists() || appDir.mkdir()) {
                // The file name gets the inherited imageFormat suffix, but the content is always
                // JPEG-encoded at quality 100.
                File file = new File(appDir, fileName + imageFormat);
                fos = new FileOutputStream(file);
                UniLogUtils.e("开始图片保存2：");
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                // The path is stored before the success event is sent, so the event comes after
                // imageSavePath already names the new file.
                imageSavePath = file.getAbsolutePath();
                backData("onImageSaveSuccess", 200, "图片保存成功！");
            }
        } catch (IOException e) {
            UniLogUtils.e("保存失败："+e.toString());
            e.printStackTrace();
        } finally {
            try {
                if(fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * 保存图片到沙盒、共享目录、公有混合目录皆为公共路径，其保存的文件均可供其他App访问
     * @param context 上下文
     * @param fileName 图片名称
     * @param bmp Bitmap对象
     */
    public String fileSaveToPublic(Context context, String fileName,Bitmap bmp){
        String savePath = null;
        // With album saving off the photo goes to the sandbox and imageSavePath is returned; if
        // that save failed it still holds its previous value.
        if(!isSaveImage2Album){
            //沙箱环境
           save2SandboxSimple(fileName,bmp);
           return imageSavePath;
        }

        // Below Q the file is written straight into the public DCIM folder, which needs the
        // storage permission that checkPermission requests only below Q; the media scan then adds
        // it to the gallery.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            FileOutputStream fos = null;
            try {
                //创建图片文件夹路径
                final String relativePath = Environment.DIRECTORY_DCIM ;
                File dirFile =  Environment.getExternalStoragePublicDirectory(relativePath);
                if(dirFile.exists() || dirFile.mkdir()) {
                    File file = new File(dirFile, fileName + imageFormat);
                    fos = new FileOutputStream(file);
                    //将bitmap转化为字节流数据
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    savePath = file.getAbsolutePath();
                    imageSavePath = file.getAbsolutePath();
                    backData("onImageSaveSuccess", 200, "图片保存成功！");
                    UniLogUtils.e("获取到图片保存地址："+imageSavePath);
                    MediaScannerConnection.scanFile(mUniSDKInstance.getContext(), new String[]{imageSavePath},new String[]{
                            "image/jpeg","image/jpg","image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            UniLogUtils.e("开始保存 扫描文件ExternalStorage"+path+":");
                            Log.i("保存ExternalStorage", "-> uri=" + uri);
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else {
            UniLogUtils.e("准备写入存储Q系统");
            //兼容Android Q和以上版本
            //操作的数据库
            Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            //图片信息
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "示例应用");
            // The display name is the bare file name without imageFormat; the MIME type tells
            // MediaStore the format.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
            //保存的位置
            final String relativePath = Environment.DIRECTORY_PICTURES;
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            //使用contentResolver操作
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = contentResolver.insert(insertUri, values);
            //写入文件的输出流
            OutputStream outputStream = null;
            UniLogUtils.e("开始写入存储"+(uri == null));
            try {
                //将bitmap对象写入uri代表的文件
                if (uri != null) {
                    //获取输出流
                    outputStream = contentResolver.openOutputStream(uri);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    // The returned value is the content URI's path, while imageSavePath gets the
                    // file path that Utils.uriToFileApiQ derives from the URI.
                    savePath = uri.getPath();
                    imageSavePath = Utils.uriToFileApiQ(mUniSDKInstance.getContext(),uri);
                    backData("onImageSaveSuccess", 200, "图片保存成功！");
                } else {
                    UniLogUtils.e("保存文件添加失败！！！");
                }
            } catch (IOException e) {
                UniLogUtils.e("写入存储失败");
                e.printStackTrace();
            } finally {
                try {
                    if(outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when album saving failed, when the folder could not be created or when the
        // MediaStore insert returned no URI.
        return savePath;
    }

    /**
     * 视频资源暂存到沙盒中最终经合并压缩后存入公有共享目录中
     */
    private void configMediaRecorder() {
        //配置root videoRootDir
        videoFileName= "/video_" + System.currentTimeMillis() + ".mp4";
        // Three targets: Q or higher with album saving records into the external cache and is
        // copied into MediaStore later; below Q it records straight into DCIM; without album
        // saving it records into the app's "video" folder.
        if (isSaveVideo2Album){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //一开始生成的video临时文件放在沙盒中，
                videoSavePath = mUniSDKInstance.getContext().getExternalCacheDir().getAbsolutePath();
            }else {
                videoSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            }
        }else {
            videoSavePath = mUniSDKInstance.getContext().getExternalFilesDir("video").getAbsolutePath();
        }
        File recorderFile =new File(videoSavePath + videoFileName);
        // Deletes any file already at this path before recording to it.
        if (recorderFile.exists()) {
            recorderFile.delete();
        }

        // A recorder that already exists is reset to its initial state, which the setter sequence
        // below requires.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        } else {
            mMediaRecorder.reset();
        }
        // Bitrate by level: XS 1536000, S 2592000, M 4608000, L 10368000, XL 41472000; an unknown
        // level keeps 10368000.
        int bitRate = 10368000; //默认是高配
        if (resolutionRatio == null) resolutionRatio="L";
        switch (resolutionRatio) {
            case "XS":     //极差
                bitRate = 1536000;
                break;
            case "S":      //较差
                bitRate = 2592000;
                break;
            case "M":      //良好
                bitRate = 4608000;
                break;
            case "L":      //高
                bitRate = 10368000;
                break;
            case "XL":           //超高
                bitRate = 41472000;
                break;
        }
        UniLogUtils.e("分辨率："+bitRate);

        // MediaRecorder requires this order: sources, then output format, then encoders and
        // encoding parameters, then output file and prepare; calling them out of order throws
        // IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置麦克风
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE); //设置输入源
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT); //设置输出格式
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);    //设置编码格式
        mMediaRecorder.setVideoEncodingBitRate(bitRate);
        mMediaRecorder.setVideoFrameRate(30);   //帧率默认30
        // The video size comes from Utils.getMatchingSize for the camera that is currently active.
        Size vSize = Utils.getMatchingSize(mUniSDKInstance.getContext(), mCameraManager, isDefaultBackCamera?backCameraId:frontCameraId);
        mMediaRecorder.setVideoSize(vSize.getWidth(), vSize.getHeight());
        UniLogUtils.e("屏幕的宽度："+UniViewUtils.getScreenWidth(mUniSDKInstance.getContext())+"  屏幕的高度："+UniViewUtils.getScreenHeight(mUniSDKInstance.getContext()));
        int rotation = ((Activity) mUniSDKInstance.getContext()).getWindowManager().getDefaultDisplay().getRotation();
        // The orientation hint only stores a rotation in the output file; it does not rotate the
        // encoded frames.
        mMediaRecorder.setOrientationHint(ORIENTATIONS.get(rotation));
        UniLogUtils.e("监听屏幕方向："+rotation+"  "+ORIENTATIONS.get(rotation));
        mMediaRecorder.setPreviewDisplay(mHolder.getSurface());

        mMediaRecorder.setOutputFile(recorderFile.getAbsolutePath());
        try {
            // On a failed prepare the recorder is released and set to null, which config checks to
            // fall back to a plain preview.
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            UniLogUtils.e("准备录像 出现异常"+e.toString());
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
    //配置信息，关闭摄像头预览，配置MR
    private void config() {
        // The preview session is stopped and closed before the recording session is built in its
        // place.
        try {
            if (mCameraCaptureSession != null) {
                //取消掉预览中可能正在执行的任务
                mCameraCaptureSession.stopRepeating();
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
        } catch (CameraAccessException e) {
            UniLogUtils.e("插件日志 配置录制 录像 异常");
            e.printStackTrace();
        }
        // With VideoSource.SURFACE, MediaRecorder.getSurface() is valid only after prepare(), so
        // the recorder must be configured and prepared before its surface is read just below.
        // configMediaRecorder leaves it null when prepare() fails.
        configMediaRecorder();
        UniLogUtils.e("准备录像 配置完成"+(mMediaRecorder == null));
        if (mMediaRecorder == null) {
            // prepare() failed; the preview comes back without recording.
            startPreview();
            return;
        }
        //MR的surface
        final Surface recordSurface = mMediaRecorder.getSurface();
        try {
            // Continuous video autofocus suits recording, where the picture should refocus
            // smoothly.
            mPreviewCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //自动聚焦
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            mPreviewCaptureRequestBuilder.addTarget(mHolder.getSurface());
            mPreviewCaptureRequestBuilder.addTarget(recordSurface);
            //由于是两个surface，因此切换时 是 addTarget(surface) + setRepeatingRequest
            mCameraDevice.createCaptureSession(Arrays.asList(mHolder.getSurface(),recordSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // This session replaces the preview session. destroyCamera then acts on the
                    // recording session; takePhoto waits until stopRecord.
                    mCameraCaptureSession = session;    //这个session是负责录像大管家，holder,builder都是从session中分离出来的
                    try {
                        //下面虽是个预览请求，但是builder是这个MR的builder
                        mCameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequestBuilder.build(),
                                new CameraCaptureSession.CaptureCallback() {
                                    @Override
                                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                        super.onCaptureCompleted(session, request, result);
                                    }

                                    @Override
                                    public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                                        super.onCaptureFailed(session, request, failure);
                                    }
                                }, null);
                    } catch (CameraAccessException e) {
                        Log.e("插件录制视频出错：",e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            UniLogUtils.e("录像过程出现异常：",e.toString());
        }
    }

    //打开摄像头，cameraId是摄像头的id
    @SuppressLint("MissingPermission")
    public void openCamera(String cameraId) {
        try {
            // Without the camera permission this returns silently; requesting it is left to
            // checkPermission.
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            //第一个：id  第二个：摄像头状态的监听 第三个：在哪个线程回调此方法 传null就是在主线程
            mCameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    //成功
                    UniLogUtils.e("插件日志摄像头打开了：");
                    // The preview starts only once the device is open, because startPreview builds
                    // its request from mCameraDevice.
                    mCameraDevice = camera;
                    startPreview(); //开始预览
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    //断开
                    destroyCamera();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    //出错
                    camera.close();
                    mCameraDevice = null;
                    UniLogUtils.e("摄像头打开异常："+error);
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    //初始化并开启摄像头
    private void initCameraOption() {
        if (isDefaultBackCamera){
            backOrientation();
        }else {
            frontOrientation();
        }
        // configureCamera must come first because openCamera needs mCameraManager and the preview
        // session needs the new mImageReader.
        configureCamera();  //配置摄像头
        // The back camera ("0") is opened when isDefaultBackCamera is true, as openBack does.
        // switchCamera closes a device that is still open first.
        switchCamera(isDefaultBackCamera?backCameraId:frontCameraId);        //打开摄像头
    }

    @UniJSMethod
    public void checkPermission(){
        UniLogUtils.e("开始检查权限");
        Context context = mUniSDKInstance.getContext() ;
        // With a context that is not an Activity nothing happens and the camera is never opened.
        if (context instanceof Activity){
            List<String> requestPermission = new ArrayList<>();
            List<PermissionEntity> permission = new ArrayList<>() ;
            permission.add(new PermissionEntity(Manifest.permission.CAMERA,"摄像头相机权限"));
            permission.add(new PermissionEntity(Manifest.permission.RECORD_AUDIO,"录音录制权限"));
            // Storage is needed only below Q, where photos and videos are written straight into DCIM.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permission.add(new PermissionEntity(Manifest.permission.WRITE_EXTERNAL_STORAGE,"文件读写权限"));
            }
            UniLogUtils.e("开始检查权限："+2);
            boolean isAllPermission = true ;
            for (PermissionEntity permissionEntity:permission){
                // Each permission that is granted now is recorded as 1 under its permission name
                // before the stored status is read.
                if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(),permissionEntity.getPermissionName())){
                    //权限检查通过 记录为已授权
                    SharedData.setParam(mUniSDKInstance.getContext(),permissionEntity.getPermissionName(),1);
                }
                //0：未申请过 1：已授权 2：已拒绝
                int status = (int) SharedData.getParam(mUniSDKInstance.getContext(),permissionEntity.getPermissionName(),0);
                // Never-requested permissions (status 0) are requested. Refused ones (status 2) are
                // reported with code 2003 and requested again.
                if (status == 0){
                    //未申请过 需要申请
                    requestPermission.add(permissionEntity.getPermissionName());
                    isAllPermission = false ;
                }else if (status == 2){
                    //已经拒绝授予权限
                    isAllPermission = false ;
                    backData("receiveInfo", 2003, "缺少"+permissionEntity.getDescribe());
                    requestPermission.add(permissionEntity.getPermissionName());
                }
            }
            //全部权限都已经授予
            if (isAllPermission){
                initCameraOption();
            }else {
                if (requestPermission.size() > 0){
                    EsayPermissions.with((Activity) context).
                            permission(requestPermission).
                            request(new OnPermission() {
                                @Override
                                public void hasPermission(List<String> granted, boolean isAll) {
                                    // Full grant opens the camera; a partial grant only reports
                                    // 2003, and the granted ones are recorded as 1 by the next
                                    // check.
                                    if (isAll){
                                        initCameraOption();
                                    }else {
                                        backData("receiveInfo", 2003, "缺少摄像头|录制录音|文件读写权限");
                                    }
                                }
                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    // Denied permissions are stored as 2 and reported by later
                                    // checks before they are requested again.
                                    for (String permission:denied){
                                        SharedData.setParam(mUniSDKInstance.getContext(),permission,2);
                                    }
                                    backData("receiveInfo", 2003, "未授予摄像头|录制录音|文件读写权限");
                                }
                            });
                }
            }
        }
    }

    //开始预览
    @UniJSMethod
    public void startPreview() {
        try {
            //初始化
            mPreviewCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //自动聚焦
            mPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            //显示surfaceView
            mPreviewCaptureRequestBuilder.addTarget(mHolder.getSurface());
            //创建会话
            mCameraDevice.createCaptureSession(Arrays.asList(mHolder.getSurface(), mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCameraCaptureSession = session;    //完成
                    //重复显示赋值的builder
                    try {
                        mPreviewCaptureRequest = mPreviewCaptureRequestBuilder.build();
                        UniLogUtils.e("初始化开启预览");
                        // The repeating request needs no callback; it only keeps the display
                        // updated.
                        mCameraCaptureSession.setRepeatingRequest(mPreviewCaptureRequest, null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    //开启失败
                    UniLogUtils.e("预览失败");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    //拍照
    @UniJSMethod
    public void takePhoto(){
        UniLogUtils.e("准备开始拍照");
        // While recording, the session has no ImageReader surface (mMediaRecorder is set from
        // startRecord until stopRecord).
        if (mCameraDevice == null || mMediaRecorder != null)
            return;
        try {
            // The name is set for each capture and read by saveImage2Sdcard when the image
            // arrives, e.g. "sample_" plus the current milliseconds.
            imageFileName = "sample_"+System.currentTimeMillis();
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            if (!(mUniSDKInstance.getContext() instanceof Activity)){
                return;
            }
            int rotation = ((Activity) mUniSDKInstance.getContext()).getWindowManager().getDefaultDisplay().getRotation();
            //添加图片reader
            captureRequestBuilder.addTarget(mImageReader.getSurface());
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

            // flashState 0 turns the flash off; any other value fires it once for this capture.
            // With AE mode ON, FLASH_MODE controls the flash.
            if (flashState == 0){
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }else {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }

            // JPEG_ORIENTATION follows the display rotation via ORIENTATIONS; saveImage2Sdcard
            // still turns any landscape-decoded bitmap upright afterwards.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
            //停止预览
            mCameraCaptureSession.stopRepeating();

            // On completion or failure, startPreview builds a new session to resume the preview.
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    UniLogUtils.e("拍照成功：");
                    backData("takePhotoSuccess",200,"ok");
                    startPreview(); //重新开始预览
                }

                @Override
                public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    UniLogUtils.e("拍照失败：");
                    backData("takePhotoFail",2001,"拍照操作失败");
                    startPreview();
                }
            };
            UniLogUtils.e("开始拍照");
            // A single capture with a null handler; its callbacks report success or failure with
            // codes 200 or 2001.
            mCameraCaptureSession.capture(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取手机摄像头成像的方向
     * @return
     */
    public int getSensorOrientation() throws CameraAccessException {
        // Reads the characteristics by the literal ids "0" and "1" rather than the stored ids, and
        // passes CameraAccessException on to the caller.
        int cameraIndex = isDefaultBackCamera?0:1 ;
        return mCameraManager.getCameraCharacteristics(String.valueOf(cameraIndex)).get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    //重置预览
    @UniJSMethod
    public void restartPreview(){
        UniLogUtils.e("收到了初始化预览类型：");
        // A full reconfiguration: sizes, a new reader, and closing and reopening the device, which
        // then starts a new preview.
        initCameraOption();
    }
    @UniJSMethod
    public void startRecord() {
        // config runs synchronously up to creating the session, so the recorder is started right
        // after it returns.
        config();       //配置MR和预览
        // Null here means prepare failed; no recording starts and no recordStart event is sent.
        if (mMediaRecorder != null){
            mMediaRecorder.start();
            backData("recordStart",200,"用户开始录像");
        }
    }

    @UniJSMethod
    public void stopRecord(Map<String,Object> params) {
        // The params set the video logo text and its size (default 36); null params clear the text
        // so a logo from an earlier recording is not reused.
        if (params != null){
            waterTextLogo4Video = CalcUtil.getMapValue(params,"logoText",null);
            waterTextLogo4VideoSize= CalcUtil.getMapIntValue(params,"logoSize",36);
        }else {
            waterTextLogo4Video = null;
            waterTextLogo4VideoSize = 36;
        }
        //关闭视频录制
        if (mMediaRecorder != null){
            //在api<24的情况下，不能调用pause
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // pause exists only from API 24 on, so it is called before stop only there.
                mMediaRecorder.pause();
            }

            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no frame has reached the recorder yet; the file holds no video.
                mMediaRecorder.release();
                mMediaRecorder = null;
                new File(videoSavePath + videoFileName).delete();
                backInfo("录像失败，没有录到视频");
                initCameraOption();
                return;
            }
            // Reset, release and null mean a new recorder is made for the next recording, and
            // takePhoto is allowed again.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;

            //保存 并通知图库刷新
            if (isSaveVideo2Album){
                videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(new File(videoSavePath,videoFileName));
            }else {
                backData("onVideoSaveSuccess",200,"视频保存成功！");
                mergeWaterMark4Video(videoSavePath + videoFileName);
            }

            // These events are sent right after saving is started, not after the media scan or the
            // FFmpeg merge has finished.
            backData("recordStop",200,"用户停止录像");
            backData("recordSuccess",200,"录像成功");

        }
        // Reopening is needed because config replaced the preview session; it runs even when no
        // recorder was active.
        initCameraOption();
    }


    /**
     * Android Q 视频存储到图库中，其保存目录是共有公有混合目录DCIM目录供其他APP访问，
     * 则需要查询应用沙箱中的文件的uri，转化为输出流保存到上述目录
     * @param vFile
     */
    public void videoSaveToNotifyGalleryToRefreshWhenVersionGreaterQ(File vFile) {
        // From Q on, the recording in the external cache is copied into MediaStore under DCIM; the
        // cache file stays and is used as the source for the watermark merge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, vFile.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            ContentResolver contentResolver = mUniSDKInstance.getContext().getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null){
                backInfo("视频文件保存失败 uri == null！");
                UniLogUtils.e("视频文件保存失败");
                return;
            }
            // try-with-resources closes both streams whether the copy succeeds or fails.
            try (OutputStream outputStream = contentResolver.openOutputStream(uri);
                 FileInputStream inputStream = new FileInputStream(vFile)) {
                FileUtils.copy(inputStream, outputStream);
                backData("onVideoSaveSuccess",200,"视频保存成功！");
                mergeWaterMark4Video(videoSavePath + videoFileName);
                UniLogUtils.e("视频文件保存成功:"+videoSavePath);
            } catch (IOException e) {
                e.printStackTrace();
                backInfo("视频文件保存失败！"+e.toString());
                UniLogUtils.e("开始保存视频：15"+e.toString());
            }
        }else {
            //当前版本是低版本API 通过扫描文件通知图库
            UniLogUtils.e("开始保存视频 低端API "+videoSavePath+videoFileName);
            // Below Q the file is already in DCIM; the scan adds it to the gallery, and both the
            // success event and the merge are sent from the scan callback.
            MediaScannerConnection.scanFile(mUniSDKInstance.getContext(), new String[]{videoSavePath + videoFileName}, new String[]{"video/mp4"},new MediaScannerConnection .OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    backData("onVideoSaveSuccess",200,"视频保存成功！");
                    mergeWaterMark4Video(videoSavePath + videoFileName);
                    UniLogUtils.e("开始保存 扫描文件ExternalStorage"+path+":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        }
    }


    //切换摄像头
    @UniJSMethod
    public void openFront() {
        // Switches the device directly without configureCamera, so the reader keeps the size
        // worked out for the previous camera.
        switchCamera("1");
        frontOrientation();
        isDefaultBackCamera = false ;
    }

    @UniJSMethod
    public void openBack() {
        switchCamera("0");
        backOrientation();
        isDefaultBackCamera = true ;
    }

    @UniJSMethod
    public void addWaterText(Map<String,Object> option){
        if (option != null){
            UniLogUtils.e("水印文字："+option.get("time")+"  "+option.get("logo"));
            // Mode 0 stores the text fields drawn onto photos by saveImage2Sdcard; any other mode
            // adds a tag view to waterMarkLayout, which is used for the video overlay.
            int mode = CalcUtil.getMapIntValue(option,"mode",0);
            if (mode == 0){
                //文字
                waterTextAddress = CalcUtil.getMapValue(option,"address") ;
                waterTextDate = CalcUtil.getMapValue(option,"date") ;
                waterTextTime = CalcUtil.getMapValue(option,"time") ;
                waterTextWeekday = CalcUtil.getMapValue(option,"week") ;
                waterTextRemark = CalcUtil.getMapValue(option,"remark") ;
                waterTextLogo = CalcUtil.getMapValue(option,"logo") ;
                waterTextWeather= CalcUtil.getMapValue(option,"weather") ;
                waterTextLogoImg= CalcUtil.getMapValue(option,"logoImg");
                logoMarginRight= CalcUtil.getMapIntValue(option,"logoMarginRight",0);
                // Defaults: logoMarginBottom 15, infoTextSize 14, timeTextSize 35; the two text
                // sizes are doubled when drawn, to 28 and 70 px.
                logoMarginBottom= CalcUtil.getMapIntValue(option,"logoMarginBottom",15);
                logoSpace= CalcUtil.getMapIntValue(option,"logoSpace",0);
                infoTextSize= CalcUtil.getMapIntValue(option,"infoTextSize",14);
                timeTextSize= CalcUtil.getMapIntValue(option,"timeTextSize",35);
            }else {
                if (waterMarkLayout != null) {
                    String tag = CalcUtil.getMapValue(option,"tag",null);
                    // A tag name is required; without one nothing is added and a message is sent
                    // back.
                    if (tag == null){
                        backInfo("水印标签名称不允许为空！");
                        return;
                    }
                    // Both coordinates default to -1; if either one is missing the tag is added
                    // without a position.
                    int x = CalcUtil.getMapIntValue(option,"x",-1);
                    int y = CalcUtil.getMapIntValue(option,"y",-1);
                    int tagSize = CalcUtil.getTextSizeByString(CalcUtil.getMapValue(option,"tagSize",null));

                    int tagAlpha = CalcUtil.getMapIntValue(option,"tagAlpha",-1);
                    int tagBorderAlpha = CalcUtil.getMapIntValue(option,"tagBorderAlpha",-1);
                    String tagColor = CalcUtil.getMapValue(option,"tagColor",null);
                    String tagBorderColor = CalcUtil.getMapValue(option,"tagBorderColor",null);
                    WaterMark waterText = new WaterMark(mUniSDKInstance.getContext());
                    if (tagColor != null){
                        // The "#" is stripped before the colour strings are passed to the
                        // WaterMark setters.
                        waterText.setWaterMarkTextColor(tagColor.replace("#",""));
                    }
                    if (tagBorderColor != null){
                        waterText.setWaterMarkBorderColor(tagBorderColor.replace("#",""));
                    }
                    if (tagAlpha != -1){
                        waterText.setWaterMarkTextAlpha(tagAlpha);
                    }
                    if (tagBorderAlpha != -1){
                        waterText.setWaterMarkBorderAlpha(tagBorderAlpha);
                    }
                    waterText.setTextSize(tagSize);
                    waterText.setText(tag);
                    if (x == -1 || y == -1){
                        waterMarkLayout.addWaterMark(waterText);
                    }else {
                        waterMarkLayout.addWaterMark(waterText, x,y);
                    }
                } else {
                    // A non-zero mode with no layout yet, before the host view is built, is
                    // reported with code 300.
                    backData("receiveInfo",300,"水印信息不能为空");
                }
            }
        }
    }

    @UniJSMethod
    public void openFlash(){
        // Only stored here; takePhoto reads it at the next capture, and it does not affect preview
        // or recording.
        this.flashState = 1;
    }
    @UniJSMethod
    public void closeFlash(){
        this.flashState = 0;
    }

    //切换摄像头
    private void switchCamera(String id) {
        // The previous device is closed before the other is opened, and a new preview session is
        // built once onOpened fires.
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        openCamera(id);//做切换，只关闭之前的摄像头
    }


    @UniJSMethod
    public void destroyCamera() {
        // After this, new surfaces no longer reopen the camera, because the holder callback is
        // removed; restartPreview still can. The ImageReader is kept.
        if(mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if(mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
        if(mHolder != null) {
            mHolder.removeCallback(this);
        }
    }
    /**
     * 释放资源
     */
    @UniJSMethod
    public void destroyMediaRecord() {
        // Follows the same pause-and-stop steps as stopRecord, but a failed stop is only logged
        // and nothing is saved.
        if(mMediaRecorder != null) {
            //在api<24的情况下，不能调用pause
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mMediaRecorder.pause();
            }
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        UniLogUtils.e("示例科技摄像插件 onActivityResume");
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        UniLogUtils.e("示例科技摄像插件 onActivityPause");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        UniLogUtils.e("示例科技摄像插件 onActivityDestroy");
        // Camera and recorder are released first, then the holder callback, ORIENTATIONS and the
        // reader are cleared.
        destroyCamera() ;
        destroyMediaRecord() ;
        if (mHolder != null){
            mHolder.removeCallback(this);
        }
        if (ORIENTATIONS != null){
            ORIENTATIONS.clear();
        }
        if (this.mImageReader != null) {
            // The listener is removed before closing so no late image reaches saveImage2Sdcard
            // after the reader is gone.
            this.mImageReader.setOnImageAvailableListener(null, null);
            this.mImageReader.close();
            this.mImageReader = null;
        }
    }
}
