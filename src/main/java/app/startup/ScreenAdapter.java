/*
 * Scales a view tree from a 720x1280 portrait (1280x720 landscape) base layout to the current
 * screen. initScreenScale computes one factor into the static scale, and scaleView walks the tree
 * applying it to text size, padding, size and margins. Scaling multiplies the current values, so
 * running it twice on the same views compounds, and scale stays 0 until initScreenScale runs.
 */
package app.startup;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ss.fire.utils.Utils;

import java.lang.reflect.Field;

/**
 * 遍历view设置初始布局
 */
public final class ScreenAdapter {
    public static float scale;

    public static float initScreenScale(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        float standardRatio = orientation == Configuration.ORIENTATION_PORTRAIT ? 16f / 9f : 9f / 16f;

        // Height over width in both orientations, like the standard ratio: below it the screen is
        // wider than the layout, so the height factor fits; otherwise the width factor does.
        float realRatio = metrics.heightPixels * 1.0f / metrics.widthPixels;

        float scaleX = metrics.widthPixels * 1.0f / (orientation == Configuration.ORIENTATION_PORTRAIT ? 720 : 1280);
        float scaleY = metrics.heightPixels * 1.0f / (orientation == Configuration.ORIENTATION_PORTRAIT ? 1280 : 720);
        // This picks the smaller of the two factors so the base layout fits both ways: portrait
        // 1080x2400 gives 2.22 > 1.78, so scaleX = 1.5; 1536x2048 gives 1.33, so scaleY = 1.6.
        if (realRatio < standardRatio) {
            scale = scaleY;
        } else {
            scale = scaleX;
        }
        Utils.i("initScreenScale orientation:" + orientation + ",SCALE:" + scale);
        return scale;
    }

    public static void scaleView(View view) {
        scaleViewTree(view, scale);
    }

    public static void scaleViewTree(View view, float scale) {
        if (view == null) {
            return;
        }
        scaleViewAndParams(view, scale);
        ViewGroup viewGroup = null;
        if (view instanceof ViewGroup) {
            viewGroup = (ViewGroup) view;
            Field field = null;
            View[] children = null;
            try {
                // Children are read from ViewGroup's private mChildren array by reflection; if
                // that fails, children stays null and only this view is scaled. Null slots in the
                // array stop at the null check on entry.
                field = ViewGroup.class.getDeclaredField("mChildren");
                field.setAccessible(true);
                children = (View[]) field.get(viewGroup);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (children != null) {
                for (View childView : children) {
                    scaleViewTree(childView, scale);
                }
            }
        }
    }

    public static void scaleViewAndParams(View view, float scale) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            scaleTextSize(textView, scale);
        }
        //缩放padding值
        int pl = roundToPixels(view.getPaddingLeft() * scale);
        int pt = roundToPixels(view.getPaddingTop() * scale);
        int pr = roundToPixels(view.getPaddingRight() * scale);
        int pb = roundToPixels(view.getPaddingBottom() * scale);
        view.setPadding(pl, pt, pr, pb);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        scaleLayoutParams(lp, scale);
    }

    /**
     * Uses the stored scale, e.g. 100 px at 1.5 gives 150.
     */
    public static int scalePixels(int pixels) {
        return roundToPixels(pixels * scale);
    }

    /**
     * Rounds half up for non-negative values: 10.4 gives 10 and 10.5 gives 11.
     */
    public static int roundToPixels(float px) {
        return (int) (px + 0.5f);
    }

    /**
     * Params are changed in place, and only positive values are scaled, so MATCH_PARENT,
     * WRAP_CONTENT and zero sizes keep their meaning.
     */
    public static void scaleLayoutParams(ViewGroup.LayoutParams lp, float scale) {
        if (lp == null) {
            return;
        }

        //缩放宽度
        if (lp.width > 0) {
            lp.width = roundToPixels(lp.width * scale);
        }

        //缩放高度
        if (lp.height > 0) {
            lp.height = roundToPixels(lp.height * scale);
        }

        //缩放margin
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;

            // Zero and negative margins are left unchanged, like the sizes above.
            if (mlp.leftMargin > 0) {
                mlp.leftMargin = roundToPixels(mlp.leftMargin * scale);
            }
            if (mlp.rightMargin > 0) {
                mlp.rightMargin = roundToPixels(mlp.rightMargin * scale);
            }
            if (mlp.topMargin > 0) {
                mlp.topMargin = roundToPixels(mlp.topMargin * scale);
            }
            if (mlp.bottomMargin > 0) {
                mlp.bottomMargin = roundToPixels(mlp.bottomMargin * scale);
            }
        }
    }

    public static void scaleTextSize(TextView textView, float scale) {
        // getTextSize is in pixels and the new size is set in pixels, so density is not applied a
        // second time: 30 px at 1.5 becomes 45 px.
        float textSize = textView.getTextSize();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
    }
}
