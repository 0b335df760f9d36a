package com.amazon.dp.contacts.utils;

import android.text.TextUtils;

import com.amazon.dp.contacts.facets.ContactFacet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operations on Json-based contact attributes.
 */
public class AttributeUtils {
    /**
     * Returns a new map. Empty keys are dropped, and every value is read as a string.
     */
    public static Map<String, String> parseAttributes(JSONObject attributes, String accountName, String accountType) {
        Map<String, String> attributesMap = new HashMap<String, String>();
        Iterator<?> iter = attributes.keys();

        while (iter.hasNext()) {
            String attribute = iter.next().toString();

            if (!TextUtils.isEmpty(attribute)) {
                // A key whose value cannot be read as a string is stored as "".
                attributesMap.put(attribute, attributes.optString(attribute, ""));
            }

        }

        // These puts come after the loop, so they overwrite any same-named keys taken from the
        // JSON.
        attributesMap.put(ContactFacet.FieldType.ACCOUNT_NAME.toString(), accountName);
        attributesMap.put(ContactFacet.FieldType.ACCOUNT_TYPE.toString(), accountType);

        return attributesMap;
    }

    /**
     * Compare the two attribute set and only return the difference. That is, return the attributes
     * that are different between the two attribute maps, and also the attributes that are missing in one.
     * @param leftAttributeSet left map of attributes
     * @param rightAttributeSet right map of attributes
     * @return A tupple contains two maps. First is the attributes not in right map. Second is the attributes not in left map.
     * @throws JSONException
     */
    public static Map<String, String>[] attributeDifference(Map<String, String> leftAttributeSet, Map<String, String> rightAttributeSet) throws JSONException
    {
        //get the difference between left and right attributes
        Set[] diff = AttributeUtils.setDiff(leftAttributeSet.entrySet(), rightAttributeSet.entrySet());

        //populate attribute map for attributes only belong to left
        Iterator<Map.Entry<String, String>> mapIterator = diff[0].iterator();
        // Entries are compared by key and value together. A key whose value changed lands on both
        // sides, e.g. left {a=1,b=2} and right {a=1,b=3} give {b=2} and {b=3}.
        Map<String, String> leftResultMap = new HashMap<String, String>();
        while (mapIterator.hasNext())    {
            Map.Entry<String, String> e = mapIterator.next();
            leftResultMap.put(e.getKey(), e.getValue());
        }

        //make sure all name data made it into the diff if some of them are present
        Map<String, String> fixedLeftResultMap = AttributeUtils.fixNameData(leftResultMap,leftAttributeSet);

        //populate attribute map for attributes only belong to right
        mapIterator = diff[1].iterator();
        Map<String, String> rightResultMap = new HashMap<String, String>();
        while (mapIterator.hasNext())    {
            Map.Entry<String, String> e = mapIterator.next();
            rightResultMap.put(e.getKey(), e.getValue());
        }

        //get the set difference for each arrays of multiples
        for (ContactFacet.FieldTypeMultiple f : ContactFacet.FieldTypeMultiple.values())
        {
            // For multi-valued fields present in both diffs, the values are JSON array text and
            // are compared element by element.
            String key = f.toString();

            //if both maps of attributes have same array type, do the array specific comparison. Otherwise, leave it as is.
            if (fixedLeftResultMap.containsKey(key) && rightResultMap.containsKey(key))
            {
                // Throws JSONException if either value is not valid JSON array text.
                JSONArray leftRecord =  new JSONArray(fixedLeftResultMap.get(key));
                JSONArray rightRecord = new JSONArray(rightResultMap.get(key));

                //it is safe to remove the "key" value here, since if they are different, we will using leftRecord and rightRecord, both of which are just simple copy, no dangling-reference worries.
                fixedLeftResultMap.remove(key);
                rightResultMap.remove(key);

                // Elements are compared as strings. Duplicates collapse and order is not kept.
                Set<String> leftSet = AttributeUtils.getSetFromJSONArray(leftRecord);
                Set<String> rightSet= AttributeUtils.getSetFromJSONArray(rightRecord);
                Set[] rDiff = AttributeUtils.setDiff(leftSet,rightSet);

                //update the master lists. Since Set difference will eliminate duplicates, indices will not be important.
                fixedLeftResultMap.put(key, getJSONArrayFromSet(rDiff[0]));
                // Only the elements unique to each side remain, e.g. ["x","y"] against ["y","z"]
                // gives ["x"] and ["z"]. A side left with nothing is kept as "[]" rather than
                // removed.
                rightResultMap.put(key,getJSONArrayFromSet(rDiff[1]));
            }
        }


        Map<String, String>[] result = new Map[2];
        result[0] = fixedLeftResultMap;
        result[1] = rightResultMap;
        return result;
    }

    private static String getJSONArrayFromSet(Set<JSONObject> set)
    {
        // The array's element order follows the set's iteration order, not the original array
        // order.
        return new JSONArray(new ArrayList<JSONObject>(set)).toString();
    }

    private static Set<String> getSetFromJSONArray(JSONArray array) throws JSONException
    {
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < array.length();i++)
        {
            result.add(array.getString(i));
        }

        return result;
    }

    /**
    * Compute the difference between two sets and returns the result as two new sets with the items
    * only belong to one of them respectively. This set operation will not modify the original sets.
    * @param leftSet
    * @param rightSet
    * @return an array with two sets. First one is items only belong to left set, second one is items only belong to right set.
    * */
   static Set[] setDiff(Set leftSet, Set rightSet) {
       // Copies are taken so that neither input set is modified. Elements present in both are
       // removed from both results.
       Set leftResultSet= new HashSet(leftSet);
       Set rightResultSet = new HashSet(rightSet);

       leftResultSet.removeAll(rightSet);
       rightResultSet.removeAll(leftSet);

       Set[] result = new Set[2];
       result[0] = leftResultSet;
       result[1] = rightResultSet;
       return result;
   }

   /**
    * Given the two attributes set and their difference (diffs), add the missing name fields to the difference set
    * if attributes A is the set containing the difference, then attributes B must be the other set containing
    * some or all of the missing items in the name fields. It is also possible that both sets B and A contains some
    * of the missing name fields.
    * @param diffs - the difference between two set of attributes, A for example
    * @param attributes - the complete set of attributes, B for example
    * @return the modified updated set of all possible differences between attribute sets A and B.
    * */
   static Map<String,String> fixNameData(Map<String,String> diffs, Map<String,String> attributes)
   {
       // Works on a copy, so diffs itself is never changed.
       Map<String,String> result = new HashMap<String, String>(diffs);

       //get set of names
       Set<String> names = ContactFacet.getNameFields();

       Set<String> trimmedDiffKeys = new HashSet<String>(result.keySet());

       // Only name fields that differ are kept here, to decide whether any name field changed.
       trimmedDiffKeys.retainAll(names);

       //intersect name field with diff set, if we have them. If not, then => don't worry about it.
       if (!trimmedDiffKeys.isEmpty()) // we only care about diff
       {

           // If any name field differs, every other name field present in attributes is added, so
           // the name goes out whole. Values already in the diff are kept as they are.
           for (String s : names)
           {

               /*If s is not in diff but it is in the original set, add it to the diffs. Otherwise,
                * this will handle the case where the value of s in diff and original are the same
                */
               if (attributes.containsKey(s) && !result.containsKey(s))
               {
                   //add the key value pair in attributes to result's key-value pair
                   result.put(s, attributes.get(s));
               }
           }
       }

       return result;
   }

}
