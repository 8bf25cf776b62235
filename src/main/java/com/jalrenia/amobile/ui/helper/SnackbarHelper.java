package com.jalrenia.amobile.ui.helper;

import android.view.View;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Static helper that styles one snackbar: the message and action text share one color, and the
 * background gets another.
 */
public class SnackbarHelper {

    /**
     * Show Snackbar and change color of the content as well as color of the button.
     * @param view the used view as root view to make the snackbar
     * @param text the text that should be displayed
     * @param lenght the duration of the snackbar
     * @param buttonText the text that should be displayed as the button
     * @param color the color for the text and button
     * @param backcolor the color of the background of the snackbar
     */
    public static void showSnackbar(View view, String text, int lenght, String buttonText,
                                    int color, int backcolor){
        final Snackbar snackbar = Snackbar.make(view, text, lenght);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(backcolor);
        // The message view is found by the id snackbar_text; if the layout has none, the message
        // keeps its default color.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setTextColor(color);
        }

        // The action button does nothing but dismiss the snackbar it belongs to.
        snackbar.setAction(buttonText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Dismiss the Snackbar
                snackbar.dismiss();
            }
        }).setActionTextColor(color).show();
    }
}
