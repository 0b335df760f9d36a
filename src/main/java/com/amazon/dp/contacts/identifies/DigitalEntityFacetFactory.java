package com.amazon.dp.contacts.identifies;

import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.facets.DpContactDeletedFacet;
import com.amazon.dp.contacts.facets.DpContactFacet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory object for creating facets.
 * Users should use this object to create their facets since the types may not be known to them.
 * To create a facet type DigitalEntityFacetTypeImpl, which is associated with label XYZ,
 * add a mapping XYZ to DigitalEntityFacetTypeImpl(type is Class) within sFirstPartyFacets
 * When creating a facet via createFacet, the factory will use reflection to create the facet of the
 * right type if it is in the list of mappings, or return a generic DigitalEntityFacetImpl
 * if the type is not in the table.
 *
 * The mapping table is initially configured to have mappings for DP Contact Model facets.
 * When adding new facets, they should be added with a call to
 * addFirstPartyFacetLabels(map), where each key is required to be unique.
 *
 * Note: To Clear the mappings,
 * 1- Discover the existing mappings using the getFacetLabels() Method.
 * 2- Using removeFirstPartyFacetLabel(key), remove each mapping stored.
 */
public class DigitalEntityFacetFactory {
    private final static String TAG = "DigitalEntityFacetFactory";

    /**
     * Map of facet labels to the type of the corresponding facet.
     * Facets not in this map will simply be plain DigitalEntityFacetImpl's
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, Class<? extends DigitalEntityFacet>> sFirstPartyFacets =
            new HashMap<String, Class<? extends DigitalEntityFacet>>();
    static {
        // These entries survive clearFacetLabels, which rebuilds sFacetConstructors from this map.
        sFirstPartyFacets.put(DpContactFacet.LABEL, DpContactFacet.class);
        sFirstPartyFacets.put(DpContactDeletedFacet.LABEL, DpContactDeletedFacet.class);
    }

    @SuppressWarnings("unchecked")
    private static final Map<String, Class<? extends DigitalEntityFacet>> sFacetConstructors =
            new HashMap<String, Class<? extends DigitalEntityFacet>>();
    static {
        // Must follow the block above: static blocks run in source order, so placed earlier it
        // would copy an empty map.
        clearFacetLabels();
    }

    /**
     * Adds new First Party Contact facets.
     *
     * @param newLabels - map of facet label to facet class.
     */
    public static void addFirstPartyFacetLabels(
            @SuppressWarnings("unchecked")
                final Map<String, Class<? extends DigitalEntityFacet>> newLabels) {
        // Written to both maps so these labels come back after a later clearFacetLabels.
        sFirstPartyFacets.putAll(newLabels);
        sFacetConstructors.putAll(newLabels);
    }

    /**
     * Removes an existing facet label. See also clearFacetLabels
     * @param label the label to be removed.
     */
    public static void removeFirstPartyFacetLabel(final String label) {
        // Removed from both maps, so a later clearFacetLabels does not restore it.
        sFirstPartyFacets.remove(label);
        sFacetConstructors.remove(label);
    }

    /**
     * Clears all facet labels except for first party facet -- ex: 'com.dp' prefix.
     *
     */
    public static void clearFacetLabels() {
        // Drops labels added through addFacetLabels but restores every first-party one, including
        // those added through addFirstPartyFacetLabels.
        sFacetConstructors.clear();
        sFacetConstructors.putAll(sFirstPartyFacets);
    }

    /**
     * Apps may wish to add their own facet labels as they define them.
     * By adding them here, the Factory can create instances of the right type for future use.
     * @param newLabels -
     */
    @SuppressWarnings("unchecked")
    public static void addFacetLabels(final Map<String, Class<? extends DigitalEntityFacet>>
        newLabels) {
        // Stored only in sFacetConstructors, so clearFacetLabels drops them. This overwrites an
        // existing mapping, even a first-party one, until the next clear.
        sFacetConstructors.putAll(newLabels);
    }

    /**
     * Add arbitrary facet Label.
     * See also getFacetLabels
     * @param labels arbitrary facet labels to add.
     */
    public static void addFacetLabels(final Set<String> labels) {
        for (String label : labels) {
            // Existing mappings are kept, so this never turns a typed label into the generic one.
            if (!sFacetConstructors.containsKey(label)) {
                sFacetConstructors.put(label, DigitalEntityFacetImpl.class);
            }
        }
    }

    /**
     * Get the Facet Labels.
     * @return facet labels supported by the Factory when creating instances.
     */
    public static Set<String> getFacetLabels() {
        // The key set is backed by the map, not copied: later adds and clears show through it, and
        // removing through it touches sFacetConstructors only.
        return sFacetConstructors.keySet();
    }

    /**
     * Create a new facet object, uninitialized, of the desired type.
     * @param id -
     * @param label -
     * @return new facet object.
     */
    public static DigitalEntityFacet createDigitalEntityFacet(String id, String label) {
        return createDigitalEntityFacet(id, label, new HashMap<String, String>());
    }

    /**
     * Create a facet object, initialized with the specified attributes.
     *
     * @param label -
     * @param id -
     * @param attributes -
     * @return new facet object.
     */
    public static DigitalEntityFacet createDigitalEntityFacet(String id, String label,
            Map<String, String> attributes) {
        Log.d(TAG, "Creating digital entity facet with id '" + id + "', label '"
                + label + "'");

        // Unknown labels and any reflection failure are only logged and fall back to a generic
        // facet with the same id, label and attributes. A null id, label or map still throws
        // IllegalArgumentException from DigitalEntityFacetImpl.
        if (sFacetConstructors.containsKey(label)) {
            if (sFacetConstructors.get(label).equals(DigitalEntityFacetImpl.class)) {
                return new DigitalEntityFacetImpl(id, label, attributes);
            } else {
                try {
                    Class<? extends DigitalEntityFacet> clazz = sFacetConstructors.get(label);
                    // Registered classes must declare a (String id, Map attributes) constructor.
                    // The label is not passed, so the class has to supply its own.
                    Constructor<? extends DigitalEntityFacet> ctor = clazz.getDeclaredConstructor(
                            String.class /* id */, Map.class /* attributes */);
                    // An exception thrown by the facet constructor, such as
                    // RetryableSyncFailedException, arrives as InvocationTargetException and also
                    // leads to the fallback.
                    return ctor.newInstance(id, attributes);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Could not create facet", e);
                } catch (SecurityException e) {
                    Log.e(TAG, "Could not create facet", e);
                } catch (InstantiationException e) {
                    Log.e(TAG, "Could not create facet", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Could not create facet", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Could not create facet", e);
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Could not create facet", e);
                }
            }
        } else {
            Log.e(TAG, "Unknown facet label: " + label);
        }

        return new DigitalEntityFacetImpl(id, label, attributes);
    }

    /**
     * Create a facet object, initialized with the specified JSON attributes.
     *
     * @param label -
     * @param id -
     * @param attributes -
     * @return new facet object.
     */
    public static DigitalEntityFacet createDigitalEntityFacet(String id, String label,
            JSONObject attributes) {
        // A null JSONObject fails here with NullPointerException. Null values and empty keys are
        // dropped before creation.
        Map<String, String> attrs = new HashMap<String, String>();
        addJsonAttributesToMap(attributes, attrs);

        return createDigitalEntityFacet(id, label, attrs);
    }

    /**
     * @param label example: "com.dp.facet"
     * @param object with predetermined contents.
     * @return new facet object.
     * @throws JSONException -
     */
    public static DigitalEntityFacet createDigitalEntityFacet(String label, JSONObject object)
        throws JSONException {
        // The id is the first key name containing "_ID" in iteration order, not that key's value.
        // With no such key the id is null, and creation throws IllegalArgumentException.
        String id = parseID(object);

        return createDigitalEntityFacet(id, label, object);
    }

    /**
     * @param jsonArray with predetermined contents.
     * @return list of facet objects.
     * @throws JSONException -
     */
    public static List<DigitalEntityFacet> createDigitalEntityFacets(JSONArray jsonArray)
        throws JSONException {
        if (jsonArray == null) {
            throw new IllegalArgumentException("null json array");
        }

        int arrayLen = jsonArray.length();
        List<DigitalEntityFacet> list = new ArrayList<DigitalEntityFacet>();
        for (int i = 0; i < arrayLen; ++i) {
            // optJSONObject gives null for an element that is not an object. That element then
            // throws IllegalArgumentException and aborts the whole list.
            list.add(createDigitalEntityFacet(jsonArray.optJSONObject(i)));
        }

        return list;
    }

    /**
     * @param jsonObject with predetermined contents.
     * @return new facet object.
     * @throws JSONException upon facet creation failure.
     */
    public static DigitalEntityFacet createDigitalEntityFacet(JSONObject jsonObject)
        throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("null json object");
        }

        // A missing "facetId" yields an empty string, not null, so the null check on id does not
        // reject it.
        String id = jsonObject.optString(JsonElements.FACETID);
        String label = jsonObject.optString(JsonElements.FACET_LABEL);
        JSONObject attributes = jsonObject.optJSONObject(JsonElements.ATTRIBUTES);
        Map<String, String> attrs = new HashMap<String, String>();

        // An empty attributes object is accepted; only a missing or non-object one is rejected.
        if (label.isEmpty() || attributes == null) {
            throw new IllegalArgumentException("facet JSON object must have a label and attributes:"
                                               + jsonObject.toString());
        }

        addJsonAttributesToMap(attributes, attrs);
        return createDigitalEntityFacet(id, label, attrs);
    }

    /**
     * Copies every non-empty, non-null JSON attribute into the map as a string.
     *
     * @param attributes -
     * @param attrs -
     */
    private static void addJsonAttributesToMap(JSONObject attributes, Map<String, String> attrs) {
        Iterator<?> iterator = attributes.keys();
        while (iterator.hasNext()) {
            String attr = iterator.next().toString();
            // isNull is also true for JSON null values, so those keys are skipped rather than
            // stored as "null".
            if (TextUtils.isEmpty(attr) || attributes.isNull(attr)) {
                continue;
            }

            // Non-string values are stored as text; for example, the number 5 becomes "5".
            attrs.put(attr, attributes.optString(attr, ""));
        }
    }

    /**
     * Finds the first attribute key containing "_ID".
     *
     * @param jsonAttributes - a list of json Attributes.
     *
     * @return the matching attribute key, or null if there is none.
     */
    private static String parseID(JSONObject jsonAttributes) {
        Iterator<String> attributes = jsonAttributes.keys();

        while (attributes.hasNext()) {
            String id = attributes.next().toString();

            // This is a substring match, so "CONTACT_ID" and "X_IDENTITY" both qualify.
            if (!TextUtils.isEmpty(id) && id.contains(DigitalEntityFacetNamespace.ID_SUFFIX)) {
                return id;
            }
        }

        return null;
    }

}
