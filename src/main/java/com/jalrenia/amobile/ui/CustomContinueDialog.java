/*
 * Setters only store the title, text, icon and button label; onCreate copies them into the views,
 * so they must be called before the dialog is first shown. The listener must also be set first,
 * because every ending path calls it without a null check. A background thread advances the bar
 * and posts the completion callback to the activity's UI thread. cancel and the button click
 * interrupt that thread before calling the listener.
 */
package com.jalrenia.amobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrenia.amobile.R;

/**
 * Dialog whose bar fills in 100 steps of 100 ms (about 10 s). It then calls onProgressbarFinished
 * and closes itself. The cancel button stops it and calls onDismiss; the back key or a touch
 * outside stops it and calls onCancel.
 */
public class CustomContinueDialog extends Dialog implements
        View.OnClickListener
{

    /**
     * Used to resolve string resources and to post the completion callback onto the UI thread.
     */
    private Activity activity;

    private ProgressBar progress;
    /**
     * Kept so cancel and onClick can interrupt it; a new thread is created each time onCreate
     * runs.
     */
    private Thread progressbarThread;

    private CustomContinueDialogListener listener;

    /**
     * Zero, the default, passes no drawable, so the title shows no icon.
     */
    private int titleDrawable;
    private String titleString;
    private String textString;
    private String cancelButtonString;

    public CustomContinueDialog(Activity a)
    {
        super(a);
        this.activity = a;
    }

    public void setContinueDialogListener(CustomContinueDialogListener customDialogListener)
    {
        listener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_continue_dialog);
        progress = findViewById(R.id.continue_progress);

        TextView titleView = findViewById(R.id.customContinueTitle);
        titleView.setText(titleString);
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(titleDrawable, 0, 0, 0);

        TextView mTextView = findViewById(R.id.customContinueText);
        mTextView.setText(textString);

        TextView mCancelView = findViewById(R.id.btn_cancel);
        mCancelView.setText(cancelButtonString);
        mCancelView.setOnClickListener(this);

        // The bar starts on creation, with no separate start call.
        startAnimation();
    }

    @Override
    public void setTitle(int titleId)
    {
        // Resolved and stored at once; calling this after onCreate does not change the title
        // already displayed.
        titleString = activity.getString(titleId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        titleString = title.toString();
    }

    public void setText(int textId)
    {
        textString = activity.getString(textId);
    }

    public void setText(CharSequence text)
    {
        textString = text.toString();
    }

    public void setTitleIcon(int resId)
    {
        this.titleDrawable = resId;
    }

    public void setCancelButtonText(CharSequence cancelText)
    {
        this.cancelButtonString = cancelText.toString();
    }

    private void startAnimation()
    {
        progress.setProgress(0);
        progressbarThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // 100 steps of 100 ms each give about 10 seconds. An interrupt during sleep
                    // throws and jumps to the catch, skipping both the callback and dismiss.
                    while (progress.getProgress() < 100 && !isInterrupted())
                    {
                        sleep(100);
                        progress.setProgress(progress.getProgress() + 1);
                    }

                    // Rechecked because the loop may have ended through the interrupt flag rather
                    // than by reaching 100.
                    if (!isInterrupted())
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                listener.onProgressbarFinished();
                            }
                        });

                        // Gives a 500 ms pause after the callback before closing; an interrupt
                        // here skips dismiss.
                        sleep(500);
                        dismiss();
                    }
                }
                catch (InterruptedException e)
                {
                    // An interruption only ends the thread here, because the interrupting method
                    // has already notified the listener.
                    e.printStackTrace();
                }

            }
        };
        progressbarThread.start();
    }

    @Override
    public void cancel()
    {
        // The back key and a touch outside cancel the dialog; the bar then stops as with the
        // cancel button, so onProgressbarFinished does not follow.
        progressbarThread.interrupt();
        // Notifies the listener before the base cancel closes the dialog.
        listener.onCancel();
        super.cancel();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_cancel:
                // Stops the thread first so its loop or sleep ends before the dismissal is
                // reported.
                progressbarThread.interrupt();
                listener.onDismiss();
                dismiss();
                break;

            default:
                break;
        }
    }
}
