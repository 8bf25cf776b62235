package com.jalrenia.amobile.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;

import java.io.IOException;

import org.pmw.tinylog.Logger;

/**
 * Visualize the active, passive and not coming amount of feedbacks with a
 * bar chart inside a {@link View}.
 */
public class FeedbackCountView extends View
{
    private int mExampleColor = Color.RED;
    private float mExampleDimension = 0;
    private Drawable mExampleDrawable;

    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextHeight;
    private String mExampleString;
    /**
     * [0] not coming, [1] with text, [2] coming, [3] total. Exactly 4 entries and a non-zero total
     * are required, otherwise the no-data panel is drawn.
     */
    private int[] feedbackData;
    Rect rectNoData = new Rect();
    Rect rectText = new Rect();
    Rect rectNotComing = new Rect();
    Rect rectWithText = new Rect();
    Rect rectComing = new Rect();
    Rect rect = new Rect();
    Paint red = new Paint();
    Paint orange = new Paint();
    Paint green = new Paint();
    /**
     * Highest total seen so far. resetFeedbackData does not clear it, so a new data set plays
     * sound only once its total exceeds this.
     */
    private int oldNumberOfFeedback = 0;
    /**
     * Passed to setTextSize, so the unit is pixels.
     */
    private int textSizeNumbers = 15;
    private boolean rotatenumbers = true;

    public FeedbackCountView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public FeedbackCountView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public FeedbackCountView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle)
    {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.FeedbackCountView, defStyle, 0);

        if (a.hasValue(R.styleable.FeedbackCountView_exampleDrawable))
        {
            mExampleDrawable = a.getDrawable(
                    R.styleable.FeedbackCountView_exampleDrawable);
            // Callback is important since it ensures your Drawable will be invalidated correctly.
            try
            {
                // A failure is logged and ignored so the view can still be built.
                mExampleDrawable.setCallback(this);
            }
            catch (Exception e)
            {
                Logger.error(e.getMessage());
                CrashlyticsWrapper.logException(e);
            }
        }

        // The TypedArray must not be read after recycling, so all attributes are read above.
        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void invalidateTextPaintAndMeasurements()
    {
        mTextPaint.setTextSize(mExampleDimension);
        mTextPaint.setColor(mExampleColor);
        mTextWidth = mExampleString == null ? 0 : mTextPaint.measureText(mExampleString);
        Paint.FontMetrics paintFontMetrics = mTextPaint.getFontMetrics();
        // Only the font's bottom extent below the baseline, not the full line height.
        mTextHeight = paintFontMetrics.bottom;

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        mTextPaint.setTextSize(textSizeNumbers);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setShadowLayer(1f, 1f, 1f, Color.BLACK);

        // TODO: consider storing these as member variables to reduce
        // allocations per draw cycle.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Also guards the divisions by feedbackData[3] below.
        if (feedbackData == null || feedbackData.length != 4 || feedbackData[3] == 0)
        { // no feedback yet, show information
            if (!isInEditMode())
                Logger.debug("Invalid feedback data or sum == 0");

            rectNoData.set(0, 0, contentWidth, contentHeight);

            // The red paint is reused here for dark grey; it is set back to the feedback red
            // before the bars are drawn.
            red.setARGB(255, 41, 41, 41);
            red.setStyle(Paint.Style.FILL);

            canvas.drawRect(rectNoData, red);


            canvas.save();
            // Rotated -90° around the centre so the message reads bottom to top.
            canvas.rotate(-90, contentWidth / 2, contentHeight / 2);
            String noData = getContext().getString(R.string.no_feedback_data_yet);
            mTextPaint.getTextBounds(noData, 0, noData.length(), rectText);
            drawTextCustom(canvas, contentHeight / 2 + rectText.height() / 2, noData, contentWidth / 2 - rectText.width() / 2);
            canvas.restore();
            return;
        }

        // Only a growing total triggers sound; a smaller total is drawn silently.
        if (feedbackData[3] > oldNumberOfFeedback)
        {
            int diff = feedbackData[3] - oldNumberOfFeedback;

            playSound(diff, "pref_ringtone_new_positive_feedback");

            if (!isInEditMode())
                Logger.debug(diff + " new received feedbacks, " + feedbackData[3] + " total");
            oldNumberOfFeedback = feedbackData[3];
        }

        // Draw the three rectangles

        int gap = 0;

        // Example: [0]=2, [3]=8, contentHeight=400 gives 100 px.
        int notComingHeight = Math.round((float) feedbackData[0] / feedbackData[3] * contentHeight);

        rectNotComing.set(0 + gap, 0 + gap, contentWidth - gap, notComingHeight - gap);

        // Cumulative bottom edge. With [1]=3 as well: 150 + 100 = 250 px.
        int withTextHeight = Math.round((float) feedbackData[1] / feedbackData[3] * contentHeight) + notComingHeight;

        rectWithText.set(0 + gap, notComingHeight + gap, contentWidth - gap, withTextHeight - gap);

        // Takes the remaining height, 250 to 400 in the example, so rounding leaves no gap and [2]
        // only affects its label.
        rectComing.set(0 + gap, withTextHeight + gap, contentWidth - gap, contentHeight - gap);

        red.setColor(getResources().getColor(R.color.feedback_red));
        red.setStyle(Paint.Style.FILL);

        orange.setColor(getResources().getColor(R.color.feedback_orange));
        orange.setStyle(Paint.Style.FILL);

        green.setColor(getResources().getColor(R.color.feedback_green));
        green.setStyle(Paint.Style.FILL);
        Logger.debug("Set feedback colors");

        canvas.drawRect(rectNotComing, red);
        canvas.drawRect(rectWithText, orange);
        canvas.drawRect(rectComing, green);


        // Draw number of feedbacks inside the rectangles

        float center;

        // All three labels share the same horizontal centre.
        center = rectComing.exactCenterX();
        canvas.save();


        // Integer division; the label sits at the middle of its bar.
        float y = notComingHeight / 2;
        if (rotatenumbers)
        {
            Logger.debug("Rotating numbers");
            canvas.rotate(45, center, y);
        }
        String notComing = Integer.toString(feedbackData[0]);
        mTextPaint.getTextBounds(notComing, 0, notComing.length(), rect);
        float x = center - rect.width() / 2;
        // Adding half the text height puts the baseline so the digits are roughly centred on y.
        drawTextCustom(canvas, y + rect.height() / 2, notComing, x);
        canvas.restore();

        canvas.save();

        y = notComingHeight + (withTextHeight - notComingHeight) / 2;
        if (rotatenumbers)
        {
            Logger.debug("Rotating numbers");
            canvas.rotate(45, center, y);
        }
        String withText = Integer.toString(feedbackData[1]);
        mTextPaint.getTextBounds(withText, 0, withText.length(), rect);
        x = center - rect.width() / 2;
        drawTextCustom(canvas, y + rect.height() / 2, withText, x);
        canvas.restore();

        canvas.save();

        y = withTextHeight + (contentHeight - withTextHeight) / 2;
        if (rotatenumbers)
        {
            Logger.debug("Rotating numbers");
            canvas.rotate(45, center, y);
        }
        String willCome = Integer.toString(feedbackData[2]);
        mTextPaint.getTextBounds(willCome, 0, willCome.length(), rect);
        x = center - rect.width() / 2;
        drawTextCustom(canvas, y + rect.height() / 2, willCome, x);
        canvas.restore();

        Logger.debug("Finished drawing");
    }

    /**
     * The sound plays on a thread of its own, so the playback loop below does not hold the UI
     * thread (the caller when called from onDraw) until every repetition has finished.
     */
    private void playSound(int diff, final String ringtonePref)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                String ringtone = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(ringtonePref, "default ringtone");
                Logger.debug("Got Feedback Changesound");
                Uri notification = Uri.parse(ringtone);
                MediaPlayer mp = new MediaPlayer();
                Logger.debug("Created Mediaplayer");
                try
                {
                    mp.setDataSource(getContext(), notification);
                    AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    // Nothing is played when the alarm stream volume is zero.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
                    {
                        Logger.debug("Alarmstream != 0");
                        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mp.prepare();
                        // One playback per new feedback; 3 new feedbacks play the sound 3 times in
                        // a row.
                        for (int i = 0; i < diff; i++)
                        {
                            mp.start();
                            Logger.debug("Started playing feedback sound");
                            while (mp.isPlaying())
                            {
                                try
                                {
                                    Thread.sleep(200);
                                }
                                catch (InterruptedException e)
                                {
                                    Logger.error(e.getMessage());
                                }
                            }
                            mp.stop();
                            Logger.debug("Stopped playing feedback sound");
                            // A stopped player must be prepared again before the next start.
                            mp.prepare();
                        }
                    }

                }
                catch (IOException e1)
                {
                    Logger.debug("error while playing sound: " + e1.getMessage());
                }
                finally
                {
                    mp.release();
                }
            }
        }).start();
    }

    private void drawTextCustom(Canvas canvas, float y, String text, float x)
    {
        // Zero counts are not drawn, so empty bars stay unlabelled.
        if (!text.equals("0"))
        {
            canvas.drawText(text, x, y, mTextPaint);
        }
    }

    /**
     * Gets the example text attribute value.
     *
     * @return The example text attribute value.
     */
    public String getExampleString()
    {
        return mExampleString;
    }

    /**
     * Sets the view's example text attribute value. In the example view, this string
     * is the text to draw.
     *
     * @param exampleString The example text attribute value to use.
     */
    public void setExampleString(String exampleString)
    {
        mExampleString = exampleString;
        // Only the cached text metrics change; no redraw is requested.
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the example color attribute value.
     *
     * @return The example color attribute value.
     */
    public int getExampleColor()
    {
        return mExampleColor;
    }

    /**
     * Sets the view's example color attribute value. In the example view, this color
     * is the font color.
     *
     * @param exampleColor The example color attribute value to use.
     */
    public void setExampleColor(int exampleColor)
    {
        mExampleColor = exampleColor;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the example dimension attribute value.
     *
     * @return The example dimension attribute value.
     */
    public float getExampleDimension()
    {
        return mExampleDimension;
    }

    /**
     * Sets the view's example dimension attribute value. In the example view, this dimension
     * is the font size.
     *
     * @param exampleDimension The example dimension attribute value to use.
     */
    public void setExampleDimension(float exampleDimension)
    {
        mExampleDimension = exampleDimension;
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Gets the example drawable attribute value.
     *
     * @return The example drawable attribute value.
     */
    public Drawable getExampleDrawable()
    {
        return mExampleDrawable;
    }

    /**
     * Sets the view's example drawable attribute value.
     *
     * @param exampleDrawable The example drawable attribute value to use.
     */
    public void setExampleDrawable(Drawable exampleDrawable)
    {
        mExampleDrawable = exampleDrawable;
    }

    /**
     * Sets the size of numbers inside the 3 boxes of the view and whether they are rotated
     *
     * @param fontSize      The text size of the numbers
     * @param rotateNumbers Whether the numbers are drawn rotated
     */
    public void setFontSizeOfNumbersAndRotation(int fontSize, boolean rotateNumbers)
    {
        textSizeNumbers = fontSize;
        rotatenumbers = rotateNumbers;
        // Redraws with the new size and rotation.
        invalidate();
    }

    /**
     * Sets the feedbackdata to draw
     *
     * @param newFeedbackData The updated feedback data
     **/
    public void setNewFeedbackData(int[] newFeedbackData)
    {
        // The array is kept by reference, so later changes to it show up on the next draw.
        feedbackData = newFeedbackData;
        invalidate();
    }

    /**
     * Reset the feedbackdata to draw "No feedback received yet"
     *
     **/
    public void resetFeedbackData()
    {
        // onDraw then shows the no-data text. oldNumberOfFeedback is left unchanged.
        feedbackData = null;
        invalidate();
    }
}
