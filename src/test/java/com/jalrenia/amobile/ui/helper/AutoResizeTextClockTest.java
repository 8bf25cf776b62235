/*
 * Builds an AutoResizeTextClock on the application context and gives it a bold Spanned from
 * Html.fromHtml. It then calls both setTextSize overloads and turns the size cache off, and checks
 * that the plain characters are still there once toString drops the markup.
 */
package com.jalrenia.amobile.ui.helper;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The header's clock with styled text, such as a styled string resource. */
@RunWith(RobolectricTestRunner.class)
public class AutoResizeTextClockTest {

    @Test
    public void styledTextIsShownAndResized() {
        AutoResizeTextClock clock = new AutoResizeTextClock(RuntimeEnvironment.getApplication());
        clock.setText(Html.fromHtml("<b>12:00</b>", Html.FROM_HTML_MODE_LEGACY));
        clock.setTextSize(40);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        clock.enableSizeCache(false);
        assertEquals("12:00", clock.getText().toString());
    }
}
