/*
 * Shows one row per WorkingHour. The day text is the dayIndex entry of the fr_work_hr_days string
 * array. The time text is the fr_work_hr_time format, filled with start hour, start minute, end
 * hour and end minute in that order. getCount uses the list passed in, since the ArrayAdapter
 * itself is built without items.
 */
package com.telrolia.mubeng.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.model.WorkingHour;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Backs the list of working days, each shown with its day name and its opening and closing time.
 */
public class WorkingHourAdapter extends ArrayAdapter<WorkingHour> {

    private Context context;
    private int layoutId;
    private ArrayList<WorkingHour> items;

    public WorkingHourAdapter(Context context, int resource, ArrayList<WorkingHour> list) {
        super(context, resource);

        this.context = context;
        this.layoutId = resource;
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final WorkingHour item = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layoutId, parent, false);
        }

        final WorkingHourViewHolder holder = new WorkingHourViewHolder(convertView);
        convertView.setTag(holder);

        // dayIndex must lie within the array's length, or the lookup throws
        // ArrayIndexOutOfBoundsException; enabled is not read, so a day with enabled false is
        // still shown with its times.
        holder.day.setText(context.getResources().getStringArray(R.array.fr_work_hr_days)[item.dayIndex]);
        // The four numbers fill the format's placeholders in this exact order, so reordering them
        // swaps start and end values on screen.
        holder.time.setText(String.format(Locale.getDefault(), context.getString(R.string.fr_work_hr_time),
                item.startHour, item.startMinute, item.endHour, item.endMinute));

        return convertView;
    }

    public static class WorkingHourViewHolder {

        public final TextView day;
        public final TextView time;

        public WorkingHourViewHolder(View view) {
            this.day = (TextView) view.findViewById(R.id.day);
            this.time = (TextView) view.findViewById(R.id.time);
        }
    }
}
