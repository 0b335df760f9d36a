/*
 * Holds the fixed names used when metrics are recorded: the region string handed to the Minerva
 * client builder, five enums that each map a constant to the metric name string it reports, and a
 * Schema enum that pairs each metric family with a group id and a schema id. Every enum keeps its
 * strings in final fields set by its constructor and returns them through plain getters, so
 * nothing here is computed at runtime. Callers choose a constant and read its string; the
 * constant's Java name never reaches the metric itself.
 */
package com.amazon.dp.contacts.metrics;

/**
 * Class to contain constants related to metrics
 */
public class MetricsConstant {

    /**
     * MetricsUtil passes this to withRegion when it builds its single shared client, so changing
     * it changes the region of that client for every event recorded through it.
     */
    public static final String REGION = "us-east-1";

    /**
     * Latency metric names; each constant's reported name is the string given to its constructor,
     * returned by getName.
     */
    public enum LatencyMetrics {

        DELETE_CONTACTS_SERVER_OPERATION("DeleteContactsServerOperationMS"),
        DELETE_ALL_CONTACTS_SERVER_OPERATION("DeleteAllContactsServerOperationMS"),
        SAVE_CONTACT_SERVER_OPERATION("SaveContactServerOperationMS"),
        SAVE_ADM_REGISTRATION_ID_OPERATION("SaveAdmRegistrationIdOperationMS");

        /**
         * Final and set once by the constructor, so a constant's name cannot change while the
         * process runs.
         */
        private final String metricName;

        LatencyMetrics(final String metricName) {
            this.metricName = metricName;
        }

        public String getName() {
            return this.metricName;
        }
    }

    /**
     * Counts of user actions, kept in their own enum apart from engineering counts.
     */
    public enum UserActionCountMetrics {
        AMAZON_CONTACTS_ACCOUNT_CREATED("AmazonContactsAccountCreated"),
        AMAZON_CONTACTS_ACCOUNT_DELETED("AmazonContactsAccountDeleted"),
        AMAZON_CONTACTS_SYNC_STATUS_CHANGED("AmazonContactsSyncStatusChanged"),
        AMAZON_CONTACTS_SYNC_ENABLED("AmazonContactsSyncEnabled"),
        AMAZON_CONTACTS_SYNC_DISABLED("AmazonContactsSyncDisabled"),
        CONTACTS_COPIED_TO_LOCAL_SUCCESSFULLY("ContactsCopiedToLocalSuccessfully"),
        AMAZON_CLOUD_ACCOUNT_DELETED_SUCCESSFULLY("AmazonCloudAccountDeletedSuccessfully"),
        /**
         * The constant name and its string differ here; what callers report is the string from
         * getName, so renaming the constant leaves the reported name unchanged.
         */
        NUMBER_OF_CONTACTS_MOVED_TO_DEVICE_WHILE_DEPRECATION("NumberOfContactsMovedToDevice");

        private final String metricName;

        UserActionCountMetrics(final String metricName) {
            this.metricName = metricName;
        }

        public String getName() {
            return this.metricName;
        }
    }

    /**
     * Error metric names; a few strings, such as DeleteContactsOperationFailure, also appear in
     * EngineeringCountMetrics, so the string alone does not tell which enum a caller used.
     */
    public enum ErrorMetrics {

        DELETE_CONTACTS_OPERATION_FAILURE("DeleteContactsOperationFailure"),
        DELETE_ALL_CONTACTS_OPERATION_FAILURE("DeleteAllContactsOperationFailure"),
        GET_CONTACTS_OPERATION_FAILURE("GetContactsOperationFailure"),
        GET_UPDATES_OPERATION_FAILURE("GetUpdatesOperationFailure"),
        SAVE_CONTACT_OPERATION_FAILURE("SaveContactOperationFailure"),
        SAVE_ADM_REGISTRATION_ID_FAILURE("SaveAdmRegistrationIdFailure"),
        ADM_REGISTRATION_ERROR("AdmRegistrationError"),
        ADM_INVALID_MESSAGE_RECEIVED("AdmInvalidMessageReceived"),
        CONTACT_PARSE_FAILURE_IGNORED("ContactParseFailureIgnored"),
        SEND_LOCAL_UPDATES_FAILURE_COUNT("SendLocalUpdatesFailureCount"),
        /**
         * The reported name is this string, not the constant's name.
         */
        SEND_LOCAL_DELETE_FAILURE_COUNT("SyncLocalDeleteFailureCount"),
        REMOTE_TO_LOCAL_SYNC_FAILURE_COUNT("RemoteToLocalSyncFailureCount"),
        PERFORM_SYNC_FAILURE("PerformSyncFailure"),
        FAILURE_IN_COPYING_CONTACTS_TO_LOCAL("FailureInCopyingContactsToLocal"),
        FAILURE_IN_DELETING_AMAZON_CLOUD_ACCOUNT("FailureInDeletingAmazonCloudAccount"),
        SYNC_STARTED_WITHOUT_AN_ACCOUNT("SyncStartedWithoutAnAccount");


        private final String metricName;

        ErrorMetrics(final String metricName) {
            this.metricName = metricName;
        }

        public String getName() {
            return this.metricName;
        }
    }

    /**
     * Engineering count metric names, kept apart from the user action counts.
     */
    public enum EngineeringCountMetrics {

        ADM_INITIATED_SYNC("AdmInitiatedSync"),
        PERIODIC_SYNC("PeriodicSync"),
        LOCAL_CHANGE_INITIATED_SYNC("LocalChangeInitiatedSync"),
        MANUAL_SYNC("ManualSync"),
        ADM_REGISTRATION_SUCCESS("AdmRegistrationSuccess"),
        ADM_SYNC_MESSAGE_RECEIVED("AdmSyncMessageReceived"),
        ADM_PENDING_SYNC("AdmPendingSync"),
        ADM_NOT_SUPPORTED_ON_DEVICE("AdmNotSupportedOnDevice"),
        DELETE_ALL_CONTACTS_OPERATION_RETRY("DeleteAllContactsOperationRetry"),
        SERVER_OVERWRITE_DIRTY_CONTACT_COUNT("ServerOverwriteDirtyContactCount"),
        CONTACTS_SYNC_SUCCESS_COUNT("ContactsSyncSuccessCount"),
        CONTACTS_SYNC_FAILURE_COUNT("ContactsSyncFailureCount"),
        DELETE_ALL_CONTACTS_OPERATION_FAILURE("DeleteAllContactsOperationFailure"),
        DELETE_CONTACTS_OPERATION_FAILURE("DeleteContactsOperationFailure"),
        CONTACT_SYNC_ADAPTER_FAILURE("ContactSyncAdapterFailure"),
        DELETE_CONTACTS_OPERATION_RETRY("DeleteContactsOperationRetry"),
        /**
         * As elsewhere, the string and not the constant name is what gets reported.
         */
        SAVE_CONTACT_SOURCE("SaveContactOperation"),
        SAVE_CONTACT_OPERATION_RETRY("SaveContactOperationRetry");

        private final String metricName;

        EngineeringCountMetrics(final String metricName) {
            this.metricName = metricName;
        }

        public String getName() {
            return this.metricName;
        }
    }

    /**
     * Names for engineering timing metrics, as opposed to the latency enum above; the type name is
     * used as it stands.
     */
    public enum EngineeringTimetMetrics {

        DELETE_CONTACTS_DB_OPERATION("DeleteContactsDBOperation"),
        DELETE_ALL_CONTACTS_DB_OPERATION("DeleteAllContactsDBOperation"),
        SAVE_CONTACT_DB_OPERATION("SaveContactDBOperation"),
        ADM_SYNC_MESSAGE_ARRIVAL("AdmSyncMessageArrival"),
        SYNC_TIME("SyncTime"),
        TOTAL_SYNC_TIME("TotalSyncTime"),
        SAVE_CONTACT_REMOTE_UPDATE_SYNC_TIME("SaveContactRemoteUpdateSyncTime"),
        REMOTE_SYNC_TIME("RemoteSyncOperationTime"),
        DELETE_CONTACT_SYNC_TIME("DeleteContactSyncTime"),
        DELETE_ALL_SYNC_TIME("DeleteAllContactsSyncTime");

        private final String metricName;

        EngineeringTimetMetrics(final String metricName) {
            this.metricName = metricName;
        }

        public String getName() {
            return this.metricName;
        }
    }

    /**
     * Each constant carries a display name, a group id and a schema id. ENG_COUNT_METRICS and
     * ENG_TIME_METRICS share one group id, and LATENCY_METRICS and ERROR_METRICS share another, so
     * a group id alone does not pick out one schema.
     */
    public enum Schema {

        /**
         * The arguments follow the constructor's order: display name, then group id, then schema
         * id; swapping the last two would silently exchange them in both getters.
         */
        ENG_COUNT_METRICS("EngineeringCountMetrics", "zgbkym3x", "mse2/2/02330460"),
        ENG_TIME_METRICS("EngineeringTimeMetrics", "zgbkym3x", "cwwf/2/01330600"),
        USER_ACTION_COUNT_METRICS("UserActionCountMetrics", "silhz26v", "ofmt/2/02330460"),
        LATENCY_METRICS("LatencyMetrics", "3n1p7jnz", "o53b/2/11330600"),
        ERROR_METRICS("ErrorMetrics", "3n1p7jnz", "modv/2/02330460");


        private final String schemaName;
        private final String mGroupId;
        private final String mSchemaId;

        /**
         * All three fields are final and assigned only here, so the getters below return fixed
         * values.
         */
        Schema(final String schemaName, final String groupId, final String schemaId) {
            this.schemaName = schemaName;
            this.mGroupId = groupId;
            this.mSchemaId = schemaId;
        }

        public String getName() {
            return this.schemaName;
        }

        public String getGroupId() {
            return this.mGroupId;
        }

        public String getSchemaId() {
            return this.mSchemaId;
        }
    }
}
