package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the remote configuration library's manager: one manager an app id, holding the
 * default configuration until a sync adopts another. sync reads the "remote" configuration from
 * the file that the system property {@link #REMOTE_FILE_PROPERTY} names: changed gives
 * onConfigurationModified, the same gives onConfigurationUnmodified, none or unreadable gives
 * onFailure.
 */
public class RemoteConfigurationManager {
    public static final String REMOTE_FILE_PROPERTY = "remote.configuration.file";

    private static final Map<String, RemoteConfigurationManager> INSTANCES =
            new HashMap<String, RemoteConfigurationManager>();

    private volatile Configuration mConfiguration;

    private RemoteConfigurationManager(JSONObject defaultConfiguration) {
        mConfiguration = new Configuration(defaultConfiguration.toString());
    }

    public static Builder forAppId(Context context, String appConfigId) {
        return new Builder(appConfigId);
    }

    public static synchronized RemoteConfigurationManager getInstance(String appConfigId) {
        return INSTANCES.get(appConfigId);
    }

    public Configuration openConfiguration() {
        return mConfiguration;
    }

    /**
     * This stub never calls onThrottle, unlike the library, whose sync can report a throttle
     * period through that callback.
     */
    public void sync(final ConfigurationSyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = System.getProperty(REMOTE_FILE_PROPERTY);
                Configuration remote;
                try {
                    if (path == null) {
                        throw new IllegalStateException("no remote configuration");
                    }
                    String json = new String(Files.readAllBytes(new File(path).toPath()),
                            StandardCharsets.UTF_8);
                    remote = new Configuration(new JSONObject(json).toString());
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                if (remote.getAsJsonString().equals(mConfiguration.getAsJsonString())) {
                    callback.onConfigurationUnmodified(mConfiguration);
                } else {
                    mConfiguration = remote;
                    callback.onConfigurationModified(remote);
                }
            }
        }).start();
    }

    /**
     * Builds the manager of an app id, or returns the one that exists.
     */
    public static class Builder {
        private final String mAppConfigId;
        private JSONObject mDefaultConfiguration = new JSONObject();

        Builder(String appConfigId) {
            mAppConfigId = appConfigId;
        }

        public Builder withDefaultConfiguration(JSONObject defaultConfiguration) {
            mDefaultConfiguration = defaultConfiguration;
            return this;
        }

        public RemoteConfigurationManager createOrGet() {
            synchronized (RemoteConfigurationManager.class) {
                RemoteConfigurationManager manager = INSTANCES.get(mAppConfigId);
                if (manager == null) {
                    manager = new RemoteConfigurationManager(mDefaultConfiguration);
                    INSTANCES.put(mAppConfigId, manager);
                }
                return manager;
            }
        }
    }
}
