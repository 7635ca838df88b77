/*
 * Checks that ScreenAdapterUtil scales a view tree's pixel sizes by screen width over design
 * width. On a 1280-pixel-wide mdpi screen with design width 1920 the factor is 2/3, so 300 becomes
 * 200, 101 becomes 67, and padding and text size of 30 become 20. WRAP_CONTENT and zeros stay as
 * they are.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.plugin;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
public class ScreenAdapterUtilTest {
    @Test
    public void scalesSizesFromTheDesignWidth() {
        ScreenAdapterUtil.setDesignWidth(1920);
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 101;
        root.addView(text, params);
        text.setPadding(30, 0, 0, 0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        ScreenAdapterUtil.adapterView(root);
        assertEquals(200, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        // 101 × 1280 / 1920 = 67.33, which ends up as 67.
        assertEquals(67, params.leftMargin);
        assertEquals(20, text.getPaddingLeft());
        assertEquals(0, text.getPaddingTop());
        assertEquals(20f, text.getTextSize(), 0.01f);

        // Design width 640 gives a factor of 2 applied to the already scaled 200, so scaling
        // compounds when the same tree is adapted twice.
        ScreenAdapterUtil.setDesignWidth(640);
        ScreenAdapterUtil.adapterView(root);
        assertEquals(400, params.width);
    }
}
