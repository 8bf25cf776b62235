package com.jalrenia.amobile.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.FhzStatus;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.ui.helper.FhzStatusArrayAdapter;

import java.util.ArrayList;

import org.pmw.tinylog.Logger;

/**
 * Lists the last known status of every vehicle stored in the database, grouped by status: 1, 2,
 * 3, 4, 6 and then all other statuses. Each row is coloured by FhzStatusArrayAdapter. Shows a
 * text instead when no vehicle is stored. The list is read again every time the screen is shown.
 */
public class StatusOverviewActivity extends AppCompatActivity {

    /**
     * The statuses listed first, in this order. Everything else follows as "misc".
     */
    private static final String[] ORDERED_STATUSES = {"1", "2", "3", "4", "6"};

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_overview);

        listView = findViewById(R.id.status_overview_list);
        TextView emptyView = findViewById(R.id.status_overview_empty);
        // The ListView hides itself and shows this view while the adapter is empty.
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<FhzStatus> allStatus = new ArrayList<>();
        DatabaseHandler db = new DatabaseHandler(this);
        try {
            for (String status : ORDERED_STATUSES) {
                allStatus.addAll(db.getAllFhzStatusForStatus(status));
            }
            allStatus.addAll(db.getAllFhzStatusMisc());
        } catch (Exception e) {
            Logger.error("Could not read vehicle status from database: " + e.getMessage(), e);
        } finally {
            db.close();
        }
        Logger.debug("Status overview shows " + allStatus.size() + " vehicles");

        listView.setAdapter(new FhzStatusArrayAdapter(this, R.layout.status_overview_item, allStatus));
    }
}
