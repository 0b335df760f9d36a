package com.amazon.pim.platform.api;

import java.io.File;
import java.util.List;

/**
 * Interface to interact with a CMS Implementation
 */
public interface CMSControllerInterface {

    /**
     * Cause the CMS manager to check for updated in the implementation ID
     *
     * @param identifier an app item identifier
     */
    void updateCMSAppItem(long identifier);

    /**
     * Email variant: these methods mirror CMSInterface.Email and pass its CMSItem type through
     * unchanged, so the two signatures must stay in step.
     */
    interface Email extends CMSControllerInterface {
        /**
         *  Gets the latest Email CMS for an account
         * @param accountId Account Identifier
         * @param accountName Account Name
         * @param chipColor Account Chip Color
         * @param newMessageCount New Message Count
         * @param shouldBeUpdated whether an updated item is wanted
         * @return a CMS item
         */
        CMSInterface.Email.CMSItem getCMSItem(long accountId, String accountName, int chipColor, int newMessageCount, boolean shouldBeUpdated);

        /**
         * Lets CMS know that a new generic CMS needs to be added
         */
        void addNewAccountSimilarity();

        /**
         * Informs the CMS of an updated Similiar accounts
         * @param items List of CMS items containing 1 or more similar accounts
         */
        void updateCMSSimilarities(List<CMSInterface.Email.CMSItem> items);
    }

    /**
     * Calendar variant adds only the shared image directory on top of updateCMSAppItem.
     */
    interface Calendar extends CMSControllerInterface {
        File getSharedImageDirectory();
    }
}
