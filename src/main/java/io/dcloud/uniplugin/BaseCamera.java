/*
 * Shared base for the camera component. Subclasses fill these fields from props and JS calls, pick
 * an orientation table when they choose a camera, and report back to JS through event maps. The
 * orientation table is empty until backOrientation or frontOrientation runs, and each call
 * replaces it whole. Every event carries either a code and message or a progress and time.
 */
package io.dcloud.uniplugin;

import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 摄像组件的公共状态：水印设置、保存路径、方向表，以及向 JS 回传事件
 */
public abstract class BaseCamera extends UniComponent<FrameLayout> {

    protected String resolutionRatio;           //分辨率等级
    protected boolean isSaveVideo2Album;        //视频是否保存到相册
    protected boolean isSaveImage2Album;        //图片是否保存到相册
    protected double ratio;                     //预览尺寸的高宽比

    //视频水印
    protected String waterTextLogo4Video;
    protected int waterTextLogo4VideoSize;

    //图片水印
    protected String waterTextAddress;
    protected String waterTextDate;
    protected String waterTextTime;
    protected String waterTextWeekday;
    protected String waterTextRemark;
    protected String waterTextLogo;
    protected String waterTextWeather;
    protected String waterTextLogoImg;
    protected int logoMarginRight = 0;
    protected int logoMarginBottom = 15;
    protected int logoSpace = 0;
    protected int infoTextSize = 14;
    protected int timeTextSize = 35;

    protected String imageSavePath;     //图片保存目录，保存后为图片路径
    protected String imageFileName;
    protected String imageFormat = ".jpg";
    protected String videoSavePath;
    protected String videoFileName;
    protected int flashState = 0;       //0：关闭 1：打开

    //屏幕方向到照片/录像方向
    protected SparseIntArray ORIENTATIONS = new SparseIntArray();

    /**
     * Only imageSavePath gets a starting value here; the other paths and the watermark texts stay
     * null until something sets them.
     */
    public BaseCamera(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        imageSavePath = instance.getContext().getExternalFilesDir(null) + File.separator + "img";
    }

    @UniComponentProp(name = "isSaveImage2Album")
    public void setSaveImage2Album(String args){
        // Only "1" enables saving photos to the album.
        isSaveImage2Album = "1".equals(args);
        UniLogUtils.e("图片是否保存到相册:"+args+" ");
    }

    //后置摄像头 传感器方向90度
    protected void backOrientation() {
        // Indexed by display rotation: ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180
        // gives 270 and ROTATION_270 gives 180.
        setOrientations(90, 0, 270, 180);
    }

    //前置摄像头 传感器方向270度
    protected void frontOrientation() {
        // The same table with the 0 and 180 rotations swapped: ROTATION_0 gives 270 and
        // ROTATION_180 gives 90.
        setOrientations(270, 0, 90, 180);
    }

    //依次为 Surface.ROTATION_0 到 ROTATION_270 对应的角度
    private void setOrientations(int... degrees) {
        // Cleared first so that switching cameras never leaves entries from the other table.
        ORIENTATIONS.clear();
        // Relies on ROTATION_0 to ROTATION_270 being the consecutive ints 0 to 3, so each rotation
        // is also its index into degrees, which must hold four values.
        for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++) {
            ORIENTATIONS.append(rotation, degrees[rotation]);
        }
    }

    //回传事件
    protected void backData(String event, int code, String msg) {
        // A fresh map is built for every event, holding code and msg, and fireEvent sends it under
        // the given event name.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);
        fireEvent(event, params);
    }

    protected void backInfo(String msg) {
        // Informational messages always use code 300 under receiveInfo.
        backData("receiveInfo", 300, msg);
    }

    //水印合成进度
    protected void backProgress(int progress, long progressTime) {
        // progress and progressTime are passed on as given, with no range check.
        Map<String, Object> params = new HashMap<>();
        params.put("progress", progress);
        params.put("progressTime", progressTime);
        fireEvent("receiveProgress", params);
    }
}
