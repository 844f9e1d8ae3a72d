/*
 * Shared interpolator instances and linear-interpolation helpers for animations; mapRangeClamped
 * maps an input range onto an output range through lerp and pins inputs outside the range to the
 * end values.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class AnimUtils {

  public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
  public static final TimeInterpolator interpolatorB = new FastOutSlowInInterpolator();
  public static final TimeInterpolator interpolatorC = new FastOutLinearInInterpolator();
  public static final TimeInterpolator interpolatorD = new LinearOutSlowInInterpolator();
  public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();


  /**
   * f of 0 gives a and f of 1 gives b; f is not clamped, so lerp(10, 20, 1.5) extrapolates to 25.
   */
  public static float lerp(float a, float b, float f) {
    return a + (f * (b - a));
  }

  /**
   * Example: a=0, b=100, min=2, max=6, x=3 gives fraction 0.25 and result 25; x below 2 returns 0
   * and x above 6 returns 100.
   */
  public static float mapRangeClamped(float a, float b, float min, float max, float x) {
    if (x < min) return a;
    if (x > max) return b;

    return lerp(a, b, (x - min) / (max - min));
  }


  /**
   * The scaled difference is rounded with Math.round, so lerpInt(0, 3, 0.5f) is 0 + round(1.5) =
   * 2.
   */
  public static int lerpInt(int a, int b, float f) {
    return a + Math.round(f * (b - a));
  }


}
