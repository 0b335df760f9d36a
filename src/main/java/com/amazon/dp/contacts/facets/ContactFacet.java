/*
 * Turns a flat string-to-string attribute map for one contact into typed records whose type codes
 * match Android ContactsContract data kinds. The constructor hands the map to the base facet and,
 * when asked, checks the account keys. It then builds the name record and walks every key, parsing
 * the JSON under the phone, email, address, organization, website, IM and photo keys into nested
 * record objects. Each record turns its incoming type text into the matching ContactsContract
 * integer through the enums declared here. Single-valued fields such as nickname or notes are not
 * parsed up front; their getters read the attribute map on each call using the key strings in
 * FieldType. Any JSON parse error stops construction with a RetryableSyncFailedException.
 */
package com.amazon.dp.contacts.facets;

import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.identifies.DigitalEntityFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacetImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for contact facet.
 */
public abstract class ContactFacet extends DigitalEntityFacetImpl {
    private static final String TAG = "ContactFacet";
    /**
     * The five lists are created in the constructor, so after construction they are never null,
     * only possibly empty. Entries appear in the order their JSON arrays list them.
     */
    private final List<PhoneNumberRecord> mPhoneNumbers;
    private final List<EmailAddressRecord> mEmails;
    private final List<PhysicalAddressRecord> mPhysicalAddresses;
    private final List<WebsiteRecord> mWebsites;
    private final List<IMRecord> mIMList;
    /**
     * Always assigned during construction by setupNameRecord, even when the map holds no name
     * keys.
     */
    private NameRecord mNameRecord;
    /**
     * Stays null unless an Organization key holds non-empty JSON. If several keys match it
     * ignoring case, the last one visited wins.
     */
    private OrganizationRecord mOrganizationRecord;
    /**
     * Stays null unless the exact key Photo holds non-empty JSON.
     */
    private PhotoRecord mPhotoRecord;

    /**
     * Name of the address fields.
     */
    public enum AddressFields {
        /**
         * Constant names double as the JSON keys read from each address object, so renaming a
         * constant changes the key the parser looks for; for example, Zip reads the field "Zip".
         */
        FormattedAddress, Street, City, Country, State, Zip
    }

    public enum IMFields {
        /**
         * Names are used as they stand as JSON keys inside each IM object, including the
         * underscore in Custom_Protocol.
         */
        Protocol, Custom_Protocol, Type, IMData
    }

    public enum PhotoFields {
        /**
         * Used as they stand as keys in the photo JSON object: Photo holds URL-safe Base64 text
         * and PhotoFileId an integer.
         */
        Photo, PhotoFileId
    }

    /**
     * Name of the fields.
     */
    public enum FieldType {

        /**
         * Each constant carries the exact attribute-map key it stands for, and toString returns
         * that key. Keys differ in style (spaces, camel case, the dotted VERSION key, the
         * lower-case accountType), so lookups must go through toString, not name().
         */
        PICTURE("PictureUrl"), NAME_PREFIX("Name Prefix"), DISPLAY_NAME("Display Name"), FIRST_NAME(
                "First Name"), MIDDLE_NAME("Middle Name"), LAST_NAME("Last Name"), NAME_SUFFIX(
                "Name Suffix"), PHONETIC_FAMILY_NAME("Phonetic family name"), PHONETIC_GIVEN_NAME(
                "Phonetic given name"), PHONETIC_MIDDLE_NAME("Phonetic middle name"), NICKNAME(
                "Nickname"), NOTES("Notes"), DATE_OF_BIRTH("DateOfBirth"), ANNIVERSARY(
                "Anniversary"), LAST_UPDATED_TIMESTAMP("LastUpdatedTimestamp"), RINGTONE(
                "RingTone"), GROUP("Group"), ACCOUNT_NAME("AccountName"), RAW_CONTACT_ID(
                "RawContactID"), ACCOUNT_TYPE("accountType"), VERSION("dp.contact.version"), CUSTOM_RINGTONE(
                "CustomRingtone"), LABEL("Label"), PHONE_NUMBER("PhoneNumber"), EMAIL("Email"), COMPANY(
                "Company"), TITLE("Title"), PHOTO("Photo"), TYPE("Type"), ORGANIZATION("Organization");

        private final String value;

        private FieldType(String text) {
            this.value = text;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Name of the multi-occurrence fields.
     */
    public enum FieldTypeMultiple {
        /**
         * Keys whose values are JSON arrays of several entries. The constructor matches PHONE,
         * EMAILS, ADDRESS and IM ignoring case, but matches WEBSITE by a case-sensitive prefix.
         */
        PHONE("Phone"), EMAILS("Emails"), ADDRESS("Address"), WEBSITE("Website"), IM("Im");

        private String value;

        private FieldTypeMultiple(String text) {
            this.value = text;
        }

        public String toString() {
            return this.value;
        }
    }

    /**
     * Defines the various Email types.
     */
    public enum EmailType {
        /**
         * Ties each email kind to its ContactsContract.CommonDataKinds.Email type code.
         * EmailAddressRecord picks a constant by its upper-cased name, while getEmailType goes the
         * other way, from code to constant.
         */
        CUSTOM(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM), HOME(
                ContactsContract.CommonDataKinds.Email.TYPE_HOME), MOBILE(
                ContactsContract.CommonDataKinds.Email.TYPE_MOBILE), WORK(
                ContactsContract.CommonDataKinds.Email.TYPE_WORK), OTHER(
                ContactsContract.CommonDataKinds.Email.TYPE_OTHER);

        private final int mIntValue;

        private EmailType(int value) {
            mIntValue = value;
        }

        public int getIntValue() {
            return mIntValue;
        }

        /** Gets a email type based on a given value. */
        public static EmailType getEmailType(int value) {
            // Linear scan over the five constants. getEmailType(Email.TYPE_WORK) returns WORK,
            // while a code with no match, such as 99, falls back to CUSTOM instead of failing.
            for (EmailType type : values()) {
                if (type.getIntValue() == value) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }

    /**
     * Defines the various Address types.
     */
    public enum AddressType {
        /**
         * Lists only four postal kinds. PhysicalAddressRecord resolves its type through valueOf,
         * so any other name fails there.
         */
        CUSTOM(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM), HOME(
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME), WORK(
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK), OTHER(
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);

        private final int mIntValue;

        private AddressType(int value) {
            mIntValue = value;
        }

        public int getIntValue() {
            return mIntValue;
        }

        /** Gets an Address type based on a given value. */
        public static AddressType getAddressType(int value) {
            // Returns the first constant whose code equals value; an unknown code maps to CUSTOM,
            // the same fallback the other lookups use.
            for (AddressType type : values()) {
                if (type.getIntValue() == value) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }

    /**
     * Defines the various IM types.
     */
    public enum IMType {
        /**
         * Type codes for IM entries; the protocol is carried separately by IMProtocolType.
         */
        CUSTOM(ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM), HOME(
                ContactsContract.CommonDataKinds.Im.TYPE_HOME), WORK(
                ContactsContract.CommonDataKinds.Im.TYPE_WORK), OTHER(
                ContactsContract.CommonDataKinds.Im.TYPE_OTHER);

        private final int mIntValue;

        private IMType(int value) {
            mIntValue = value;
        }

        public int getIntValue() {
            return mIntValue;
        }

        /** Gets an IM type based on a given value. */
        public static IMType getIMType(int value) {
            // Scans all four constants and falls back to CUSTOM for a code none of them carries.
            for (IMType type : values()) {
                if (type.getIntValue() == value) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }

    /**
     * Defines the various phone number types.
     */
    public enum PhoneNumberType {
        /**
         * Constant names matter because PhoneNumberRecord looks them up with valueOf on the
         * upper-cased incoming type. The JSON type must therefore spell one exactly, such as
         * "work_mobile", or "type_mms" for the last constant, which keeps its TYPE_ prefix.
         */
        CUSTOM(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM), HOME(
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME), MOBILE(
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE), WORK(
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK), FAX_WORK(
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK), FAX_HOME(
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME), PAGER(
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER), OTHER(
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER), CALLBACK(
                ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK), CAR(
                ContactsContract.CommonDataKinds.Phone.TYPE_CAR), COMPANY_MAIN(
                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN), ISDN(
                ContactsContract.CommonDataKinds.Phone.TYPE_ISDN), MAIN(
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN), OTHER_FAX(
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX), RADIO(
                ContactsContract.CommonDataKinds.Phone.TYPE_RADIO), TELEX(
                ContactsContract.CommonDataKinds.Phone.TYPE_TELEX), TTY_TDD(
                ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD), WORK_MOBILE(
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE), WORK_PAGER(
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER), TYPE_ASSISTANT(
                ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT), TYPE_MMS(
                ContactsContract.CommonDataKinds.Phone.TYPE_MMS);

        private final int mIntValue;

        private PhoneNumberType(int value) {
            mIntValue = value;
        }

        public int getIntValue() {
            return mIntValue;
        }

        /** Gets phone type based on a given value. */
        public static PhoneNumberType getPhoneNumberType(int value) {
            // Returns the first constant whose code equals value, otherwise CUSTOM.
            for (PhoneNumberType type : values()) {
                if (type.getIntValue() == value) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }

    /**
     * Defines the various instant message protocol types.
     */
    public enum IMProtocolType {
        /**
         * Every name carries the PROTOCOL_ prefix, so IMRecord needs the incoming protocol text to
         * include it, such as "protocol_skype"; plain "skype" does not resolve.
         */
        PROTOCOL_CUSTOM(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM), PROTOCOL_AIM(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM), PROTOCOL_MSN(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN), PROTOCOL_YAHOO(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO), PROTOCOL_SKYPE(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE), PROTOCOL_QQ(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ), PROTOCOL_GOOGLE_TALK(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK), PROTOCOL_ICQ(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ), PROTOCOL_JABBER(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER), PROTOCOL_NETMEETING(
                ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING);

        private final int mIntValue;

        private IMProtocolType(int value) {
            mIntValue = value;
        }

        public int getIntValue() {
            return mIntValue;
        }

        /** Gets string value from given integer value.*/
        public String getStringValue() {
            // Renders the code as decimal text, which IMRecord keeps as its protocol:
            // PROTOCOL_SKYPE, code 3, gives "3", and PROTOCOL_CUSTOM, code -1, gives "-1".
            return new Integer(mIntValue).toString();
        }

        /** Gets IM protocol type based on a given value. */
        public static IMProtocolType getIMProtocolType(int value) {
            // Unknown codes fall back to PROTOCOL_CUSTOM rather than throwing.
            for (IMProtocolType type : values()) {
                if (type.getIntValue() == value) {
                    return type;
                }
            }
            return PROTOCOL_CUSTOM;
        }
    }

    /**
     * A website entry of a contact, with its type mapped to the storage type.
     */
    public static class WebsiteRecord {
        /**
         * Type names the constructor recognises, compared case-sensitively. The ContactFacet
         * constructor only ever passes OTHER.
         */
        public static String WORK = "work";
        public static String HOME = "home";
        public static String PROFILE = "profile";
        public static String OTHER = "other";

        private final String mWebsiteType;
        private final String mWebsiteUrl;
        private int mWebsiteStorageType;

        public WebsiteRecord(String websiteType, String websiteUrl) {
            // Matching uses equals, so "Work" misses WORK and lands in TYPE_CUSTOM, while "home"
            // gives Website.TYPE_HOME. websiteType must be non-null, or the first equals call
            // throws NullPointerException.
            if (websiteType.equals(ContactFacet.WebsiteRecord.WORK)) {
                mWebsiteStorageType =
                        ContactsContract.CommonDataKinds.Website.TYPE_WORK;
            } else if (websiteType.equals(ContactFacet.WebsiteRecord.HOME)) {
                mWebsiteStorageType =
                        ContactsContract.CommonDataKinds.Website.TYPE_HOME;
            } else if (websiteType.equals(ContactFacet.WebsiteRecord.PROFILE)) {
                mWebsiteStorageType =
                        ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
            } else if (websiteType.equals(ContactFacet.WebsiteRecord.OTHER)) {
                mWebsiteStorageType =
                        ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
            } else {
                mWebsiteStorageType =
                        ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
            }

            // The incoming text is kept beside the derived code, so getType returns the caller's
            // string even when the code fell back to TYPE_CUSTOM.
            mWebsiteType = websiteType;
            mWebsiteUrl = websiteUrl;
        }

        public String getType() {
            return mWebsiteType;
        }

        public int getStorageType() {
            return mWebsiteStorageType;
        }

        public String getURL() {
            return mWebsiteUrl;
        }
    }

    /**
     * Creates a facet with the specified identifier and information from the provided map. This
     * will collect information regarding the contact facet and populate the multi-occurrence arrays
     * if present using the {@link FieldTypeMultiple} enum.
     * @param requireAccountInfo specify if accountName and accountType are required for this
     * contact.
     */
    protected ContactFacet(String identifier, String label, Map<String, String> attributes, boolean
            requireAccountInfo) throws RetryableSyncFailedException {
        // Passes the map to the base facet before any parsing. setupNameRecord later reads the
        // name parts through the inherited getAttribute, not from the map argument it is handed.
        super(identifier, label, attributes);

        // With requireAccountInfo set, a null or empty AccountName is reported first, then
        // accountType. These are IllegalArgumentExceptions, not the retryable sync exception the
        // JSON branches throw.
        if (requireAccountInfo) {
            if (TextUtils.isEmpty(attributes.get(ContactFacet.FieldType.ACCOUNT_NAME.toString())))
            {
                throw new IllegalArgumentException("accountName is null or empty");
            } else if (TextUtils.isEmpty(attributes.get(ContactFacet.FieldType.ACCOUNT_TYPE
                    .toString()))) {
                throw new IllegalArgumentException("accountType is null or empty");
            }
        }

        // Runs before the record lists below are created, so setupNameRecord must not touch those
        // lists.
        setupNameRecord(attributes);

        mPhoneNumbers = new ArrayList<PhoneNumberRecord>();
        mEmails = new ArrayList<EmailAddressRecord>();
        mPhysicalAddresses = new ArrayList<PhysicalAddressRecord>();
        mWebsites = new ArrayList<WebsiteRecord>();
        mIMList = new ArrayList<IMRecord>();

        // Each key is tested against the branches in turn, so a map holding both "phone" and
        // "Phone" appends both sets of numbers. Keys that match no branch are left for the getters
        // that read the map directly. Processing follows the map's iteration order.
        for (String key : attributes.keySet()) {
            if (key.equalsIgnoreCase(ContactFacet.FieldTypeMultiple.PHONE.toString())) {
                String phoneNumbersList = attributes.get(key);
                // A null or empty value is skipped with a debug log rather than treated as an
                // error, and the list stays empty for that key.
                if (TextUtils.isEmpty(phoneNumbersList)) {
                    Log.d(TAG, "Empty Value: PhoneNumber");
                    continue;
                }

                JSONArray phoneNumArray;
                try {
                    // A malformed outer array stops the whole constructor, and entries already
                    // parsed from earlier keys are lost with the half-built object.
                    phoneNumArray = new JSONArray(phoneNumbersList);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet phone number array JSON", e);
                    throw new RetryableSyncFailedException(e);
                }

                for (int i = 0; i < phoneNumArray.length(); i++) {
                    String phoneRecord;
                    try {
                        // Each array element is expected to be a string that itself holds object
                        // text, such as {"PhoneNumber":"...","Type":"mobile","Label":"..."},
                        // rather than a nested JSON object.
                        phoneRecord = (String) phoneNumArray.get(i);
                        JSONObject record = new JSONObject(phoneRecord);
                        // optString supplies a default instead of throwing when a key is absent. A
                        // missing Type therefore reaches PhoneNumberRecord and fails its enum
                        // lookup there with IllegalArgumentException, which the JSONException
                        // catch does not intercept.
                        String number = record.optString(ContactFacet.FieldType.PHONE_NUMBER.toString());
                        String phoneLabel = record.optString(ContactFacet.FieldType.LABEL.toString());
                        String type = record.optString(ContactFacet.FieldType.TYPE.toString());
                        // Argument order is type, number, label, matching PhoneNumberRecord's
                        // constructor rather than the order the fields are read.
                        mPhoneNumbers.add(new PhoneNumberRecord(type, number, phoneLabel));
                    } catch (JSONException e) {
                        Log.w(TAG, "Error parsing contact facet phone number JSON",e);
                        throw new RetryableSyncFailedException(e);
                    }
                }
            } else if (key.equalsIgnoreCase(ContactFacet.FieldTypeMultiple.EMAILS.toString())) {
                String emailAddressesListJSON = attributes.get(key);

                if (TextUtils.isEmpty(emailAddressesListJSON)) {
                    Log.d(TAG, "Empty Value: Email");
                    continue;
                }

                JSONArray emailsArray;
                try {
                    emailsArray = new JSONArray(emailAddressesListJSON);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet email list array JSON",e);
                    throw new RetryableSyncFailedException(e);
                }

                for (int i = 0; i < emailsArray.length(); i++) {
                    String emailRecord;
                    try {
                        emailRecord = (String) emailsArray.get(i);
                        JSONObject record = new JSONObject(emailRecord);
                        // Email entries use the same doubly encoded layout as phones, keyed Email,
                        // Type and Label; only a CUSTOM type keeps the label.
                        String email = record.optString(ContactFacet.FieldType.EMAIL.toString());
                        String type = record.optString(ContactFacet.FieldType.TYPE.toString());
                        String customLabel = record.optString(ContactFacet.FieldType.LABEL.toString());
                        mEmails.add(new EmailAddressRecord(type, email, customLabel));
                    } catch (JSONException e) {
                        Log.w(TAG, "Error parsing contact facet emails JSON",e);
                        throw new RetryableSyncFailedException(e);
                    }
                }
            } else if (key.equalsIgnoreCase(ContactFacet.FieldTypeMultiple.ADDRESS.toString())) {
                String physicalAddresses = attributes.get(key);
                if (TextUtils.isEmpty(physicalAddresses)) {
                    Log.d(TAG, "Empty value: Address");
                    continue;
                }

                JSONArray addressesArray;
                try {
                    addressesArray = new JSONArray(physicalAddresses);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet physical addresses list JSON ",e);
                    throw new RetryableSyncFailedException(e);
                }

                for (int i = 0; i < addressesArray.length(); i++) {
                    String strRecord;
                    try {
                        strRecord = (String) addressesArray.get(i);
                        JSONObject record = new JSONObject(strRecord);
                        // Address objects use the AddressFields names as keys plus Type. The
                        // record constructor takes formattedAddress second, before street.
                        String formattedAddress = record
                                .optString(ContactFacet.AddressFields.FormattedAddress.toString());
                        String street = record
                                .optString(ContactFacet.AddressFields.Street.toString());
                        String city = record
                                .optString(ContactFacet.AddressFields.City.toString());
                        String state = record
                                .optString(ContactFacet.AddressFields.State.toString());
                        String zip = record
                                .optString(ContactFacet.AddressFields.Zip.toString());
                        String country = record
                                .optString(ContactFacet.AddressFields.Country.toString());
                        String type = record
                                .optString(ContactFacet.FieldType.TYPE.toString());
                        // An unknown address Type, such as "school", throws from
                        // AddressType.valueOf inside the record constructor, outside the
                        // JSONException catch.
                        mPhysicalAddresses.add(new PhysicalAddressRecord(type,
                                formattedAddress, street, city, state, zip, country));
                    } catch (JSONException e) {
                        Log.w(TAG, "Error parsing contact facet physical addresses JSON",e);
                        throw new RetryableSyncFailedException(e);
                    }
                }

            } else if (key.equalsIgnoreCase(ContactFacet.FieldType.ORGANIZATION.toString())) {

                // Organization is a single JSON object, not an array, and it replaces any record
                // set by an earlier matching key.
                String organizationJson = attributes.get(key);
                if (TextUtils.isEmpty(organizationJson)) {
                    Log.d(TAG, "Empty value: Organization");
                    continue;
                }
                String company, title;
                JSONObject record;
                try {
                    record = new JSONObject(organizationJson);
                    company = record.optString(ContactFacet.FieldType.COMPANY.toString());
                    title = record.optString(ContactFacet.FieldType.TITLE.toString());
                    mOrganizationRecord = new OrganizationRecord(company, title);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet Organization JSON ", e);
                    throw new RetryableSyncFailedException(e);
                }
            } else if (key.startsWith(ContactFacet.FieldTypeMultiple.WEBSITE.toString())) {

                // The key matches by case-sensitive prefix, so both "Website" and, for example,
                // "Website2" are parsed into the same list.
                String web = attributes.get(key);
                if (TextUtils.isEmpty(web)) {
                    Log.d(TAG, "Empty value: Website");
                    continue;
                }

                JSONArray websiteArray;

                try {
                    // Website arrays hold plain URL strings, not objects. Every entry is recorded
                    // with type OTHER, which gives Website.TYPE_OTHER.
                    websiteArray = new JSONArray(web);
                    for (int i = 0; i < websiteArray.length(); i++) {
                        String address = websiteArray.getString(i);
                        mWebsites.add(new WebsiteRecord(ContactFacet.WebsiteRecord.OTHER, address));
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet : Website JSON ", e);
                    throw new RetryableSyncFailedException(e);
                }
            } else if (key.equalsIgnoreCase(ContactFacet.FieldTypeMultiple.IM.toString())) {

                String ims = attributes.get(key);
                if (TextUtils.isEmpty(ims)) {
                    Log.d(TAG, "Empty value: IM");
                    continue;
                }

                JSONArray imArray;
                try {
                    imArray = new JSONArray(ims);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet : IM list JSON ", e);
                    throw new RetryableSyncFailedException(e);
                }

                for (int i = 0; i < imArray.length(); i++) {
                    String imRecord;
                    try {
                        // Like the other arrays, each element must be a string holding IM object
                        // text keyed by the IMFields names plus Type.
                        imRecord = (String) imArray.get(i);
                        JSONObject record = new JSONObject(imRecord);
                        String protocol = record
                                .optString(ContactFacet.IMFields.Protocol.toString());
                        String imData = record
                                .optString(ContactFacet.IMFields.IMData.toString());
                        String customProtocol = record
                                .optString(ContactFacet.IMFields.Custom_Protocol.toString());
                        String type = record
                                .optString(ContactFacet.FieldType.TYPE.toString());

                        // IMRecord resolves protocol and type by enum name, for example Protocol
                        // "protocol_jabber" and Type "work"; customProtocol is kept as given.
                        mIMList.add(new IMRecord(type, imData, protocol,
                                customProtocol));
                    } catch (JSONException e) {
                        Log.w(TAG, "Error parsing contact facet IM JSON",e);
                        throw new RetryableSyncFailedException(e);
                    }
                }
            } else if (key.equals(ContactFacet.FieldType.PHOTO.toString())) {
                // Photo is matched with equals, so unlike the other keys a different
                // capitalisation is not recognised.
                String photoJsonString = attributes.get(key);
                if (TextUtils.isEmpty(photoJsonString)) {
                    Log.d(TAG, "Empty value: Photo");
                    continue;
                }
                JSONObject record;
                try {
                    record = new JSONObject(photoJsonString);
                    String photo = record.optString(ContactFacet.PhotoFields.Photo.toString());

                    // optInt returns 0 when PhotoFileId is absent or not numeric.
                    int photoFileId = record
                            .optInt(ContactFacet.PhotoFields.PhotoFileId.toString());
                    // PhotoRecord decodes the Base64 text immediately. Malformed Base64 raises
                    // IllegalArgumentException from the decoder, outside the JSONException catch.
                    mPhotoRecord = new PhotoRecord(photo, photoFileId);
                } catch (JSONException e) {
                    Log.w(TAG, "Error parsing contact facet Photo", e);
                    throw new RetryableSyncFailedException(e);
                }
            }
        }
    }

    /**
     * Immutable holder for the nine name parts, each holding whatever getAttribute returned for
     * its key.
     */
    public static class NameRecord {
        private final String mPrefix;
        private final String mDisplayName;
        private final String mFirstName;
        private final String mMiddleName;
        private final String mLastName;
        private final String mSuffix;
        private final String mPhoneticFirstName;
        private final String mPhoneticMiddleName;
        private final String mPhoneticLastName;

        public NameRecord(String prefix, String displayName, String firstName,
                          String middleName, String lastName, String suffix,
                          String phoneticFirstName, String phoneticMiddleName,
                          String phoneticLastName) {
            mPrefix = prefix;
            mDisplayName = displayName;
            mFirstName = firstName;
            mMiddleName = middleName;
            mLastName = lastName;
            mSuffix = suffix;
            mPhoneticFirstName = phoneticFirstName;
            mPhoneticMiddleName = phoneticMiddleName;
            mPhoneticLastName = phoneticLastName;
        }

        public String getPrefix() {
            return mPrefix;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getMiddleName() {
            return mMiddleName;
        }
        public String getLastName() {
            return mLastName;
        }

        public String getSuffix() {
            return mSuffix;
        }

        public String getPhoneticFirstName() {
            return mPhoneticFirstName;
        }

        public String getPhoneticMiddleName() {
            return mPhoneticMiddleName;
        }

        public String getPhoneticLastName() {
            return mPhoneticLastName;
        }
        /**
         * True only when all nine parts are null. An empty string counts as present, so a name
         * made of blanks still returns false.
         */
        public boolean allEntriesAreNull() {
            return (mPrefix == null && mDisplayName == null && mFirstName == null
                    && mMiddleName == null && mLastName == null && mSuffix == null
                    && mPhoneticFirstName == null && mPhoneticMiddleName == null
                    && mPhoneticLastName == null );
        }
    }

    /**
     * Holds the incoming type text, its Email type code, the address and, for custom types only, a
     * label.
     */
    public static class EmailAddressRecord {
        private final String mEmailType;
        private final int mEmailStorageType;
        private final String mEmailAddress;
        /* label only needs if the store type is CUSTOM label
         * For other types of added emails label is not set, default label will be set in CP
         */
        private String mLabel;

        public EmailAddressRecord(String type, String emailAddress, String label) {
            mEmailType = type;
            // The label is kept only when the type text equals CUSTOM ignoring case; otherwise it
            // stays null. For example, ("work", address, "x") gives code Email.TYPE_WORK and a
            // null label.
            if(mEmailType.equalsIgnoreCase(ContactFacet.EmailType.CUSTOM.toString())){
                mLabel = label;
            }
            // valueOf needs the upper-cased type to name an EmailType constant exactly. An unknown
            // type throws IllegalArgumentException instead of falling back to CUSTOM as
            // getEmailType does.
            mEmailStorageType = ContactFacet.EmailType.valueOf(mEmailType.toUpperCase())
                    .getIntValue();
            mEmailAddress = emailAddress;
        }

        public String getType() {
            return mEmailType;
        }

        public int getStorageType() {
            return mEmailStorageType;
        }

        public String getEmailAddress() {
            return mEmailAddress;
        }

        public String getLabel(){
            return mLabel;
        }
    }


    /**
     * Phone counterpart of EmailAddressRecord, with the same label rule and lookup by constant
     * name.
     */
    public static class PhoneNumberRecord {
        private final String mPhoneType;
        private final int mPhoneStorageType;
        private final String mPhoneNumber;
        /* label only needs if the store type is CUSTOM label
         * For other types of added phone numbers label is not set, default label will be set in CP
         */
        private String mLabel;

        public PhoneNumberRecord(String type, String phoneNumber, String label) {
            mPhoneType = type;
            // As with emails, the label survives only for a CUSTOM type; "mobile" keeps no label
            // and yields Phone.TYPE_MOBILE.
            if(mPhoneType.equalsIgnoreCase(ContactFacet.PhoneNumberType.CUSTOM.toString())){
                mLabel = label;
            }
            // A type that names no PhoneNumberType constant, such as "cell", throws
            // IllegalArgumentException here.
            mPhoneStorageType = ContactFacet.PhoneNumberType.valueOf(mPhoneType.toUpperCase())
                    .getIntValue();
            mPhoneNumber = phoneNumber;
        }

        public String getType() {
            return mPhoneType;
        }

        public int getStorageType() {
            return mPhoneStorageType;
        }

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        public String getLabel(){
            return mLabel;
        }

    }

    /**
     * Postal address entry; the storage code comes from AddressType, and the parts are stored as
     * given.
     */
    public static class PhysicalAddressRecord {

        private final String mAddressType;
        private final int  mAddressStorageType;
        private final String mStreet;
        private final String mCity;
        private final String mState;
        private final String mZip;
        private final String mCountry;
        private final String mFormattedAddress;

        public PhysicalAddressRecord(String type, String formattedAddress, String street, String city,
                                     String state, String zip, String country) {
            // Computed first, so an unknown type throws before any field is set. For example,
            // "work" gives StructuredPostal.TYPE_WORK.
            mAddressStorageType = ContactFacet.AddressType.valueOf(type.toUpperCase())
                    .getIntValue();
            mAddressType = type;
            mStreet = street;
            mCity = city;
            mState = state;
            mZip = zip;
            mCountry = country;
            mFormattedAddress = formattedAddress;
        }

        public int getStorageType() {
            return  mAddressStorageType;
        }

        public String getType() {
            return mAddressType;
        }
        public String getStreet() {
            return mStreet;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getZip() {
            return mZip;
        }

        public String getCountry() {
            return mCountry;
        }

        public String getFormattedAddress() {
            return mFormattedAddress;
        }
    }

    /**
     * Company and title as given by the single Organization JSON object.
     */
    public static class OrganizationRecord {

        private final String mCompany;
        private final String mTitle;

        public OrganizationRecord(String company, String title) {
            mCompany = company;
            mTitle = title;
        }

        public String getCompany() {
            return mCompany;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * IM entry holding the protocol as code text, the type as an int code, the custom protocol and
     * the handle data.
     */
    public static class IMRecord {

        private final String mCustomProtocol;
        private final String mData;
        private final String mStorageProtocol;
        private final int mStorageType;

        public IMRecord(String type, String data, String protocol,
                        String customProtocol) {
            mCustomProtocol = customProtocol;
            mData = data;
            // Protocol text maps by enum name to its code rendered as a string: "protocol_qq"
            // becomes PROTOCOL_QQ and then "4".
            mStorageProtocol = ContactFacet.IMProtocolType.valueOf(protocol.toUpperCase())
                    .getStringValue();
            // The type code is kept as an int, unlike the protocol, and the type text itself is
            // not retained.
            mStorageType = ContactFacet.IMType.valueOf(type.toUpperCase()).getIntValue();
        }

        public String getStorageProtocol() {
            return mStorageProtocol;
        }

        public int getStorageType() {
            return mStorageType;
        }

        public String getCustomProtocol() {
            return mCustomProtocol;
        }

        public String getData() {
            return mData;
        }
    }

    /**
     * Photo bytes decoded from Base64 together with the integer file id from the same JSON object.
     */
    public static class PhotoRecord {
        private final byte[] mPhoto;
        private final int mPhotoFileId;

        public PhotoRecord(String photo, int photoFileId) {
            // Decoded with the URL-safe alphabet, so the text must use '-' and '_' where standard
            // Base64 uses '+' and '/'.
            mPhoto = Base64.decode(photo, Base64.URL_SAFE | Base64.NO_WRAP);
            mPhotoFileId = photoFileId;
        }

        public byte[] getPhoto() {
            // Returns the stored array itself, so writes by a caller change this record's photo.
            return mPhoto;
        }

        public int getPhotoFileId() {
            return mPhotoFileId;
        }
    }

    /** Takes name related attributes and sets up the name record for the contact facet */
    public void setupNameRecord(Map<String, String> attributes) {
        // Reads each part through getAttribute with its FieldType key. The phonetic given, middle
        // and family keys fill the phonetic first, middle and last slots, in that mapping.
        String prefix = getAttribute(FieldType.NAME_PREFIX.toString());
        String displayName = getAttribute(FieldType.DISPLAY_NAME.toString());
        String firstName = getAttribute(FieldType.FIRST_NAME.toString());
        String middleName = getAttribute(FieldType.MIDDLE_NAME.toString());
        String lastName = getAttribute(FieldType.LAST_NAME.toString());
        String suffix = getAttribute(FieldType.NAME_SUFFIX.toString());

        String phoneticFirstName = getAttribute(FieldType.PHONETIC_GIVEN_NAME.toString());
        String phoneticMiddleName = getAttribute(FieldType.PHONETIC_MIDDLE_NAME.toString());
        String phoneticLastName = getAttribute(FieldType.PHONETIC_FAMILY_NAME.toString());
        // Replaces any earlier record. Because the method is public, calling it again rebuilds the
        // record from the current attributes.
        mNameRecord = new NameRecord(prefix, displayName, firstName, middleName, lastName,
                suffix, phoneticFirstName, phoneticMiddleName, phoneticLastName);
    }

    /** Returns the account type if it was set in the property map. */
    public String getAccountType() {
        // Reads the accountType key, which the constructor requires to be non-empty when
        // requireAccountInfo is set.
        return getAttribute(FieldType.ACCOUNT_TYPE.toString());
    }

    /** Returns the account name if it was set in the property map. */
    public String getAccountName() {
        return getAttribute(FieldType.ACCOUNT_NAME.toString());
    }

    /** Returns the nickname if it was set in the property map. */
    public String getNickname() {
        return getAttribute(FieldType.NICKNAME.toString());
    }

    /** Returns the note if it was set in the property map. */
    public String getNote() {
        return getAttribute(FieldType.NOTES.toString());
    }

    /** Returns the dateOfBirth if it was set in the property map. */
    public String getDateOfBirth() {
        return getAttribute(FieldType.DATE_OF_BIRTH.toString());
    }

    /** Returns the anniversary if it was set in the property map. */
    public String getAnniversary() {
        return getAttribute(FieldType.ANNIVERSARY.toString());
    }

    /** Returns the group if it was set in the property map. */
    public String getGroup() {
        return getAttribute(FieldType.GROUP.toString());
    }

    /** Returns the custom ringtone. */
    public String getCustomRingtone() {
        // Reads the CustomRingtone key, not the separate RingTone key that FieldType also defines.
        return getAttribute(FieldType.CUSTOM_RINGTONE.toString());
    }

    /** Gets the list of email addresses for this contact. */
    public List<EmailAddressRecord> getEmails() {
        // The list field itself is returned, not a copy, so callers that add or remove entries
        // change this facet; the other list getters behave the same way.
        return mEmails;
    }

    /** Gets the list of phone numbers for this contact. */
    public List<PhoneNumberRecord> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    /** Gets the list of physical address for this contact. */
    public List<PhysicalAddressRecord> getPhysicalAddresses() {
        return mPhysicalAddresses;
    }

    /** Gets the name for this contact. */
    public NameRecord getNameRecord() {
        // Never null after construction, though every part inside may be null.
        return mNameRecord;
    }

    /** Gets the company/organization and title information for this contact. */
    public OrganizationRecord getOrganization() {
        // May be null when no Organization JSON was given.
        return mOrganizationRecord;
    }

    /** Gets the list of IM for this contact. */
    public List<IMRecord> getIMList() {
        return mIMList;
    }

    /** Gets the list of websites for this contact. */
    public List<WebsiteRecord> getWebsites() {
        // Every entry parsed by the constructor carries type OTHER.
        return mWebsites;
    }

    /** Returns the pictureURL if it was set in the property map. */
    public String getPictureURL() {
        return getAttribute(FieldType.PICTURE.toString());
    }

    /** Returns the version if it was set in the property map. */
    public String getVersion() {
        // Reads the key "dp.contact.version".
        return getAttribute(FieldType.VERSION.toString());
    }

    /** Gets the photo */
    public PhotoRecord getPhotoRecord() {
        // May be null when no Photo JSON was given.
        return mPhotoRecord;
    }

    /** Returns the raw_contact_id if it was set in the property map. */
    public String getRawContactId() {
        return getAttribute(FieldType.RAW_CONTACT_ID.toString());
    }

    /** Sets the raw_contact_id in property map. */
    public void setRawContactId(String rawContactId) {
        // Null and empty ids are rejected, so a value set through here is never blank when
        // getRawContactId reads it back.
        if (TextUtils.isEmpty(rawContactId)) {
            throw new IllegalArgumentException("rawContactId is null or empty");
        }

        // Stored under the RawContactID key, which getRawContactId reads.
        setAttribute(FieldType.RAW_CONTACT_ID.toString(), rawContactId);
    }

    @Override
    public boolean isResolved() {
        // None of the four validation hooks is supported for contacts, and each call throws
        // UnsupportedOperationException, so code that handles facets generically must not invoke
        // them on a ContactFacet.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isValid() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onValidate() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareAgeTo(DigitalEntityFacet otherFacet) {
        throw new UnsupportedOperationException();
    }

    public Map<String, String> getAttributes() {
        // Returns the inherited mAttributes field as is; no copy is made here.
        return mAttributes;
    }

    // Static helper functions

    public static Set<String> getNameFields() {
        // Builds a fresh set on each call, so callers may modify it. It holds the nine keys that
        // setupNameRecord reads.
        Set<String> nameFields = new HashSet<String>();
        nameFields.add(FieldType.NAME_PREFIX.toString());
        nameFields.add(FieldType.FIRST_NAME.toString());
        nameFields.add(FieldType.MIDDLE_NAME.toString());
        nameFields.add(FieldType.LAST_NAME.toString());
        nameFields.add(FieldType.NAME_SUFFIX.toString());
        nameFields.add(FieldType.PHONETIC_GIVEN_NAME.toString());
        nameFields.add(FieldType.PHONETIC_MIDDLE_NAME.toString());
        nameFields.add(FieldType.PHONETIC_FAMILY_NAME.toString());
        nameFields.add(FieldType.DISPLAY_NAME.toString());
        return nameFields;
    }
}
