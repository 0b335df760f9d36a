package com.amazon.pim.platform.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.util.List;

/**
 * Base contract for a CMS implementation; Calendar and Email extend it with their own callbacks,
 * resource types and constants.
 */
public interface CMSInterface {

    /**
     * Register for background updates with the CMS implementation
     */
    void register(Context context, CMSInterface.Callback callback);

    /**
     * Allows the app to know if an app CMS item has been updated
     *
     * @param identifier
     */
    void updateCMSAppItem(long identifier);

    /**
     * Callback to inform the app that the CMS manager has completed the requested CMS action.
     */
    public static interface Callback {
    }

    public interface Calendar extends CMSInterface {
        public final static String IMAGE_FILE_EXTENSION = ".png";
        public final static String PREF_KEY_CMS_UPDATE_TIME = "preferences_update_time";
        /**
         * Format with one positional argument; String.format(DIRECTORY_PREFIX,
         * APP_IMAGES_THUMBNAIL_DIRECTORY) gives "/thumbNailImages".
         */
        public final static String DIRECTORY_PREFIX = "/%1$s";
        public final static String APP_IMAGES_CAROUSAL_DIRECTORY = "appImages";
        public final static String APP_IMAGES_THUMBNAIL_DIRECTORY = "thumbNailImages";
        /**
         * Three positional string arguments; String.format(APP_ITEM_NAME_FORMATTER, "42", "thumb",
         * "3") gives "42_thumb_3", or "42_thumb_3.png" with IMAGE_FILE_EXTENSION appended.
         */
        public final static String APP_ITEM_NAME_FORMATTER = "%1$s_%2$s_%3$s"; //image ID "_" small/large "_" day
        public final static String CAROUSAL_IMAGE_SUFFIX = "carousal";
        public final static String THUMB_IMAGE_SUFFIX = "thumb";

        /**
         * Distinct from Email.ResourceType despite the shared constant names, so values of one
         * cannot be passed where the other is expected.
         */
        public static enum ResourceType {
            LargeImage,
            SmallImage,
        }

        public interface Callback extends CMSInterface.Callback {

            /**
             * Takes the Calendar ResourceType, so only LargeImage and SmallImage can be requested
             * here.
             */
            String getImageUri(ResourceType resourceType, String key, String directoryId);
            PendingIntent getUpdateIntent();
            SharedPreferences getSharedPreferences();
            void startActivity();
        }

        /**
         * Same signature as the inherited method, so a single implementation satisfies both
         * declarations.
         */
        void updateCMSAppItem(long identifier);

        File getSharedImageDirectory();
    }

    public interface Email extends CMSInterface {

        /**
         * Classes invoking Email CMS implementations all have type-specific data. We need a way to pass this data in and out
         * of the Email Base application without letting it know about specifics of the implementation. Therefore, we create a
         * simple wrapper around this data - the <code>CMSItem</code>. The contents will differ depending
         * on the implementation.
         */
        public static final class CMSItem implements Comparable<CMSItem> {
            /**
             * All fields are final and set once in the constructor, so an item never changes after
             * it is built; to change a count, create a new item.
             */
            public final long mAccountId;
            public final String mDisplayName;
            public final boolean mShouldBeUpdated;
            public final int mNewMessageCount;
            public final int mChipColor;

            /**
             * Arguments are stored unchecked. compareTo orders by mDisplayName alone,
             * case-sensitive, so items for different accounts with equal names compare as 0, and a
             * null display name throws NullPointerException once the item is compared. A null
             * argument to compareTo returns -1, placing this item first.
             */
            public CMSItem(long accountId, String displayName, int chipColor, int newMessageCount, boolean shouldBeUpdated) {
                mAccountId = accountId;
                mDisplayName = displayName;
                mChipColor = chipColor;
                mNewMessageCount = newMessageCount;
                mShouldBeUpdated = shouldBeUpdated;
            }

            /** {@inheritDoc} */
            @Override
            public int compareTo(CMSItem another) {
                // This may not be the best way to handle 'null'. Not sure.
                return (another == null) ? -1 : mDisplayName.compareTo(another.mDisplayName);
            }
        }

        /**
         * Response from <code>generateCMSItemView</code> is a {@link View} associated with a {@link CMSItem}
         * in addition to that view's desired width and height.
         */
        public static final class CMSItemView {
            /**
             * The view together with the size it wants; the fields are final, so a different size
             * needs a new instance.
             */
            public final View view;
            public final float width;
            public final float height;

            public CMSItemView(View view, float width, float height) {
                this.view = view;
                this.width = width;
                this.height = height;
            }
        }

        /**
         * This is the set of all resources an implementation of Email CMS provides. The client may or may
         * not use them.
         */
        public enum ResourceType {
            /**
             * Callback.getResourceId maps each constant to an implementation resource id; adding a
             * constant means every implementation must handle it.
             */
            LargeImage,
            SmallImage,
            TallImage,
            Compose,
            NewAccount
        }

        /**
         * This object contains implementation-specific callbacks that the CMS implementation needs for
         * information during execution. It extends <code>CMSInterface.Callback</code>.
         */
        public interface Callback extends CMSInterface.Callback {

            /**
             * Get an instance of {@link CMSItemView} that relates to the {@link CMSItem} instance.
             *
             * @param CMSItem
             * CMS Object to associate with the view.
             *
             * @return
             * Associated View. Returns null if an error occurs
             */
            CMSItemView generateCMSItemView(CMSItem CMSItem);

            /**
             * Get account identifier from its email
             *
             * @param email
             * An account's email.
             *
             * @return
             * The account identifier.
             */
            long getAccountId(String email, boolean isDefault);

            /**
             * Get an appropriate resource identifier specific to an implementation
             * that can be used when creating {@link android.widget.RemoteViews}.
             * @param resourceType
             * One of the types defined in {@link ResourceType}.
             * @return
             * The <code>resId</code> associated with the requested resource.
             */
            int getResourceId(ResourceType resourceType);

            /**
             * Start intent-specific activity.
             *
             * @param launchType
             * The type of activity to launch. Should be one defined in {@link com.amazon.pim.platform.api.CMSInterface.Email.LaunchType}.
             * @param argument
             * An implementation-specific argument to start the desired activity.
             */
            void startActivity(LaunchType launchType, long argument);
        }

        /**
         * On some CMS launches/task clicks, we may need to specify an alternate launch type.
         */
        public static enum LaunchType {
            /**
             * Passed to Callback.startActivity together with a long argument whose meaning each
             * implementation defines.
             */
            Inbox,
            Compose
        }

        /**
         * Get an appropriate CMS item for an email account.
         *
         * @param accountId
         * Account identifier
         *
         * @param displayName
         * Account display name.
         *
         * @param chipColor
         * Color of the chip associated with the account.
         *
         * @param newMessageCount
         * Number of new messages
         *
         * @param shouldBeUpdated
         * Does the client want an updated version even if older
         * version exists?
         *
         * @return
         * A new CMS item instance.
         */
        CMSItem getCMSItem(long accountId, String displayName, int chipColor, int newMessageCount, boolean shouldBeUpdated);

        /**
         * Let the CMS implementation know an account has been added/updated/removed, and its
         * representation (cards, hubs, etc.), may have to change to reflect this.
         */
        void addNewAccountSimilarity();

        /**
         * Let the CMS const implementation know updated CMS item data is available for updating
         * transient representations (cards, hubs, etc.)
         *
         * @param CMSItems
         * A list of current CMS data.
         */
        void updateCMSSimilarities(List<CMSItem> CMSItems);
    }
}
