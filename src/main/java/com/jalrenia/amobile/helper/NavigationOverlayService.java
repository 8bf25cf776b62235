/*
 * Shows a draggable floating view over other apps while the service runs. onCreate builds the
 * overlay window parameters, restores the last saved position from preferences and adds the view.
 * The touch listener moves the window during a drag and opens MainActivity on a tap. onDestroy
 * saves the position and removes the view, but only when chatHeadView is non-null, since a failed
 * add sets it to null.
 */
package com.jalrenia.amobile.helper;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.ui.MainActivity;

import org.pmw.tinylog.Logger;

public class NavigationOverlayService extends Service {

    /**
     * The pixel distance the window may move during a gesture and still count as a tap.
     */
    private int moveTolerance = 10;
    private WindowManager windowManager;
    private View chatHeadView;
    private LayoutInflater layoutInflater;
    private SharedPreferences sharedPref;
    /**
     * Shared by onCreate, the touch listener, which changes x and y while dragging, and onDestroy,
     * which saves them.
     */
    WindowManager.LayoutParams params;


    @Override
    public void onCreate() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        super.onCreate();
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }


        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // The coordinates are offsets from the top-left gravity, so the defaults of 0 place the
        // view in that corner on first run.
        params.x = sharedPref.getInt("PREF_CHATHEAD_X", 0);
        params.y = sharedPref.getInt("PREF_CHATHEAD_Y", 0);

        // Inflated without a parent, because the window manager hosts the view rather than a view
        // group.
        chatHeadView = layoutInflater.inflate(R.layout.chathead_layout, null);

        chatHeadView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stores the starting window and finger positions, so moves are
                            // applied as offsets from where the gesture began.
                            initialX = params.x;
                            initialY = params.y;

                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            Logger.debug("down");
                            return true;
                        case MotionEvent.ACTION_UP:
                            Logger.debug("up");

                            // Treat as a click only if the view was barely moved
                            if (Math.abs(params.x - initialX) <= moveTolerance && Math.abs(params.y - initialY) <= moveTolerance) {
                                Logger.debug("Starting MainActivity");
                                MainActivity.startedNavigation = false;

                                Intent intent = new Intent(NavigationOverlayService.this, MainActivity.class);
                                // A service has no task of its own, so NEW_TASK is required to
                                // start an activity from it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            //Calculate the X and Y coordinates of the view.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);


                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(v, params);

                            return true;
                    }

                } catch (Exception e) {
                    Logger.error("Error while touching Overlay", e);
                }
                // Reached for other actions such as cancel, and after a caught exception, which
                // leaves the event unhandled.
                return false;
            }

        });

        try {
            // Without overlay permission this throws BadTokenException. The view is then set to
            // null, so onDestroy skips saving the position and removing the view.
            windowManager.addView(chatHeadView, params);
        } catch (WindowManager.BadTokenException e) {
            Logger.error("Permission is missing, overlay for navigation can't be opened");
            chatHeadView = null;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported, so the service can only be started.
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatHeadView != null) {
            // The saved position is read back by the next onCreate as the window's starting x and
            // y.
            sharedPref.edit().putInt("PREF_CHATHEAD_X", params.x).apply();
            sharedPref.edit().putInt("PREF_CHATHEAD_Y", params.y).apply();
            windowManager.removeView(chatHeadView);
        }
    }
}
