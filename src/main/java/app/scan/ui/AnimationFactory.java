/*
 * Builds a rotation about the view's own center (pivot 0.5, 0.5 relative to itself), one full turn
 * per 1000 ms, repeated until the animation is cleared.
 */
package app.scan.ui;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public final class AnimationFactory {

    /** The endless turn of the scanning icon. */
    public static Animation create(ScanFragment fragment) {
        RotateAnimation turn = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000L);
        turn.setRepeatCount(Animation.INFINITE);
        // Linear speed keeps the rate constant, so the repeats join without slowing at each full
        // turn.
        turn.setInterpolator(new LinearInterpolator());
        return turn;
    }
}
