/*
 * Drives the screen for one connected sensor logger: it shows device details, sensor pass/fail
 * states and the logging state, and turns button taps into firmware commands. Each guarded action
 * goes through requestAuthentication, which returns a numeric response code. onActivityResult maps
 * that code to a FirmwareBleManager call. Results come back asynchronously as Otto BluetoothEvent
 * and DownloadEvent callbacks, which advance multi-step flows such as reset, firmware update,
 * download and restarting logging. Flags such as continueLogging, downloadInProgress and
 * pendingPinResponse carry state between these steps and are partly saved across recreation.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.communication.pojo.LocationInfo;
import com.dorravex.bosch.tdl.model.BleDeviceInfo;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.events.DownloadEvent;
import com.dorravex.bosch.tdl.export.CsvExportTask;
import com.dorravex.bosch.tdl.settings.presetedit.ThresholdPresetController;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.views.fragments.FindMeDialogFragment;
import com.dorravex.bosch.tdl.views.fragments.FirmwareAfterReset;
import com.dorravex.bosch.tdl.views.views.DialogUtils;
import com.dorravex.bosch.tdl.views.views.SensorState;
import com.dorravex.bosch.tdl.views.views.SensorSummaryView;
import com.dorravex.bosch.tdl.views.views.TimeLineView;
import com.dorravex.bosch.tdl.webservice.ApiClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Date;

/**
 * Implements CsvExportTask.ExportListener, but none of that listener's callbacks are defined in
 * this class body. The device model comes from the FirmwareBleManager singleton rather than from
 * the launching intent.
 */
public class ConnectedActivity extends BaseActivity implements CsvExportTask.ExportListener {

	private static final String TAG = ConnectedActivity.class.getSimpleName();
	/**
	 * Content URI of the last analysed download. It is also stored as a view tag on
	 * downloadOrDetailsText, and onSaveInstanceState reads it from the tag, so the two must be set
	 * together.
	 */
	private Uri webViewUri;
	private ProgressDialog uploadDialog;
	private BleDeviceInfo deviceInfo;
	private Switch bleSwitch;
	/**
	 * Response code sent to AuthenticateActivity, or -1 when none is pending. onResume reads it
	 * once for code 13 and then resets it to -1.
	 */
	private int pendingPinResponse = -1;
	/**
	 * dataDeletePending suppresses the error dialog for error code 17 during a reset.
	 * continueLogging asks for logging to restart after a download or upload. refreshData makes a
	 * recreated activity re-read device info after setup was changed.
	 */
	private boolean dataDeletePending = false, loggingStopPending, continueLogging, refreshData;
	private Button loggingButton;
	private AlertDialog loggingDialog, errorDialog;
	private GoogleApiClient locationApiClient;
	/**
	 * One-shot 6-second delay after a start-logging command, before startLogging checks whether
	 * the device really began logging. It is cancelled by error code 18 and by onDestroy.
	 */
	private CountDownTimer loggingTimer = new CountDownTimer(6000, 6000) {
		@Override
		public void onTick(long millisUntilFinished) {

		}

		// Runs only if the timer was not cancelled, and re-reads device info to confirm the start.
		@Override
		public void onFinish() {
			startLogging();
		}
	};
	private View summaryDataView;
	private TextView downloadOrDetailsText;
	/**
	 * downloadBar shows progress per record, with its max set from the download-start event count.
	 * downloadIndicator's visibility doubles as the "download running" check in the details click
	 * handler.
	 */
	private ProgressBar downloadBar, downloadIndicator;
	/**
	 * Kept across recreation so onResume keeps the screen on instead of resetting the download
	 * button mid-download.
	 */
	private boolean downloadInProgress;
	/**
	 * Singleton of per-user flags that enable or disable each action button on this screen.
	 */
	private UserPermissions buttonAccess;

	/**
	 * Enables the download/details button according to which label it currently shows. The click
	 * handler re-reads the label on each click, so it follows later label changes made by download
	 * events and resetDownloadButton.
	 */
	private void setupDownloadDetails() {
		View detailsBtn = findViewById(R.id.download_details);
		if (detailsBtn != null) {
			// The label string is the state: "download" means no analysed file is known yet, and
			// anything else means details can be opened.
			if (downloadOrDetailsText.getText().equals(getString(R.string.download_details))) {
				detailsBtn.setEnabled(buttonAccess.canDownloadData);
				downloadOrDetailsText.setEnabled(buttonAccess.canDownloadData);
				if(!buttonAccess.canDownloadData) {
					downloadOrDetailsText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
			else
			{
				detailsBtn.setEnabled(buttonAccess.canVisualizeData);
				downloadOrDetailsText.setEnabled(buttonAccess.canVisualizeData);
				if(!buttonAccess.canVisualizeData) {
					downloadOrDetailsText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				// Reverts the label to "download" if the analysed file no longer exists on disk.
				resetDownloadButton();
			}
			detailsBtn.setOnClickListener(view -> {

				// A visible indicator means DownloadEvent type 0 arrived and neither completion
				// nor failure has hidden it yet.
				if (downloadIndicator != null && downloadIndicator.getVisibility() == View.VISIBLE) {
					// a download is running, ignore the click
				} else if (downloadOrDetailsText.getText().equals(getString(R.string.download_details))) {

					showDownloadOptions();

				} else {

					openWebView();
				}
			});
		}
	}

	/**
	 * Wipes every key in the "PrefKey" preferences file. It is used only after a confirmed device
	 * reset.
	 */
	private void clearPreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("PrefKey", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.apply();
	}

	private void showBatteryAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.battery_alert_title);
		builder.setMessage(R.string.battery_alert_message);
		builder.setPositiveButton(R.string.reset_device_positive, (dialog, which) -> dialog.dismiss());
		builder.setCancelable(false);
		builder.show();
	}

	private void showDialogFragment() {
		new FindMeDialogFragment().show(getSupportFragmentManager(), TAG);
	}

	/**
	 * Sets refreshData first so that, if this activity is recreated while SetupChangeActivity is
	 * open, onCreate re-reads device info.
	 */
	private void openSetupChange() {
		refreshData = true;
		startActivity(new Intent(ConnectedActivity.this, SetupChangeActivity.class));
	}

	/**
	 * The command byte is the opposite of the current state. State 0 sends 1 (start) and state 1
	 * sends 0 (stop), and DeviceCommandRunnable branches on that byte.
	 */
	private void toggleLogging() {
		byte[] bytes = new byte[]{(byte) (1 - deviceInfo.getConnectionState())};
		FirmwareBleManager.getInstance().sendCommand(bytes, new DeviceCommandRunnable(bytes));
	}

	/**
	 * Refreshes the title, the subtitle, the logging button, and the summary block, which is
	 * hidden when there is no beacon data. Several flows call it after changing deviceInfo's
	 * connection state.
	 */
	private void updateDeviceStatus() {

		setTitle(deviceInfo.getName());

		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(deviceInfo.getConnectionState() == 0 ? R.string.toolbar_subtitle_not_logging : R.string.toolbar_subtitle_logging);
		}

		if (loggingButton != null) {
			updateLoggingButton(loggingButton, deviceInfo.getConnectionState());
		}

		// The result is cached in summaryDataView because the change-setup handler uses its
		// visibility to decide whether a confirmation dialog is needed.
		summaryDataView = findViewById(R.id.summary_data);
		if (summaryDataView != null) {
			summaryDataView.setVisibility(deviceInfo.getBeaconData().isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Called when loggingTimer finishes. It re-reads device info and decides from the device's
	 * reported state whether the start succeeded.
	 */
	private void startLogging() {
		FirmwareBleManager manager = FirmwareBleManager.getInstance();
		// Captured before the read, so it reflects the error reported during the 6-second wait.
		final int errorCode = manager.getLastErrorCode();
		manager.readDeviceInfo(() -> {
			// State 1 means the device is logging. The activity closes and leaves a message for
			// the next screen.
			if (manager.getDevice().getConnectionState() == 1) {

				manager.clearState();
				AppUtils.showPendingMessage(getString(R.string.device_start_logging_snackbar));
				finish();
			} else {
				new Handler(Looper.getMainLooper()).post(() -> {
					// Error 18 is handled by showErrorDialog, which replaces loggingDialog itself,
					// so no second failure dialog is shown here.
					if (errorCode == 18) {
						return;
					}
					String message = getString(R.string.start_logging_failed_msg, AppUtils.getErrorMessage(errorCode));
					// The progress dialog from showLoggingProgress is replaced by a failure dialog
					// in the same field, so onDestroy still dismisses whichever one is current.
					loggingDialog.dismiss();
					loggingDialog = new AlertDialog.Builder(ConnectedActivity.this)
							.setTitle(getResources().getString(R.string.start_logging_failed_title))
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, null)
							.show();
					updateDeviceStatus();
				});
			}
		});
	}

	/**
	 * Each guarded action passes a response code. AuthenticateActivity receives it as
	 * "pin_response" and returns it as its result code, which onActivityResult then dispatches.
	 */
	private void requestAuthentication(int response) {

		// While a firmware update is running, PIN entry is skipped and the action is dispatched
		// immediately with the response as result code.
		if (!FirmwareBleManager.getInstance().isUpdating()) {
			Intent intent = new Intent(this, AuthenticateActivity.class);
			intent.putExtra("pin_response", response);
			startActivityForResult(intent, 17);
			// Remembered so that onResume can show the find-me dialog for code 13 after returning
			// from authentication.
			pendingPinResponse = response;
		} else {
			onActivityResult(17, response, null);
		}
	}

	/**
	 * Only asks for download options while the device is logging (state other than 0). When it is
	 * idle, confirmDownload(-1) downloads without sending a stop command.
	 */
	private void showDownloadOptions() {
		if (deviceInfo.getConnectionState() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
			View downloadOptionsView = LayoutInflater.from(ConnectedActivity.this).inflate(R.layout.download_file_alert_dialogue, null);
			final RadioGroup rdGrpDownload = downloadOptionsView.findViewById(R.id.rdGrpDownload);
			RadioGroup rdGrpLogging = downloadOptionsView.findViewById(R.id.rdGrpLogging);
			// Firmware 1.4.0 or newer can download only violations. On older firmware that option
			// is disabled and the other codes are used.
			boolean canDownloadViolations = AppUtils.isVersionAtLeast(deviceInfo.getFirmwareVersion(), "1.4.0");
			downloadOptionsView.findViewById(R.id.rdOnlyViolations).setEnabled(canDownloadViolations);
			builder.setView(downloadOptionsView);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.download, (dialog, which) -> {

				int downloadOption = rdGrpDownload.getCheckedRadioButtonId();
				boolean allData = downloadOption == R.id.rdAllData;

				int loggingOption = rdGrpLogging.getCheckedRadioButtonId();
				boolean continuedLogging = loggingOption == R.id.rdContinue;

				int response;
				// For example, newer firmware with "all data" and "continue" checked sets
				// continueLogging now and requests code 9, which stops logging and prepares a full
				// download.
				if (canDownloadViolations) {
					continueLogging = continuedLogging;
					response = allData ? 9 : 8;
				} else {
					// Older firmware: code 7 marks continue-logging in onActivityResult, and code
					// 6 stops and stays stopped.
					response = continuedLogging ? 7 : 6;
				}
				confirmDownload(response);
			});
			if (!isFinishing()) {
				builder.show();
			}
		}
		else
		{
			// Device not logging, so no stop command is needed and the download starts directly
			// after confirmation.
			confirmDownload(-1);
		}
	}

	/**
	 * Needs either fine or coarse location. Without both, it asks for permission and no client is
	 * built, so locationApiClient stays null.
	 */
	private void startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			requestLocationPermissions();

		} else {

			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ConnectedActivity.this);
			builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					try {
						// Takes the last known fix only, once per connection. A null fix leaves
						// LocationInfo unset.
						Location location = LocationServices.FusedLocationApi.getLastLocation(locationApiClient);
						if (location != null) {
							LocationInfo.getInstance().init(location.getLatitude(), location.getLongitude());
						}
					} catch (SecurityException ignored) {
						// without permission the location stays unset
					}
				}

				@Override
				public void onConnectionSuspended(int i) {

				}
			});
			builder.addApi(LocationServices.API);
			locationApiClient = builder.build();
			locationApiClient.connect();
		}
	}

	/**
	 * Posts to the main looper because it is reached from DeviceCommandRunnable, whose caller
	 * thread is not fixed here.
	 */
	@SuppressLint("InflateParams")
	private void showLoggingProgress() {
		new Handler(Looper.getMainLooper()).post(() -> {

			View view = LayoutInflater.from(ConnectedActivity.this).inflate(R.layout.logging_progress_layout, null, false);
			TextView tvMessage = view.findViewById(R.id.message);
			tvMessage.setText(R.string.start_logging_wait_msg);
			loggingDialog = new AlertDialog.Builder(ConnectedActivity.this).setCancelable(false)
					.setView(view).show();
			// Started only after the dialog is shown, so startLogging's failure path always has a
			// loggingDialog to dismiss.
			loggingTimer.start();
		});
	}

	/**
	 * Resolves webViewUri to a folder name through its "folder_name" column, then checks for that
	 * entry under log_files in the app's external files directory. It returns false when there is
	 * no URI, no row, a query error or no file.
	 */
	private boolean isDownloadFilePresent() {

		if (webViewUri != null) {
			String fileName = null;
			try {
				Cursor returnCursor = getContentResolver().query(webViewUri, null, null, null, null);
				if (returnCursor != null) {
					if (returnCursor.moveToFirst()) {
						// Reads the first row only. An empty cursor leaves fileName null, so the
						// method reports not found.
						fileName = returnCursor.getString(returnCursor.getColumnIndex("folder_name"));
					}
					returnCursor.close();
				}
			} catch (Exception e) {
				Log.d("ConnectedActivity", e.getMessage());
			}
			if (fileName != null) {

				File externalDir = getExternalFilesDir(null);
				// If external storage is unavailable, the root is empty and the path becomes
				// "/log_files/<name>".
				String rootPath = externalDir != null ? externalDir.getAbsolutePath() : "";
				String filePath = rootPath + "/log_files/" + fileName;
				File file = new File(filePath);
				if (file.exists()) {
					Log.d("Connected Activity", "File found");
					return true;
				}
			}
		}
		Log.d("Connected Activity", "File Not found");
		return false;
	}

	private void openWebView() {
		Intent intent = new Intent(ConnectedActivity.this, WebViewActivity.class);
		intent.putExtra("uri", webViewUri);
		startActivity(intent);
	}

	/**
	 * Restores the plain download state (label, hidden progress views, tinted download icon) only
	 * when the analysed file is gone. Otherwise the details state is left untouched.
	 */
	private void resetDownloadButton() {

		if (!isDownloadFilePresent()) {
			downloadOrDetailsText.setText(getString(R.string.download_details));
			downloadIndicator.setVisibility(View.GONE);
			downloadBar.setVisibility(View.GONE);
			Drawable drawable = getResources().getDrawable(R.drawable.ic_download_small_blue);
			drawable.setColorFilter(getResources().getColor(R.color.bosch_blue), PorterDuff.Mode.SRC_IN);
			downloadOrDetailsText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}

	/**
	 * Request 17 is the authentication round trip. The result code is the response passed to
	 * requestAuthentication, or another value, such as cancel, that falls to the default case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 17) {
			switch (resultCode) {
				case 1:
					toggleLogging();
					break;
				case 2:
					openSetupChange();
					break;
				case 4:
					// Code 4 clears data. The device echoes 1007 as a BluetoothEvent type 10,
					// which shows the success message.
					FirmwareBleManager.getInstance().setControlValue(1007);
					break;
				// Code 5 resets the device. 800 starts a two-step handshake finished in onEvent,
				// and the flag hides the error 17 that this flow can report.
				case 5:
					FirmwareBleManager.getInstance().setControlValue(800);
					dataDeletePending = true;
					break;
				case 6:
					// Codes 6 and 7 stop logging and then start the download directly. Codes 8 and
					// 9 stop logging and then pass response == 8 to prepareDownload, so 8 gives
					// true and 9 gives false.
					sendDownloadCommand(resultCode, true, true);
					break;
				case 7:
					continueLogging = true;
					sendDownloadCommand(resultCode, true, true);
					break;
				case 8:
				case 9:
					sendDownloadCommand(resultCode, false, true);
					break;
				// Codes 10 and 11 switch comfort mode. The outcome returns as command 7001 and is
				// applied in handleComfortMode.
				case 10:
					FirmwareBleManager.getInstance().setComfortModeEnabled(true);
					break;
				case 11:
					FirmwareBleManager.getInstance().setComfortModeEnabled(false);
					break;
				case 12:
					FirmwareBleManager.getInstance().reboot();
					break;
				case 13:
					// After authentication, pendingPinResponse is still 13 here, because
					// onActivityResult runs before onResume, so onResume shows the dialog. When
					// the update path skipped authentication it is -1, and the dialog is shown
					// now.
					if (pendingPinResponse == -1 && FirmwareBleManager.getInstance().isUpdating()) {
						showDialogFragment();
					}
					break;
				case 14:
					// Code 14 starts the firmware update flow: 900 and then 901 are confirmed in
					// onEvent before FirmwareActivity opens.
					FirmwareBleManager.getInstance().setControlValue(900);
					break;
				// Any other result, such as a cancelled PIN entry, clears the pending response so
				// onResume does not act on it.
				default:
					pendingPinResponse = -1;
					break;
			}
		} else {

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Asks before disconnecting. Confirming clears the manager state and resets its progress to 0
	 * before the normal back navigation.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
		builder.setTitle(R.string.disconnect_title);
		builder.setMessage(R.string.disconnect_message);
		builder.setPositiveButton(R.string.disconnect_positive, (dialog, which) -> {
			FirmwareBleManager.getInstance().clearState();
			FirmwareBleManager.getInstance().setProgress(0);
			ConnectedActivity.super.onBackPressed();
		});
		builder.setNegativeButton(R.string.disconnect_negative, null);
		builder.setCancelable(false);
		builder.show();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle bundle) {
		// Builds every view from the current manager device. All handlers later read the same
		// deviceInfo object, which event handlers update in place.
		super.onCreate(bundle);
		setContentView(R.layout.activity_connected);
		deviceInfo = FirmwareBleManager.getInstance().getDevice();
		buttonAccess = UserPermissions.getInstance();

		// Started on every creation. onDestroy disconnects the client and resets LocationInfo.
		startLocationUpdates();

		// Warns at 50 or below. The alert can only be dismissed with its button.
		if (deviceInfo.getBatteryLevel() <= 50) {
			showBatteryAlert();
			Log.e(TAG, deviceInfo.getBatteryStatus());
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
			toolbar.setNavigationOnClickListener(view -> onBackPressed());
		}

		TimeLineView timelineView = findViewById(R.id.timeline);
		if (timelineView != null) {
			// Beacon dates are in seconds and are multiplied by 1000 for Date's milliseconds, for
			// example 1000 becomes 1000000 ms.
			timelineView.setFrom(new Date(deviceInfo.getBeaconData().getSinceDate() * 1000L));
			timelineView.setTo(new Date(deviceInfo.getBeaconData().getToDate() * 1000L));
		}

		downloadOrDetailsText = findViewById(R.id.download_or_details);

		// Restores the download button state after recreation, including the analysed file URI in
		// both the view tag and the field.
		if (bundle != null) {
			downloadOrDetailsText.setText(bundle.getString("buttonText"));
			downloadOrDetailsText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_show_detail_18dp), null, null, null);
			downloadOrDetailsText.setTag(downloadOrDetailsText.getId(), bundle.getParcelable("webViewUri"));
			webViewUri = bundle.getParcelable("webViewUri");
			// True only when the activity was recreated after opening setup change, so device info
			// is read again.
			if (bundle.getBoolean("refreshData", false)) {
				FirmwareBleManager.getInstance().readDeviceInfo(null);
			}
			continueLogging = bundle.getBoolean("downloadContinueLogging");
			downloadInProgress = bundle.getBoolean("downloadInProgress");
		}

		downloadBar = findViewById(R.id.download_bar);
		downloadIndicator = findViewById(R.id.download_indicator);
		// Must run after the bundle restore and after downloadBar and downloadIndicator are found,
		// because it may call resetDownloadButton.
		setupDownloadDetails();

		View changeSetup = findViewById(R.id.change_setup);
		if (changeSetup != null) {
			changeSetup.setEnabled(buttonAccess.canChangeThreshold);
			changeSetup.setOnClickListener(view -> {
				// A hidden summary means no beacon data, so there is nothing to warn about and
				// authentication is requested directly.
				if (summaryDataView != null && summaryDataView.getVisibility() == View.GONE) {
					requestAuthentication(2);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
					builder.setTitle(R.string.change_setup_title);
					String stopLogging = getString(R.string.change_setup_message_stop_logging) + " ";
					// The extra "stop logging" sentence is inserted only when the device is
					// logging (state 1). Otherwise an empty string fills the placeholder.
					builder.setMessage(getString(R.string.change_setup_message, deviceInfo.getConnectionState() != 1 ? "" : stopLogging));
					builder.setPositiveButton(R.string.change_setup_positive, (dialog, which) -> requestAuthentication(2));
					builder.setNegativeButton(R.string.change_setup_negative, null);
					builder.setCancelable(false);
					builder.show();
				}
			});
		}

		View clearData = findViewById(R.id.clear_data);
		if (clearData != null) {
			clearData.setEnabled(buttonAccess.canClearData);
			clearData.setOnClickListener(view -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
				builder.setTitle(R.string.clear_data_title);
				builder.setMessage(R.string.clear_data_message);
				builder.setPositiveButton(R.string.clear_data_positive, (dialog, which) -> requestAuthentication(4));
				builder.setNegativeButton(R.string.clear_data_negative, null);
				builder.setCancelable(false);
				builder.show();
			});
		}

		View resetDevice = findViewById(R.id.reset_device);
		if (resetDevice != null) {
			resetDevice.setEnabled(buttonAccess.canResetDevice);
			resetDevice.setOnClickListener(view -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
				builder.setTitle(R.string.reset_device_title);
				builder.setMessage(R.string.reset_device_message);
				builder.setPositiveButton(R.string.reset_device_positive, (dialog, which) ->
				{
					requestAuthentication(5);
				});
				builder.setNegativeButton(R.string.reset_device_negative, null);
				builder.setCancelable(false);
				builder.show();
			});
		}

		View fotaView = findViewById(R.id.fota_available);
		if (fotaView != null) {
			fotaView.setVisibility(FirmwareBleManager.getInstance().isFirmwareNewer() ? View.VISIBLE : View.GONE);
			fotaView.setOnClickListener(view -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
				builder.setTitle(R.string.device_fota_title);
				builder.setMessage(R.string.device_fota_message);
				builder.setPositiveButton(R.string.device_fota_positive, (dialog, which) -> requestAuthentication(14));
				builder.setNegativeButton(R.string.device_fota_negative, null);
				builder.show();
			});
		}

		TextView tvModel = findViewById(R.id.device_model);
		if (tvModel != null) {
			tvModel.setText(getString(R.string.device_model, deviceInfo.getModel()));
		}

		TextView tvFirmware = findViewById(R.id.device_firmware);
		if (tvFirmware != null) {
			tvFirmware.setText(getString(R.string.device_firmware, deviceInfo.getFirmwareVersion()));
		}

		TextView tvBattery = findViewById(R.id.device_battery);
		if (tvBattery != null) {
			tvBattery.setText(getString(R.string.device_battery, deviceInfo.getBatteryStatus()));
		}

		TextView tvManufacturedDate = findViewById(R.id.device_manufactured);
		if (tvManufacturedDate != null) {
			tvManufacturedDate.setText(getString(R.string.device_manufactured, deviceInfo.getManufacturedDate()));
		}

		SensorSummaryView sensorSummaryView = findViewById(R.id.sensor_temperature);
		if (sensorSummaryView != null) {
			// In each of the four sensor rows, an advertisement field value of 255 shows "not
			// available". Otherwise the beacon data decides fail or OK.
			if (deviceInfo.getAdvertisement().getHighTemperature() == 255) {
				sensorSummaryView.setState(SensorState.STATE_NA);
			} else {
				sensorSummaryView.setState(deviceInfo.getBeaconData().isTemperatureViolated(deviceInfo.getAdvertisement()) ? SensorState.STATE_FAIL : SensorState.STATE_OK);
			}
		}

		sensorSummaryView = findViewById(R.id.sensor_humidity);
		if (sensorSummaryView != null) {
			if (deviceInfo.getAdvertisement().getMaxValue() == 255) {
				sensorSummaryView.setState(SensorState.STATE_NA);
			} else {
				sensorSummaryView.setState(deviceInfo.getBeaconData().isHumidityViolated(deviceInfo.getAdvertisement()) ? SensorState.STATE_FAIL : SensorState.STATE_OK);
			}
		}

		sensorSummaryView = findViewById(R.id.sensor_tilt);
		if (sensorSummaryView != null) {
			if (deviceInfo.getAdvertisement().getLevel() == 255) {
				sensorSummaryView.setState(SensorState.STATE_NA);
			} else {
				sensorSummaryView.setState(deviceInfo.getBeaconData().hasTilt() ? SensorState.STATE_FAIL : SensorState.STATE_OK);
			}
		}

		sensorSummaryView = findViewById(R.id.sensor_shock);
		if (sensorSummaryView != null) {
			if (deviceInfo.getAdvertisement().getScale() == 255) {
				sensorSummaryView.setState(SensorState.STATE_NA);
			} else {
				sensorSummaryView.setState(deviceInfo.getBeaconData().hasShock() ? SensorState.STATE_FAIL : SensorState.STATE_OK);
			}
		}

		loggingButton = findViewById(R.id.device_logging);
		if (loggingButton != null) {
			loggingButton.setOnClickListener(view -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
				// Stopping needs authentication (code 1), while starting sends the command
				// straight away after confirmation.
				if (deviceInfo.getConnectionState() == 1) {
					builder.setTitle(R.string.device_stop_logging_title);
					builder.setMessage(R.string.device_stop_logging_message);
					builder.setPositiveButton(R.string.device_stop_logging_positive, (dialog, which) -> requestAuthentication(1));
					builder.setNegativeButton(R.string.device_stop_logging_negative, null);
				} else {
					builder.setTitle(R.string.device_start_logging_title);
					builder.setMessage(R.string.device_start_logging_message);
					builder.setPositiveButton(R.string.button_continue, (dialog, which) -> toggleLogging());
					builder.setNegativeButton(R.string.device_start_logging_negative, null);
				}
				builder.setCancelable(false);
				builder.show();
			});
		}

		View switchContainer = findViewById(R.id.switch_container);
		bleSwitch = findViewById(R.id.tdl_switch_ble);
		// The BLE switch works only on firmware 1.4.0 or newer and starts checked when the device
		// is legacy. On older firmware it is disabled.
		if (AppUtils.isVersionAtLeast(deviceInfo.getFirmwareVersion(), "1.4.0")) {
			bleSwitch.setChecked(deviceInfo.isLegacy());
			switchContainer.setOnClickListener(view -> {
				// Turning the switch on needs an extra confirmation before code 10, while turning
				// it off goes straight to code 11. The switch itself changes only when
				// handleComfortMode receives the device's answer.
				if (!bleSwitch.isChecked()) {
					new AlertDialog.Builder(ConnectedActivity.this).setTitle(R.string.continue_ble_advertise)
							.setMessage(R.string.tdl_ble_on_alert_msg)
							.setPositiveButton(R.string.ok, (dialogInterface, i) -> requestAuthentication(10))
							.setNegativeButton(R.string.cancel, null).show();
				} else {
					requestAuthentication(11);
				}
			});
		} else {
			switchContainer.setEnabled(false);
			bleSwitch.setEnabled(false);
		}

		ImageView deviceFerrari = findViewById(R.id.img_tdl_device);
		if (deviceFerrari != null) {
			deviceFerrari.setOnClickListener(view -> requestAuthentication(12));
		}

		View findMe = findViewById(R.id.find_me);
		if (findMe != null) {
			findMe.setOnClickListener(view -> {
				requestAuthentication(13);
			});
		}

		// A since-date earlier than the app's reference time triggers a warning that the device
		// clock is wrong.
		if (deviceInfo.getBeaconData().getSinceDate() < AppUtils.getReferenceTime()) {
			new AlertDialog.Builder(this).setTitle(R.string.incorrect_time_reference_title)
					.setMessage(R.string.incorrect_time_reference).setPositiveButton(R.string.ok, null).show();
		}
	}

	@Override
	protected void onDestroy() {

		// The dialog is dismissed so its window is not leaked, the timer is cancelled so
		// startLogging cannot run after destroy, and the location client is disconnected.
		if (loggingDialog != null && loggingDialog.isShowing()) {
			loggingDialog.dismiss();
		}
		if (locationApiClient != null) {
			locationApiClient.disconnect();
		}
		LocationInfo.getInstance().reset();
		loggingTimer.cancel();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Handles BLE results. Type 60 carries errors, 14 command responses, 10 control value echoes
	 * and 13 a device info refresh. Unknown types go to the base class.
	 */
	@Override
	@Subscribe
	public void onEvent(BluetoothEvent event) {

		switch (event.type) {
			case 60:

				// The message is in data and the numeric code, if any, is in args[0]. Without args
				// the code stays -1 and no dialog is shown.
				final String errorMsg = (String) event.data;
				int errorCode = -1;
				if (event.args != null) {
					errorCode = (int) event.args[0];
				}

				// Stops the pending start-logging check. The error dialog for 18 then shows the
				// battery message instead.
				if (errorCode == 18) {
					loggingTimer.cancel();
				}

				// Error 17 is expected once during a device reset, so it is swallowed a single
				// time and the flag is cleared.
				if (errorCode == 17 &&
						dataDeletePending) {
					dataDeletePending = false;
				} else if (errorCode != -1) {
					// Error 2 is silent while a continue-logging download is in progress.
					if (errorCode == 2) {
						if (!continueLogging) {
							showErrorDialog(errorMsg, errorCode);
						}
					}
					else
					{
						showErrorDialog(errorMsg, errorCode);
					}
				}
				break;
			// Download failure: continue-logging is dropped and the screen may turn off again.
			case 23:
				showMessageRes(R.string.download_error);
				continueLogging = false;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			// data holds the command code and args[0] the device's value. 7000 concerns data
			// download and 7001 comfort mode.
			case 14:
				int commandCode = (int) event.data;
				if (event.args != null) {
					int value = (int) event.args[0];
					switch (commandCode) {
						case 7000:
							handleDataCode(value);
							break;
						case 7001:
							handleComfortMode(value);
							break;
					}
				}
				break;
			case 11:
				showMessageRes(R.string.data_deleted_failed);
				updateDeviceStatus();
				break;
			// Echo of a control value set earlier through onActivityResult. The 800 and 900 flows
			// each need a second confirm before acting.
			case 10:

				if (event.data != null) {
					int value = (int) event.data;
					switch (value) {
						case 800:
							FirmwareBleManager.getInstance().confirmControlValue(801);
							break;
						// Reset is complete: local presets and preferences are wiped, the manager
						// forgets the target, and the activity leaves without the disconnect
						// prompt.
						case 801:
							clearPreferences();
							ThresholdPresetController.clearSelectedName(ConnectedActivity.this);
							AppUtils.showPendingMessage(getString(R.string.reset_device_snackbar));
							FirmwareBleManager.getInstance().clearTarget();
							FirmwareBleManager.getInstance().clearState();
							ConnectedActivity.super.onBackPressed();
							break;
						case 900:
							FirmwareBleManager.getInstance().confirmControlValue(901);
							break;
						// The firmware update is confirmed, so this screen is replaced by
						// FirmwareActivity opened on its after-reset fragment.
						case 901:
							Intent intent = new Intent(ConnectedActivity.this, FirmwareActivity.class);
							intent.putExtra("ARG_SUB_FRAGMENT", FirmwareAfterReset.class.getCanonicalName());
							startActivity(intent);
							finish();
							break;
						// Data clear done. Device info is written back and the status is
						// refreshed.
						case 1007:
							showMessageRes(R.string.data_deleted_successful);
							FirmwareBleManager.getInstance().writeDeviceInfo();
							updateDeviceStatus();
							break;
					}
				}
				break;
			case 13:
				updateDeviceStatus();
				break;
			default:
				super.onEvent(event);
				break;
		}
	}

	/**
	 * Unless a download is running, the details button is re-checked against the file on disk. A
	 * running download keeps the screen on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!downloadInProgress) {
			resetDownloadButton();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		updateDeviceStatus();
		// Code 13 is find-me. It is shown here, after returning from authentication, and the
		// pending code is then cleared in every case.
		if (pendingPinResponse == 13) {
			showDialogFragment();
		}
		pendingPinResponse = -1;
	}

	/**
	 * Saves the download button state and flags that onCreate restores. The URI is taken from the
	 * view tag.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("buttonText", downloadOrDetailsText.getText().toString());
		outState.putBoolean("refreshData", refreshData);
		outState.putParcelable("webViewUri", (Uri) downloadOrDetailsText.getTag(downloadOrDetailsText.getId()));
		outState.putBoolean("downloadContinueLogging", continueLogging);
		outState.putBoolean("downloadInProgress", downloadInProgress);
	}

	/**
	 * A confirmed download either goes through authentication with the chosen code, or, for -1
	 * when the device is not logging, starts the download without any stop command.
	 */
	private void confirmDownload(final int response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this, R.style.MyAlertDialogStyle);
		builder.setTitle(getString(R.string.download_details));
		builder.setMessage(getString(R.string.download_confirmation_dialog_message));
		builder.setNegativeButton(getString(R.string.cancel).toUpperCase(), null);

		builder.setPositiveButton(getString(R.string.dialog_cofirm_button_text), (dialog, which) -> {
			if(response != -1) {
				requestAuthentication(response);
			}
			else
			{
				sendDownloadCommand(-1, false, false);
			}

		});

		AlertDialog dialog = builder.create();
		dialog.show();
		colorDialogButtons(dialog);
	}

	/**
	 * Answer to command 7000. 37 and 38 start the transfer, and 39 reports that there is nothing
	 * to download.
	 */
	private void handleDataCode(int dataCode) {
		switch (dataCode) {
			case 37:
			case 38:
				FirmwareBleManager.getInstance().startDownload();
				break;
			case 39:
				showMessageRes(R.string.no_violations);
				if (continueLogging) {
					// With nothing to download the restart happens here. The delay is half a
					// second and the call is posted on the thread's handler.
					new Handler().postDelayed(() -> toggleLogging(), 500);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With sendToDevice false, it downloads directly. Otherwise it first sends a stop (byte 0),
	 * and DeviceCommandRunnable runs the follow-up on the main thread after the state is set to 0.
	 */
	private void sendDownloadCommand(final int response, final boolean downloadOnly, boolean sendToDevice) {

		if(!sendToDevice)
		{
			FirmwareBleManager.getInstance().startDownload();
		}
		else if(response != -1) {
			if (!downloadOnly) {

				byte[] bytes = new byte[]{0};

				Runnable runnable = () -> {

					// Code 8 prepares a violations-only download and code 9 (8 is false) prepares
					// all data.
					FirmwareBleManager.getInstance().prepareDownload(response == 8);
				};

				FirmwareBleManager.getInstance().sendCommand(bytes, new DeviceCommandRunnable(bytes, runnable));
			} else {
				byte[] bytes = new byte[]{0};
				Runnable runnable = () -> FirmwareBleManager.getInstance().startDownload();
				FirmwareBleManager.getInstance().sendCommand(bytes, new DeviceCommandRunnable(bytes, runnable));
			}
		}
	}

	/**
	 * Applies the device's comfort mode answer to the switch: 40 off and 41 on. Other values
	 * change nothing.
	 */
	private void handleComfortMode(int value) {
		switch (value) {
			case 40:
				bleSwitch.setChecked(false);
				showMessageRes(R.string.comfort_mode_disabled_msg);
				break;
			case 41:
				bleSwitch.setChecked(true);
				showMessageRes(R.string.comfort_mode_enabled_msg);
				break;
			default:
				break;
		}
	}

	private void colorDialogButtons(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.bosch_blue));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.bosch_blue));
	}

	/**
	 * State 0 lets the user start logging and state 1 lets the user stop it. The lock icon marks
	 * that stopping needs authentication. Other states leave the button as it was.
	 */
	private void updateLoggingButton(Button loggingButton, int status) {
		switch (status) {
			case 0:
				loggingButton.setText(getString(R.string.device_connected));
				loggingButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				loggingButton.setEnabled(buttonAccess.canStartLogging);
				break;
			case 1:
				loggingButton.setText(getString(R.string.device_logging));
				if (buttonAccess.canStopLogging) {
					Drawable lockDrawable = ContextCompat.getDrawable(this, R.drawable.ic_lock_24dp);
					lockDrawable.setTint(ContextCompat.getColor(this, R.color.colorAccent));
					loggingButton.setCompoundDrawablesWithIntrinsicBounds(lockDrawable, null, null, null);
				} else {
					loggingButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
				loggingButton.setEnabled(buttonAccess.canStopLogging);
				break;
		}
	}

	/**
	 * Completion callback passed to sendCommand together with the same bytes. It branches on the
	 * byte sent, not on the device's reply.
	 */
	private class DeviceCommandRunnable implements Runnable {

		private byte[] bytes;
		private Runnable runnable;

		DeviceCommandRunnable(byte[] bytes) {
			this.bytes = bytes;
		}

		DeviceCommandRunnable(byte[] bytes, Runnable runnable) {
			this(bytes);
			this.runnable = runnable;
		}

		@Override
		public void run() {

			// A non-zero byte means a start command was sent.
			if (bytes[0] != 0) {
				// A restart after download stays on this screen. The flag is cleared, so a later
				// start goes through the normal progress dialog.
				if (continueLogging) {
					continueLogging = false;
					deviceInfo.setConnectionState(bytes[0]);
					new Handler(Looper.getMainLooper()).post(ConnectedActivity.this::updateDeviceStatus);
				} else {
					// Newer firmware waits for confirmation through loggingTimer. Older firmware
					// cannot be checked, so the screen closes with a longer 8-second message.
					if (AppUtils.isVersionAtLeast(deviceInfo.getFirmwareVersion(), "1.4.0")) {
						showLoggingProgress();
					} else {
						FirmwareBleManager.getInstance().clearState();
						AppUtils.showPendingMessage(getString(R.string.start_logging_snackbar_backward_firmware), 8000);
						finish();
					}
				}
			} else {
				// Stop path: the state and UI are updated on the main thread first, then the
				// optional download follow-up runs there.
				loggingStopPending = true;
				new Handler(Looper.getMainLooper()).post(() -> {
					showMessageRes(R.string.device_stop_logging_snackbar);
					deviceInfo.setConnectionState(bytes[0]);
					updateDeviceStatus();
					if (runnable != null) {
						runnable.run();
					}
				});
			}
		}
	}

	/**
	 * Shows a 3-second snackbar with a background color. With a link, the action either opens the
	 * log (it clears state, sets progress to 1 and finishes) or reopens the download options.
	 */
	private void showSnackbar(final String text, int color, final String hyperLink, int hyperLinkColor) {

		final CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorlayout);
		Snackbar snackbar;
		if (hyperLink != null) {
			snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT);
			snackbar.setAction(hyperLink, view -> {
				// The action is chosen by comparing the link label, so the retry snackbar and the
				// open-log snackbar share this handler.
				if (hyperLink.equalsIgnoreCase(getString(R.string.button_open_log))) {

					FirmwareBleManager.getInstance().clearState();
					FirmwareBleManager.getInstance().setProgress(1);
					finish();
				} else {

					showDownloadOptions();
				}
			});
		} else {

			snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT);
		}
		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(color);
		if (hyperLink != null) {
			snackbar.setActionTextColor(hyperLinkColor);
		}
		// Overrides LENGTH_SHORT with an explicit 3000 ms.
		snackbar.setDuration(3000);
		snackbar.show();
	}

	/**
	 * Download lifecycle: 0 start, 1 one record, 2 analysed, 3 failed, 4 to 6 upload start,
	 * success and failure, 7 analysing. Events are ignored until downloadBar is bound in onCreate.
	 */
	@Subscribe
	public void onEvent(DownloadEvent event) {

		if (downloadBar != null) {
			switch (event.type) {
				case 0:
					downloadInProgress = true;
					downloadIndicator.setVisibility(View.VISIBLE);
					downloadBar.setProgress(0);
					// The bar counts records. For example, count 120 gives max 120, and each type
					// 1 event adds 1.
					downloadBar.setMax(event.count);
					downloadBar.setVisibility(View.VISIBLE);
					showSnackbar(getString(R.string.status_downlad), ContextCompat.getColor(this, R.color.bosch_blue_light), null, 0);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case 1:
					downloadBar.incrementProgressBy(1);
					break;
				// Analysis done: the button switches to "show details" and stores the result URI
				// in both places onSaveInstanceState and isDownloadFilePresent use.
				case 2:
					showSnackbar(getString(R.string.status_analyzing_complete), ContextCompat.getColor(this, R.color.bosch_green), getString(R.string.button_open_log), ContextCompat.getColor(this, R.color.peacock_blue));
					downloadIndicator.setVisibility(View.GONE);
					downloadBar.setVisibility(View.GONE);
					downloadOrDetailsText.setText(getString(R.string.show_details));
					downloadOrDetailsText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(ConnectedActivity.this, R.drawable.ic_show_detail_18dp), null, null, null);
					downloadOrDetailsText.setTag(downloadOrDetailsText.getId(), event.uri);
					webViewUri = event.uri;
					SharedPreferences preferences = getSharedPreferences("TDL", Context.MODE_PRIVATE);
					boolean autoUpload = preferences.getBoolean("auto_upload", false);
					// With auto-upload on, the restart waits for the upload result (types 5 or 6).
					// Otherwise logging restarts now, since the state is 0 after the stop.
					if(continueLogging) {
						if(!autoUpload) {
							toggleLogging();
						}
					}
					downloadInProgress = false;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case 3:
					showSnackbar(getString(R.string.status_analyzing_failed), ContextCompat.getColor(this, R.color.bosch_red), getString(R.string.button_donwload_failed), ContextCompat.getColor(ConnectedActivity.this, R.color.charcoal_grey));
					downloadIndicator.setVisibility(View.GONE);
					downloadBar.setVisibility(View.GONE);
					continueLogging = false;
					downloadInProgress = false;
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				// Shows a blocking progress dialog only when a network is available. Types 5 and 6
				// dismiss it.
				case 4:
					if(isNetworkAvailable()) {
						uploadDialog = new ProgressDialog(this);
						uploadDialog.setMessage(getString(R.string.uploading));
						uploadDialog.setCancelable(false);
						uploadDialog.show();
					} else {
						DialogUtils.showAlert(this, getString(R.string.no_internet));
					}
					break;
				// Uploaded: a pending continue-logging restart is triggered after half a second.
				case 5:
					if(uploadDialog != null) {
						uploadDialog.dismiss();
					}
					showMessageRes(R.string.uploaded_successfully);
					if(continueLogging) {
						new Handler().postDelayed(() -> toggleLogging(), 500);
					}
					break;
				// A String payload replaces the generic failure text. An authentication error
				// payload adds an alert, and logging still restarts if requested.
				case 6:
					if(uploadDialog != null) {
						uploadDialog.dismiss();
					}
					if(event.data != null && event.data instanceof String) {
						showMessage((String) event.data);
					} else {
						showMessageRes(R.string.upload_failed);
					}
					if(event.data instanceof ApiClient.AuthenticationError) {
						DialogUtils.showAlert(this, getString(R.string.authentication_failed));
					}
					if(continueLogging) {
						new Handler().postDelayed(() -> toggleLogging(), 500);
					}
					break;
				// Analysis has started, so the screen no longer needs to stay on.
				case 7:
					showSnackbar(getString(R.string.status_analyzing), ContextCompat.getColor(this, R.color.bosch_blue_light), null, 0);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
			}
		}
	}

	/**
	 * Shows at most one error dialog at a time. Later errors are dropped while errorDialog is
	 * non-null, and the field is cleared only by its accept button.
	 */
	private void showErrorDialog(String errorMsg, int errorCode) {

		if (errorDialog == null) {
			String title = getString(R.string.Error_handling_alert_dialog_title);
			// Error 35 gets its own title, and the message text is unchanged.
			if (errorCode == 35) {
				title = getString(R.string.Error_handling_alert_dialog_fota_in_progress_error_title);
			}
			errorDialog = new AlertDialog.Builder(ConnectedActivity.this).setTitle(title).setMessage(errorMsg)
					.setCancelable(false).setPositiveButton(R.string.error_dialog_accept_button, (dialogInterface, i) -> {
						dialogInterface.dismiss();
						errorDialog = null;
						// For error 18, any logging progress dialog is replaced by a start-failed
						// dialog with the replaced-battery message.
						if (18 == errorCode) {
							if (loggingDialog != null) {
								loggingDialog.dismiss();
							}
							loggingDialog = new AlertDialog.Builder(ConnectedActivity.this)
									.setTitle(getResources().getString(R.string.start_logging_failed_title))
									.setMessage(getResources().getString(R.string.replaced_battery_message))
									.setCancelable(false)
									.setPositiveButton(R.string.ok, null)
									.show();
						}
					}).show();
		}
	}
}
