package com.amazon.dp.contacts.identifies;

import java.net.URI;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A facet of a DigitalEntity.
 *
 */
public interface DigitalEntityFacet {

    /**
     * @return The id.
     */
    String getId();

    /**
     * @return The label.
     */
    String getLabel();

    /**
     * @return The URI of the facet, if available.
     */
    URI getUri();

    /**
     * @return The set of attribute keys.
     */
    Collection<String> getAttributeKeys();

    /**
     * @param key The key of the interesting attribute value.
     * @return The value of the attribute key.
     * @throws IllegalArgumentException if key is null or empty.
     */
    String getAttribute(String key);

    /**
     * @param key The key of the interesting attribute value.
     * @param value The value of the attribute key.
     */
    void setAttribute(String key, String value);

    /**
     * @return JSON representation of the facet's attributes
     */
    public String getAttributesAsJson() throws JSONException;

    /**
     * @return {@link JSONObject} representation of the facet's attributes.
     * @throws JSONException
     */
    JSONObject getAttributesAsJsonObject() throws JSONException;

    /** @return is resolved. Resolved means we have additional information/attributes. */
    boolean isResolved();

    /**
     * @return is valid.
     *
     * </br></br>
     * Valid means no required attributes are missing.
     * Required attributes are defined by subclasses.
     * </br></br>
     */
    boolean isValid();


    /**
     * @param other facet to compare.
     * @return a positive value if this facet has a more current timestamp,
     * 0 if both have the same timestamp and a negative value if its timestamp is older.
     */
    int compareAgeTo(DigitalEntityFacet other);


    /**
     * Called when a facet has been validated.  Subclasses may use this
     * to set attributes stored in the facet.
     *
     * @throws UnsupportedOperationException if unsupported.
     */
    void onValidate() throws UnsupportedOperationException;

}
