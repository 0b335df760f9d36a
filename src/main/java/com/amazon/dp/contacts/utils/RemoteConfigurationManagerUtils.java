package com.amazon.dp.contacts.utils;

import android.content.Context;

import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.amazonaws.mobileconnectors.remoteconfiguration.clientcontextdecorator.RemoteConfigurationAndroidClientContextDecorator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides helpful functions that aid in the creation of instances of the
 * {@link com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager}
 */
public final class RemoteConfigurationManagerUtils {

  /**
   * Marked private to prevent this class from being instantiated
   */
  private RemoteConfigurationManagerUtils() {}

  /**
   * Creates and returns a RemoteConfigurationManager that is configured with the contents of the
   * default configuration file specified by {@code defaultConfigFileName}. The returned
   * RemoteConfigurationManager instance is wrapped with the following decorator:
   * RemoteConfigurationAndroidClientContextDecorator
   *
   * @param context
   *        The context of the application
   * @param appConfigId
   *        The app configuration ID to use when loading the configuration.
   * @param defaultConfigFileName
   *        The name of the file containing the default configuration file. This file should be
   *        placed in the project's assets directory.
   * @return A RemoteConfigurationManager.
   * @throws IOException
   * @throws JSONException
   */
  public static RemoteConfigurationManager createDecoratedConfigurationManager(final Context context,
      final String appConfigId, final String defaultConfigFileName) throws IOException,
      JSONException {

    // These checks fail fast, before any asset is read or any manager is built.
    if (context == null) {
      throw new NullPointerException("The context may not be null.");
    }

    if (appConfigId == null) {
      throw new NullPointerException("The app configuration ID may not be null.");
    }

    if (defaultConfigFileName == null) {
      throw new NullPointerException("The name of the file containing the default configuration "
          + "may not be null.");
    }

    // The application context lives as long as the process, so the manager never holds on to a
    // shorter-lived context.
    final Context applicationContext = context.getApplicationContext();

    // Create the base RemoteConfigurationManager.
    final JSONObject defaultConfiguration = FileUtils.readJsonFile(
        applicationContext.getAssets(),
        defaultConfigFileName);
    // An IOException or JSONException from reading the default file propagates before this runs,
    // so no manager is created from bad defaults.
    final RemoteConfigurationManager baseRemoteConfigurationManager =
        RemoteConfigurationManager.forAppId(context.getApplicationContext(), appConfigId)
            .withDefaultConfiguration(defaultConfiguration).createOrGet();

    // Decorate the base RemoteConfigurationManager instance.
    final RemoteConfigurationAndroidClientContextDecorator decorator =
        new RemoteConfigurationAndroidClientContextDecorator(applicationContext);
    // The caller gets the decorated wrapper, never the base manager itself.
    return decorator.decorate(baseRemoteConfigurationManager);
  }

}
