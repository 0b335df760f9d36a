package com.amazon.dp.contacts.utils;

/**
 * Constants used by the Contacts sync adapter and ADM message handlers.
 */
public class Constants {

    /** The app id of the remote configuration that the app sets up, syncs and reads. */
    public static final String CONFIGURATION_APP_ID =
            "arn:aws:remote-config:us-west-2:000000000000:appConfig:APP_CONFIG_ID";

    /** The asset that holds the default configuration. */
    public static final String DEFAULT_CONFIGURATION_FILE_NAME = "default_config.json";

    /**
     * Intent action for the first sync.
     */
    public static final String FIRST_SYNC_INTENT = "com.amazon.dp.contacts.FIRST_SYNC";

    // Contacts Rest Parameters
    public static final String UTF8 = "UTF-8";

    public static final int SLEEP_TIME_MS = 100;

    /** The number of times the remote call is retried */
    public static final int MAX_RETRIES = 2;

    /** The amount of time we wait for possibly pending syncs to finish. */
    public static final int PENDING_SYNC_WAIT_INTERVAL = 15 * 1000 ;// milliseconds

    /** Contacts Sync Adapter Accounts Platform */
    public static final String ACCOUNTS_URI = "content://com.android.contacts/accounts";

    /**
     * The two placeholders are bound in order: account type first, then account name.
     */
    public static final String ACCOUNTS_SELECTION = "account_type =? AND account_name = ?";

    /**
     * Accounts URI "first_sync_done" column.
     */
    public static final String ACCOUNTS_FIRST_SYNC_DONE = "first_sync_done";

    /**
     * Key for the sync initiator.
     */
    public static final String SYNC_INITIATOR = "SYNC_INITIATOR";

    /**
     * ADM as a sync initiator.
     */
    public static final String ADM = "ADM";

    /** The time between sync operations when sync using ADM is enabled */
    public static final int SYNC_PERIOD_WITH_ADM_SECONDS = 604800;

    /** The Contacts Sync Adapter Sync Period if ADM is disabled */
    public static final int SYNC_PERIOD_SECONDS = 43200;

    /** How much the sync period will vary by. At 20%, for 24 hr sync we'll vary by 4.8 hours */
    public static final float SYNC_DELTA_MULTIPLIER = 0.2F;
    
    /**
     * recordContactsSyncReason counts a reason without its own case as a periodic sync.
     */
    public enum SyncReason {
        MANUAL_SYNC, PERIODIC_SYNC, LOCAL_CHANGE_INITIATED_SYNC, ADM_INITIATED_SYNC
    }
    
    // ADM specific variables
    public static final String ADM_REGISTRATION_ID_HEADER = "x-amzn-contacts-adm-registration-id";

    /** SharedPreference to store the ADM Registration ID **/
    public static final String SAVED_ADM_REGISTRATION_ID = "SAVED_ADM_REGISTRATION_ID";

    /** Message string key in an ADM message bundle **/
    public static final String ADM_MSG_KEY = "message";

    /** Timestamp string key in an ADM message bundle **/
    public static final String ADM_TIMESTAMP_KEY = "timeStamp";
    
    /** Sync message string in an ADM mesage bundle **/
    public static final String ADM_SYNC_MSG = "sync";
    
    /**
     * Private so the class cannot be instantiated; it only holds constants.
     */
    private Constants() {
    }
}
