package com.amazon.dp.contacts.facets;

import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;

import java.util.Map;

/**
 * The basic Contact facet of the DP Contact Data Model.
 */
public class DpContactFacet extends ContactFacet {

    public static final String LABEL = "com.dp.contact";
    public static final String ACCOUNT_TYPE = "com.amazon.account";

    /**
     * @param id id
     * @param attributes attributes
     * @param requireAccountInfo passed through to the base facet.
     * @throws RetryableSyncFailedException if the base facet cannot be created.
     */
    public DpContactFacet(String id, Map<String, String> attributes, boolean requireAccountInfo)
            throws RetryableSyncFailedException {
        // The label is always LABEL; only the flag passed to the base facet varies.
        super(id, LABEL, attributes, requireAccountInfo);
    }

    /**
     * @param id id
     * @param attributes attributes
     * @throws RetryableSyncFailedException if the base facet cannot be created.
     */
    public DpContactFacet(String id, Map<String, String> attributes)
            throws RetryableSyncFailedException {
        // This (String, Map) signature is the one the factory calls by reflection. Removing or
        // changing it makes the factory build a generic facet instead.
        super(id, LABEL, attributes, true);
    }

}
