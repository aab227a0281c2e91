/*
 * Shows the tracking history of an order, one row per event with its description and a reformatted
 * timestamp. Each event's date and time strings are joined and parsed first with seconds, then
 * without, and shown raw if neither pattern fits.
 */
package com.telrolia.mubeng.orderadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.model.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackHistoryAdapter extends ArrayAdapter<Track> {

    private Context context;
    private int layoutResId;
    private ArrayList<Track> items;

    /**
     * Tried first on the joined "date time" text; the three formats use the device's default
     * locale.
     */
    private SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Fallback for times written without seconds.
     */
    private SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Output pattern: day, full month name in the default locale, year, then hours and minutes.
     */
    private SimpleDateFormat displayFormat = new SimpleDateFormat("d MMMM yyyy HH:mm");

    public TrackHistoryAdapter(Context context,
                            int layoutResId,
                            ArrayList<Track> items) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Track track = this.items.get(position);

        // Recycled rows are reused, but the ViewHolder is rebuilt each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);
        viewHolder.description.setText(track.description);
        // Date and time are joined with a space; a time like "14:30:05" parses with fullFormat,
        // while "14:30" fails it and is read by shortFormat.
        String dateTimeString = String.format(Locale.getDefault(), "%s %s", track.date, track.time);
        try {
            Date dateTime = this.fullFormat.parse(dateTimeString);
            viewHolder.date.setText(this.displayFormat.format(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                Date dateTime = this.shortFormat.parse(dateTimeString);
                viewHolder.date.setText(this.displayFormat.format(dateTime));
            } catch (ParseException e1) {
                e1.printStackTrace();
                // Neither pattern matched, so the joined text is shown unchanged rather than
                // leaving the field empty.
                viewHolder.date.setText(dateTimeString);
            }
        }

        return convertView;
    }

    public static class ViewHolder {

        public final TextView description;
        public final TextView date;

        public ViewHolder(View view) {
            this.description = (TextView) view.findViewById(R.id.description);
            this.date = (TextView) view.findViewById(R.id.date);
        }
    }
}
