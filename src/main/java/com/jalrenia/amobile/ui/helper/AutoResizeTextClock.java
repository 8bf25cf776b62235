/*
 * A TextClock that shrinks its text to the largest size at which it fits inside the measured view
 * minus padding. Each change to the text, the size bound, the line limits or the view size leads
 * to adjustTextSize. That method asks efficientTextSizeSearch for a size, which looks in a cache
 * keyed by text or else runs binarySearch. binarySearch probes sizes through mSizeTester, which
 * measures with a private copy of the paint into mTextRect. The cache is cleared whenever the
 * upper bound or the view size changes.
 */
package com.jalrenia.amobile.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextClock;

import java.util.HashMap;

public class AutoResizeTextClock extends TextClock {
    // Marker for no limit on the number of lines
    private static final int NO_LINE_LIMIT = -1;

    // Measured bounds of the text at the tested size
    private final RectF mTextRect = new RectF();
    // Text properties
    private TextPaint mPaint;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    /**
     * Lower bound in pixels and the starting size of the search; binarySearch never returns less
     * than this.
     */
    private float mMinTextSize = 20.0f;
    /**
     * Wrap width for multi-line measuring, refreshed by each adjustTextSize call.
     */
    private int mWidthLimit;
    /**
     * Stays 0 until initialize turns it into NO_LINE_LIMIT; the getMaxLines override reads this
     * field instead of TextView's own value.
     */
    private int mMaxLines;
    private boolean mEnableSizeCache = true;
    /**
     * adjustTextSize returns early while this is false, so calls that arrive before initialize,
     * including any made from the superclass constructor, skip resizing.
     */
    private boolean mInitiallized;
    /**
     * Upper bound in pixels; binarySearch starts at end - 1, so this exact size is never returned.
     */
    private float mMaxTextSize;
    private RectF mAvailableSpaceRect;
    private HashMap<String, Integer> mTextCachedSizes;

    // Interface for size testing utility method
    private final SizeTester mSizeTester = new SizeTester() {
        //Test the size of the text against target bounds
        //parameters integer for testing text size, containing boundaries to test against
        // returns -1 if the text fit inside the provided bound, otherwise 1, the inner frame default boundary used to measure the text

        public int onTestSize(int suggestedSize, RectF availSpace) {
            // Only the private paint copy changes here, so probing sizes leaves the visible text
            // alone.
            mPaint.setTextSize(suggestedSize);
            String text = getText().toString();
            boolean singleline = getMaxLines() == 1;
            if( singleline ) {
                mTextRect.bottom = mPaint.getFontSpacing();
                mTextRect.right = mPaint.measureText(text);
            } else {
                // Wraps the text at mWidthLimit so both the line count and the height can be
                // checked.
                final StaticLayout layout = new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
                // return if the max line was exceeded
                if( getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }
                mTextRect.bottom = layout.getHeight();
                // The widest wrapped line becomes the measured width, since lines can be shorter
                // than mWidthLimit.
                int maxWidth =-1;
                for( int i = 0; i < layout.getLineCount(); i++) {
                    if( maxWidth < layout.getLineWidth(i)) {
                        maxWidth = (int)layout.getLineWidth(i);
                    }
                }
                mTextRect.right = maxWidth;
            }

            // availSpace starts at the origin, so moving the measured box there turns contains
            // into a plain width and height check.
            mTextRect.offsetTo(0,0);
            if( availSpace.contains(mTextRect) ) {
                // Only -1 (fits) or 1 (does not fit) is returned, so binarySearch always leaves
                // through its loop condition.
                return -1;
            }

            return 1;
        }
    };
    private interface SizeTester {

        public int onTestSize(int suggestedSize, RectF availSpace);
    }

    //Default constructor override

    public AutoResizeTextClock(Context context) {
        super(context);
        initialize();
    }

    public AutoResizeTextClock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    public AutoResizeTextClock(Context context,AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize();
    }

    private void initialize() {
        // A copy, so measuring never touches the view's own paint.
        mPaint = new TextPaint(getPaint());
        // The size set by the layout or theme becomes the upper bound of the search.
        mMaxTextSize = getTextSize();
        // The spacing the superclass constructor set; the field initializers ran after it.
        mSpacingMult = getLineSpacingMultiplier();
        mSpacingAdd = getLineSpacingExtra();
        mAvailableSpaceRect = new RectF();
        mTextCachedSizes = new HashMap<>();
        if (mMaxLines == 0) {
            mMaxLines = NO_LINE_LIMIT;
        }
        mInitiallized = true;
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        super.setText(text, type);
        adjustTextSize(getText().toString());
    }
    @Override
    public void setTextSize(final float size) {
        // Takes size as pixels with no unit conversion, unlike the two-argument form. Cached sizes
        // were found under the old bound, so they are dropped.
        mMaxTextSize = size;
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }
    @Override
    public void setMaxLines(int maxlines)
    {
        super.setMaxLines(maxlines);
        mMaxLines = maxlines;
        reAdjust();
    }

    public int getMaxLines()
    {
        return mMaxLines;
    }

    @Override
    public void setSingleLine()
    {
        super.setSingleLine();
        mMaxLines = 1;
        reAdjust();
    }

    public void setSingleLine(final boolean singleLine)
    {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        } else {
            mMaxLines = NO_LINE_LIMIT;
        }
        reAdjust();
    }

    public void setLines(final int lines)
    {
        super.setLines(lines);
        mMaxLines = lines;
        reAdjust();
    }

    public void setTextSize(final int unit, final float size)
    {
        final Context c = getContext();
        Resources r;
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }
        // Converts to pixels; for example 10 sp at a scaled density of 2 gives 20 px.
        mMaxTextSize = TypedValue.applyDimension(
                unit, size, r.getDisplayMetrics());
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    /**
     * Records the spacing for later measuring only; it does not resize now.
     */
    public void setLineSpacing(final float add, final float mult)
    {
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public void setMinTextSize(final float minTextSize) {
        mMinTextSize = minTextSize;
        reAdjust();
    }

    private void reAdjust(){
        adjustTextSize(getText().toString());
    }

    //resize to measured bounds
    private void adjustTextSize(final String text) {
        if(!mInitiallized) {
            return;
        }
        int startSize = (int)mMinTextSize;
        // Before the first measure pass both limits come out as 0 minus padding, so text fits at
        // no tested size and the search settles on the minimum.
        int heightLimit = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
        mWidthLimit = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        mAvailableSpaceRect.right = mWidthLimit;
        mAvailableSpaceRect.bottom = heightLimit;
        // The result is in pixels, and calling super avoids the override, which would replace
        // mMaxTextSize.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, efficientTextSizeSearch(startSize, (int) mMaxTextSize, mSizeTester, mAvailableSpaceRect));
    }

    //enable or disable size caching
    public void enableSizeCache(final boolean enable){
        mEnableSizeCache = enable;
        mTextCachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    /**
     * The cache is not keyed by the bounds, which is why every change to the bounds clears it.
     */
    private int efficientTextSizeSearch(final int start, final int end, final SizeTester sizeTester, final RectF availSpace) {
        if(!mEnableSizeCache) {
            return binarySearch(start, end, sizeTester, availSpace);
        }
        final String text = getText().toString();
        // The key is the text itself, since texts of equal length can differ in width.
        Integer size = mTextCachedSizes.get(text);
        if(size != null) {
            return size;
        }
        size = binarySearch(start, end, sizeTester, availSpace);
        mTextCachedSizes.put(text, size);
        return size;
    }

    /**
     * Worked case with start 20 and end 30, where sizes up to 25 fit: 24 fits, 27 fails, 25 fits,
     * 26 fails and sets lastBest to 25, and 25 is returned. If end is not above start, the loop
     * never runs and start is returned.
     */
    private static int binarySearch(final int start, final int end, final SizeTester sizeTester,final RectF availSpace) {
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid = 0;
        while (lo <= hi) {
            // An unsigned shift keeps the midpoint right even if lo + hi overflows int.
            mid = (lo + hi) >>> 1;
            final int midValCmp = sizeTester.onTestSize(mid, availSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                lastBest = Math.max(start, mid - 1);
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // make sure to return last best
        // this is what should always be returned
        return lastBest;

    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        reAdjust();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared first, because cached sizes belong to the old width and height.
        mTextCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            reAdjust();
        }
    }
}
