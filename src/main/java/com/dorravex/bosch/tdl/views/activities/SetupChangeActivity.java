/*
 * Lets the user edit the settings of the connected BLE device and send them to it. onCreate takes
 * a working copy, config, from the saved state or by cloning the device's advertised
 * DeviceSettings, and each finished preset load rebuilds the RecyclerView from the presets, the
 * ThresholdPresetController's items and the name, email and PIN items. The change button validates
 * the fields, then asks FirmwareBleManager for control value 1007. Bluetooth event 10 writes
 * config to the device, and event 43 stores it as the new advertisement and closes the screen. A
 * PresetListFragment can overlay the list; leaving it pops the back stack and reloads the presets.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.DeviceSettings;
import com.dorravex.bosch.tdl.database.model.FrequencySetting;
import com.dorravex.bosch.tdl.database.model.Preset;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.adapters.ChangeSetupAdapter;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.views.fragments.PresetListFragment;
import com.dorravex.bosch.tdl.loader.PresetLoader;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.textwatchers.PresenterTextWatcher;
import com.dorravex.bosch.tdl.textwatchers.SetupTextWatcher;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity displays the selectable elements that make up the setup change screen.
 *
 * @see ChangeSetupAdapter
 * @see ThresholdPresetController
 * @see ChangeSetupAdapter.SetupItem
 */
public class SetupChangeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Preset>> {

	private ThresholdPresetController presetController;
	/**
	 * Working copy edited through the list's text watchers and the preset controller. It is
	 * written to the device on event 10 and compared with deviceState's advertisement in
	 * hasConfigChanged.
	 */
	private DeviceSettings config;
	/**
	 * Taken from FirmwareBleManager in onCreate; its advertisement holds the device's last known
	 * settings, which config is cloned from and compared against.
	 */
	private BleDeviceInfo deviceState;
	private ChangeSetupAdapter listAdapter;

	/**
	 * Recreated on each full preset load and released by releaseManagers before reattaching and in
	 * onDestroy.
	 */
	private RecyclerViewTouchActionGuardManager touchGuardManager;
	private RecyclerViewSwipeManager swipeManager;
	/**
	 * Tag of the PresetListFragment added by presetAction, saved across recreation so
	 * onBackPressed and selectPreset can still find the fragment.
	 */
	private String fragmentTag;

	private ProgressDialog progressDialog;
	private FirebaseAnalytics analytics;

	//hold a reference to these for changing the error state
	private ChangeSetupAdapter.SetupItem displayNameItem;
	private ChangeSetupAdapter.SetupItem deviceNameItem;
	private ChangeSetupAdapter.SetupItem emailItem;

	/**
	 * Only connection state 0 shows a confirmation dialog first; any other state opens
	 * PinChangeActivity at once.
	 */
	private Runnable pinChangeAction() {
		return () -> {
			if (deviceState.getConnectionState() != 0) {
				startPinChange();
			} else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.change_pin_title);
				String connectionHint = deviceState.getConnectionState() != 1 ? "" : getString(R.string.change_pin_message_stop_logging) + " ";
				dialogBuilder.setMessage(getString(R.string.change_pin_message, connectionHint));

				dialogBuilder.setPositiveButton(R.string.change_pin_positive, ((dialog, which) -> {
					startPinChange();
				}));
				dialogBuilder.setNegativeButton(R.string.change_pin_negative, null);
				// The dialog can't be dismissed by tapping outside, so the user must pick continue
				// or cancel.
				dialogBuilder.setCancelable(false);
				dialogBuilder.show();
			}
		};
	}

	/**
	 * Hides the change button, shows the fragment container and adds the preset list on top of the
	 * setup list.
	 */
	private Runnable presetAction() {
		return () -> {

			findViewById(R.id.change_setup).setVisibility(View.GONE);
			findViewById(R.id.fragment_container_layout).setVisibility(View.VISIBLE);

			fragmentTag = PresetListFragment.getFragmentTag();
			PresetListFragment fragment = PresetListFragment.newInstance(false);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container_layout, fragment, fragmentTag);
			// The back stack entry makes getBackStackEntryCount() greater than zero, which
			// onLoadFinished uses to keep the list hidden while the fragment is showing.
			ft.addToBackStack(null);
			ft.commit();
		};
	}

	/**
	 * Returns false if deviceState, config or the advertisement is null. Otherwise it returns true
	 * when any field differs: name and model case-insensitively, and totals, temperatures, min/max
	 * values, level and scale exactly. For example, if only the low temperature goes from 5 to 10,
	 * the conjunction is false and the method returns true.
	 */
	private boolean hasConfigChanged() {
		if (deviceState == null || config == null || deviceState.getAdvertisement()==null) {
			return false;
		}

		DeviceSettings previous = deviceState.getAdvertisement();
		return !(deviceState.getDisplayName().equalsIgnoreCase(config.getTitle()) &&
				config.getText().equalsIgnoreCase(deviceState.getModel()) &&
				previous.getTotalMinutesValue() == config.getTotalMinutesValue() &&
				previous.getHighTemperature() == config.getHighTemperature() &&
				previous.getLowTemperature() == config.getLowTemperature() &&
				previous.getMaxValue() == config.getMaxValue() &&
				previous.getMinValue() == config.getMinValue() &&
				previous.getLevel() == config.getLevel() &&
				previous.getScale() == config.getScale()
		);
	}

	private void popBackStackIfNeeded() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the stack empty.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * A value of 255 counts as no limit set. One event is logged per group that has any other
	 * value. The Bundle is reused, so each group overwrites Max, and Tilt and Shock remove Min so
	 * they carry only Max. Example: high 30, low 255 logs Temperature with Max 30 and Min 255.
	 */
	private void logLimitsApplied() {
		Bundle params = new Bundle();
		if ((config.getHighTemperature() != 255) || (config.getLowTemperature() != 255)) {
			params.putDouble("Max", config.getHighTemperature());
			params.putDouble("Min", config.getLowTemperature());
			analytics.logEvent("LimitsApplied_" + "Temperature", params);
		}
		if ((config.getMaxValue() != 255) || (config.getMinValue() != 255)) {
			params.putDouble("Max", config.getMaxValue());
			params.putDouble("Min", config.getMinValue());
			analytics.logEvent("LimitsApplied_" + "Humidity", params);
		}
		if (config.getLevel() != 255) {
			params.remove("Min");
			params.putDouble("Max", config.getLevel());
			analytics.logEvent("LimitsApplied_" + "Tilt", params);
		}
		if (config.getScale() != 255) {
			params.remove("Min");
			params.putDouble("Max", config.getScale());
			analytics.logEvent("LimitsApplied_" + "Shock", params);
		}
	}

	private void startPinChange() {
		// Same request code that onActivityResult checks to detect a completed PIN change.
		int pinRequestCode = 4711;
		Intent intent = new Intent(this, PinChangeActivity.class);
		startActivityForResult(intent, pinRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful PIN change closes this screen, but the result is still passed to the scan
		// parser and to super below.
		if (requestCode == 4711 && resultCode == RESULT_OK) {
			finish();
		}

		// For results that ZXing's IntentIntegrator recognises as a scan, an empty result means
		// the user cancelled. Otherwise the scanned text becomes the device name in config, and
		// the list is redrawn to show it.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result != null) {
			if (result.getContents() == null) {
				Toast.makeText(this, "Scanning cancelled", Toast.LENGTH_LONG).show();
			} else {
				config.setTitle(result.getContents());
				listAdapter.notifyDataSetChanged();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // Both views are made visible again whichever branch follows.
        findViewById(R.id.change_setup).setVisibility(View.VISIBLE);
        findViewById(R.id.change_setup_list).setVisibility(View.VISIBLE);
        // With the preset list showing, back only closes the overlay and reloads presets so the
        // list is rebuilt. Otherwise the activity itself is closed.
        if(fragment instanceof PresetListFragment){
            popBackStackIfNeeded();
            setToolbar(getString(R.string.toolbar_change_setup), deviceState.getDisplayName(), true , R.drawable.ic_close_blue);
			// Id 0 is the only id for which onCreateLoader creates a loader, a PresetLoader.
			getSupportLoaderManager().initLoader(0, null, this)
							.forceLoad();
        }
        else{
            // Clears the manager's shared frequency setting before the activity closes.
            FirmwareBleManager.getInstance().setFrequencySetting(null);
            super.onBackPressed();
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceState = FirmwareBleManager.getInstance().getDevice();
		analytics = FirebaseAnalytics.getInstance(this);
		// A saved config takes precedence; the advertisement is cloned only when none was saved.
		if (savedInstanceState != null) {
			config = savedInstanceState.getParcelable("config");
			fragmentTag = savedInstanceState.getString("FragmentTag");
 		}
		if (config == null) {
			try {
				// If cloning fails, the exception is ignored and config stays null.
				config = deviceState.getAdvertisement().clone();
				config.setTitle(deviceState.getDisplayName());
				// The device's model replaces the cloned text only when it is non-empty.
				if(deviceState.getModel()!=null && !TextUtils.isEmpty(deviceState.getModel())){
					config.setText(deviceState.getModel());
				}

			} catch (CloneNotSupportedException ignored) {
			}
		}
		setContentView(R.layout.activity_change_setup);

		// The controller is built with config and the device address, and is later fed presets and
		// the adapter in onLoadFinished.
		presetController = new ThresholdPresetController(this, config, deviceState.getAddress());

		Toolbar tb = findViewById(R.id.toolbar);

		if (tb != null) {
			setSupportActionBar(tb);
			setTitle(R.string.toolbar_change_setup);
			tb.setSubtitle(deviceState.getDisplayName());

			Drawable navIcon = getResources().getDrawable(R.drawable.ic_close_24dp);
			navIcon.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
			tb.setNavigationIcon(navIcon);
			// Closing from the toolbar behaves like the back key, so it also closes the preset
			// overlay first.
			tb.setNavigationOnClickListener((v) -> onBackPressed());
		}

		final Button changeButton = findViewById(R.id.change_setup);
		if (changeButton != null) {
			changeButton.setOnClickListener(v -> {
						// Title and text are checked as name and email. The preset name counts as
						// invalid unless presetController exists and accepts it.
						final boolean nameValid = AppUtils.isValidName(config.getTitle(), false);
						final boolean emailValid = AppUtils.isValidEmail(config.getText());
						boolean presetNameFieldValid = false;

						if (presetController != null) {
							// The selected preset name and the temperature unit are stored before
							// any validation result is used.
							ThresholdPresetController.saveSelectedName(SetupChangeActivity.this, presetController.getSelectedName());
							ThresholdPresetController.saveTempUnit(SetupChangeActivity.this, config.getFooter());
							presetNameFieldValid = AppUtils.isValidName(presetController.getSelectedName(), true);
						}
						// Writing starts only when name, email and preset name are all valid,
						// config reports itself modified and hasConfigChanged finds a difference.
						// Otherwise no_threshold_set is shown.
						if (nameValid && emailValid) {
							if (!presetNameFieldValid) {
								displayNameItem.setErrorText(getString(R.string.setup_error_name_invalid));
							} else {
								displayNameItem.setErrorText(null);
								emailItem.setErrorText(null);
								deviceNameItem.setErrorText(null);

                                if(config.isModified()) {
                                    if(hasConfigChanged()) {
                                        logLimitsApplied();
                                        // The non-cancelable dialog stays up until onEvent handles
                                        // event 43.
                                        progressDialog = new ProgressDialog(SetupChangeActivity.this);
                                        progressDialog.setMessage(getString(R.string.setup_changing));
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();

                                        FirmwareBleManager.getInstance().setControlValue(1007);
                                    }
                                    else
                                        showMessageRes(R.string.no_threshold_set);
                                }
                                else
                                    showMessageRes(R.string.no_threshold_set);
							}
						} else {
							if (!nameValid) {
								// An empty device name gets the empty-name message; any other
								// invalid name gets the generic one.
								if (config.getTitle().length() == 0) {
									deviceNameItem.setErrorText(getString(R.string.setup_error_name_empty));
								} else {
									deviceNameItem.setErrorText(getString(R.string.setup_error_name_invalid));
								}
							}
							if (!presetNameFieldValid) {
								displayNameItem.setErrorText(getString(R.string.setup_error_name_invalid));
							} else {
								displayNameItem.setErrorText(null);
							}

							if (!emailValid) {
								emailItem.setErrorText(getString(R.string.setup_error_email_invalid));
							}
						}
						// Redraws the items so the error texts set above appear.
						listAdapter.notifyDataSetChanged();
					}
			);
		}
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loader 0 is the one used by onCreate, onResume and onBackPressed.
		getSupportLoaderManager().destroyLoader(0);
		releaseManagers();
	}

	private void releaseManagers() {
		// Each manager is nulled after release, so calling this twice is harmless.
		if (swipeManager != null) {
			swipeManager.release();
			swipeManager = null;
		}
		if (touchGuardManager != null) {
			touchGuardManager.release();
			touchGuardManager = null;
		}
	}

	@Override
	@Subscribe
	public void onEvent(BluetoothEvent event) {
		// 43 applies config locally and finishes; 10 sends config to the device; 44 is swallowed
		// so BaseActivity never sees it; other types go to BaseActivity.
		switch (event.type) {
			case 43:
				// The device's advertisement becomes config, so hasConfigChanged would find no
				// difference afterwards.
				deviceState.setAdvertisement(config);
				if (presetController != null) {
					presetController.clearSelection(this);
				}
				AppUtils.showSnackbar(getString(R.string.change_setup_snackbar));
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				finish();
				break;
			case 10:
				FirmwareBleManager.getInstance().writeConfiguration(config);
				break;
			case 44:
				break;
			default:
				super.onEvent(event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// forceLoad makes every resume reload presets, so onLoadFinished rebuilds the list each
		// time.
		getSupportLoaderManager().initLoader(0, null, this)
				.forceLoad();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back.
		outState.putParcelable("config", config);
		outState.putString("FragmentTag", fragmentTag);
	}

	/***
	 * Select a preset from the stored list
	 */
	public void selectPreset(Preset preset) {
		// The preset is applied only while the preset list fragment is showing; otherwise only the
		// change button is shown again.
		findViewById(R.id.change_setup).setVisibility(View.VISIBLE);

		Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentTag);

		if (frag instanceof PresetListFragment) {
			popBackStackIfNeeded();
			setToolbar(getString(R.string.toolbar_change_setup),  deviceState.getDisplayName(), true, R.drawable.ic_close_24dp);
			if (presetController != null) {
				presetController.applyPreset(preset, preset.getPresetName());
			}
		}
	}

	/**
	 * Updates the toolbar
	 */
	public void setToolbar(String title, String subtitle, boolean displayHomeAsUp, int homeAsUpIndicator) {
		// Without an action bar the call does nothing.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(subtitle);
			getSupportActionBar().setTitle(title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(displayHomeAsUp);
			getSupportActionBar().setDisplayShowHomeEnabled(displayHomeAsUp);
			getSupportActionBar().setHomeAsUpIndicator(homeAsUpIndicator);
		}
	}

	private ArrayList<ChangeSetupAdapter.SetupItem> buildItems(List<Preset> presets) {
		ArrayList<ChangeSetupAdapter.SetupItem> items = new ArrayList<>();

		FrequencySetting frequency = FirmwareBleManager.getInstance().getConfiguration();
        // Total minutes come from the frequency setting's name as hours and its value as minutes.
        // For example, "2" and "30" give 2*60+30 = 150. Non-numeric strings make Integer.valueOf
        // throw NumberFormatException.
        if(this.config != null && frequency != null)
            this.config.setTotalMinutes(Integer.valueOf(frequency.getName()) * 60 + Integer.valueOf(frequency.getValue()));

		// The preset header gets a see-all action only when at least one preset exists.
		if (presets.size() > 0) {
			items.add(new ChangeSetupAdapter.SetupItem(getString(R.string.config_mti_pre), true, getString(R.string.preset_see_all_string), presetAction()));
		} else {
			items.add(new ChangeSetupAdapter.SetupItem(getString(R.string.config_mti_pre), false, "", null));
		}

		// The item order here is the list's display order: presets, controller items, header,
		// names, email, frequency-based items, PIN change.
		items.addAll(presetController.getItems());

		items.add(new ChangeSetupAdapter.SetupItem(getString(R.string.change_setup_header_1), false, ""));
		displayNameItem = new ChangeSetupAdapter.SetupItem(presetController.getPresetName(), getString(R.string.preset_name_edit_Text_hint_disabled), AppUtils.MAX_NAME_LENGTH, getString(R.string.setup_display_name_title), false);
		// The display name item has no text watcher, so typing in it changes nothing in config.
		displayNameItem.setTextWatcher(null);
		items.add(displayNameItem);

		deviceNameItem = new ChangeSetupAdapter.SetupItem(config.getTitle(), getString(R.string.setup_device_name_title), AppUtils.MAX_NAME_LENGTH,
		        getString(R.string.setup_device_name_title), true, true);
	    // Device name and email get watchers built with config, which the validation in onCreate
	    // reads.
	    deviceNameItem.setTextWatcher(new SetupTextWatcher(config, deviceNameItem, this));
	    items.add(deviceNameItem);
		emailItem =  new ChangeSetupAdapter.SetupItem(config.getText(), getString(R.string.setup_email_title), AppUtils.MAX_EMAIL_LENGTH, getString(R.string.setup_email_title), true);
		emailItem.setTextWatcher(new PresenterTextWatcher(config, emailItem));
		items.add(emailItem);
		items.addAll(presetController.buildSetupItemsFor(this, frequency));
		items.add(new ChangeSetupAdapter.SetupItem(getString(R.string.change_pin), pinChangeAction()));
		return items;
	}

	@Override
	public Loader<List<Preset>> onCreateLoader(int id, Bundle args) {
		// Any id other than 0 yields null.
		switch (id) {
			case 0:
				return new PresetLoader(this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<Preset>> loader, List<Preset> data) {
		RecyclerView setupList = findViewById(R.id.change_setup_list);
		// While the preset fragment is on the back stack, only visibility changes and the list
		// isn't rebuilt.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			findViewById(R.id.fragment_container_layout).setVisibility(View.VISIBLE);
			setupList.setVisibility(View.GONE);
		} else {
			findViewById(R.id.fragment_container_layout).setVisibility(View.GONE);
			setupList.setVisibility(View.VISIBLE);

			// The managers of an earlier load are released before new ones are attached.
			releaseManagers();

			// touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
			touchGuardManager = new RecyclerViewTouchActionGuardManager();
			touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
			touchGuardManager.setEnabled(true);

			// swipe manager
			swipeManager = new RecyclerViewSwipeManager();

			// item animator
			final SimpleItemAnimator animator = new SwipeDismissItemAnimator();
			animator.setSupportsChangeAnimations(false);

			// Presets go to the controller before buildItems, which reads
			// presetController.getItems().
			presetController.setPresets(data);


			listAdapter = new ChangeSetupAdapter(this, buildItems(data), null);
			listAdapter = new ChangeSetupAdapter(this, this, buildItems(data), null);
			presetController.setAdapter(listAdapter);

			// Selection is refreshed only when the manager has a frequency configuration.
			if (FirmwareBleManager.getInstance().getConfiguration() != null) {
				presetController.refreshSelection();
			}
			// The list shows the swipe manager's wrapped adapter, not listAdapter directly. Both
			// managers are attached after the adapter and animator are set.
			RecyclerView.Adapter wrappedAdapter = swipeManager.createWrappedAdapter(listAdapter);
			setupList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			setupList.setAdapter(wrappedAdapter);
			setupList.setItemAnimator(animator);

			touchGuardManager.attachRecyclerView(setupList);
			swipeManager.attachRecyclerView(setupList);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Preset>> loader) {

	}
}
