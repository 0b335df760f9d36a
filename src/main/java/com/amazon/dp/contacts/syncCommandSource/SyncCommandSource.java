/*
 * Contract for a queue-backed source of command messages, plus the shared-preferences keys and
 * values that record pending limited and full sync requests.
 */
package com.amazon.dp.contacts.syncCommandSource;

import android.accounts.Account;

import com.amazon.dp.contacts.commands.CommandMessage;

public interface SyncCommandSource
{
    /**
     * Kind of sync that update performs; NoSync only records pending requests.
     */
    public enum SyncType {
        NoSync,
        LimitedSync,
        FullSync
    };

    String FULL_SYNC_KEY = "FULL_SYNC_KEY";

    String LIMITED_SYNC_KEY = "LIMITED_SYNC_KEY";

    String FULL_SYNC_REQUESTED = "FULL_SYNC_REQUESTED";

    String LIMITED_SYNC_REQUESTED = "LIMITED_SYNC_REQUESTED";
    CommandMessage getMessage();
    void addMessage(CommandMessage message);
    boolean isEmpty();
    boolean update(Account account, SyncType syncType);
}
