/*
 * Pins the results of CalcUtil's text-size lookup, map getters and geometry helpers, run under
 * Robolectric so that a real View can be laid out for the midpoint check.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalcUtilTest {

    @Test
    public void textSizesByName() {
        assertEquals(20, CalcUtil.getTextSizeByString("xxxxxs"));
        assertEquals(35, CalcUtil.getTextSizeByString("xxs"));
        assertEquals(50, CalcUtil.getTextSizeByString("m"));
        assertEquals(85, CalcUtil.getTextSizeByString("big"));
        // The sizes do not grow with the name: "huge" maps to 40, below "big" at 85, so any change
        // to the table shows up here.
        assertEquals(40, CalcUtil.getTextSizeByString("huge"));
        // A null name throws rather than falling back to a default size.
        assertThrows(NullPointerException.class, () -> CalcUtil.getTextSizeByString(null));
    }

    @Test
    public void mapGettersFallBackOnMissingValues() {
        Map<String, Object> args = new HashMap<>();
        args.put("tag", "现场");
        args.put("x", 12);
        args.put("y", "");
        args.put("z", "12");
        assertEquals("现场", CalcUtil.getMapValue(args, "tag"));
        assertEquals("", CalcUtil.getMapValue(args, "remark"));
        assertEquals(null, CalcUtil.getMapValue(args, "remark", null));
        assertEquals(12, CalcUtil.getMapIntValue(args, "x", -1));
        // An empty string counts as missing and gives the default.
        assertEquals(-1, CalcUtil.getMapIntValue(args, "y", -1));
        assertEquals(-1, CalcUtil.getMapIntValue(args, "w", -1));
        // A numeric string is not parsed: "12" under "z" throws ClassCastException instead of
        // giving 12 or the default.
        assertThrows(ClassCastException.class, () -> CalcUtil.getMapIntValue(args, "z", -1));
    }

    @Test
    public void geometry() {
        assertEquals(5.0, CalcUtil.spacing(0, 0, 3, 4), 1e-9);
        // The sign follows the order of the lines: the y axis then the x axis gives -90, and the
        // reverse on the next line gives 90.
        assertEquals(-90f, CalcUtil.angleBetweenLines(0, 0, 0, 1, 0, 0, 1, 0), 1e-4f);
        assertEquals(90f, CalcUtil.angleBetweenLines(0, 0, 1, 0, 0, 0, 0, 1), 1e-4f);
        assertEquals(45f, CalcUtil.degree(1, 1), 1e-4f);
        assertEquals(90f, CalcUtil.degree(0, 1), 1e-4f);
        assertEquals(-180f, CalcUtil.angleBetweenPoints(0, 0, 1, 0), 1e-4f);
        assertEquals(new Point(0, 0), CalcUtil.getViewMidPoint(null));
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 5, 7);
        view.setX(10.5f);
        view.setY(20f);
        // The 5 by 7 view at (10.5, 20) has its exact centre at (13, 23.5), yet (12, 23) is
        // expected, so the helper's rounding is pinned here.
        assertEquals(new Point(12, 23), CalcUtil.getViewMidPoint(view));
    }
}
