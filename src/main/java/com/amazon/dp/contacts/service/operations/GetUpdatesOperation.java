/*
 * Fetches incremental changes since a stored update token and turns them into local contact
 * commands. remoteChangesToCommandMessage looks up every facet's server id once. It then maps
 * DpContactDeletedFacet entries to deletes of locally known, versioned contacts, and maps
 * DpContactFacet entries to an add or to a data-plus-contact update chosen by comparing versions.
 * Any other facet type aborts the whole conversion. The request URL always carries the update
 * token, with an optional continuation token and sync reason. No prune commands are produced,
 * since an incremental page does not list every contact.
 */
package com.amazon.dp.contacts.service.operations;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.dp.contacts.commands.AddContactCommand;
import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.commands.DeleteContactCommand;
import com.amazon.dp.contacts.commands.UpdateContactCommand;
import com.amazon.dp.contacts.commands.UpdateContactDataCommand;
import com.amazon.dp.contacts.configuration.ContactsConfiguration;
import com.amazon.dp.contacts.exceptions.SyncFailedException;
import com.amazon.dp.contacts.facets.ContactFacet;
import com.amazon.dp.contacts.facets.DpContactDeletedFacet;
import com.amazon.dp.contacts.facets.DpContactFacet;
import com.amazon.dp.contacts.identifies.DigitalEntityFacet;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;
import com.amazon.dp.contacts.utils.StorageHelper;
import com.amazon.identity.auth.device.api.AuthenticatedHttpGet;
import com.amazon.identity.auth.device.api.AuthenticationMethod;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Get changes from server for a given token and convert them to contact commands then send them back
 * to the upper layer for persistent.
 */
public class GetUpdatesOperation extends RemoteToLocalOperationBase {

    /**
     * Resolved once, when the class is initialised, from ContactsConfiguration.
     */
    private static final String UPDATES_PATH = ContactsConfiguration.getUpdatesResourcePath();
    /**
     * Package-private rather than private, so other classes in this package can use the same log
     * tag.
     */
    static final String TAG = GetUpdatesOperation.class.getSimpleName();

    public GetUpdatesOperation(final Context context, final HttpClient httpClient,
                               final String dpconEndpoint, final String accountName, final String accountType,
                               final StorageHelper.StoredToken storedTokens,
                               final DpConServiceClient.LocalDatabaseWriter localDbWriter,
                               final AuthenticationMethod authMethod) {
        super(context, httpClient, dpconEndpoint, accountName, accountType, storedTokens, localDbWriter, authMethod);
    }

    @Override
    protected List<ContactCommand> remoteChangesToCommandMessage(final List<DigitalEntityFacet> allFacets) throws SyncFailedException {
        final List<ContactCommand> commandList = new LinkedList<ContactCommand>();

        // A single lookup table covers both deleted and changed facets in this page.
        final Map<String, ContactLookupObject> contactLookup = buildContactLookupTable(extractServerIds(allFacets, false));

        for (final DigitalEntityFacet facet : allFacets) {
            if (facet instanceof DpContactDeletedFacet) {
                final ContactFacet contact = (ContactFacet) facet;
                // we will delete this contact from local
                // Only too modify "not dirty/modified by user" contacts to avoid unintentional delete
                // which would be wrong!
                final ContactLookupObject contactInfo = contactLookup.get(contact.getId());
                checkServerOverwriteDirtyContact(contactInfo);
                // A server-side delete for a contact that has no local entry, or whose local entry
                // has an empty version, is skipped, because there is no local row to remove.
                if (contactInfo == null || TextUtils.isEmpty(contactInfo.getRawContactVersion())) {
                    continue;
                }
                // The local raw contact id is copied onto the facet so that the delete command can
                // find the row.
                contact.setRawContactId(contactInfo.getRawContactId());
                commandList.add(new DeleteContactCommand(contact, true));
            } else if (facet instanceof DpContactFacet) {
                final ContactFacet serverContact = (ContactFacet) facet;
                // we will add or update this contact

                final ContactLookupObject contactInfo = contactLookup.get(serverContact.getId());
                checkServerOverwriteDirtyContact(contactInfo);
                // Only too modify "not dirty/modified by user" contacts to avoid unintentional update
                // which would be wrong!
                if (contactInfo == null || TextUtils.isEmpty(contactInfo.getRawContactVersion())) {
                    commandList.add(new AddContactCommand(serverContact));
                } else if (!contactInfo.getRawContactVersion().equals(serverContact.getVersion())) {
                    // Local attributes are read before the raw contact id is copied onto the
                    // server contact; UpdateContactDataCommand is added ahead of
                    // UpdateContactCommand.
                    final Map<String, String> localContactAttributes = getLocalContactAttributes(contactInfo.getRawContactId());
                    serverContact.setRawContactId(contactInfo.getRawContactId());
                    commandList.add(new UpdateContactDataCommand(serverContact, localContactAttributes));
                    commandList.add(new UpdateContactCommand(serverContact));
                }
            } else {
                // An unknown facet type fails the whole page instead of being skipped, so no
                // partial command list is returned.
                throw new SyncFailedException("Unexpected FacetType");
            }
        }
        return commandList;
    }

    @Override
    protected HttpRequestBase buildGetRequest(String cToken, String uToken, String syncReason) {
        return new AuthenticatedHttpGet(buildGetUpdatesPath(cToken, uToken, syncReason), mAuth);
    }

    private String buildGetUpdatesPath(final String continuationToken, final String updateToken, final String syncReason) {
        final StringBuilder path = new StringBuilder();

        // The update token is appended on every call, unlike the continuation token and the
        // reason. For example, update token U gives
        // E+UPDATES_PATH/?LIMIT_PARAM&UPDATE_TOKEN_KEY=U.
        path.append(mDpConEndpoint).append(UPDATES_PATH).append("/?").append(LIMIT_PARAM)
                .append("&").append(UPDATE_TOKEN_KEY)
                .append("=")
                .append(updateToken);

        // As in the full listing, a null or NULL_TOKEN continuation token means no continuation
        // parameter is added.
        if (continuationToken != null && !continuationToken.equals(NULL_TOKEN)) {
            path.append("&").append(CONTINUATION_TOKEN_KEY).append("=").append(continuationToken);
        }
        if (!TextUtils.isEmpty(syncReason)) {
            path.append("&").append(SYNC_REASON_KEY).append("=").append(syncReason);
        }
        Log.v(TAG, "buildGetContactsPath returned " + path.toString());
        return path.toString();
    }

    @Override
    protected List<ContactCommand> generatePruneDbCommands(final List<String> idsToKeep) {
        // Incremental updates offer no pruning, and callers get null rather than an empty list.
        return null;
    }

    @Override
    protected String getSource() {
        return TAG;
    }

    @Override
    protected String getSyncOperationFailureMetricName() {
        return AmazonMetricsUtil.GET_UPDATES_OPERATION_FAILURE_COUNT;
    }
}
