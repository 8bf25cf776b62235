package com.jalrenia.amobile.ui.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalrenia.amobile.R;

import org.pmw.tinylog.Logger;

/**
 * Shows simple dialogs: an information dialog with one close button, and a yes/no question whose
 * answer goes back to a DialogResultListener together with the caller's request code.
 */
public class DialogHelper {

    /**
     * Receives the answer of a dialog shown by showYesNoDialog.
     */
    public interface DialogResultListener {
        void onDialogYESResult(int requestCode);

        void onDialogNOResult(int requestCode);
    }

    /**
     * Shows an information dialog with a single close button and no callback.
     */
    public static void showConfirmDialog(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) {
            Logger.warn("Dialog not shown, activity is gone: " + title);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a yes/no question. "Yes" calls listener.onDialogYESResult(requestCode), "no" calls
     * listener.onDialogNOResult(requestCode). The dialog cannot be cancelled without an answer, so
     * the listener always hears one of the two.
     */
    public static void showYesNoDialog(Activity activity, String title, String message,
                                       final DialogResultListener listener, final int requestCode) {
        if (activity == null || activity.isFinishing()) {
            Logger.warn("Dialog not shown, activity is gone: " + title);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogYESResult(requestCode);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogNOResult(requestCode);
                        }
                    }
                })
                .show();
    }
}
