/*
 * Holds custom permission names as string constants in the nested permission class, so code can
 * refer to them by field instead of by literal.
 */
package com.amazon.dp.contacts;

public final class Manifest {
    public static final class permission {

        /**
         * Each value must match the permission name used in the app manifest exactly, because a
         * mismatch here is not caught at compile time.
         */
        public static final String AUTH_SDK = "com.amazon.identity.auth.device.perm.AUTH_SDK";

        public static final String CALL_AMAZON_DEVICE_INFORMATION_PROVIDER = "com.amazon.identity.permission.CALL_AMAZON_DEVICE_INFORMATION_PROVIDER";

        public static final String CAN_CALL_MAP_INFORMATION_PROVIDER = "com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";

        public static final String DELETE_ALL = "com.amazon.dp.contacts.DELETE_ALL";

        public static final String MIGRATE_CONTACTS = "com.amazon.dp.contacts.permission.MIGRATE_CONTACTS";

        public static final String READ_PRELOAD_DEVICE_INFO_PROVIDER = "com.amazon.appmanager.preload.permission.READ_PRELOAD_DEVICE_INFO_PROVIDER";

        /**
         * Permission to receive ADM messages
         */
        public static final String RECEIVE_ADM_MESSAGE = "com.amazon.dp.contacts.permission.RECEIVE_ADM_MESSAGE";

        /**
         * The lowercase field name is only the last word of its permission string.
         */
        public static final String changed = "com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";

    }
}
