/*
 * Shows stored presets in an alphabetical RecyclerView with pinned letter headers, swipe-left
 * deletion with undo, and a multi-select delete mode. setPresets builds one flat list in which
 * synthetic header Presets, flagged with setEnabled(true), come before each new upper-case first
 * letter. getItemViewType reads that flag to choose a header or a preset row, and the same
 * positions index selectedPositions. The preset list and selectedPositions are shared by reference
 * with every PresetViewHolder, and the list also with each DeletePresetSwipeAction, so changes
 * made there are seen by the adapter. Selection is stored as each Preset's dirty flag, which
 * deleteSelected uses to remove presets and start a UriDeleteTask for each.
 */
package com.dorravex.bosch.tdl.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.database.PresetDao;
import com.dorravex.bosch.tdl.database.model.ConfigItem;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.export.UriDeleteTask;
import com.dorravex.bosch.tdl.settings.presetedit.TemperatureConverter;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.stickyheader.StickyHeaderDecoration;
import com.dorravex.bosch.tdl.views.activities.BaseActivity;
import com.dorravex.bosch.tdl.views.activities.InitialSetupActivity;
import com.dorravex.bosch.tdl.views.activities.MainActivity;
import com.dorravex.bosch.tdl.views.activities.PresetDetailsActivity;
import com.dorravex.bosch.tdl.views.activities.SetupChangeActivity;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PresetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeableItemAdapter<PresetListAdapter.PresetViewHolder>, StickyHeaderDecoration.StickyAdapter {

    /**
     * Flat list of header and preset rows in display order. It is mutated in place by view
     * holders, swipe actions and deleteSelected, which all hold this same reference.
     */
    private List<Preset> presets;
    private Context context;
    /**
     * When true, rows show a radio button instead of the chevron, and taps in MainActivity toggle
     * selection instead of opening the details screen.
     */
    private boolean selectionMode;
    private BaseActivity activity;
    /**
     * Positions of the selected rows in presets, header rows included. It is handed to each
     * PresetViewHolder, which adds and removes entries as rows are toggled.
     */
    private ArrayList<Integer> selectedPositions;
    private boolean hideChevron;

    public PresetListAdapter(Context context, Activity activity) {
        this.context = context;
        // The activity must be a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity) activity;

        //Initialize list
        presets = new ArrayList<>();
        setHasStableIds(true);
        selectionMode = false;
        hideChevron = false;

        selectedPositions = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position equal to the list size has no preset, so the method returns without binding
        // instead of letting presets.get throw.
        if (position == presets.size()) {
            return;
        }

        final Preset preset = presets.get(position);

        switch (getItemViewType(position)) {
            case HEADER:
                ((PinnedHeaderViewHolder) holder).headerText.setText(preset.getPresetName());
                break;
            case ITEM:
                bindPreset(holder,preset,position);
                break;
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case HEADER:
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View headerView = inflater.inflate(R.layout.pinned_list_header, parent, false);
                return new PinnedHeaderViewHolder(headerView);

            case ITEM:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_list_item, parent, false);
                // The holder gets the current selectionMode, and bindPreset updates it on every
                // bind so it follows the adapter's mode.
                return new PresetViewHolder(view, presets, this, activity, selectedPositions, selectionMode);
        }

        // Reached only for a view type other than HEADER or ITEM, which getItemViewType does not
        // produce.
        return null;
    }

    private static final int HEADER = 1;
    private static final int ITEM = 2;

    @Override
    public int getItemViewType(int position) {

        // The enabled flag marks headers: setPresets sets it to true only on the header Presets it
        // creates, so a row that is not enabled is a preset item.
        boolean isPreset = !presets.get(position).isEnabled();

        if (isPreset) {
            return ITEM;

        } else {
            return HEADER;
        }
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Asks for confirmation and, once given, removes every dirty preset. The count in the message
     * is taken before the dialog opens; for example, three dirty presets format the message with
     * "3".
     */
    public void deleteSelected() {

        //Count the number of selected preset items for alert message
        int selectCount = 0;

        for (Preset preset : presets) {

            if (preset.isDirty()) {
                ++selectCount;
            }

        }

        String presetCountText = activity.getString(R.string.delete_alert_confirmation_message);
        presetCountText = String.format(presetCountText, String.valueOf(selectCount));

        // Runs only when the user confirms. The iterator's own remove lets presets be dropped
        // during the loop without a ConcurrentModificationException.
        ThresholdPresetController.showConfirmDialog(activity, activity.getString(R.string.delete_alert_title), presetCountText, () -> {

            Iterator<Preset> deletionIterator = presets.iterator();
            while (deletionIterator.hasNext()) {

                Preset item = deletionIterator.next();
                if (item.isDirty()) {

                    deletionIterator.remove();
                    // Each removed preset's stored copy is deleted by its own task on the shared
                    // thread pool.
                    new UriDeleteTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getUri());
                }
            }

            // For MainActivity, presets are reloaded and the selection flag is cleared.
            // selectedPositions is emptied because its positions no longer match the shortened
            // list.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).reloadPresets();

                ((MainActivity) activity).setHasSelection(false);

                selectedPositions.clear();
            }

        });
    }


    @Override
    public int getItemCount() {
        return presets != null ? presets.size() : 0;
    }


    /**
     * Sets up the selection controls or the chevron, then the name, then one icon-and-text pair
     * for each config item. Config items are matched by name ignoring case, and names other than
     * the four handled here are skipped.
     */
    private void bindPreset(RecyclerView.ViewHolder holder, final Preset preset, int position) {
        final PresetViewHolder presetViewHolder = (PresetViewHolder) holder;
        // Keeps the holder's mode in step with the adapter so onClick takes the right branch.
        presetViewHolder.setSelectionMode(selectionMode);

        if (selectionMode) {
            //Config of the radio buttons

            presetViewHolder.radioButton.setVisibility(View.VISIBLE);
            presetViewHolder.chevron.setVisibility(View.GONE);
            //If the item is marked for later deletes
            if (preset.isDirty()) {
                presetViewHolder.radioButton.setImageResource(R.drawable.ic_radiobutton_checked_blue);
                // mutate() gives this view its own drawable state, so the blue tint does not
                // spread to other views sharing the same drawable.
                presetViewHolder.radioButton.getDrawable().mutate().setColorFilter(context.getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
            } else {
                presetViewHolder.radioButton.setImageResource(R.drawable.ic_radiobutton_unchecked_grey);
            }
        } else {

            presetViewHolder.radioButton.setVisibility(View.GONE);

            if (hideChevron) {

                //Just hide the chevron icon
                presetViewHolder.chevron.setVisibility(View.GONE);

            } else {

                //Show the chevron icon
                presetViewHolder.chevron.setVisibility(View.VISIBLE);
            }


            // Outside selection mode each bound preset loses its dirty mark. After leaving
            // selection mode, every row that is rebound therefore comes back unselected.
            preset.setDirty(false);
        }

        presetViewHolder.nameText.setText(preset.getPresetName());
        // Prints at most one decimal place and drops a trailing zero: 8.0 becomes "8" and 2.5
        // stays "2.5".
        final DecimalFormat df = new DecimalFormat("0.#");
        layoutSensorRows(preset.getConfigItems(), presetViewHolder);
        for (ConfigItem configItem : preset.getConfigItems()) {

            if (configItem.getName().equalsIgnoreCase("TEMPERATURE")) {

                // The temperature row is hidden only when both limits equal 255; a single 255
                // limit still shows it.
                if ( (configItem.getUpperLimit() == 255 ) && (configItem.getLowerLimit()== 255 ) ) {
                    presetViewHolder.tempIcon.setVisibility(View.GONE);
                    presetViewHolder.tempText.setVisibility(View.GONE);
                } else {
                    presetViewHolder.tempIcon.setVisibility(View.VISIBLE);
                    presetViewHolder.tempText.setVisibility(View.VISIBLE);
                    //Round to one decimal place
                    String displayText = "";
                    // With no activity or no stored unit, continue moves to the next config item.
                    // This happens after the row has been made visible but before its text is set.
                    if(activity == null){
                        continue;
                    }

                    //Get selected temperature unit
                    String unit = ThresholdPresetController.getTempUnit(activity);
                    if (unit == null) {
                        continue;
                    }

                    //If logger temperature unit is Fahrenheit
                    if (unit.equalsIgnoreCase(activity.getString(R.string.threshold_temperature_unit_farenheit))) {

                        // The upper limit is printed first, then the lower, each passed through
                        // celsiusToFahrenheit when the chosen unit is Fahrenheit.
                        displayText = String.format("%s to %s", df.format(TemperatureConverter.celsiusToFahrenheit(configItem.getUpperLimit().floatValue())), df.format(TemperatureConverter.celsiusToFahrenheit(configItem.getLowerLimit().floatValue())));

                    } else {
                        // Otherwise the stored values are printed unchanged; for example, upper
                        // 8.0 and lower 2.5 give "8 to 2.5".
                        displayText = String.format("%s to %s", df.format(configItem.getUpperLimit()), df.format(configItem.getLowerLimit()));
                    }

                    presetViewHolder.tempText.setText(displayText);
                }



            } else if (configItem.getName().equalsIgnoreCase("HUMIDITY")) {

                if ( (configItem.getUpperLimit() == 255 ) && (configItem.getLowerLimit()== 255 ) ) {

                    presetViewHolder.humidText.setVisibility(View.GONE);
                    presetViewHolder.humidityIcon.setVisibility(View.GONE);

                } else {

                    presetViewHolder.humidText.setVisibility(View.VISIBLE);
                    presetViewHolder.humidityIcon.setVisibility(View.VISIBLE);

                    // Humidity uses the same upper-then-lower format, with no unit conversion.
                    String displayText = String.format("%s to %s", df.format(configItem.getUpperLimit()), df.format(configItem.getLowerLimit()));
                    presetViewHolder.humidText.setText(displayText);

                }

            } else if (configItem.getName().equalsIgnoreCase("TILT_ANGLE")) {

                // Tilt and shock each show a single value, their lower limit, and hide their row
                // only when that limit is 255. The upper limit is not read.
                if (configItem.getLowerLimit() != 255) {
                    presetViewHolder.tiltText.setVisibility(View.VISIBLE);
                    presetViewHolder.tiltIcon.setVisibility(View.VISIBLE);
                    presetViewHolder.tiltText.setText(String.format("%s", df.format(configItem.getLowerLimit())));
                } else {

                    presetViewHolder.tiltText.setVisibility(View.GONE);
                    presetViewHolder.tiltIcon.setVisibility(View.GONE);

                }

            } else if (configItem.getName().equalsIgnoreCase("SHOCK_MAX_ACCELERATION")) {

                if (configItem.getLowerLimit() != 255) {
                    presetViewHolder.shockText.setVisibility(View.VISIBLE);
                    presetViewHolder.shockIcon.setVisibility(View.VISIBLE);
                    presetViewHolder.shockText.setText(String.format("%s", df.format(configItem.getLowerLimit())));
                } else {
                    presetViewHolder.shockText.setVisibility(View.GONE);
                    presetViewHolder.shockIcon.setVisibility(View.GONE);
                }

            }

        }

    }

    /**
     * Rebinds every row so the chevron visibility changes right away.
     */
    public void setHideChevron(boolean hideChevron) {
        this.hideChevron = hideChevron;
        notifyDataSetChanged();
    }

    /**
     * Clears all the selections.
     */
    public void clearSelection() {
        if (selectedPositions != null) {
            selectedPositions.clear();
        }
    }

    @Override
    public SwipeResultAction onSwipeItem(PresetViewHolder holder, int position, int result) {

        if (getItemViewType(position) == ITEM) {

            switch (result) {
                case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                    return new DeletePresetSwipeAction(context, this, presets, position);
                default:
                    return null;

            }

        } else {
            return null;
        }
    }

    /**
     * Rebinds every row. Leaving selection mode this way also clears the dirty mark on each preset
     * that gets bound.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Sets icon margins in pixels based on which sensors are on, using flags that fill in as the
     * loop goes, so each decision sees only the config items before it. For example, with
     * TEMPERATURE on, HUMIDITY off, TILT_ANGLE on and SHOCK_MAX_ACCELERATION on, in that order:
     * tempOn is true, so humidity changes nothing. Tilt then sets the shock icon's left margin to
     * 18, and shock, seeing shockOn true, replaces it with 17.
     */
    private void layoutSensorRows(List<ConfigItem> configItems, PresetViewHolder presetViewHolder) {

        //Adjust the icon margins depending on which sensors are active.
        boolean humidityOn = false;
        boolean tempOn = false;
        // shockOn is set by the TILT_ANGLE entry, not by SHOCK_MAX_ACCELERATION, and is read by a
        // later shock entry.
        boolean shockOn = false;
        for (ConfigItem configItem : configItems) {

            if (configItem.getName().equalsIgnoreCase("TEMPERATURE")) {

                if ((configItem.getUpperLimit() == 255 ) && (configItem.getLowerLimit()== 255)) {
                    // A new LayoutParams is built each time, which replaces any margins the icon
                    // had, including those left from a recycled row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 3, 0, 0); //left, top, right, bottom
                    presetViewHolder.humidityIcon.setLayoutParams(params);
                    tempOn = false;
                } else {
                    tempOn = true;
                }
            } else if (configItem.getName().equalsIgnoreCase("HUMIDITY")) {
                // Humidity counts as off when both limits are 255, as bindPreset hides the
                // humidity row.
                if ((configItem.getUpperLimit() == 255 ) && (configItem.getLowerLimit()== 255)) {
                    if (!tempOn) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 5, 0, 0); //left, top, right, bottom
                        presetViewHolder.tiltIcon.setLayoutParams(params);
                        params.setMargins(4, 5, 0, 0); //left, top, right, bottom
                        presetViewHolder.humidityIcon.setLayoutParams(params);
                    }
                    humidityOn = false;

                } else {
                    humidityOn = true;
                }

            } else if (configItem.getName().equalsIgnoreCase("TILT_ANGLE")) {

                if (configItem.getLowerLimit() == 255) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 5, 0, 0); //left, top, right, bottom
                    presetViewHolder.shockIcon.setLayoutParams(params);
                    shockOn = false;
                } else {
                    if (humidityOn || tempOn) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(18, 5, 0, 0); //left, top, right, bottom
                        presetViewHolder.shockIcon.setLayoutParams(params);
                    }
                    shockOn = true;
                }

            } else if (configItem.getName().equalsIgnoreCase("SHOCK_MAX_ACCELERATION")) {

                if (configItem.getLowerLimit() != 255) {
                    // The left margin is 5 only when none of the earlier flags is set; otherwise
                    // it is 17.
                    if (!shockOn && (!humidityOn && !tempOn)) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 5, 0, 0); //left, top, right, bottom
                        presetViewHolder.shockIcon.setLayoutParams(params);
                    } else {

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(17, 5, 0, 0); //left, top, right, bottom
                        presetViewHolder.shockIcon.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Holder for letter header rows; onBindViewHolder writes the header Preset's name into
     * headerText.
     */
    private static class PinnedHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        PinnedHeaderViewHolder(View headerView) {
            super(headerView);
            headerText = headerView.findViewById(R.id.pinned_header);

        }


    }

    /**
     * Sets the complete new list an shows all the items.
     *
     * @param presets List of items which shall be displayed
     * @param selectedPositions Positions of the items which shall be marked as selected
     */
    public void setPresets(List<Preset> presets, ArrayList<Integer> selectedPositions) {
        // Clears the list in place rather than replacing it, since holders and swipe actions keep
        // a reference to this same list.
        this.presets.clear();
        Character mostCurrentChar = null;

        if (presets != null) {
            for (Preset preset : presets) {

                // An empty preset name makes charAt(0) throw StringIndexOutOfBoundsException.
                char firstChar = preset.getPresetName().charAt(0);
                firstChar = Character.toUpperCase(firstChar);
                // A header is added whenever the upper-cased first letter differs from the
                // previous preset's. Input sorted by name gives one header per letter: "apple",
                // "Avocado", "banana" become A, apple, Avocado, B, banana. Unsorted input such as
                // "apple", "banana", "avocado" yields a second A header.
                if (!(mostCurrentChar != null && firstChar == mostCurrentChar)) {
                    mostCurrentChar = firstChar;
                    Preset header = new Preset(firstChar, String.valueOf(mostCurrentChar));
                    header.setEnabled(true);
                    this.presets.add(header);
                }

                this.presets.add(preset);
            }
        }
        //In case on a list that had "selection mode" active and resumed. Mark the presets as selected.
        if (selectedPositions != null && selectedPositions.size() > 0) {
            // Stored positions index the new list, headers included. A position at or beyond its
            // size makes get throw IndexOutOfBoundsException.
            for (int selectedPosition : selectedPositions) {
                this.presets.get(selectedPosition).setDirty(true);
            }

        }

        notifyDataSetChanged();
    }

    public void setSelectedPositions(List<Integer> selectedPositions) {
        // Copied, so later changes to the caller's list do not affect the adapter.
        this.selectedPositions = new ArrayList<>(selectedPositions);
    }

    @Override
    public int onGetSwipeReactionType(PresetViewHolder holder, int position, int x, int y) {
        //Only preset items can be swiped
        if (getItemViewType(position) != ITEM) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }
        // Preset rows may be swiped only to the left.
        return SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT;
    }

    @Override
    public void onSwipeItemStarted(PresetViewHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(PresetViewHolder holder, int position, int type) {
        if (getItemViewType(position) == ITEM) {
            // The left-swipe background shows the delete drawable, and any other background type
            // resets the row to white.
            int background = type == SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND ? R.drawable.swipe_left_delete : R.drawable.list_item_background_white;
            holder.itemView.setBackgroundResource(background);
        }
    }

    /**
     * Row holder for presets. It shares the adapter's presets and selectedPositions lists by
     * reference, so toggling here updates the adapter's state directly.
     */
    static class PresetViewHolder extends AbstractSwipeableItemViewHolder implements View.OnClickListener {

        List<Preset> presets;
        ImageView radioButton;
        ImageView chevron;
        ImageView humidityIcon;
        ImageView tiltIcon;
        ImageView shockIcon;
        ImageView tempIcon;
        TextView nameText;
        TextView tempText;
        TextView humidText;
        TextView tiltText;
        TextView shockText;

        ViewGroup swipeContainer;
        /**
         * Copy of the adapter's mode, refreshed by bindPreset through setSelectionMode.
         */
        boolean selectionMode;
        PresetListAdapter adapter;
        List<Integer> selectedPositions;
        BaseActivity activity;

        PresetViewHolder(View view, List<Preset> presets, PresetListAdapter adapter, BaseActivity activity, List<Integer> selectedPositions, boolean selectionMode) {
            super(view);

            this.presets = presets;
            this.adapter = adapter;
            this.activity = activity;
            this.selectedPositions = selectedPositions;
            this.selectionMode = selectionMode;


            swipeContainer = view.findViewById(R.id.swipe_container);
            radioButton = view.findViewById(R.id.preset_item_radio_btn);
            chevron = view.findViewById(R.id.preset_item_chevron);

            humidityIcon = view.findViewById(R.id.humidImg);
            tiltIcon = view.findViewById(R.id.tiltImg);
            shockIcon = view.findViewById(R.id.shockImg);
            tempIcon = view.findViewById(R.id.tempImg);


            nameText = view.findViewById(R.id.preset_item_name);

            tempText = view.findViewById(R.id.tempTv);
            humidText = view.findViewById(R.id.humidTv);
            tiltText = view.findViewById(R.id.tiltTv);
            shockText = view.findViewById(R.id.shockTv);

            view.setOnClickListener(this);
        }

        /**
         * Scans the whole list, headers included, for any dirty preset. A null or empty list
         * counts as no selection.
         */
        private boolean hasSelection() {

            if (presets != null && presets.size() > 0) {

                for (Preset preset : presets) {

                    if (preset.isDirty()) {

                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Toggle item selection and add selected item to a list of selected positions for later deletes
         *
         * @param position position of list item to be selected.
         */
        private void toggleSelection(int position) {
            // The (Integer) cast picks List.remove(Object), which removes the value rather than an
            // index. With [1, 4], deselecting 4 leaves [1], whereas remove(4) would target index 4
            // and throw.
            if (presets.get(position).isDirty()) {
                presets.get(position).setDirty(false);
                selectedPositions.remove((Integer) position);

            } else {
                presets.get(position).setDirty(true);
                selectedPositions.add(position);
            }

            // Rebinds just this row so its radio button shows the new state.
            adapter.notifyItemChanged(position);

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setSelectedPositions(selectedPositions);

                ((MainActivity) activity).setHasSelection(hasSelection());
            }
        }

        void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }

        @Override
        public View getSwipeableContainerView() {
            return swipeContainer;
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it reflects inserts and removals since the
            // last bind. A row being removed or rebound has none, and its tap is dropped.
            final int currentPosition = getAdapterPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }

            final Preset preset = presets.get(currentPosition);
            if (activity instanceof MainActivity) {

                //In selection mode we don't go to the setup screen
                if (selectionMode) {
                    toggleSelection(currentPosition);
                } else {

                    // The FirmwareBleManager singleton's frequency setting is reset to null before
                    // the details screen opens.
                    FirmwareBleManager.getInstance().setFrequencySetting(null);

                    Intent intent = new Intent(activity, PresetDetailsActivity.class);
                    // The details activity receives the preset id under the key "IdKey".
                    intent.putExtra("IdKey", preset.getId());
                    activity.startActivity(intent);
                }
            } else if (activity instanceof SetupChangeActivity) {
                ((SetupChangeActivity) activity).selectPreset(preset);
            } else if (activity instanceof InitialSetupActivity) {
                ((InitialSetupActivity) activity).handleSetupResult(preset);
            }


        }
    }

    @Override
    public boolean isSticky(int viewType) {
        return viewType == HEADER;
    }

    /**
     * Ids are positions, so with stable ids turned on in the constructor, a row's id changes
     * whenever rows before it are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Result action for a left swipe. It removes the preset at the position passed in by
     * onSwipeItem, starts deletion of its stored copy and offers an undo snackbar.
     */
    private static class DeletePresetSwipeAction extends SwipeResultActionMoveToSwipedDirection {

        /**
         * Weak references keep a pending action from holding the context and adapter in memory;
         * the presets list is held strongly.
         */
        private WeakReference<Context> contextRef;
        private WeakReference<PresetListAdapter> adapterRef;
        private List<Preset> presets;
        private int position;

        DeletePresetSwipeAction(Context context, PresetListAdapter adapter, List<Preset> presets, int position) {
            contextRef = new WeakReference<>(context);
            adapterRef = new WeakReference<>(adapter);
            this.presets = presets;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            Context context = contextRef.get();
            if (context != null) {

                // The context must be a BaseActivity; it supplies fragment_container as the
                // snackbar's parent.
                final AppCompatActivity activity = (BaseActivity) context;

                // Removes from the list shared with the adapter, at the position captured when the
                // swipe result arrived.
                final Preset preset = presets.remove(position);
                new UriDeleteTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preset.getUri());

                //Notify listeners that the data changed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_data"));
                Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.fragment_container), R.string.delete_preset_snackbar, Snackbar.LENGTH_LONG);

                //Undo action
                snackbar.setAction(R.string.undo, v -> {

                    //Add item back
                    if (position > presets.size()) {
                        // Clamps the stored position so add does not throw when the list has
                        // shrunk since the delete; for example, position 5 with 3 presets left
                        // inserts at index 3.
                        position = presets.size();
                    }

                    presets.add(position, preset);
                    // The swipe wrapper refreshes the list only after the swipe itself.
                    PresetListAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        adapter.notifyItemInserted(position);
                    }
                    // The preset is written back through PresetDao after the row is restored, and
                    // listeners are told again with the same "update_data" broadcast.
                    PresetDao.insertPreset(context, preset);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_data"));

                });

                snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.bosch_blue_light));
                snackbar.show();
            }
        }
    }


}
