package com.amazon.dp.contacts.syncCommandSink;

import com.amazon.dp.contacts.commands.CommandMessage;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;

/**
 * Interface for the SyncCommandSink. Command sink is to define input/output details of the 
 * sync process.
 */
public interface SyncCommandSink {

    /**
     * @param message CommandMessage
     * @throws RetryableSyncFailedException when a command could not be applied
     */
    void process(CommandMessage message) throws RetryableSyncFailedException;
}
