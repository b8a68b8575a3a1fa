/*
 * Stateless static helpers, each used on its own: a lookup from size keywords to integer text
 * sizes, typed reads from a String-to-Object argument map with fallbacks, and plane geometry for
 * distances, angles and a view's center point.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Point;
import android.view.View;

import java.util.Map;

/**
 * 计算类
 */
public class CalcUtil {

    public static int getTextSizeByString(String size){
        // Keys match exactly and case-sensitively, and any other key falls back to 40. A null size
        // throws NullPointerException, since a String switch calls hashCode.
        switch (size) {
            case "xxs":
                return 35;
            case "xxxs":
                return 30;
            case "s":
                return 45;
            case "m":
                return 50;
            case "l":
                return 55;
            case "xl":
                return 60;
            case "xxl":
                return 65;
            case "xxxl":
                return 70;
            case "xxxxl":
                return 75;
            case "xxxxxl":
                return 80;
            case "big":
                return 85;
            case "xxxxs":
                return 25;
            case "xxxxxs":
                return 20;
            default:
                return 40;
        }
    }

    /**
     * 获取map 的string 类型对应的值，空的话转换为空字符串
     */
    public static String getMapValue(Map<String,Object> args,String key){
       Object obj= args.get(key);
       if(obj != null){
           // Only a missing key or null value gives the fallback; a present value that is not a
           // String throws ClassCastException.
           return (String)obj;
       }else{
           return "";
       }
    }

    /**
     * 获取map 的string 类型对应的值，空的话返回默认值
     */
    public static String getMapValue(Map<String,Object> args,String key,String defaultValue){
        Object obj= args.get(key);
        if(obj != null){
            return (String)obj;
        }else{
            return defaultValue;
        }
    }

    /**
     * 获取map 的int 类型对应的值，空或空字符串的话返回默认值
     */
    public static int getMapIntValue(Map<String,Object> args,String key,int defaultValue){
        Object obj= args.get(key);
        // An empty toString also counts as missing. Any other value must be an Integer, so the
        // String "5" throws ClassCastException.
        if(obj != null && !"".equals(obj.toString())){
            return (Integer) obj;
        }else{
            return defaultValue;
        }
    }

    /**
     * 根据两点坐标计算距离
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public static double spacing(float x1, float y1, float x2, float y2) {
        double x = x2 - x1;
        double y = y2 - y1;
        return Math.sqrt(x * x + y * y);
    }


    /**
     * 计算两条直线的夹角，并不是象线
     * @param line1StartX 第一条线段起始点x坐标
     * @param line1StartY 第一条线段起始点y坐标
     * @param line1EndX 第一条线段结束点x坐标
     * @param line1EndY 第一条线段结束点y坐标
     * @param line2StartX 第二条线段起始点x坐标
     * @param line2StartY 第二条线段起始点y坐标
     * @param line2EndX 第二条线段结束点x坐标
     * @param line2EndY 第二条线段结束点y坐标
     */
    public static float angleBetweenLines (float line1StartX,float line1StartY, float line1EndX, float line1EndY, float line2StartX , float line2StartY, float line2EndX, float line2EndY)
    {
        // Each direction runs from end to start, and the difference is wrapped into [-180, 180]
        // before negating. For line1 along +x, atan2 gives 180; for line2 along +y, it gives -90.
        // The difference of 270 wraps to -90, so the method returns 90.
        float angle1 = (float) Math.atan2( (line1StartY - line1EndY), (line1StartX - line1EndX) );
        float angle2 = (float) Math.atan2( (line2StartY - line2EndY), (line2StartX - line2EndX) );

        float angle = ((float)Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;

        return -angle;
    }

    /**
     * 角度计算
     * @param x
     * @param y
     */
    public static float degree(float x, float y) {
        // atan of y/x only spans [-90, 90] and loses the quadrant, so (1,1) and (-1,-1) both give
        // 45.
        double xDegree = Math.atan(y / x);
        xDegree = xDegree * 180.0d / Math.PI;
        return (float) xDegree;
    }

    /**
     * 只计算向量相对于地理坐标系的角度值，不计算相对于参考向量的角度值
     *
     * @return float
     */
    public static float angleBetweenPoints(float x1, float y1, float x2, float y2) {
        // dx is passed first, so the angle is measured from the +y axis. For a vector along +x,
        // atan2(1,0) is 90, so the method returns -(90+90) = -180.
        return (float) -(Math.atan2(x2 - x1, y2 - y1) * 180 / Math.PI + 90);
    }


    // 计算View的中心点
    public static Point getViewMidPoint(View view) {
        Point point = new Point();
        if (view != null) {
            float x = view.getX();
            float y = view.getY();
            // The half width and height use integer division before they are added.
            point.set((int) (x + view.getWidth() / 2), (int) (y + view.getHeight() / 2));
        } else {
            point.set(0, 0);
        }
        return point;
    }


}
