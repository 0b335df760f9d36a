package com.amazon.dp.contacts.facets;

import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;

import java.util.Map;

/**
 * the Deleted facet is used to mark contacts for deletion.
 */
public class DpContactDeletedFacet extends ContactFacet {

    public static final String LABEL = "com.dp.contact.deleted";
    public static final String ACCOUNT_TYPE = "com.amazon.account";
    public static final String DELETE_ACCOUNT_NAME = "Delete Contact";

    /**
     * Constructor
     * @param id String
     * @param attributes Map
     *
     * @throws RetryableSyncFailedException if the base facet cannot be created.
     */
    public DpContactDeletedFacet(String id, Map<String, String> attributes)
            throws RetryableSyncFailedException {
        // The factory looks this class up through exactly this (String, Map) constructor. If it
        // changes, creation falls back to a plain DigitalEntityFacetImpl with the same label.
        super(id, LABEL, attributes, true);
    }
}
