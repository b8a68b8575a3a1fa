/*
 * A FrameLayout of WaterMark children that the user arranges by touch. A down picks the topmost
 * tag whose hit circle holds the touch, marks it selected and raises it. One finger then moves
 * that tag by translation, and a second finger scales and rotates it relative to its state when
 * that finger went down. The gesture state lives in fields that each down or pointer-down resets,
 * and a down that hits no tag is not consumed.
 */
package io.dcloud.uniplugin.view.watermark;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.uniplugin.util.CalcUtil;

/**
 * 透明的水印层：一指拖动标签，两指缩放、旋转标签
 */
public class WaterMarkLayout extends FrameLayout {

    private WaterMark current;      //正在整理的标签
    private float lastX, lastY;     //单指上一次的位置
    private double startSpacing;    //两指按下时的距离
    private float startScale, startRotation;
    /**
     * Two-finger values are captured at pointer-down, so each move is applied relative to them
     * rather than added up.
     */
    private float[] startLine;      //两指按下时的连线

    public WaterMarkLayout(Context context) {
        super(context);
    }

    //默认放在中间
    public void addWaterMark(WaterMark waterMark) {
        // Added with WRAP_CONTENT and centered; the overload below positions the tag from the top
        // start corner instead.
        addView(waterMark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    //放在 x/y px 处
    public void addWaterMark(WaterMark waterMark, int x, int y) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.leftMargin = x;
        params.topMargin = y;
        addView(waterMark, params);
    }

    /**
     * Counts every child, not only WaterMark ones.
     */
    public boolean hasMark() {
        return getChildCount() > 0;
    }

    public void hideAllController() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WaterMark) {
                ((WaterMark) child).setControllerVisible(false);
            }
        }
    }

    //从最上层开始找触点落在其中的标签
    private WaterMark findWaterMark(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Point mid = CalcUtil.getViewMidPoint(child);
            // The hit area is a circle around the view's midpoint with a radius of half its longer
            // side times scaleX. A 200x60 tag at scale 2 answers within 200 px.
            if (child instanceof WaterMark && CalcUtil.spacing(mid.x, mid.y, x, y)
                    <= Math.max(child.getWidth(), child.getHeight()) * child.getScaleX() / 2) {
                return (WaterMark) child;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every down clears all selections first, so at most one tag shows its outline.
                hideAllController();
                current = findWaterMark(event.getX(), event.getY());
                if (current == null) {
                    // Not consumed, so the touch goes to the views behind and this layout receives
                    // no more events of that gesture.
                    return false;
                }
                current.setControllerVisible(true);
                // Raising the tag draws it above the others and makes findWaterMark reach it first
                // next time.
                current.bringToFront();
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a pinch; a third finger leaves the captured start
                // values untouched.
                if (current != null && event.getPointerCount() == 2) {
                    startLine = new float[]{event.getX(0), event.getY(0), event.getX(1), event.getY(1)};
                    startSpacing = CalcUtil.spacing(startLine[0], startLine[1], startLine[2], startLine[3]);
                    startScale = current.getScaleX();
                    startRotation = current.getRotation();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) {
                    return false;
                }
                // startSpacing is 0 until a pinch starts and again after a finger lifts, which
                // keeps the division below from running without a start distance.
                if (event.getPointerCount() >= 2 && startSpacing > 0) {
                    //缩放与旋转都以标签中心为轴
                    float scale = (float) (startScale * CalcUtil.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) / startSpacing);
                    current.setScaleX(scale);
                    current.setScaleY(scale);
                    current.setRotation(startRotation + CalcUtil.angleBetweenLines(startLine[0], startLine[1], startLine[2], startLine[3],
                            event.getX(0), event.getY(0), event.getX(1), event.getY(1)));
                } else if (event.getPointerCount() == 1) {
                    // One finger moves the tag by the change since the last event, and the
                    // position is saved for the next move.
                    current.setTranslationX(current.getTranslationX() + event.getX() - lastX);
                    current.setTranslationY(current.getTranslationY() + event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                //剩下的手指继续拖动
                startSpacing = 0;
                // Picks the pointer that stays: index 1 if the first pointer lifted, 0 otherwise.
                // This keeps the next one-finger move from jumping.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            default:
                // Up and cancel report consumed only while a tag is held. current is kept after up
                // until the next down.
                return current != null;
        }
    }
}
