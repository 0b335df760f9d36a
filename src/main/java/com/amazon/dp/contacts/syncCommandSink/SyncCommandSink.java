package com.amazon.dp.contacts.syncCommandSink;

import com.amazon.dp.contacts.commands.CommandMessage;

/**
 * Interface for the SyncCommandSink. Command sink is to define input/output details of the 
 * sync process.
 */
public interface SyncCommandSink {

    /**
     * @param message CommandMessage
     */
    void process(CommandMessage message);
}
