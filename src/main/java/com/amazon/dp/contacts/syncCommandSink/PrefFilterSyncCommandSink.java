/*
 * Filters the contact commands of a sync message by a filter setting read from default shared
 * preferences, then passes the kept commands, in their original order, to the wrapped sink. Only
 * add commands are tested; every other command is kept. getPrefFilterSinkByAccount picks the
 * variant: the Dp subclass for the "com.amazon.account" type, otherwise a private subclass that
 * forwards messages unfiltered. Subclasses set the protected fields in their own constructors,
 * since the base class has no constructor that sets them.
 */
package com.amazon.dp.contacts.syncCommandSink;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.commands.AddContactCommand;
import com.amazon.dp.contacts.commands.CommandMessage;
import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.commands.SyncCommandMessage;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.syncAdapter.DSASyncPreferences.FilterType;

import java.util.List;

/**
 * This class is to create and determine if a contact facet should be synced to the contacts' db.
 */
public class PrefFilterSyncCommandSink implements SyncCommandSink {

    private static final String TAG = PrefFilterSyncCommandSink.class.getName();

    protected Context mContext;

    /**
     * Key of the stored filter name; process also compares it with the Dp key to decide whether
     * the stored value is used.
     */
    protected String mPrefKey;

    protected String mAccountType;

    /**
     * Next sink in the chain; when null, process still filters but delivers nothing.
     */
    protected SyncCommandSink mSink;

    /**
     * A Preference Filter by Account.
     *
     * @param context Context
     * @param sink SyncCommandSink
     * @param account Account
     * @return SyncCommandSink
     */
    public static SyncCommandSink getPrefFilterSinkByAccount(Context context,
            SyncCommandSink sink, Account account) {
        SyncCommandSink prefFilterSyncCommandSink;
        // Any other account type gets a sink that forwards every command unchanged.
        if (account.type.equals("com.amazon.account")) {
            prefFilterSyncCommandSink = new DpPrefFilterSyncCommandSink(context, sink);
        } else {
            prefFilterSyncCommandSink = new DefaultPrefFilterSyncCommandSink(context,
                    sink);
        }
        return prefFilterSyncCommandSink;
    }

    /*
     * (non-Javadoc)
     * @see com.amazon.dp.contacts.syncCommandSink.SyncCommandSink#process(com.amazon.dp.contacts.
     * commands.CommandMessage)
     */
    @Override
    public void process(CommandMessage message) throws RetryableSyncFailedException {

        List<ContactCommand> ccl = message.getCommandList();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Kept commands are collected in a new message, and only that message goes to the next
        // sink.
        CommandMessage returnMessage = new SyncCommandMessage();

        for (ContactCommand com : ccl) {
            if (!(com instanceof AddContactCommand)) {
                returnMessage.add(com);
                continue;
            }
            AddContactCommand addCom = (AddContactCommand) com;
            ContactFacet facet = addCom.getFacet();
            // The setting is read again for each add command; an empty value means no filter was
            // stored and falls back to LOCAL.
            String filterValue = pref.getString(mPrefKey, "");
            FilterType filterBy = FilterType.LOCAL;
            if (!filterValue.equals("")) {
                // A stored name that is not a FilterType constant makes valueOf throw
                // IllegalArgumentException, which process does not catch.
                filterBy = FilterType.valueOf(filterValue);
            }
            // With the Dp key the stored value is replaced by ALL, so every add command passing
            // through the Dp subclass is kept.
            if (DpPrefFilterSyncCommandSink.PREF_KEY.equals(mPrefKey)) {
                filterBy = FilterType.ALL;
            }
            switch (filterBy) {
                case LOCAL:
                    // An add is kept only when a local contact with the same display name exists;
                    // lookupContact returns -1 when none does.
                    long existingContactId = lookupContact(facet);
                    if (existingContactId >= 0) {
                        // local contact found.
                        Log.v(TAG, "Local contact found, adding " + facet.getDisplayName());
                        returnMessage.add(com);
                    }
                    break;
                case INFO:
                    // Both lists must be non-empty: a facet with phone numbers but no emails is
                    // dropped.
                    if (!facet.getPhoneNumbers().isEmpty() && !facet.getEmails().isEmpty()) {
                        // has phone numbers and emails, sync
                        returnMessage.add(com);
                    }
                    break;
                // ALL lands here and keeps the command.
                default:
                    returnMessage.add(com);
            }
        }
        if (mSink != null) {
            mSink.process(returnMessage);
        }
    }

    /**
     * @param facet
     * @return contact id
     */
    private long lookupContact(ContactFacet facet) {
        ContentResolver resolver = mContext.getContentResolver();
        long id = -1;

        String[] projection = {
            ContactsContract.RawContacts._ID
        };
        // Matches raw contacts by primary display name among those that have neither an account
        // name nor an account type.
        String selectionClause = ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=? AND "
                + ContactsContract.RawContacts.ACCOUNT_NAME + " is null AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " is null";
        // String.valueOf turns a null display name into the text "null", so a value is still bound
        // to the placeholder.
        String[] selectionArgs = {
            String.valueOf(facet.getDisplayName())
        };

        // Perform a query against the RawContacts table.
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, projection,
                selectionClause, selectionArgs, null);
        try {
            if (cursor.moveToFirst()) {
                // When several raw contacts share the name, only the first row's id is returned.
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Leaves mPrefKey and mAccountType unset; its process skips filtering, so they are never read.
     */
    private static class DefaultPrefFilterSyncCommandSink extends PrefFilterSyncCommandSink {

        public DefaultPrefFilterSyncCommandSink(Context context, SyncCommandSink sink) {
            mContext = context;
            mSink = sink;
        }

        @Override
        public void process(CommandMessage message) throws RetryableSyncFailedException {
            if (mSink != null) {
                mSink.process(message);
            }
        }
    }
}
