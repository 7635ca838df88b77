/*
 * Rescales a view tree laid out for a fixed design width to the app's actual screen width. Sizes,
 * margins, padding and text metrics are all multiplied by one shared factor, sScale. The factor is
 * screen width divided by design width, where the design width is 1920 unless setDesignWidth
 * changes it. A screen width of 0 or less leaves the factor at 1.0. adapterView walks the tree
 * depth first and adjusts children before their parent. Values are changed in place, so each call
 * on the same view scales it again; a view should be passed only once.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.sdk.plugin;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sunrain.toolkit.utils.ScreenUtils;

public class ScreenAdapterUtil {
  private static final int sScreenWidth;
  private static float sScale = 1.0f;

  static {
    sScreenWidth = ScreenUtils.getAppScreenWidth();
    if (sScreenWidth > 0) {
      // Example: a 1280 px wide screen gives 1280/1920 = 0.667, so a 300 px width becomes 200.
      sScale = sScreenWidth / 1920f;
    }
  }

  /**
   * Only affects views adapted after this call; views already scaled keep their values.
   */
  public static void setDesignWidth(float width) {
    if (sScreenWidth > 0) {
      sScale = sScreenWidth / width;
    }
  }

  public static void adapterView(View v) {
    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
        adapterView(vg.getChildAt(i));
      }
    }
    adapterLayoutParams(v);
    adapterPadding(v);
    adapterTextSize(v);
  }

  private static void adapterLayoutParams(View v) {
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    if (lp == null) return;
    // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT, which are negative
    // constants, stay unchanged.
    if (lp.width > 0) {
      lp.width = (int) (lp.width * sScale);
    }
    if (lp.height > 0) {
      lp.height = (int) (lp.height * sScale);
    }
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
      if (mp.leftMargin != 0) {
        mp.leftMargin = (int) (mp.leftMargin * sScale);
      }
      if (mp.topMargin != 0) {
        mp.topMargin = (int) (mp.topMargin * sScale);
      }
      if (mp.rightMargin != 0) {
        mp.rightMargin = (int) (mp.rightMargin * sScale);
      }
      if (mp.bottomMargin != 0) {
        mp.bottomMargin = (int) (mp.bottomMargin * sScale);
      }
    }
  }

  private static void adapterPadding(View v) {
    int paddingLeft = 0;
    int paddingRight = 0;
    int paddingTop = 0;
    int paddingBottom = 0;

    if (v.getPaddingLeft() != 0) {
      paddingLeft = (int) (v.getPaddingLeft() * sScale);
    }
    if (v.getPaddingRight() != 0) {
      paddingRight = (int) (v.getPaddingRight() * sScale);
    }
    if (v.getPaddingTop() != 0) {
      paddingTop = (int) (v.getPaddingTop() * sScale);
    }
    if (v.getPaddingBottom() != 0) {
      paddingBottom = (int) (v.getPaddingBottom() * sScale);
    }

    v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
  }

  private static void adapterTextSize(View v) {
    if (v instanceof TextView) {
      TextView tv = (TextView) v;

      float textSize = tv.getTextSize();
      // Line height is read before setTextSize, because setTextSize changes it.
      float textLineHeight = tv.getLineHeight();

      textSize *= sScale;
      textLineHeight *= sScale;

      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        tv.setLineHeight((int) textLineHeight);
      } else {
        // Before Android P, the scaled line height is approximated by extra spacing equal to line
        // height minus text size, clamped at zero.
        tv.setLineSpacing(Math.max(textLineHeight - textSize, 0.0f), 1.0f);
      }
    }
  }
}
