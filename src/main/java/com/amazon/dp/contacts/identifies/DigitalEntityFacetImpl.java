package com.amazon.dp.contacts.identifies;

import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete implementation of DigitalEntityFacet.
 *
 * @see DigitalEntityFacet
 */
public class DigitalEntityFacetImpl implements DigitalEntityFacet {
    private final static String TAG = "DigitalEntityFacetImpl";

    /**
     * Stored among the ordinary attributes, so it appears in getAttributeKeys and the JSON output
     * and counts toward isResolved.
     */
    static final String ATTRIBUTE_TIMESTAMP = "_RES_timestamp";

    protected String mId;
    protected String mLabel;
    protected final Map<String, String> mAttributes;

    protected DigitalEntityFacetImpl(final String id, final String label) throws
            IllegalArgumentException {
        this(id, label, new HashMap<String, String>());
    }

    protected DigitalEntityFacetImpl(final String id, final String label, final Map<String,
            String> attributes) throws IllegalArgumentException {
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        if (label == null) {
            throw new IllegalArgumentException("label must not be null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes must not be null");
        }

        this.mId = id;
        this.mLabel = label;
        // The map is copied, so later changes to the caller's map are not seen here.
        // ConcurrentHashMap rejects null keys and values with NullPointerException.
        this.mAttributes = new ConcurrentHashMap<String, String>(attributes);
    }

    /** {@inheritDoc}. */
    @Override
    public boolean equals(final Object object) {
        // Equality uses id and label only; attributes and timestamp are ignored.
        if (object instanceof DigitalEntityFacet) {
            DigitalEntityFacet other = (DigitalEntityFacet) object;
            return other.getId().equals(this.mId) && other.getLabel().equals(this.mLabel);
        } else {
            return false;
        }
    }

    /** {@inheritDoc}. */
    @Override
    public int hashCode() {
        // Built from id and label, the fields equals compares.
        return 31 * this.mId.hashCode() + this.mLabel.hashCode();
    }

    /** {@inheritDoc}. */
    @Override
    public String getId() {
        return this.mId;
    }

    /** {@inheritDoc}. */
    @Override
    public String getLabel() {
        return this.mLabel;
    }

    /**
     * {@inheritDoc}
     *
     * <br><br>
     * The URI string is the attribute with _URI key.
     * </br></br>
     */
    @Override
    public URI getUri() {
        String result = null;
        // Any key ending in "_URI" counts. Two such keys throw, and a malformed value makes
        // URI.create throw IllegalArgumentException.
        for (String key : this.mAttributes.keySet()) {
            if (key.endsWith(DigitalEntityFacetNamespace.URI_SUFFIX)) {
                if (result != null) {
                    throw new UnsupportedOperationException("duplicate URI");
                }
                result = this.mAttributes.get(key);
            }
        }

        return result != null ? URI.create(result) : null;
    }

    /** {@inheritDoc}. */
    @Override
    public Collection<String> getAttributeKeys() {
        return this.mAttributes.keySet();
    }

    /** {@inheritDoc}. */
    @Override
    public String getAttribute(final String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException();
        }

        return this.mAttributes.get(key);
    }

    /** {@inheritDoc}. */
    @Override
    public void setAttribute(String key, String value) {
        // A null key or value throws NullPointerException from the ConcurrentHashMap.
        this.mAttributes.put(key, value);
    }

    /** {@inheritDoc}. */
    @Override
    public String getAttributesAsJson() throws JSONException {
        return getAttributesAsJsonObject().toString();
    }

    /** {@inheritDoc}. */
    @Override
    public JSONObject getAttributesAsJsonObject() throws JSONException {
        JSONObject jsonAttributes = new JSONObject();
        for (String key : this.mAttributes.keySet()) {
            String value = this.mAttributes.get(key);
            // Empty values are left out of the JSON, yet they still count for isResolved.
            if (!TextUtils.isEmpty(value)) {
                jsonAttributes.put(key, value);
            }
        }

        return jsonAttributes;
    }

    /** {@inheritDoc}. */
    @Override
    public boolean isResolved() {
        // Any key counts, including the timestamp written by setTimeStamp.
        return getAttributeKeys().size() > 0;
    }

    /** {@inheritDoc}. */
    @Override
    public boolean isValid() {
        if (!isResolved()) {
            return false;
        }
        for (String key : getRequiredAttributes()) {
            if (this.getAttribute(key) == null) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc}. */
    @Override
    public int compareAgeTo(final DigitalEntityFacet other) {
        Long myTime = getTimeStamp();
        // other must be a DigitalEntityFacetImpl or this throws ClassCastException. A missing or
        // unparsable timestamp reads as -1, so such facets compare as oldest.
        Long otherTime = ((DigitalEntityFacetImpl) other).getTimeStamp();
        return myTime.compareTo(otherTime);
    }

    /**
     * Called when the facet has been validated. This implementation checks validity
     * and sets the timestamp attribute to now.
     *
     * {@inheritDoc}.
     */
    @Override
    public void onValidate() {
        // Validity is checked before writing, so an invalid facet keeps its old timestamp.
        if (!isValid()) {
            throw new UnsupportedOperationException("onValidate but not valid");
        }
        setTimeStamp();
    }

    /**
     * For debugging, display the contents of the facet.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id:").append(getId());
        sb.append(" label:").append(getLabel());
        sb.append(" attrs:");
        try {
            sb.append(getAttributesAsJson().toString());
        } catch (JSONException e) {
            sb.append("<exception getting attributes>");
            Log.e(TAG, "error getting JSON attributes: " + e);
        }
        return sb.toString();
    }

    /**
     * Set utility timestamp attribute to now.
     */
    protected void setTimeStamp() {
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * Set utility timestamp attribute.
     *
     * @param timeStamp the timestamp to use.
     */
    protected void setTimeStamp(Long timeStamp) {
        this.mAttributes.put(ATTRIBUTE_TIMESTAMP, timeStamp.toString());
    }

    /**
     * Returns the list of required attributes. These are those attributes which is facet requires
     * to be valid. Default implementation returns an empty array (thus nothing is required)
     * @return array of attribute names required.
     */
    protected String[] getRequiredAttributes() {
        return new String[]{};
    }

    /**
     * Converts timestamp string to a long.
     *
     * @return timestamp. -1 if not found or could not be parsed.
     */
    protected Long getTimeStamp() {
        // For example, "12345" parses to 12345, while a missing value or "abc" gives -1; failures
        // are only logged.
        Long result = -1L;
        try {
            String timeStampString = mAttributes.get(ATTRIBUTE_TIMESTAMP);
            if (timeStampString == null) {
                Log.e(TAG, "timestamp missing");
            } else {
                result = Long.parseLong(timeStampString);
            }
        }
        catch (NumberFormatException e) {
            Log.e(TAG, "error parsing timestamp");
        }
        return result;
    }

}
