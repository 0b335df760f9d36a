/*
 * Shows one preference for choosing a contact sync filter and keeps its summary line showing the
 * readable text for the stored value. Subclasses pass a key string id, a layout id and a text
 * array id to the constructor. onCreate loads the layout, finds the preference by the resolved
 * key, attaches the change listener, and stores LOCAL when no value exists yet. Stored values are
 * FilterType names, and getValueText maps a name to an entry of the text array by the enum's
 * index, so the array order must match indexes 0, 1 and 2.
 */
package com.amazon.dp.contacts.syncAdapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Abstract PreferenceActivity for the contact sync filter setting.
 */
public abstract class DSASyncPreferences extends PreferenceActivity {

    /**
     * Found in onCreate; setSyncSettingSummaryText writes its summary, so that method relies on
     * onCreate having run first.
     */
    private Preference mContactFilter;

    private String mPrefKey;

    private static final String TAG = DSASyncPreferences.class.getName();

    private int mPreferenceKeyResource;

    private int mTextArrayResource;

    private int mLayoutResource;

    /**
     * Defined all supported filters.
     */
    public enum FilterType {

        LOCAL(0),
        ALL(1),
        INFO(2);

        /**
         * Position of this filter's readable text in the text array resource.
         */
        private final int index;

        private FilterType(int index) {
            this.index = index;
        }

        public int getCorrespondingIndex() {
            return index;
        }
    }

    /**
     * Listens for changes to the filter setting
     */
    Preference.OnPreferenceChangeListener contactSyncFilterChange =
            new Preference.OnPreferenceChangeListener() {

                // Returning false makes the preference framework reject the new value, so a value
                // with no matching text is never stored.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean retVal = false;
                    String value = null;
                    if (newValue instanceof String) {
                        value = (String) newValue;
                        if (setSyncSettingSummaryText(value) != null) {
                            retVal = true;
                        }
                    }
                    return retVal;
                }
            };

    /**
     *
     * @return the preference key
     */
    public String getPreferenceKey() {
        return mPrefKey;
    }

    /**
     * @param preferenceKeyResource
     */
    protected DSASyncPreferences(
            int preferenceKeyResource,
            int layoutResource,
            int textArrayResource) {

        mPreferenceKeyResource = preferenceKeyResource;
        mLayoutResource = layoutResource;
        mTextArrayResource = textArrayResource;
    }

    /**
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(mLayoutResource);
        // The key string comes from resources, which are only reachable once the activity exists,
        // so it is resolved here and not in the constructor.
        mPrefKey = getResources().getString(mPreferenceKeyResource);
        mContactFilter = findPreference(mPrefKey);
        mContactFilter.setOnPreferenceChangeListener(contactSyncFilterChange);
        // set summary to the current setting
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final String curVal = pref.getString(mPrefKey, "");
        // default to local contacts
        if (curVal.equals("")) {

            String defVal = FilterType.LOCAL.toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(mPrefKey, defVal);
            editor.commit();
            setSyncSettingSummaryText(defVal);
        } else {
            setSyncSettingSummaryText(curVal);
        }
    }

    /**
     * @param value
     * @return VALUE_TEXT
     */
    protected String getValueText(String value) {

        // For example, value "INFO" resolves to INFO with index 2 and returns the third string of
        // the array, while "ALL" returns the second.
        String[] valueTexts = getResources().getStringArray(mTextArrayResource);
        String text = null;
        try {
            FilterType filter = FilterType.valueOf(value);
            text = valueTexts[filter.getCorrespondingIndex()];
        } catch (IllegalArgumentException e) {
            Log.d(TAG,
                    value
                    + " is an illegal enum name,"
                    + " there is a difference between arrays.xml and FilterType enum");
        } catch (NullPointerException e) {
            Log.d(TAG,
                    value + ", there is a difference between arrays.xml and FilterType enum");
        }
        return text;
    }

    /**
     * @param value
     * @return VALUE_TEXT
     */
    public String setSyncSettingSummaryText(String value) {

        // The summary changes only when the value maps to text; a null result leaves it unchanged
        // and makes the listener reject the change.
        String text = getValueText(value);
        if (text != null) {
            mContactFilter.setSummary(text);
            Log.d(TAG, "Changed " + mPrefKey + " sync preference to: " + value);
        }
        return text;
    }
}
