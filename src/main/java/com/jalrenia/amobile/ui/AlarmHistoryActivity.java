/*
 * Lists alarm history entries from DatabaseHandler in a RecyclerView, with a toolbar Up button and
 * a delete-all action. onCreate builds the list and calls showNoHistoryText to toggle a
 * placeholder text. onCreateOptionsMenu calls it again with the delete item, so that item is
 * hidden when there is no history. Confirming delete-all clears the database, swaps in a freshly
 * loaded adapter and reruns the check. The window can show over the lock screen, and it keeps the
 * screen on only while MainActivity reports that an alarm is showing.
 */
package com.jalrenia.amobile.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.ui.helper.AlarmHistoryRecyclerViewAdapter;

import org.pmw.tinylog.Logger;

public class AlarmHistoryActivity extends AppCompatActivity
{
    /**
     * Created while the activity object is constructed, before onCreate, with the activity passed
     * as its context.
     */
    DatabaseHandler db = new DatabaseHandler(this);
    /**
     * Replaced by a new adapter after delete-all, so it always refers to the adapter currently
     * attached to mRecyclerView.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView mRecyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_history);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Passed null because the options menu does not exist yet, so only the placeholder text is
        // toggled here; the delete item is handled in onCreateOptionsMenu.
        showNoHistoryText(null);

        // specify an adapter
        mAdapter = new AlarmHistoryRecyclerViewAdapter(db.getTotalHistory("DESC"));
        mRecyclerView.setAdapter(mAdapter);

        // show Activity while locked, turn the screen on and keep it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The keep-screen-on flag added above is removed unless an alarm is on screen, so only
        // that case holds the screen on; the lock-screen flags stay.
        if (!MainActivity.alarmIsCurrentlyShowing)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Hide NavBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    private void showNoHistoryText(MenuItem item)
    {
        // A count above zero hides the placeholder; otherwise the placeholder is shown and, when
        // given, the menu item is hidden.
        if (db.getHistoryCount() > 0)
        {
            findViewById(R.id.no_history_text).setVisibility(View.GONE);
        }
        else
        {
            if (item != null)
                item.setVisible(false);
            findViewById(R.id.no_history_text).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Logger.trace("onDestroy()");

        //See onCreate
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_actionmenu, menu);
        // The delete item can only be looked up once the menu is inflated, so the empty-history
        // check runs again here to hide it.
        showNoHistoryText(menu.findItem(R.id.action_delete));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_delete)
        {
            // Only a positive button is set, so closing the dialog any other way leaves the
            // history untouched.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alarmhistoryactivity_delete_alarm_all)
                    .setMessage(R.string.alarmhistoryactivity_comfirm_delete_all)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Deleting first means the reload below returns the now-empty history.
                            db.deleteAllHistory();
                            mAdapter = new AlarmHistoryRecyclerViewAdapter(db.getTotalHistory("DESC"));
                            // The second argument true removes and recycles the old rows rather
                            // than reusing them with the new adapter.
                            mRecyclerView.swapAdapter(mAdapter, true);
                            // With the history just emptied, this shows the placeholder and hides
                            // the delete action that was clicked.
                            showNoHistoryText(item);
                        }
                    }
                    ).show();

            return true;
        }


        // The Up arrow is treated as a back press, returning to the previous screen.
        if (id == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
