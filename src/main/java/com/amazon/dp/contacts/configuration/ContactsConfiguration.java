package com.amazon.dp.contacts.configuration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration constants for Contacts and other DPs.
 *
 */
public class ContactsConfiguration {

    private static String TAG = ContactsConfiguration.class.getSimpleName();

    /** Path used to access the new Contacts service. **/
    public static final String DP_CONTACTS_SERVICE_PATH = "contacts";

    /** API Version to be used */
    public static final ApiVersion LATEST_API_VERSION = ApiVersion.V1;

    /**
     * DP Contacts API versions available.  The string will be used as a literal in the
     * request path, so make sure it matches the actual URI paths exposed by the web service.
     */
    public enum ApiVersion {
        /**
         * This string goes verbatim into request paths built by getContactsResourcePath.
         */
        V1("v1");

        final String mVersionString;

        ApiVersion(String versionString) {
            mVersionString = versionString;
        }

        public String getVersionString() {
            return mVersionString;
        }

    }

    /** Path used to GET and POST data to the Contacts Service  **/
    public static final String DP_CONTACTS_RESOURCE_PATH = "contacts";

    /** Path used to Update multiple and single Contacts from the Contacts Service  **/
    public static final String DP_UPDATES_RESOURCE_PATH = "updates";

    /** Path used to Register with ADM from the Contacts Service  **/
    public static final String DP_REGISTER_ADM_RESOURCE_PATH = "adm/register";


    /**
     * A key into DEFAULT_ENDPOINTS. Under PROD it maps to the same endpoint as the PROD fallback.
     */
    public static final String DEFAULT_PFM = "ATVPDKIKX0DER";

    /**
     * PFM values and the DEFAULT_*_ENDPOINT names share this one key space, so no PFM may equal
     * one of those names.
     */
    private static Map<String, String> DEFAULT_ENDPOINTS = new HashMap<String, String>();
    static {
        DEFAULT_ENDPOINTS.put(DEFAULT_PFM, "https://service-na.example/");

        DEFAULT_ENDPOINTS.put("A2EUQ1WTGCTBG2", "https://service-na.example/");

        DEFAULT_ENDPOINTS.put("A1F83G8C2ARO7P", "https://service-eu.example/");
        DEFAULT_ENDPOINTS.put("A1PA6795UKMFR9", "https://service-eu.example/");
        DEFAULT_ENDPOINTS.put("A13V1IB3VIYZZH", "https://service-eu.example/");
        DEFAULT_ENDPOINTS.put("A1RKKUPIHCS9HS", "https://service-eu.example/");
        DEFAULT_ENDPOINTS.put("APJ6JRA9NG5V4", "https://service-eu.example/");

        DEFAULT_ENDPOINTS.put("A1VC38T7YXB528", "https://service-jp.example/");
        DEFAULT_ENDPOINTS.put("A21TJRUUN4KGV", "https://service-in.example/");
        DEFAULT_ENDPOINTS.put("AAHKV2X7AFYLW", "https://service-cn.example/");

        // Defaults per Domain.
        DEFAULT_ENDPOINTS.put("DEFAULT_PROD_ENDPOINT", "https://service-na.example/");
        DEFAULT_ENDPOINTS.put("DEFAULT_GAMMA_ENDPOINT", "https://staging.example/");
        DEFAULT_ENDPOINTS.put("DEFAULT_TEST_ENDPOINT", "https://test.example/");

        // Replaced by a read-only view once filled; any later put throws
        // UnsupportedOperationException.
        DEFAULT_ENDPOINTS = Collections.unmodifiableMap(DEFAULT_ENDPOINTS);
    }

    /**
     * An enum for the various stages of the environment which the service supports.
     */
    public enum Domain {
        /** Test environment */
        TEST,
        /** Gamma environment */
        GAMMA,
        /** Production environment */
        PROD
    }

    /** Default PROD constant */
    public static final String DEFAULT_PROD_ENDPOINT =
            "DEFAULT_PROD_ENDPOINT";

    /** Default GAMMA constant */
    public static final String DEFAULT_GAMMA_ENDPOINT =
            "DEFAULT_GAMMA_ENDPOINT";

    /** Default TEST constant */
    public static final String DEFAULT_TEST_ENDPOINT =
            "DEFAULT_TEST_ENDPOINT";


    /**
     * Gets the Contacts Web Service Endpoint for a given PFM and Call Domain.
     * If no specific PFM is interesting, then a value for "DEFAULT_PFM" may be provided.
     * @param facetPFM The Platform Facing Marketplace to be used, if it has a valid entry;
     *                 otherwise the defaults will be used.
     * @param domain The Domain to be used to determine which default endpoint is desired.
     * @return The correct endpoint for the given PFM and Domain.
     */
    public static final String getEndpoint(String facetPFM, Domain domain) {

        // Only PROD looks at the PFM; TEST and GAMMA always return their single default. A null
        // domain throws NullPointerException at this switch.
        switch (domain) {
        case TEST:
            return DEFAULT_ENDPOINTS.get(DEFAULT_TEST_ENDPOINT);
        case GAMMA:
            return DEFAULT_ENDPOINTS.get(DEFAULT_GAMMA_ENDPOINT);
        case PROD:
            // An unknown or null PFM falls back to the PROD default rather than failing.
            if (DEFAULT_ENDPOINTS.containsKey(facetPFM)) {
                return DEFAULT_ENDPOINTS.get(facetPFM);
            } else {
                return DEFAULT_ENDPOINTS.get(DEFAULT_PROD_ENDPOINT);
            }

        // Not reached by the three current values; it keeps a PROD answer for any Domain added
        // later.
        default:
            return DEFAULT_ENDPOINTS.get(DEFAULT_PROD_ENDPOINT);

        }
    }

    /**
     * @param version The ApiVersion for the URI.
     * @param resourcePath The path to the desired resource.
     * @return The url for contacts.
     */
    public static final String getContactsResourcePath(ApiVersion version,
            String resourcePath) {
        // Example: (V1, "updates") gives "contacts/v1/updates". There is no leading slash; the
        // endpoints above end in "/", so appending gives one separator.
        return DP_CONTACTS_SERVICE_PATH + "/" + version.getVersionString() + "/" + resourcePath;
    }

    /**
     * Gets the URI portion of the URL for contacts, just right of the hostname
     * in the host:port/path pair.
     * @return The url for contacts.
     */
    public static final String getContactsResourcePath() {
        return getContactsResourcePath(LATEST_API_VERSION, DP_CONTACTS_RESOURCE_PATH);
    }

    /**
     * Gets the URI portion of the URL for registering with ADM.
     * @return The url for registering with ADM.
     */
    public static final String getRegisterWithAdmResourcePath() {
        return getContactsResourcePath(LATEST_API_VERSION, DP_REGISTER_ADM_RESOURCE_PATH);
    }

    /**
     * Gets the URI portion of the URL for updating contacts, just right of the hostname
     * in the host:port/path pair.
     * @return The url for updating contacts.
     */
    public static final String getUpdatesResourcePath() {
        return getContactsResourcePath(LATEST_API_VERSION, DP_UPDATES_RESOURCE_PATH);
    }

}
