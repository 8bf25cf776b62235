/*
 * Makes a TextView blink by replaying a fade-in from fully transparent to fully opaque and
 * swapping its text on every repeat. The swap count is kept on the helper instance, so it carries
 * on across letBlink calls made on the same helper.
 */
package com.jalrenia.amobile.ui.helper;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class AnimationHelper {

    /**
     * Counts repeats for all animations started by this helper; odd values show animationText and
     * even values show oldValue.
     */
    private int counter = 0;

    public AnimationHelper() {

    }

    public void letBlink(final TextView textView, final String oldValue, final String animationText, final int repeatCount, final int duration) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);

        animation.setDuration(duration);
        animation.setRepeatMode(Animation.RESTART);
        // -1 means repeat forever; any other value is passed straight to Android, so for example 3
        // gives one first run plus 3 repeats.
        animation.setRepeatCount( repeatCount == -1 ? Animation.INFINITE : repeatCount );

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                counter++;

                // The first repeat (counter 1) shows animationText and the second (counter 2)
                // shows oldValue again. The end callback does nothing, so the text left behind is
                // whatever the last repeat set.
                if (counter % 2 == 0)
                    textView.setText(oldValue);
                else
                    textView.setText(animationText);

                // Resets before the next increment would overflow past Integer.MAX_VALUE.
                if (counter == Integer.MAX_VALUE) {
                    counter = 0;
                }

            }
        });

        textView.startAnimation(animation);
    }

}
