/*
 * Sets up process-wide services when the app process starts. The sign-in library and metrics are
 * initialised on the calling thread. Remote configuration setup and periodic config syncing then
 * run on a separate worker thread. The static application context is exposed through
 * getContactApplicationContext. It stays null until onCreate has stored it.
 */
package com.amazon.dp.contacts;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.amazon.dp.contacts.metrics.MetricsUtil;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.Constants;
import com.amazon.dp.contacts.utils.FileUtils;
import com.amazon.dp.contacts.utils.PeriodicConfigSyncUtils;
import com.amazon.identity.auth.device.api.MAPInit;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class for the contacts sync adapter.
 */
public class ContactsSyncAdapterApplication extends Application {
    protected static final String TAG = ContactsSyncAdapterApplication.class.getName();
    private static Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        MAPInit.getInstance(this).initialize();
        AmazonMetricsUtil.init(this);
        // Runs initializeArcusConfigurationManager on a new single worker thread, so onCreate
        // returns without waiting for the asset read and manager creation.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                initializeArcusConfigurationManager();
            }
        });
        // This is assigned after the background task is submitted. That task uses this instance
        // directly, not the static field.
        applicationContext = getApplicationContext();
    }

    /**
     * Returns null if called before onCreate has run in this process.
     */
    public static Context getContactApplicationContext() { return applicationContext; }

    /**
     * Builds the remote configuration manager with defaults read from a JSON asset. A failed read
     * or parse is only logged, and then no manager is created. Periodic syncing is still started
     * afterwards, because that step sits outside the try.
     */
    private void initializeArcusConfigurationManager() {
        Log.v(TAG, "Starting configuration manager initialization...");

        try {
            JSONObject defaultConfiguration =
                    FileUtils.readJsonFile(getAssets(), Constants.DEFAULT_CONFIGURATION_FILE_NAME);

            RemoteConfigurationManager.forAppId(
                    this,
                    Constants.CONFIGURATION_APP_ID)
                    .withDefaultConfiguration(defaultConfiguration)
                    .createOrGet();

            Log.i(TAG, "Configuration manager successfully initialized.");
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to initialize configuration manager", e);
        }

        Log.v(TAG, "Initializing periodic syncing...");
        PeriodicConfigSyncUtils.initPeriodicConfigSyncing(this);
    }

    @Override
    public void onTerminate() {
        //Shutdown metrics instances when app is stopped.
        MetricsUtil.shutdownAmazonMinerva();
        super.onTerminate();
    }
}
