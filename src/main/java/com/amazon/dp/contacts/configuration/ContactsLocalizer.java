package com.amazon.dp.contacts.configuration;

/**
 * Provides the domain and PFM used to localize the Contacts service.
 */
public interface ContactsLocalizer {
    /**
     * @return the current domain.
     */
    ContactsConfiguration.Domain getCurrentDomain();

    /**
     * @return the current PFM.
     */
    String getCurrentPFM();
}
