/*
 * Checks that ScreenAdapter computes a factor of 1.5 for a 1080x1920 portrait screen and applies
 * it to a view tree: padding, layout size, margins and text size. A taller 1080x2340 screen still
 * gets the width factor. ScreenAdapter.scale is static, so reset zeroes it after each test.
 */
package app.startup;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi") // 1080x1920
public class ScreenAdapterTest {
    @After
    public void reset() {
        ScreenAdapter.scale = 0;
    }

    @Test
    public void treeScaledByOneAndAHalf() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(1.5f, ScreenAdapter.initScreenScale(context), 0);
        FrameLayout root = new FrameLayout(context);
        root.setPadding(7, 20, 0, 40);
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(10, 0, -4, 6);
        root.addView(text, lp);
        ScreenAdapter.scaleView(root);
        // Values are rounded rather than truncated: padding 7 times 1.5 gives 10.5, read back as
        // 11. Negative values are left as they are, such as MATCH_PARENT (-1) and the -4 margin,
        // while 100 becomes 150 and 6 becomes 9.
        assertArrayEquals(new int[]{11, 30, 0, 60},
                new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
        assertArrayEquals(new int[]{150, -1, 15, 0, -4, 9},
                new int[]{lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin});
        assertEquals(30f, text.getTextSize(), 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi") // 1080x2340: the width factor fits
    public void tallScreenScaledByWidth() {
        assertEquals(1.5f, ScreenAdapter.initScreenScale(RuntimeEnvironment.getApplication()), 0);
    }
}
