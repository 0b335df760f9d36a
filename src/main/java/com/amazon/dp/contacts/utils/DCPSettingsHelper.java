/*
 * Reads realm-specific device settings. Each lookup first builds a key by prefixing the setting
 * name with a realm name chosen from the account's current PFM, then reads a boolean or integer
 * setting using a supplied fallback value. A PFM that is not in the table is treated as USAmazon.
 */
package com.amazon.dp.contacts.utils;

import android.content.Context;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dp.contacts.configuration.AccountManagerBasedLocalizer;

import java.util.HashMap;
import java.util.Map;

public class DCPSettingsHelper {

    private static final String ADM_ENABLED_SETTING_KEY = "admEnabled";
    private static final String ADM_DEFAULT_SYNC_INTERVAL_KEY = "admDefaultSyncIntervalSec";
    private static final String DEFAULT_SYNC_INTERVAL_KEY = "defaultSyncIntervalSec";

    private enum REALMS {
        USAmazon,
        EUAmazon,
        FEAmazon,
        INAmazon,
        CNAmazon
    }

    /**
     * Lookup from PFM identifier to realm name. It is filled once by the static block below and
     * only read after that.
     */
    private static Map<String, String> PFM_TO_REALM_MAP = new HashMap<String, String> ();

    static {
        //US
        PFM_TO_REALM_MAP.put("ATVPDKIKX0DER", REALMS.USAmazon.name());
        PFM_TO_REALM_MAP.put("A2EUQ1WTGCTBG2", REALMS.USAmazon.name());

        //EU
        PFM_TO_REALM_MAP.put("A1F83G8C2ARO7P", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A1PA6795UKMFR9", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A13V1IB3VIYZZH", REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("A1RKKUPIHCS9HS",  REALMS.EUAmazon.name());
        PFM_TO_REALM_MAP.put("APJ6JRA9NG5V4", REALMS.EUAmazon.name());

        //FEAmazon
        PFM_TO_REALM_MAP.put("A1VC38T7YXB528", REALMS.FEAmazon.name());

        //IN
        PFM_TO_REALM_MAP.put("A21TJRUUN4KGV", REALMS.INAmazon.name());

        //CN
        PFM_TO_REALM_MAP.put("AAHKV2X7AFYLW", REALMS.CNAmazon.name());

    }
    
    /**
     * Returns "<realm>.<key>". For example, a PFM missing from the table combined with
     * "admEnabled" gives "USAmazon.admEnabled". A new localizer is created on every call, so the
     * realm follows whatever PFM the account reports at that moment.
     */
    private static final String generateKeyWithRealm(Context context, String key) {
        AccountManagerBasedLocalizer localizer = new AccountManagerBasedLocalizer(context);
        String realm;
        // A null or unknown PFM fails containsKey, so the realm falls back to USAmazon.
        if (PFM_TO_REALM_MAP.containsKey(localizer.getCurrentPFM())) {
            realm = PFM_TO_REALM_MAP.get(localizer.getCurrentPFM());
        } else {
            realm = REALMS.USAmazon.name();
        }

        return new StringBuilder(realm).append(".").append(key).toString();
    }

    public final static boolean admEnabled(final Context context) {

        String key = generateKeyWithRealm(context, ADM_ENABLED_SETTING_KEY);

        // The key is qualified by realm, and true is passed as the fallback, so each realm can
        // switch ADM independently.
        return (new SettingBoolean(key, true)).getValue();

    }

    public final static int admDefaultSyncIntervalSec(Context context) {

        String key = generateKeyWithRealm(context, ADM_DEFAULT_SYNC_INTERVAL_KEY);

        // One week by default.
        final int defaultIntervalS = Constants.SYNC_PERIOD_WITH_ADM_SECONDS;

        // The value is in seconds; the constant only takes effect when the realm-qualified setting
        // supplies nothing else.
        return (new SettingInteger(key, defaultIntervalS)).getValue();

    }

    public final static int defaultSyncIntervalSec(Context context) {

        String key = generateKeyWithRealm(context, DEFAULT_SYNC_INTERVAL_KEY);

        // Twelve hours by default.
        final int defaultIntervalS = Constants.SYNC_PERIOD_SECONDS;

        // The caller gets the realm's configured interval in seconds, or the constant above when
        // there is none.
        return (new SettingInteger(key, defaultIntervalS)).getValue();

    }

}
