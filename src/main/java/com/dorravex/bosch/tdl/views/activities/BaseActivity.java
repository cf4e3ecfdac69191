/*
 * Common base for the app's screens. Each screen makes sure FirmwareBleManager exists and
 * Bluetooth is on, is registered on the Otto bus only while resumed, checks location permission,
 * and reacts to a lost BLE connection. onCreate may start the enable-Bluetooth request (code
 * 2016), whose result is posted as a BluetoothEvent. When onResume finds the connection lost,
 * MainActivity shows a dialog and clears the manager's target and state. Other screens post event
 * type 9 instead, and onEvent answers it by returning to MainActivity. Messages are routed through
 * AppUtils' pending-message queue.
 */
package com.dorravex.bosch.tdl.views.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.BoschApp;
import com.dorravex.bosch.tdl.ble.FirmwareBleManager;
import com.dorravex.bosch.tdl.events.BluetoothEvent;
import com.dorravex.bosch.tdl.util.AppUtils;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * Bus used to manage events
   */
  protected Bus bus;

    /**
     * Dark status-bar icons are set only from Android 6 (M), where the flag exists; earlier
     * versions keep the default look.
     */
    private void setLightStatusBar(View view) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final int flags = view.getSystemUiVisibility();
      // set the status bar text dark
      view.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }

  /**
   * Acts only when coarse and fine location are both ungranted. When the system says a rationale
   * should be shown for both, it requests at once. Otherwise it first shows a non-cancelable
   * dialog whose Allow button requests the permissions and whose Cancel button finishes the
   * activity.
   */
  protected void checkLocationPermission(View view) {
    if (ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ) {
        requestLocationPermissions();
      } else {
        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
        confirmationDialog.setMessage("You need to allow access to your location. This application needs the location access to use Bluetooth of your device in foreground and background");
        confirmationDialog.setCancelable(false);
        confirmationDialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestLocationPermissions();
          }
        });
        confirmationDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        confirmationDialog.create().show();
      }
    }
  }

  /**
   * Request code 4711 is how onRequestPermissionsResult recognizes the system's answer to this
   * request.
   */
  protected void requestLocationPermissions(){
    ActivityCompat.requestPermissions(this,new String[]{ android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_FINE_LOCATION},
            4711);
  }

  /**
   * Subclass hooks that are empty by default, so the permission outcome has no effect unless a
   * subclass overrides them.
   */
  protected void onPermissionGranted(int requestCode){
  }

  protected void onPermissionDenied(int requestCode){

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Counts as granted only when the first two results, coarse then fine in request order, are
    // both granted.
    if (requestCode == 4711) {
      if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              && (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
        onPermissionGranted(requestCode);
      } else {
        onPermissionDenied(requestCode);
      }
    }
  }



  /**
   * Function used to show message
   *
   * @param resId the resource id
   */
  public void showMessageRes(@StringRes final int resId) {
    showMessage(getString(resId));
  }

  /**
   * Shows a message when a started activity returns RESULT_OK with an "intent_extra" string
   * resource id; -1, the default for a missing extra, shows nothing.
   */
  protected void onResultExtra(int resultCode, Intent data) {
    if (null != data && Activity.RESULT_OK == resultCode) {
      final int extra = data.getIntExtra("intent_extra", -1);
      if (-1 != extra) {
        showMessageRes(extra);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // This is the answer to the enable request from onCreate. Cancelling posts type 1 (disabled)
      // and any other result posts 0, the same types BluetoothChangeReceiver uses.
      case 2016:
        bus.post(new BluetoothEvent(Activity.RESULT_CANCELED != resultCode ? 0 : 1));
        break;

      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // check bluetooth adapter
    FirmwareBleManager.create(getApplicationContext());
    // The manager returned by this second create call is the one checked. If Bluetooth is off, the
    // system enable dialog is shown and its result arrives in onActivityResult as 2016.
    final FirmwareBleManager manager = FirmwareBleManager.create(this);
    if (!manager.isBluetoothEnabled()) {
      startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2016);
    }

    setLightStatusBar(getWindow().getDecorView());
    // bus is null until this line, so onResume, onPause and onActivityResult rely on onCreate
    // having finished.
    bus = ((BoschApp) getApplication()).getBus();
  }

  /**
   * Used to subscribe to {@link BluetoothEvent} and process them
   */
  @Subscribe
  public void onEvent(BluetoothEvent event) {
    // Type 9, posted by onResume when the connection is lost, sends any screen except MainActivity
    // back to MainActivity. CLEAR_TOP finishes the screens stacked above it.
    switch (event.type) {

      case 9:
        if (!(this instanceof MainActivity)) {
          AppUtils.hideKeyboard(this);
          final Intent intent = new Intent(this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
        break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Pairs with bus.register(this) in onResume.
    bus.unregister(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Registering before the connection check lets this activity's own onEvent receive the type-9
    // event posted below.
    bus.register(this);

    // check connection status
    final FirmwareBleManager manager = FirmwareBleManager.getInstance();
    // Discovery is stopped on every resume, whatever the connection state.
    manager.stopDiscovery();
    if (manager.isDisconnected()) {
      LogUtils.logError("TAG", "Connection lost");
      if (this instanceof MainActivity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(R.string.connection_lost_title);
        builder.setMessage(R.string.connection_lost_message);
        builder.setPositiveButton(R.string.connection_lost_positive, null);
        builder.setCancelable(false);
        builder.show();

        // Only MainActivity clears the target and state; other screens post type 9 instead, which
        // brings them back to MainActivity.
        manager.clearTarget();
        manager.clearState();
      } else {
        bus.post(new BluetoothEvent(9));
      }
    }

    // Messages queued while this screen was not in front are shown once it resumes.
    AppUtils.showPendingMessages(this);
  }

  /**
   * Returns true for a connected or connecting network; no active network, which is null network
   * info, gives false.
   */
  public boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
    boolean status = false;
      if(nwInfo != null && nwInfo.isConnectedOrConnecting()) {
        // connected or connecting
        status = true;
      }else if(nwInfo != null && !nwInfo.isConnected()) {
        // not connected
      }
    return status;
  }

  public void hideProgress() {
    AppUtils.hideProgress();
  }
  
  /**
   * Function used to show message
   *
   * @param message the message to display
   */
  public void showMessage(String message) {
    // The message goes through the same queue that onResume drains, then the queue is shown at
    // once.
    AppUtils.queueMessage(message, new int[0]);
    AppUtils.showPendingMessages(this);
  }

}
