package com.jalrenia.amobile.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmHistory;
import com.jalrenia.amobile.helper.DatabaseHandler;
import com.jalrenia.amobile.ui.MainActivity;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SingleSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;

import java.util.Dictionary;
import java.util.List;

import org.pmw.tinylog.Logger;

//adapter for rendering GUI elements/items for back list - provides access to GUI elements of each list item

public class AlarmHistoryRecyclerViewAdapter extends RecyclerView.Adapter<AlarmHistoryRecyclerViewAdapter.HistoryViewHolder> {

    /**
     * Assigned only when a view holder is constructed. onBindViewHolder reads it for fallback
     * strings, so binding relies on a holder having been created first.
     */
    private Context context;
    private List<AlarmHistory> alarmHistories;
    /**
     * One selector shared by all holders. SingleSelector keeps at most one row selected, which is
     * the row whose delete dialog is open.
     */
    private MultiSelector ms = new SingleSelector();


    //by default doesn't have context, it is gained during initialization of view holder (which is available at the first step of list generating only)
    public AlarmHistoryRecyclerViewAdapter(List<AlarmHistory> listdata) {
        this.alarmHistories = listdata;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //this method is invoked once at the beginning of generating the list
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        //inflate list item layout from xml file at first
        View listItem = layoutInflater.inflate(R.layout.recycler_item, parent, false);

        //pass layout to view holder for initialization of view objects
        return new HistoryViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, final int position) {
        AlarmHistory selectedAlarmHistoryItem = alarmHistories.get(position);
        // The stored JSON is parsed again on every bind. Each field below falls back to a resource
        // string when its key is absent.
        Dictionary alarm = AlarmHistory.parseFromJson(selectedAlarmHistoryItem.getJSON());

        //text_date
        Object time = alarm.get("time");
        // Every space becomes a line break, so a value with one space between date and time shows
        // on two lines.
        holder.text_date.setText(time != null ? time.toString().replace(" ", "\n") : context.getString(R.string.no_time_available));

        //text_message
        Object alarmMessage = alarm.get("message");
        holder.text_message.setText(alarmMessage != null ? alarmMessage.toString() : context.getString(R.string.no_message_available));

        //text_keyword
        Object alarmKeyword = alarm.get("keyword");
        holder.text_keyword.setText(alarmKeyword != null ? alarmKeyword.toString() : context.getString(R.string.no_keyword_available));

        //text_address
        Object alarmAddress = alarm.get("location_dest");
        holder.text_address.setText(alarmAddress != null ? alarmAddress.toString() : context.getString(R.string.no_address_available));

        //hiddendbIDtext
        // The feedback id as AlarmData.getFeedbackID reads it: "ids", else "dbId". An absent one
        // gives an empty string, which restoring from this row stores as pref_current_feedback_id.
        Object alarmDbID = alarm.get("ids") != null ? alarm.get("ids") : alarm.get("dbId");
        holder.hiddendbIDtext.setText(alarmDbID != null ? alarmDbID.toString() : "");

        // Restore and delete read the row's data back from these hidden views, not from the list,
        // so both views must be filled on every bind.
        holder.hiddenJSON.setText(alarmHistories.get(position).getJSON());

        Logger.trace("Added RecyclerView Item #" + (position + 1));
    }

    @Override
    public int getItemCount() {
        return alarmHistories.size();
    }


    //holder class to contain recycler_item layout UI
    //holds, and let see all view objects (accessible via findViewbyId) of one ListView item
    class HistoryViewHolder extends SwappingHolder implements View.OnLongClickListener, View.OnClickListener {

        TextView text_date;
        TextView text_message;
        TextView text_keyword;
        TextView text_address;
        TextView hiddenJSON;
        TextView hiddendbIDtext;
        ImageView viewImage;
        ImageView deleteButton;

        HistoryViewHolder(View itemView) {
            super(itemView, ms);
            context = itemView.getContext();

            text_date = (TextView) itemView.findViewById(R.id.text_date);
            text_message = (TextView) itemView.findViewById(R.id.text_message);
            text_keyword = (TextView) itemView.findViewById(R.id.text_keyword);
            text_address = (TextView) itemView.findViewById(R.id.text_address);
            hiddenJSON = (TextView) itemView.findViewById(R.id.hidden_jsontext);
            hiddendbIDtext = (TextView) itemView.findViewById(R.id.hidden_dbIDtext);
            viewImage = (ImageView) itemView.findViewById(R.id.image_id);
            deleteButton = (ImageView) itemView.findViewById(R.id.deletealarm);

            deleteButton.setOnClickListener(this);
            viewImage.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public boolean onLongClick(View v) {
            // While selection mode is already on, the long click is not consumed and no second
            // dialog opens.
            if (ms.isSelectable()) {
                return false;
            }
            ms.setSelectable(true);
            ms.setSelected(this, true);
            deleteAlarmWithPopup();
            return true;
        }

        @Override
        public void onClick(View view) {
            //check which button has been clicked
            if (view == viewImage) {
                //restore current alarm - replaces old current alarm if existing

                //get feedback data and store it as current alarm
                String feedbackJSON = hiddenJSON.getText().toString();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor spEditor = sp.edit();
                spEditor.putBoolean("pref_has_current_alarm", true);
                spEditor.putString("pref_current_alarm", feedbackJSON);
                spEditor.putBoolean("isRestoredFromHistory", true);
                // A real alarm takes the demo's place, so its answers are counted live.
                MainActivity.isDemoAlarm = false;
                spEditor.putString("pref_current_feedback_id", hiddendbIDtext.getText().toString());
                //calculate timeout
                long timeoutMinutes = Long.parseLong(sp.getString("pref_timeout", "10"));
                long timeout = (timeoutMinutes * 60L);
                spEditor.putLong("pref_current_alarm_due", System.currentTimeMillis() + (timeout * 1000L));
                //apply new settings
                spEditor.apply();
                Logger.debug("restored alarm from history");

                //finish activity to get back to main
                ((Activity) context).finish();
            } else if (view == deleteButton) {
                deleteAlarmWithPopup();
            }
        }


        void deleteAlarmWithPopup() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alarmhistoryactivity_delete_alarm)
                    .setMessage(R.string.alarmhistoryactivity_comfirm_delete)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseHandler db = new DatabaseHandler(context);

                            // The row is deleted by its full JSON text, not by dbId. List and
                            // selection change only when the database reports success. On failure
                            // the selection mode stays on.
                            if (db.deleteSingleHistory(hiddenJSON.getText().toString())) {

                                // The position is read at click time, because the row may have
                                // moved since it was bound.
                                alarmHistories.remove(getAdapterPosition());
                                notifyDataSetChanged(); //notify about change

                                Toast toast = Toast.makeText(context, R.string.alarmhistoryactivity_alarm_deleted, Toast.LENGTH_SHORT);
                                toast.show();
                                Logger.debug(context.getString(R.string.alarmhistoryactivity_alarm_deleted));

                                ms.clearSelections();
                                ms.setSelectable(false);
                            }

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves selection mode, so the next long click opens the
                            // dialog again.
                            ms.clearSelections();
                            ms.setSelectable(false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The back key or a touch outside leaves selection mode as "no" does.
                            ms.clearSelections();
                            ms.setSelectable(false);
                        }
                    })
                    .show();
        }

    }


}
