/*
 * Runs a one-time guided tour of showcase overlays that each highlight one view of the activity
 * with a title and a description. showTutorial checks a stored flag, fills three parallel lists of
 * target view ids, titles and descriptions, sets up the shared button position, may drop the
 * feedback step, and builds the first showcase. Each later step is built in onShowcaseViewHide,
 * which reads the step at showcaseIndex and then advances it. Once the lists run out, the stored
 * flag is set so showTutorial does nothing on later runs. showTutorial must run before any hide
 * callback, since the lists are only created there.
 */
package com.jalrenia.amobile.ui.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.jalrenia.amobile.R;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.pmw.tinylog.Logger;

public class TutorialHelper implements OnShowcaseEventListener {

    /**
     * Button layout shared by every showcase; its rules and margins are only set in showTutorial.
     */
    RelativeLayout.LayoutParams lps =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    private Activity activity;
    /**
     * Index of the next step to show; it starts at 1 because showTutorial builds step 0 itself.
     */
    private int showcaseIndex = 1;
    /**
     * Set once the last step has passed, so further hide events show nothing more.
     */
    private boolean sc_done = false;
    /**
     * targets, titles and descs are parallel: one index is one step, so any removal must hit the
     * same index in all three.
     */
    private List<Integer> targets;
    private List<String> titles, descs;
    private SharedPreferences sharedPref;

    public TutorialHelper(Activity activity, SharedPreferences sharedPref){
        this.activity = activity;
        this.sharedPref = sharedPref;
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Logger.debug("Did Hide");
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        Logger.debug("Hide");
        // With eight steps, hides after steps 0 to 6 build steps 1 to 7; the hide after step 7
        // finds index 8, equal to the size, and ends the tour.
        if(showcaseIndex < targets.size() && !sc_done) {
            final ShowcaseView.Builder builder;
            ViewTarget target = new ViewTarget(targets.get(showcaseIndex), activity);
            builder = new ShowcaseView.Builder(activity).withNewStyleShowcase()
                    .setTarget(target)
                    .setContentTitle(titles.get(showcaseIndex))
                    .setContentText(descs.get(showcaseIndex))
                    .setStyle(R.style.CustomShowcaseTheme3)
                    .setShowcaseEventListener(this)
                    .replaceEndButton(R.layout.view_custom_button);
            // The step index doubles as its single-shot id, so each step gets its own id.
            builder.singleShot(Long.parseLong("" + showcaseIndex));
            ShowcaseView s = builder.build();
            s.setButtonPosition(lps); // move the button to the correct position
            s.show(); // show the showcase
            s.bringToFront();

            showcaseIndex++;
        } else {
            // Resets the index and persists the flag that blocks showTutorial from starting again.
            showcaseIndex = 1;
            sc_done = true;
            sharedPref.edit().putBoolean("pref_tutorial_already_shown", true).apply();
        }
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

        Logger.debug("Show");
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        Logger.debug("Touch Blocked");
    }

    public void showTutorial(){
        if (!sharedPref.getBoolean("pref_tutorial_already_shown", false)){
            setTutorialResources();

            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Converts 12 dp to pixels, e.g. density 2.0 gives 24 px; intValue drops any fraction.
            Float px = 12 * activity.getResources().getDisplayMetrics().density;
            lps.setMargins(px.intValue(),px.intValue(),px.intValue(),px.intValue());

            // The feedback step is kept unless the preference is stored as false; indexOf gives -1
            // when no title equals the literal, and then nothing is removed.
            if (!sharedPref.getBoolean("pref_key_usefeedback", true)) {
                // Feedback has to be removed
                int wrongIndex = titles.indexOf("R\u00fcckmeldungen");
                if (wrongIndex >= 0) {
                    targets.remove(wrongIndex);
                    titles.remove(wrongIndex);
                    descs.remove(wrongIndex);
                }
            }

            final ShowcaseView.Builder builder;
            ViewTarget target = new ViewTarget(targets.get(0), activity);
            builder = new ShowcaseView.Builder(activity).withNewStyleShowcase()
                    .setTarget(target)
                    .setContentTitle(titles.get(0))
                    .setContentText(descs.get(0))
                    .setStyle(R.style.CustomShowcaseTheme3)
                    .setShowcaseEventListener(this)
                    .replaceEndButton(R.layout.view_custom_button);
            builder.singleShot(Long.parseLong("" + 0));

            ShowcaseView s = builder.build();
            s.setButtonPosition(lps); // move the button to the correct position
        }
    }

    private void setTutorialResources(){
        // Wrapping in LinkedList makes the lists resizable, since the fixed-size Arrays.asList
        // view would throw on remove; each list holds eight entries in the same order.
        targets = new LinkedList<>(Arrays.asList(R.id.textView_header_text, R.id.textClock, R.id.map,
                R.id.mapDetail, R.id.feedbackCountView, R.id.textView_bottom_keyword,
                R.id.textView_bottom_address, R.id.toolbar));
        titles = new LinkedList<>(Arrays.asList(activity.getString(R.string.tutorial_title_1),
                activity.getString(R.string.tutorial_title_2),
                activity.getString(R.string.tutorial_title_3), activity.getString(R.string.tutorial_title_4),
                activity.getString(R.string.tutorial_title_5), activity.getString(R.string.tutorial_title_6),
                activity.getString(R.string.tutorial_title_7), activity.getString(R.string.tutorial_title_9)));
        descs = new LinkedList<>(Arrays.asList(activity.getString(R.string.tutorial_desc_1),
                activity.getString(R.string.tutorial_desc_2),
                activity.getString(R.string.tutorial_desc_3),
                activity.getString(R.string.tutorial_desc_4),
                activity.getString(R.string.tutorial_desc_5),activity.getString(R.string.tutorial_desc_6),
                activity.getString(R.string.tutorial_desc_7),
                activity.getString(R.string.tutorial_desc_9)));
    }
}
