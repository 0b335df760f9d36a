package com.amazonaws.mobileconnectors.remoteconfiguration;

/**
 * Stand-in for the remote configuration library's sync callback.
 */
public interface ConfigurationSyncCallback {
    void onConfigurationModified(Configuration configuration);

    void onConfigurationUnmodified(Configuration configuration);

    void onFailure(Exception exception);

    void onThrottle(long throttleRequestPeriod);
}
