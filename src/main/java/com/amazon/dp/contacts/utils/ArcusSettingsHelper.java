package com.amazon.dp.contacts.utils;

import android.content.Context;
import android.util.Log;

import com.amazon.dp.contacts.configuration.AccountManagerBasedLocalizer;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper object that reads overriding configuration from Arcus settings.
 */
public class ArcusSettingsHelper {
    /**
     * {@link String} constant that is used for debugging purposes logging objects
     */
    private static final String TAG = ArcusSettingsHelper.class.getName();

    /**
     * Realm types we support.
     */

    private enum REALMS {
        USAmazon,
        EUAmazon,
        FEAmazon,
        INAmazon,
        CNAmazon
    }

    /**
     * Keys used in fetching the object from Remote Configuration
     */
    private static final String ADM_DEFAULT_SYNC_INTERVAL_KEY = "admDefaultSyncIntervalSec";
    private static final String DEFAULT_SYNC_INTERVAL_KEY = "defaultSyncIntervalSec";
    private static final String ADM_ENABLED_SETTING_KEY = "admEnabled";

    /**
     * Mapping from PFM values to realm names. This mapping will be used to generate keys
     * used for reading the settings from the ARCUS configuration.
     */
    private static Map<String, String> PFM_TO_REALM_MAP =  new HashMap<String, String>();

    static {
        // Keys are PFM values, and several PFMs share one realm.
        PFM_TO_REALM_MAP.put("ATVPDKIKX0DER", REALMS.USAmazon.name());
        PFM_TO_REALM_MAP.put("A2EUQ1WTGCTBG2", REALMS.USAmazon.name());
        PFM_TO_REALM_MAP.put("A1F83G8C2ARO7P", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A1PA6795UKMFR9", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A13V1IB3VIYZZH", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A1RKKUPIHCS9HS", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("APJ6JRA9NG5V4", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A1VC38T7YXB528", REALMS.FEAmazon.name());
        PFM_TO_REALM_MAP.put("A21TJRUUN4KGV", REALMS.INAmazon.name());
        PFM_TO_REALM_MAP.put("AAHKV2X7AFYLW", REALMS.CNAmazon.name());
    }

    /**
     * Generates the realm-specific keys for the settings in the ARCUS configuration
     *
     * @param context
     *      Calling context
     * @param key
     *      The key for the parameter whose value will be returned
     * @return
     *      The generated key
     */
    private static String generateKeyWithRealm(final Context context, String key) {
        /* Get the PFM of the current endpoint, and determine the realm */
        String pfm_value = (new AccountManagerBasedLocalizer(context)).getCurrentPFM();

        // A PFM missing from the map, including null, falls back to USAmazon. For example, realm
        // EUAmazon and key admEnabled give "EUAmazon.admEnabled".
        String realm = PFM_TO_REALM_MAP.containsKey(pfm_value) ?
                PFM_TO_REALM_MAP.get(pfm_value) : REALMS.USAmazon.name();

        /* The generated key is of the format [realm].[key parameter]*/
        return realm + '.' + key;
    }

    private static JSONObject getConfigJSON(Context context) {
        String policy = Constants.CONFIGURATION_APP_ID;
        RemoteConfigurationManager rcm = RemoteConfigurationManager.getInstance(policy);

        JSONObject appLevelConfig;
        //Initialize the remote configuration
        try {
            // If no manager exists for this ID yet, one is created backed by the bundled default
            // configuration file.
            if (rcm == null) {
                rcm = RemoteConfigurationManagerUtils.createDecoratedConfigurationManager(context, policy,
                        Constants.DEFAULT_CONFIGURATION_FILE_NAME);
            }
            appLevelConfig = rcm.openConfiguration().getAsJsonObject();

        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to initialize configuration manager", e);
            appLevelConfig = new JSONObject();
        }

        return appLevelConfig;
    }

    public static boolean admEnabled(final Context context) {
        final String key = generateKeyWithRealm(context, ADM_ENABLED_SETTING_KEY);

        // The configuration is reopened on every call; nothing is cached here.
        final JSONObject appLevelConfig = getConfigJSON(context);

        // ADM stays enabled unless the config says false. A missing or non-boolean value yields
        // true.
        return appLevelConfig.optBoolean(key, true);
    }

    public static int admDefaultSyncIntervalSec(final Context context) {
        final String key = generateKeyWithRealm(context, ADM_DEFAULT_SYNC_INTERVAL_KEY);

        final JSONObject appLevelConfig = getConfigJSON(context);

        // The default of 604,800 s is 7 days.
        return appLevelConfig.optInt(key, Constants.SYNC_PERIOD_WITH_ADM_SECONDS);
    }

    public static int defaultSyncIntervalSec(final Context context) {
        final String key = generateKeyWithRealm(context, DEFAULT_SYNC_INTERVAL_KEY);

        final JSONObject appLevelConfig = getConfigJSON(context);

        // The default of 43,200 s is 12 hours.
        return appLevelConfig.optInt(key, Constants.SYNC_PERIOD_SECONDS);
    }
}
