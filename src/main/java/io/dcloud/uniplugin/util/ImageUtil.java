/*
 * Renders a view into a new ARGB_8888 bitmap of the view's current size and optionally stamps
 * white text in its lower right corner.
 */
package io.dcloud.uniplugin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

/**
 * 视图转图片
 */
public class ImageUtil {

    /**
     * 把视图绘制成图片，设置了文字 logo 时绘制在右下角
     * @param logoText logo 文字
     * @param logoSize 文字大小 px
     */
    public static Bitmap getBitmap(View view, String logoText, int logoSize) {
        // Each side is clamped to 1 px because createBitmap throws on a zero size, so a view not
        // yet laid out yields a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (!TextUtils.isEmpty(logoText)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(logoSize);
            float logoWidth = paint.measureText(logoText);
            // The text's right edge and its baseline both sit 18 px in from the bitmap edges. For
            // example, in a 400x300 bitmap, text 100 px wide starts at x 282 with its baseline at
            // y 282.
            canvas.drawText(logoText, bitmap.getWidth() - logoWidth - 18, bitmap.getHeight() - 18, paint);
        }
        return bitmap;
    }
}
