package com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator;

import android.content.Context;

import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

/**
 * Stand-in for the remote configuration library's client-context decorator: the stand-in manager
 * sends no client context, so the manager is returned as it is.
 */
public class RemoteConfigurationAndroidClientContextDecorator {
    public RemoteConfigurationAndroidClientContextDecorator(Context context) {
    }

    public RemoteConfigurationManager decorate(RemoteConfigurationManager manager) {
        return manager;
    }
}
