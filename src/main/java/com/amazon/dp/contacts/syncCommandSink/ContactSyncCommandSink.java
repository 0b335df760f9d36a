package com.amazon.dp.contacts.syncCommandSink;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.amazon.dp.contacts.commands.CommandMessage;
import com.amazon.dp.contacts.commands.ContactCommand;
import com.amazon.dp.contacts.exceptions.RetryableSyncFailedException;

import java.util.Iterator;

/**
 * Writes each command of a message into the device contacts provider, one applyBatch call per
 * command, and turns provider failures into RetryableSyncFailedException for the caller.
 */
public class ContactSyncCommandSink implements SyncCommandSink
{
    private static final String        TAG = ContactSyncCommandSink.class.toString();

    private final ContentResolver      mContentResolver;

    public ContactSyncCommandSink(ContentResolver contentResolver)
    {
        mContentResolver = contentResolver;
    }

    @Override
    public void process(CommandMessage message) throws RetryableSyncFailedException
    {
        Log.v(TAG, "Processing a command...");
        Iterator<ContactCommand> commandIter = message.getCommandList().iterator();
        while(commandIter.hasNext()){
            try
            {
                // Each command generates its own operation list and its own batch, so batches
                // already applied for earlier commands are not undone when a later command fails.
                ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY,commandIter.next().generate());
                for (ContentProviderResult r : result) {
                    // Update and delete results carry a row count while inserts carry the new
                    // row's uri, so the log shows whichever one is set.
                    if (r.count != null) {
                        Log.d(TAG, "apply: count=" + r.count);
                    } else {
                        Log.d(TAG, "apply: uri=" + r.uri);
                    }
                }
            }
            catch (RemoteException e)
            {
                Log.e(TAG, "RemoteException: " + e.toString());
                // The first failure stops the loop and reaches the caller, so the message can be
                // retried.
                throw new RetryableSyncFailedException(e);
            }
            catch (OperationApplicationException e)
            {
                // Handled like a RemoteException: logged and rethrown as retryable, which ends the
                // loop.
                Log.e(TAG, "OperationApplicationException: " + e.toString());
                throw new RetryableSyncFailedException(e);
            }
        }
    }
}
