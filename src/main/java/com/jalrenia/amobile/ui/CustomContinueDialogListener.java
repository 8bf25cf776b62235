package com.jalrenia.amobile.ui;

/**
 * Interface for interaction with main class.
 * <p>
 * Listener used by {@link CustomContinueDialog}, in order to observe the progress
 * of user input.
 */
public interface CustomContinueDialogListener
{
    /**
     * Called when the user dismissed the dialog
     */
    void onDismiss();

    void onCancel();


    /**
     * Called when the dialogs progressbar is finished.
     */
    void onProgressbarFinished();
}
