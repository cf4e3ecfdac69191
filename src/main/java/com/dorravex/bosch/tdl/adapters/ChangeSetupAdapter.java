/*
 * Drives one RecyclerView screen for editing a setup, where each SetupItem row carries a type
 * code. getItemViewType returns that code, onCreateViewHolder uses it to pick a layout and holder,
 * and onBindViewHolder uses it to fill the holder from the row's fields. The items list is held by
 * reference, and the public setters find the first row of a given type (or a threshold by title),
 * change it in place and call notifyItemChanged so only that row rebinds. Changing a config value
 * or a threshold value also renames the preset list row to the preset_values string. Threshold
 * rows with a set maximum can be swiped left, which yields a ThresholdSwipeAction that clears the
 * maximum and runs the row's swipeAction. A preset list row hosts a nested horizontal RecyclerView
 * fed by the inner PresetListAdapter.
 */
package com.dorravex.bosch.tdl.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.settings.presetedit.DrawableUtils;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.activities.ScanCapturePortraitActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.util.List;

import rx.functions.Func1;

public class ChangeSetupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements SwipeableItemAdapter<RecyclerView.ViewHolder> {

	/**
	 * Stays null when the three-argument constructor is used; it is read only when the scan row's
	 * click handler builds its IntentIntegrator.
	 */
	private Activity activity = null;
	/**
	 * Used for string lookups, colors, tinted icons and the value locale. PresetListAdapter's
	 * constructor overwrites it with the context it is given.
	 */
	private Context context;
	/**
	 * The caller's list itself, not a copy: the setters change its elements and replaceSecondItem
	 * changes its contents, so the caller sees every edit.
	 */
	private List<SetupItem> items;
	/**
	 * EMPTY rows get this caller-supplied view as their itemView instead of an inflated layout.
	 */
	private View anchorView;

	public ChangeSetupAdapter(Activity activity, Context context, List<SetupItem> items, View anchorView) {
		this.context = context;
		this.activity = activity;
		this.items = items;
		this.anchorView = anchorView;

		// getItemId returns the position, so an id follows the slot rather than the SetupItem in
		// it.
		setHasStableIds(true);
	}

	/**
	 * Same as the constructor above, but without an activity.
	 */
	public ChangeSetupAdapter(Context context, List<SetupItem> items, View anchorView) {
		this.context = context;
		this.items = items;
		this.anchorView = anchorView;
		setHasStableIds(true);
	}

	@Override
	public int getItemViewType(int position) {
		// The row's type code doubles as the RecyclerView view type, so each code must map to one
		// layout in onCreateViewHolder.
		return items.get(position).type;
	}

	/**
	 * Returns null for positions at or past the end instead of throwing, which is why
	 * ThresholdSwipeAction checks the result for null; a negative position still throws from
	 * List.get.
	 */
	private SetupItem getItem(int position) {
		if (position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	/**
	 * True only when a next row exists and has the same type. Threshold rows use it for their
	 * divider line: with types [3, 3, 0], position 0 gives true and position 1 gives false, so the
	 * last threshold in a run has no line.
	 */
	private boolean hasNextOfSameType(int position) {
		if (position + 1 >= items.size()) {
			return false;
		}
		return items.get(position).type == items.get(position + 1).type;
	}

	/**
	 * Flips only the first SWITCH row and stops. It does not run the row's action; the rebind
	 * shows the new on/off label and state.
	 */
	public void toggleSwitchItem() {
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			if (item.type == SWITCH) {
				item.checked = !item.checked;
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Sets the text of the first PRESET_LIST row. The rebind triggered by notifyItemChanged builds
	 * a fresh nested PresetListAdapter for that row.
	 */
	public void setPresetListTitle(String presetName) {
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			if (item.type == PRESET_LIST) {
				item.text = presetName;

				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Writes the first EDIT_TEXT_VIEW row; getPresetName reads that same first row, so the two
	 * stay paired even if more such rows exist.
	 */
	public void setPresetName(String presetName) {
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			if (item.type == EDIT_TEXT_VIEW) {
				item.text = presetName;

				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Returns the stored item.text. The EDIT_TEXT_VIEW binding attaches no TextWatcher, so this is
	 * the text last stored through setPresetName, setText or the constructor, not what was typed.
	 * Returns "" when no EDIT_TEXT_VIEW row exists, and null if that row's text is null.
	 */
	public String getPresetName() {
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			if (item.type == EDIT_TEXT_VIEW) {
				return item.text;
			}
		}
		return "";
	}

	/**
	 * Updates the first CONFIG row. The preset title is renamed only when the old text is non-null
	 * and differs ignoring case: "0-10" to "0-10" keeps the title, "0-10" to "0-20" renames it,
	 * and a first value stored over a null text leaves it alone.
	 */
	public void setConfigValue(String range) {
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			if (item.type == CONFIG) {
				if (item.text != null && !item.text.equalsIgnoreCase(range)) {
					// Runs before item.text changes and notifies the preset list row on its own.
					// The CONFIG row is notified just after.
					setPresetListTitle(context.getString(R.string.preset_values));
				}
				item.text = range;
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Changes only the unit of the first THRESHOLD row whose text equals title, and never touches
	 * the preset title. The title is dereferenced, so a null title throws NullPointerException
	 * once the loop reaches a threshold row.
	 */
	public void setThresholdName(String title, String unit) {
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			if (item.type == THRESHOLD && title.equals(item.text)) {
				item.unit = unit;
				notifyItemChanged(i);
				break;
			}
		}
	}

	// valueType 0 updates the minimum, 1 the maximum
	public void updateThreshold(String title, int valueType, float value) {
		// Floats are compared exactly, so storing the same value leaves the preset list title
		// alone. Any valueType other than 0 or 1 changes no value, but notifyItemChanged still runs for the
		// matched row.
		for (int i = 0; i < items.size(); i++) {
			SetupItem item = items.get(i);
			// Only the first threshold row with this exact title is updated, and the break ends
			// the scan there.
			if (item.type == THRESHOLD && title.equals(item.text)) {
				if (valueType == 0) {
					if (item.minValue != value) {
                        setPresetListTitle(context.getString(R.string.preset_values));
                    }
					item.minValue = value;
				} else if (valueType == 1) {
					if (item.maxValue != value) {
                        setPresetListTitle(context.getString(R.string.preset_values));
                    }
					item.maxValue = value;
				}
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Swaps the row at index 1 and does nothing for a null list or one with fewer than two rows.
	 * No notify call is made, so the RecyclerView shows the new row only after it is told of the
	 * change or rebinds.
	 */
	public void replaceSecondItem(SetupItem item) {

		if (items != null && items.size() > 1) {

			items.remove(1);
			items.add(1, item);
		}
	}

	/**
	 * Only threshold holders get a swipe background. Type 1 shows swipe_left_reset, and any
	 * other type shows the plain white background.
	 */
	@Override
	public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
		if (holder instanceof ThresholdViewHolder) {
			int bg = R.drawable.list_item_background_white;
			if (type == SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND) {
				bg = R.drawable.swipe_left_reset;
			}
			holder.itemView.setBackgroundResource(bg);
		}
	}

	@Override
	public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
		// Allows a swipe only on threshold rows whose maximum is set, and only to the left; every
		// other row cannot be swiped at all.
		if (getItemViewType(position) == THRESHOLD) {
			SetupItem item = getItem(position);
			if (item != null && item.isAdjusted()) {
				return SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT;
			}
		}
		return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
	}

	/**
	 * No work is needed when a swipe begins; the result is handled in onSwipeItem.
	 */
	@Override
	public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// Each type code gets its own layout. HEADER and HEADER_PRESET share HeaderViewHolder,
		// TEXT and EDIT_TEXT_VIEW share TextViewHolder, and CONFIG and CONFIG_PIN share
		// ConfigViewHolder, each over a different layout. A code not listed here returns null.
		switch (viewType) {
		case EMPTY:
			// No layout is inflated; the anchorView given to the constructor becomes the row.
			return new EmptyViewHolder(anchorView);
		case HEADER_PRESET:
			return new HeaderViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_setup_preset_header, parent, false));
		case HEADER:
			return new HeaderViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_setup_header, parent, false));
		case TEXT:
			return new TextViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_setup_text, parent, false));
		case CONFIG:
			return new ConfigViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_config, parent, false));
		case THRESHOLD:
			return new ThresholdViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.setup_threshold, parent, false));
		case PRESET_LIST:
			return new PresetListViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_list_layout, parent, false));
		case PRESET_ITEM:
			// This holder gets a null item, and its clickListener is only set by
			// PresetListAdapter, so tapping these top-level rows calls nothing.
			return new PresetItemViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_no_item_layout, parent, false),
					null);

		case SWITCH:
			return new SwitchViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_setup_switch, parent, false));
		case PRESET_BOTTOM:
			return new BottomViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_anchor_view, parent, false));
		case CONFIG_PIN:
			return new ConfigViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_pin_config, parent, false));
		case SCAN_TEXT_VIEW:
			return new ScanTextViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_setup_text_scan,
							parent, false));
		case EDIT_TEXT_VIEW:
			return new TextViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.change_setup_preset_name_layout,
							parent, false));
		}
		return null;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		// Captured as final, so the click listeners below read this item's action at tap time. A
		// recycled holder gets new listeners on its next bind.
		final SetupItem item = items.get(position);
		switch (getItemViewType(position)) {
		// The preset header only adds a click action. It then falls through, so its texts bind
		// exactly as in case HEADER.
		case HEADER_PRESET:
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.action != null) {
						item.action.run();
					}
				}
			});
			// falls through to bind the header texts
		case HEADER:
			HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
			headerHolder.titleView.setText(item.text);
			if (headerHolder.subtitleView != null) {
				headerHolder.subtitleView.setText(item.hint);
			}
			break;
		case TEXT:
			TextViewHolder textHolder = (TextViewHolder) holder;
			textHolder.inputLayout.setHint(item.hint);
			textHolder.inputLayout.setCounterMaxLength(item.maxLength);
			textHolder.inputLayout.setError(item.errorText);
			// Removes the watcher left by a previous bind of this recycled holder. Without this,
			// edits in this row would also reach another row's watcher.
			if (textHolder.textWatcher != null) {
				textHolder.editText.removeTextChangedListener(textHolder.textWatcher);
			}
			// Filters apply to setText as well as typing, so item.text longer than maxLength is
			// cut to maxLength when set below.
			textHolder.editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(item.maxLength)});
			if (item.textWatcher != null) {
				textHolder.textWatcher = item.textWatcher;
				// Added before setText, so the new watcher already fires once with the item's own
				// text during this bind.
				textHolder.editText.addTextChangedListener(textHolder.textWatcher);
				// The counter is switched on only for rows that carry a watcher.
				textHolder.inputLayout.setCounterEnabled(true);
			}
			textHolder.editText.setText(item.text);
			break;

		case SCAN_TEXT_VIEW:
			final ScanTextViewHolder scanTextViewHolder = (ScanTextViewHolder) holder;
			scanTextViewHolder.inputLayout.setHint(item.hint);
			scanTextViewHolder.inputLayout.setCounterMaxLength(item.maxLength);
			scanTextViewHolder.inputLayout.setError(item.errorText);
			if (scanTextViewHolder.textWatcher != null) {
				scanTextViewHolder.editText.removeTextChangedListener(scanTextViewHolder.textWatcher);
			}
			scanTextViewHolder.editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(item.maxLength)});
			if (item.textWatcher != null) {
				scanTextViewHolder.textWatcher = item.textWatcher;
				scanTextViewHolder.editText.addTextChangedListener(scanTextViewHolder.textWatcher);
				scanTextViewHolder.inputLayout.setCounterEnabled(true);
			}
			scanTextViewHolder.editText.setText(item.text);
			scanTextViewHolder.scanButton.setVisibility(View.GONE);
			scanTextViewHolder.scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// IntentIntegrator starts ScanCapturePortraitActivity from the given activity
					// for CODE_39 barcodes on camera id 0. The scan result comes back through that
					// activity's result callback, not through this adapter.
					com.google.zxing.integration.android.IntentIntegrator intentIntegrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
					intentIntegrator.setOrientationLocked(true);
					intentIntegrator.setDesiredBarcodeFormats(new String[]{"CODE_39"});
					intentIntegrator.setPrompt("Scan your barcode");
					intentIntegrator.setCameraId(0);
					intentIntegrator.setBeepEnabled(true);
					intentIntegrator.setBarcodeImageEnabled(false);

					intentIntegrator.setCaptureActivity(ScanCapturePortraitActivity.class);
					intentIntegrator.initiateScan();
				}
			});
			break;
		case EDIT_TEXT_VIEW:
			// Unlike TEXT, this binding sets no LengthFilter and no watcher, so maxLength only
			// sets the counter's limit here and edits are not copied back into item.text.
			final TextViewHolder presetNameHolder = (TextViewHolder) holder;
			presetNameHolder.inputLayout.setHint(item.hint);
			presetNameHolder.inputLayout.setCounterMaxLength(item.maxLength);
			presetNameHolder.inputLayout.setError(item.errorText);
			presetNameHolder.editText.setText(item.text);
			presetNameHolder.editText.setBackground(null);

			presetNameHolder.editText.setEnabled(true);
			break;
		case CONFIG:
			final ConfigViewHolder configHolder = (ConfigViewHolder) holder;
			configHolder.titleView.setText(item.text);
			if (configHolder.subtitleView != null) {
				configHolder.subtitleView.setText(item.hint);
			}
			// A row without an action still takes the tap but does nothing.
			configHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.action != null) {
						item.action.run();
					}
				}
			});
			break;
		case CONFIG_PIN:
			final ConfigViewHolder pinConfigHolder = (ConfigViewHolder) holder;
			// The PIN row shows its text in the subtitle view (R.id.cellTitle) and leaves the
			// title view untouched. Without a null check, change_pin_config must contain that id.
			pinConfigHolder.subtitleView.setText(item.text);
			pinConfigHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.action != null) {
						item.action.run();
					}
				}
			});
			break;
		case THRESHOLD:
			ThresholdViewHolder thresholdHolder = (ThresholdViewHolder) holder;
			// Resets the slide offset, so a recycled holder that was swiped earlier shows as
			// closed.
			thresholdHolder.setSwipeItemHorizontalSlideAmount(0.0F);
			thresholdHolder.unitView.setText(item.unit);
			thresholdHolder.swipeContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.action != null) {
						item.action.run();
					}
				}
			});
			int color;
			Drawable icon;
			// Text color and icon tint both follow isAdjusted: the active color when the maximum
			// is set, the inactive one otherwise.
			if (item.isAdjusted()) {
				color = R.color.threshold_active;
				icon = DrawableUtils.getTintedDrawable(context, item.iconRes, R.color.threshold_active);
			} else {
				color = R.color.threshold_inactive;
				icon = DrawableUtils.getTintedDrawable(context, item.iconRes, R.color.threshold_inactive);
			}
			thresholdHolder.keyView.setText(item.text);
			thresholdHolder.keyView.setTextColor(ContextCompat.getColor(context, color));
			thresholdHolder.iconView.setImageDrawable(icon);
			thresholdHolder.setValuesVisible(item.isAdjusted());
			// -2000 marks a threshold without a minimum
			thresholdHolder.minContainer
					.setVisibility(item.minValue <= -2000.0F ? View.GONE : View.VISIBLE);
			// item.suffix is the format pattern. For example, "%.1f" with 12.34 gives "12.3" in a
			// locale whose decimal mark is a dot; a null suffix makes String.format throw.
			thresholdHolder.minValueView.setText(String.format(AppUtils.getValueLocale(context), item.suffix, item.minValue));
			thresholdHolder.maxValueView.setText(String.format(AppUtils.getValueLocale(context), item.suffix, item.maxValue));
			// Draws the divider only when the next row is also a threshold.
			thresholdHolder.lineView.setVisibility(hasNextOfSameType(position) ? View.VISIBLE : View.GONE);
			break;
		case PRESET_LIST:
			PresetListViewHolder presetListViewHolder = (PresetListViewHolder) holder;
			// A new nested adapter is built on every bind, so it always lists the current
			// presetItems. Its constructor also replaces this adapter's context.
			PresetListAdapter presetList = new PresetListAdapter(item, context);
			presetListViewHolder.recyclerView
					.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
			presetListViewHolder.recyclerView.setAdapter(presetList);
			break;
		case PRESET_ITEM:
			PresetItemViewHolder presetItemViewHolder = (PresetItemViewHolder) holder;
			presetItemViewHolder.titleView.setText(item.text);

			// TextView.setTextAppearance(int) exists from API 23 (M). Here M itself still goes
			// through TextViewCompat, and only newer versions call the platform method.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				presetItemViewHolder.titleView.setTextAppearance(R.style.T25);
			} else {
				androidx.core.widget.TextViewCompat.setTextAppearance(presetItemViewHolder.titleView, R.style.T25);
			}
			break;
		case SWITCH:
			final SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
			// The label and checked state come from item.checked. Tapping the container runs
			// item.action, and toggleSwitchItem is what flips checked.
			switchViewHolder.toggle.setText(item.checked ? R.string.on : R.string.off);
			switchViewHolder.toggle.setChecked(item.checked);
			switchViewHolder.container.setBackgroundColor(Color.WHITE);
			switchViewHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.action != null) {
						item.action.run();
					}
				}
			});
			// A disabled item blocks taps on both the container and the switch.
			switchViewHolder.container.setEnabled(item.enabled);
			switchViewHolder.toggle.setEnabled(item.enabled);
			break;

		case PRESET_BOTTOM:
			BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
			bottomViewHolder.textView.setText(item.text);
			break;
		}
	}

	@Override
	public int getItemCount() {
		// Null-safe count, though the other methods use items without a null check.
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the stable id.
		return position;
	}

	@Override
	public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
		// Only a left swipe on a threshold row yields an action; every other result returns null.
		if (getItemViewType(position) == THRESHOLD) {
			if (result == SwipeableItemConstants.RESULT_SWIPED_LEFT) {
				// The action holds this adapter until its onCleanUp runs.
				return new ThresholdSwipeAction(this, position);
			}
		}
		return null;
	}

	/**
	 * Serves both header layouts; subtitleView is null when a layout has no headerSubTitle view,
	 * which the binding checks for.
	 */
	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView subtitleView;

		HeaderViewHolder(View view) {
			super(view);
			titleView = view.findViewById(android.R.id.text1);
			subtitleView = view.findViewById(R.id.headerSubTitle);
		}
	}

	private static class TextViewHolder extends RecyclerView.ViewHolder {
		TextInputLayout inputLayout;
		EditText editText;
		/**
		 * The watcher attached on the last bind, kept so the next bind can remove it.
		 */
		TextWatcher textWatcher;

		TextViewHolder(View view) {
			super(view);
			inputLayout = view.findViewById(R.id.content_container);
			editText = view.findViewById(R.id.content);
		}
	}

	private static class ScanTextViewHolder extends RecyclerView.ViewHolder {
		TextInputLayout inputLayout;
		EditText editText;
		TextWatcher textWatcher;
		ImageButton scanButton;

		ScanTextViewHolder(View view) {
			super(view);
			inputLayout = view.findViewById(R.id.content_container);
			editText = view.findViewById(R.id.content);
			scanButton = view.findViewById(R.id.content_scan);
		}
	}

	private static class ConfigViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView subtitleView;

		ConfigViewHolder(View view) {
			super(view);
			titleView = view.findViewById(android.R.id.text1);
			subtitleView = view.findViewById(R.id.cellTitle);
		}
	}

	private static class EmptyViewHolder extends RecyclerView.ViewHolder {

		EmptyViewHolder(View view) {
			super(view);
		}
	}

	private static class ThresholdViewHolder extends AbstractSwipeableItemViewHolder {
		ViewGroup swipeContainer;
		TextView keyView;
		TextView unitView;
		ImageView iconView;
		TextView minValueView;
		TextView maxValueView;
		View lineView;
		private View setValueView;
		private View valuesView;
		ViewGroup minContainer;

		ThresholdViewHolder(View view) {
			super(view);
			swipeContainer = view.findViewById(R.id.swipe_container);
			keyView = view.findViewById(R.id.threshold_key);
			unitView = view.findViewById(R.id.threshold_unit);
			iconView = view.findViewById(R.id.threshold_icon);
			minValueView = view.findViewById(R.id.threshold_min_value);
			maxValueView = view.findViewById(R.id.threshold_max_value);
			lineView = view.findViewById(R.id.view_line);
			setValueView = view.findViewById(R.id.threshold_set_value);
			valuesView = view.findViewById(R.id.threshold_values);
			minContainer = view.findViewById(R.id.threshold_min);
		}

		/**
		 * Shows either the placeholder for an unset value or the min/max values block, never both.
		 */
		void setValuesVisible(boolean visible) {
			if (visible) {
				setValueView.setVisibility(View.GONE);
				valuesView.setVisibility(View.VISIBLE);
			} else {
				valuesView.setVisibility(View.GONE);
				setValueView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getSwipeableContainerView() {
			return swipeContainer;
		}
	}

	/**
	 * After a swipe, this resets the row's maximum to 255 and runs its swipeAction. onPerformAction reads
	 * adapter, which onCleanUp sets to null, so onPerformAction must not run after onCleanUp.
	 */
	private static class ThresholdSwipeAction extends SwipeResultActionMoveToSwipedDirection {

		ChangeSetupAdapter adapter;

		final int position;

		ThresholdSwipeAction(ChangeSetupAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		@Override
		protected void onCleanUp() {
			super.onCleanUp();
			adapter = null;
		}

		@Override
		protected void onPerformAction() {
			super.onPerformAction();
			// The position is fixed when the action is created; getItem returns null if the list
			// has since shrunk past it.
			SetupItem item = adapter.getItem(position);
			if (item != null) {
				// resets the maximum to its unset value
				item.maxValue = 255.0F;
				if (item.swipeAction != null) {
					item.swipeAction.run();
				}
			}
			// Rebinds the row even when no item was found, so it redraws as not adjusted.
			adapter.notifyItemChanged(position);
		}
	}

	private static class SwitchViewHolder extends RecyclerView.ViewHolder {
		View container;
		Switch toggle;

		SwitchViewHolder(View view) {
			super(view);
			container = view.findViewById(R.id.switch_container);
			toggle = view.findViewById(R.id.tdl_switch_ble);
			// Every switch row hides this line; the layout must contain line_01, since the lookup
			// result is used directly.
			view.findViewById(R.id.line_01).setVisibility(View.GONE);
		}
	}

	private static class PresetItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView titleView;
		private SetupItem item;
		Func1<Preset, Void> clickListener;

		public PresetItemViewHolder(View view, SetupItem item) {
			super(view);
			this.item = item;
			titleView = view.findViewById(android.R.id.text1);
			view.setOnClickListener(this);
		}

		public void setClickListener(Func1<Preset, Void> clickListener) {
			this.clickListener = clickListener;
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// Positions in the nested list match indexes in item.presetItems, because
				// PresetListAdapter's count is that list's size.
				clickListener.call(item.presetItems.get(getAdapterPosition()));
			}
		}
	}

	private class PresetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private SetupItem item;

		public PresetListAdapter(SetupItem item, Context context) {
			this.item = item;
			// Writes the outer adapter's context, not a field of this class.
			ChangeSetupAdapter.this.context = context;
		}

		@Override
		public int getItemCount() {
			// presetItems must be non-null for a PRESET_LIST row; each entry becomes one
			// horizontal item.
			return item.presetItems.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PresetItemViewHolder presetItemViewHolder = (PresetItemViewHolder) holder;
			// Gives every nested item the row's onItemClick, which receives the Preset at the
			// tapped position.
			presetItemViewHolder.setClickListener(item.onItemClick);
			presetItemViewHolder.titleView.setText(getPresetNameAt(position));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PresetItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_list_item_layout,
					parent, false), item);
		}

		private String getPresetNameAt(int index) {
			return item.presetItems.get(index).getPresetName();
		}
	}

	private static class BottomViewHolder extends RecyclerView.ViewHolder {

		TextView textView;

		BottomViewHolder(View view) {
			super(view);
			textView = view.findViewById(R.id.bottomTv);
		}
	}

	private static class PresetListViewHolder extends RecyclerView.ViewHolder {

		RecyclerView recyclerView;

		PresetListViewHolder(View view) {
			super(view);
			recyclerView = view.findViewById(R.id.presetListRecylcerview);
		}
	}

	/**
	 * Each constructor fixes the row's type, and the boolean flags choose between two types. The
	 * fields are private, but the enclosing adapter reads and writes them directly.
	 */
	public static class SetupItem {
		private String text;
		private boolean checked;
		private int type;
		private String hint;
		private int iconRes;
		private String unit;
		private String suffix;
		private float minValue;
		private float maxValue;
		private Runnable swipeAction;
		private Runnable action;
		private TextWatcher textWatcher;
		private int maxLength;

		// a maximum of 255 means the threshold is not set
		boolean isAdjusted() {
			return maxValue != 255.0F;
		}

		private String errorText;
		private boolean enabled;
		private Func1<Preset, Void> onItemClick;
		private List<Preset> presetItems;

		public String getUnit() {
			return unit;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setErrorText(String errorText) {
			this.errorText = errorText;
		}

		public void setTextWatcher(TextWatcher textWatcher) {
			this.textWatcher = textWatcher;
		}

		public SetupItem() {
			this.type = EMPTY;
		}

		/**
		 * bottom true gives a PRESET_BOTTOM row, false a PRESET_ITEM row.
		 */
		public SetupItem(String text, boolean bottom) {
			this.type = bottom ? PRESET_BOTTOM : PRESET_ITEM;
			this.text = text;
		}

		public SetupItem(String text, Runnable action) {
			this.type = CONFIG_PIN;
			this.text = text;
			this.action = action;
		}

		public SetupItem(boolean isChecked, Runnable action, boolean isEnabled) {
			this.type = SWITCH;
			this.checked = isChecked;
			this.action = action;
			this.enabled = isEnabled;
		}

		/**
		 * header true gives the clickable HEADER_PRESET row, false a plain HEADER.
		 */
		public SetupItem(String title, boolean header, String subtitle) {
			this.type = header ? HEADER_PRESET : HEADER;
			this.text = title;
			this.hint = subtitle;
		}

		public SetupItem(String title, boolean header, String subtitle, Runnable action) {
			this.type = header ? HEADER_PRESET : HEADER;
			this.text = title;
			this.hint = subtitle;
			this.action = action;
		}

		/**
		 * showCounterWhenDisabled true gives a TEXT row, false an EDIT_TEXT_VIEW row.
		 */
		public SetupItem(String title, String hint, int maxChars, String errorText, boolean showCounterWhenDisabled) {
			this.type = showCounterWhenDisabled ? TEXT : EDIT_TEXT_VIEW;
			this.text = title;
			this.hint = hint;
			this.maxLength = maxChars;
		}

		public SetupItem(String title, String hint, int maxChars, String errorText, boolean showCounterWhenDisabled,
				boolean withScan) {
			// withScan alone chooses between SCAN_TEXT_VIEW and TEXT.
			this.type = withScan ? SCAN_TEXT_VIEW : TEXT;
			this.text = title;
			this.hint = hint;
			this.maxLength = maxChars;
		}

		public SetupItem(String title, Runnable action, String hint) {
			this.type = CONFIG;
			this.text = title;
			this.action = action;
			this.hint = hint;
		}

		public float getMinValue() {
			return minValue;
		}

		public float getMaxValue() {
			return maxValue;
		}

		// The stored limits are swapped as the rows are built: the upper limit is the minimum
		// slot and the lower limit the maximum slot.
		public float getUpperLimit() {
			return minValue;
		}

		public float getLowerLimit() {
			return maxValue;
		}

		public String getValue() {
			// Returns the unit, the same value as getUnit.
			return unit;
		}

		public SetupItem(String title, String unit, int iconRes, float maxValue, String suffix, Runnable action,
				Runnable swipeAction) {
			// Passes -2000 as the minimum, so the binding hides the minimum container.
			this(title, unit, iconRes, -2000.0F, maxValue, suffix, action, swipeAction);
		}

		public SetupItem(String title, String unit, int iconRes, float minValue, float maxValue, String suffix,
				Runnable action, Runnable swipeAction) {
			this.type = THRESHOLD;
			this.unit = unit;
			this.iconRes = iconRes;
			this.text = title;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.suffix = suffix;
			this.action = action;
			this.swipeAction = swipeAction;
		}

		public SetupItem(String title, Func1<Preset, Void> onItemClick, List<Preset> presetItems) {
			// The title goes into text, which setPresetListTitle later overwrites.
			this.type = PRESET_LIST;
			this.text = title;
			this.onItemClick = onItemClick;
			this.presetItems = presetItems;
		}

	}

	/**
	 * View types, stored in SetupItem.type.
	 */
	private static final int PRESET_ITEM = 5;
	/**
	 * HEADER_PRESET and EMPTY are negative; RecyclerView accepts any int as a view type.
	 */
	private static final int PRESET_LIST = 4;
	private static final int SWITCH = 6;
	private static final int CONFIG = 2;
	private static final int HEADER = 0;
	private static final int HEADER_PRESET = -1;
	private static final int THRESHOLD = 3;
	private static final int EMPTY = -2;
	private static final int TEXT = 1;
	private static final int PRESET_BOTTOM = 7;
	private static final int CONFIG_PIN = 8;
	private static final int EDIT_TEXT_VIEW = 10;
	private static final int SCAN_TEXT_VIEW = 11;
}
