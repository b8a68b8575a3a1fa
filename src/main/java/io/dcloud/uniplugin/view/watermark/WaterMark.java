/*
 * A TextView that draws a colored rectangle inside its bounds and, while selected, a dashed
 * outline at its edge. Text and border colors are kept as hex strings with separate alphas. Every
 * setter recombines them through applyColors, so color and alpha can be set in either order.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * 水印标签：带边框的文字，整理位置时显示虚线控制框
 */
public class WaterMark extends TextView {

    private static final int BORDER_WIDTH = 3;
    /**
     * The border sits 6 px inside the view and the dashed outline 1 px inside it, so the two never
     * overlap.
     */
    private static final int BORDER_INSET = 6;  //边框距离控制框

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint controllerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String textColor = "FFFFFF";
    private int textAlpha = 255;
    private String borderColor = "CE3D3A";
    private int borderAlpha = 255;
    private boolean controllerVisible;

    public WaterMark(Context context) {
        super(context);
        // The padding keeps the text clear of the border drawn inside the view.
        setPadding(16, 8, 16, 8);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        controllerPaint.setStyle(Paint.Style.STROKE);
        controllerPaint.setStrokeWidth(2);
        controllerPaint.setColor(0xFF2196F3);
        // Dashes are 8 px long with 6 px gaps.
        controllerPaint.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        applyColors();
    }

    //颜色为不带 # 的十六进制
    public void setWaterMarkTextColor(String color) {
        textColor = color;
        applyColors();
    }

    public void setWaterMarkBorderColor(String color) {
        borderColor = color;
        applyColors();
    }

    //透明度 0-255
    public void setWaterMarkTextAlpha(int alpha) {
        textAlpha = alpha;
        applyColors();
    }

    public void setWaterMarkBorderAlpha(int alpha) {
        borderAlpha = alpha;
        applyColors();
    }

    public void setControllerVisible(boolean visible) {
        controllerVisible = visible;
        invalidate();
    }

    public boolean isControllerVisible() {
        return controllerVisible;
    }

    private void applyColors() {
        // The stored hex gets a # prefix. Six digits parse to an opaque color, and a string
        // parseColor cannot read throws IllegalArgumentException.
        int text = Color.parseColor("#" + textColor);
        int border = Color.parseColor("#" + borderColor);
        // Only the RGB of the parsed color is kept, and the separate alpha replaces its alpha. For
        // example, CE3D3A at alpha 128 becomes 0x80CE3D3A.
        setTextColor(Color.argb(textAlpha, Color.red(text), Color.green(text), Color.blue(text)));
        borderPaint.setColor(Color.argb(borderAlpha, Color.red(border), Color.green(border), Color.blue(border)));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(BORDER_INSET, BORDER_INSET, getWidth() - BORDER_INSET, getHeight() - BORDER_INSET, borderPaint);
        if (controllerVisible) {
            // Drawn after the text and border so that the outline lies on top.
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, controllerPaint);
        }
    }
}
