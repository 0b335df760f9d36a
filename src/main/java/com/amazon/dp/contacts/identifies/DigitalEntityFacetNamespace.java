package com.amazon.dp.contacts.identifies;

/**
 * Contains reserved keywords for the DigitalEntityFacet namespace.
 *
 */
public class DigitalEntityFacetNamespace
{
    /** Reserved prefix. */
    public static final String RESERVED_PREFIX = "_RES_";
    /** Reserved ID string. */
    public static final String ID_SUFFIX = "_ID";
    /** Reserved label string. */
    public static final String LABEL_SUFFIX = "_LABEL";
    /** Reserved URI string. */
    public static final String URI_SUFFIX = "_URI";

}
