/*
 * Fetches the full contact listing from the server and reconciles it with the local raw contacts
 * of the account. remoteChangesToCommandMessage matches each server ContactFacet against a lookup
 * table keyed by server id and chooses what to do by comparing versions. A contact with no
 * versioned local entry is added. A contact whose version differs gets a data update followed by a
 * contact update. A contact whose version is equal gets no command. generatePruneDbCommands
 * returns a single command that deletes every local contact of the account except the ids to keep.
 * buildGetRequest builds the paged GET URL from the continuation token and the sync reason; the
 * update token is ignored.
 */
package com.amazon.dp.contacts.service.operations;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.commands.AddContactCommand;
import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.commands.DeleteAllContactsExceptCommand;
import com.amazon.dp.contacts.commands.UpdateContactCommand;
import com.amazon.dp.contacts.commands.UpdateContactDataCommand;
import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacet;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.identity.auth.device.api.AuthenticatedHttpGet;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Subclass of read operation customised for retrieveing a fresh list of contacts from the server.
 */

public class GetContactsOperation extends RemoteToLocalOperationBase {
    private static final String TAG = GetContactsOperation.class.getSimpleName();

    public GetContactsOperation(final Context context, final HttpClient httpClient,
                                final String dpconEndpoint, final String accountName, final String accountType,
                                final DpConServiceClient.LocalDatabaseWriter localDbWriter,
                                final AuthenticationMethod authMethod) {
        // Null is passed as the stored tokens because a full listing does not resume from a saved
        // update token.
        super(context, httpClient, dpconEndpoint, accountName, accountType, null, localDbWriter, authMethod);
    }

    @Override
    protected List<ContactCommand> remoteChangesToCommandMessage(final List<DigitalEntityFacet> allContacts) throws SyncFailedException {
        final List<ContactCommand> commandList =
                new LinkedList<ContactCommand>();

        // The lookup table is built once, from the ids of every facet in the page, before the
        // loop, rather than queried per contact.
        final Map<String, ContactLookupObject> contactLookup = buildContactLookupTable(extractServerIds(allContacts));
        for (final DigitalEntityFacet facet : allContacts) {
            if (facet instanceof ContactFacet) {
                final ContactFacet serverContact = (ContactFacet) facet;
                // Only too modify "not dirty/modified by user" contacts to avoid unintentional update
                // which would be wrong!
                final ContactLookupObject contactInfo = contactLookup.get(serverContact.getId());
                checkServerOverwriteDirtyContact(contactInfo);
                // Example: no local entry, or a local entry with an empty version, adds the
                // contact; local "3" with server "3" yields nothing; local "3" with server "4"
                // yields the two update commands.
                if (contactInfo == null || TextUtils.isEmpty(contactInfo.getRawContactVersion())) {
                    commandList.add(new AddContactCommand(serverContact));
                } else if (!contactInfo.getRawContactVersion().equals(serverContact.getVersion())) {
                    // Local attributes are read by the existing raw contact id, and that id is
                    // copied onto the server contact so both update commands refer to the local
                    // row.
                    final Map<String, String> localContactAttributes = getLocalContactAttributes(contactInfo.getRawContactId());
                    serverContact.setRawContactId(contactInfo.getRawContactId());
                    // The data update is added to the list before the contact update, so consumers
                    // see them in that order.
                    commandList.add(new UpdateContactDataCommand(serverContact, localContactAttributes));
                    commandList.add(new UpdateContactCommand(serverContact));
                }
                contactLookup.remove(serverContact.getId());
            } else {
                // A single facet that is not a ContactFacet aborts the whole page and discards the
                // commands built so far.
                throw new SyncFailedException("Unexpected FacetType");
            }
        }
        return commandList;
    }

    @Override
    protected HttpRequestBase buildGetRequest(String cToken, String uToken, String syncReason) {
        return new AuthenticatedHttpGet(buildGetContactsPath(cToken, syncReason), mAuth);
    }

    @Override
    protected List<ContactCommand> generatePruneDbCommands(final List<String> idsToKeep) throws RetryableSyncFailedException {
        final List<ContactCommand> commandList =
                new ArrayList<ContactCommand>();
        // Only one command is returned; the ids to keep are handed to it unchanged, together with
        // the context and account.
        commandList.add(new DeleteAllContactsExceptCommand(mContext, new Account(mAccountName, mAccountType), idsToKeep));
        return commandList;
    }

    private String buildGetContactsPath(final String token, final String syncReason) {
        final StringBuilder path = new StringBuilder();
        // The base URL is the endpoint, the resource path, "/?" and LIMIT_PARAM; any later
        // parameters are joined with "&".
        path.append(mDpConEndpoint).append(ContactsConfiguration.getContactsResourcePath()).append("/?")
                .append(LIMIT_PARAM);

        // The continuation token is left out when it is null or equals the NULL_TOKEN sentinel, so
        // a first page request carries only the limit and, optionally, the reason. Token T adds
        // CONTINUATION_TOKEN_KEY=T.
        if (token != null && !token.equals(NULL_TOKEN)) {
            path.append("&").append(CONTINUATION_TOKEN_KEY).append("=").append(token);
        }

        // The sync reason is appended only when it is neither null nor empty.
        if (!TextUtils.isEmpty(syncReason)) {
            path.append("&").append(SYNC_REASON_KEY).append("=").append(syncReason);
        }
        Log.v(TAG, "buildGetContactsPath returned " + path.toString());
        return path.toString();
    }

    @Override
    protected String getSource() {
        return TAG;
    }

    @Override
    protected String getSyncOperationFailureMetricName() {
        return AmazonMetricsUtil.GET_CONTACTS_OPERATION_FAILURE_COUNT;
    }
}
