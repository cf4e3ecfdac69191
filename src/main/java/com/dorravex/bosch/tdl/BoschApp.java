/*
 * Sets up app-wide state when the process starts: it loads the stored permissions, starts copying
 * web view data in the background and initializes the SDK. It also hands out one shared event bus
 * to any caller.
 */
package com.dorravex.bosch.tdl;

import android.app.Application;
import android.os.AsyncTask;

import com.dorravex.bosch.tdl.export.AssetCopyTask;
import com.dorravex.bosch.tdl.model.UserPermissions;
import com.dorravex.bosch.tdl.util.LogUtils;
import com.dorravex.bosch.tdl.util.MainThreadBus;
import com.dorravex.bosch.tdl.util.SdkInitializer;
import com.squareup.otto.Bus;

import java.io.File;

public class BoschApp extends Application {

    private static final String tag = BoschApp.class.getSimpleName();

    private Bus bus;


    @Override
    public void onCreate() {
        super.onCreate();

        init();
        // Runs after init so the permissions are already loaded; the copy is asynchronous, so SDK
        // initialization does not wait for it.
        copyWebViewData();

        final String tdlAlias = "my_tdl_alias";

        // initialize SDK
        SdkInitializer.initialize(this, tdlAlias);
    }


    private void init(){
        // Permissions of the last login; none stored gives the defaults.
        UserPermissions.initPermissions(getSharedPreferences("TDL", MODE_PRIVATE).getStringSet("permissions", null));
    }

    /**
     * Starts copying the web view data into the app's external files directory in the background.
     */
    private void copyWebViewData() {
        LogUtils.logDebug(tag, "initWebViewData");

        AssetCopyTask task = new AssetCopyTask(this);
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{getExternalFilesDir(null)});
    }


    /**
     * Creates the bus on the first call; synchronized so that concurrent first callers share one
     * instance.
     */
    public synchronized Bus getBus() {
        if (bus == null) {
            bus = new MainThreadBus();
        }
        return bus;
    }

}
