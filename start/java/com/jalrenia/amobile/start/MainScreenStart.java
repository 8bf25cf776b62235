package com.jalrenia.amobile.start;

import com.jalrenia.amobile.R;

/** The start's --demo: the person taps the main screen's header text three times (the demo alarm). */
public class MainScreenStart {

    static void demo(AppHost host) {
        for (int i = 0; i < 3; i++) {
            host.top().findViewById(R.id.textView_header_text).performClick();
        }
        host.settle();
    }
}
