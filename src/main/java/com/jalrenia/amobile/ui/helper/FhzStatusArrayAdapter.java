/*
 * Fills each row of a list of FhzStatus entries: it inflates the given row layout once per
 * recycled view and keeps its three views in a holder stored as the view's tag. It then sets the
 * name and a formatted timestamp, and colours the row by status code. The context must be an
 * Activity, because the inflater is taken from it.
 */
package com.jalrenia.amobile.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.FhzStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FhzStatusArrayAdapter extends ArrayAdapter<FhzStatus>  {

    private Context context;
    private int layoutResourceId;
    private ArrayList<FhzStatus> fhzArrayList;

    public FhzStatusArrayAdapter(Context context, int layoutResourceId, ArrayList<FhzStatus> fhzArrayList) {
        super(context, layoutResourceId, fhzArrayList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.fhzArrayList = fhzArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FhzStatusHolder holder;

        // A fresh view is inflated and gets a new holder; a recycled view brings its holder back
        // through getTag.
        if(view == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);

            holder = new FhzStatusHolder();
            holder.parent = (LinearLayout) view.findViewById(R.id.status_overview_fhz);
            holder.timestamp = (TextView) view.findViewById(R.id.status_overview_fhz_timestamp);
            holder.fhzName = (TextView) view.findViewById(R.id.status_overview_fhz_text);


            view.setTag(holder);
        } else {
            holder = (FhzStatusHolder) view.getTag();
        }

        FhzStatus fhzStatus = fhzArrayList.get(position);
        holder.fhzName.setText(fhzStatus.getFhzName());

        // The timestamp is read as milliseconds since the epoch and printed as day.month.year and
        // 24-hour time in the device's default time zone.
        Date date = new Date(fhzStatus.getFhzTimestamp());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMAN);
        String dateText = sdf.format(date);
        holder.timestamp.setText(dateText);

        //Change background and font color dependent on status number

        int backgroundColor;
        int fontColor;
        // The code is a String, so "1" matches but 1 as a number could not; a null code makes the
        // switch throw. Codes 1 and 3 and any unlisted code use the light-background font colour,
        // while 2, 4 and 6 use the dark one.
        switch (fhzStatus.getFhzStatus()) {
            case "1":
                backgroundColor = this.context.getResources().getColor(R.color.status_1_active);
                fontColor = this.context.getResources().getColor(R.color.font_color_for_background_light);
                break;
            case "2":
                backgroundColor = this.context.getResources().getColor(R.color.status_2_active);
                fontColor = this.context.getResources().getColor(R.color.font_color_for_background_dark);
                break;
            case "3":
                backgroundColor = this.context.getResources().getColor(R.color.status_3_active);
                fontColor = this.context.getResources().getColor(R.color.font_color_for_background_light);
                break;
            case "4":
                backgroundColor = this.context.getResources().getColor(R.color.status_4_active);
                fontColor = this.context.getResources().getColor(R.color.font_color_for_background_dark);
                break;
            case "6":
                backgroundColor = this.context.getResources().getColor(R.color.status_6_active);
                fontColor = this.context.getResources().getColor(R.color.font_color_for_background_dark);
                break;
            default:
                backgroundColor = this.context.getResources().getColor(R.color.status_misc_active);
                fontColor = this.context.getResources().getColor(R.color.font_color_for_background_light);
                break;
        }

        // Colours are set on every bind, so a recycled row never keeps the colours of its previous
        // status.
        holder.parent.setBackgroundColor(backgroundColor);
        holder.fhzName.setTextColor(fontColor);
        holder.timestamp.setTextColor(fontColor);

        return view;

    }

    /**
     * Holds the row views, so findViewById runs once per inflated row rather than on every bind.
     */
    static class FhzStatusHolder
    {
        LinearLayout parent;
        TextView fhzName;
        TextView timestamp;

    }
}
