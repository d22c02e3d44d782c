/*
 * Converts dp to pixels and starts a text colour pulse on a view.
 */
package com.beltador.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.beltador.quizoo.R;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;

public class ScreenUtils {
    /**
     * Converts density independent pixels (dp) to
     * pixels (px).
     *
     * @param context our Context
     * @param dipValue dip value to turn into px
     * @return px value
     */
    static public int dp2Px(Context context, int dipValue) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // The cast truncates; at density 1.5, 15 dp gives 22.5 and returns 22.
        int result = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
        return result;
    }

    public static void animateColors(View view, Context c) {
        // Animates "textColor" through the view's setter, from green to the button text colour and
        // back, 600 ms each way and without end; ArgbEvaluator blends each colour channel
        // separately instead of interpolating the packed int.
        ObjectAnimator colorFade = ObjectAnimator.ofInt(view, "textColor",
                c.getResources().getColor(R.color.color_green),
                c.getResources().getColor(
                        R.color.color_button_text));
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.setDuration(600);
        colorFade.setRepeatCount(ObjectAnimator.INFINITE);
        colorFade.setRepeatMode(ObjectAnimator.REVERSE);
        // The animator is not returned, so the caller cannot stop it.
        colorFade.start();
    }
}
