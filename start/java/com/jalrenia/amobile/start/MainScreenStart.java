/*
 * Drives the main screen for two start options. demo clicks the header text three times and then
 * settles. tutorial keeps finding the frontmost showing tutorial overlay, clicks its button and
 * advances time, until no overlay is left or ten steps are done.
 */
package com.jalrenia.amobile.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalrenia.amobile.R;

import java.time.Duration;

/**
 * The start's --demo: the person taps the main screen's header text three times (the demo alarm);
 * --tutorial: the person taps through the first-start tutorial.
 */
public class MainScreenStart {

    public static void demo(AppHost host) {
        // The three clicks follow each other with no settling in between; queued work runs only
        // afterwards.
        for (int i = 0; i < 3; i++) {
            host.top().findViewById(R.id.textView_header_text).performClick();
        }
        host.settle();
    }

    /** Taps the button of each tutorial step shown in front (ten at most); returns their number. */
    public static int tutorial(AppHost host) {
        int steps = 0;
        ShowcaseView step;
        // The cap of ten ends the loop even if an overlay keeps showing.
        while ((step = showing(host.top().getWindow().getDecorView())) != null && steps < 10) {
            steps++;
            button(step).performClick();
            // One second on the main looper lets the next step's delayed work run before the tree
            // is searched again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.settle();
        }
        System.out.println("== Tutorial: " + steps + " steps, pref_tutorial_already_shown "
                + PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("pref_tutorial_already_shown", false));
        return steps;
    }

    private static ShowcaseView showing(View view) {
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) {
            return (ShowcaseView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched last to first because later children draw on top, so the
            // frontmost overlay is found first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                ShowcaseView found = showing(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View button(ViewGroup showcase) {
        for (int i = 0; i < showcase.getChildCount(); i++) {
            if (showcase.getChildAt(i) instanceof Button) {
                return showcase.getChildAt(i);
            }
        }
        return null;
    }
}
