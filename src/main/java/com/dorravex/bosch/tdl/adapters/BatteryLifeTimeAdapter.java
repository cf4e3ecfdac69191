package com.dorravex.bosch.tdl.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.model.StringTriple;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.BatteryLifeTimeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row shows one StringTriple: label in the interval column, unit in the on-mode column and
 * value in the off-mode column.
 */
public class BatteryLifeTimeAdapter extends RecyclerView.Adapter<BatteryLifeTimeAdapter.BatteryLifeTimeViewHolder> {

    private List<StringTriple> items = new ArrayList<>();
    private BaseActivity activity;

    public BatteryLifeTimeAdapter(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    private StringTriple getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(BatteryLifeTimeViewHolder holder, int position) {
        // The holder reads the list bound last, so a click after setItems uses the new list.
        holder.items = items;
        // A null entry is left unbound, so a recycled row keeps whatever text it showed before.
        if(getItem(position)!=null)
        {
            holder.intervalText.setText(getItem(position).label);
            holder.onModeText.setText(getItem(position).unit);
            holder.offModeText.setText(getItem(position).value);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BatteryLifeTimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.battery_life_time_list_item, parent, false);
        // Each holder keeps the list reference passed here until onBindViewHolder hands it the
        // current one.
        return new BatteryLifeTimeViewHolder(rowView, activity, items);
    }

    /**
     * Replaces the reference rather than copying. Later changes made to the caller's list show
     * only after another notify.
     */
    public void setItems(List<StringTriple> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    static class BatteryLifeTimeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        BaseActivity activity;
        List<StringTriple> items;
        TextView intervalText;
        TextView onModeText;
        TextView offModeText;

        BatteryLifeTimeViewHolder(View itemView, BaseActivity activity, List<StringTriple> items) {
            super(itemView);
            this.items = items;
            this.activity = activity;
            intervalText = itemView.findViewById(R.id.intervalTime);
            offModeText = itemView.findViewById(R.id.visibleModeOff);
            onModeText = itemView.findViewById(R.id.visibleModeOn);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Only a BatteryLifeTimeActivity host reacts to row clicks; under any other
            // BaseActivity the click does nothing. A row rebound by a reload has no position, and
            // its tap is dropped.
            if (activity instanceof BatteryLifeTimeActivity && getAdapterPosition() != RecyclerView.NO_POSITION) {
                ((BatteryLifeTimeActivity) activity).applyLifeTime(items.get(getAdapterPosition()));


            }
        }
    }
}
