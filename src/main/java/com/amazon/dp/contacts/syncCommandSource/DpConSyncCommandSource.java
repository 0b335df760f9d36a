/*
 * Runs the network side of a sync for an account and queues the command messages it gets back for
 * the caller to drain. update chooses the work by SyncType: a full sync sends local changes and
 * fetches remote changes into the queue, a limited sync only sends new contacts, and any other
 * type makes no network call. Pending sync requests are kept as flags in default shared
 * preferences under the keys from SyncCommandSource, cleared when the matching sync runs and set
 * when a later sync is still owed. Callers check isEmpty before getMessage, which takes from the
 * head of the queue.
 */
package com.amazon.dp.contacts.syncCommandSource;

import amazon.communication.RequestFailedException;
import amazon.communication.TimeoutException;

import android.accounts.Account;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.dp.contacts.commands.CommandMessage;
import com.amazon.dp.contacts.data.ContentProviderClientWrapper;
import com.amazon.dp.contacts.service.client.DpConServiceClient;
import com.amazon.dp.contacts.utils.AmazonMetricsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.Queue;

public class DpConSyncCommandSource implements SyncCommandSource {
    private static final String TAG = DpConSyncCommandSource.class.getSimpleName();

    private final Context mContext;

    /**
     * First-in first-out queue filled by update and addMessage and drained by getMessage;
     * ArrayDeque rejects null elements.
     */
    private final Queue<CommandMessage> mMessageQueue;

    private final DpConServiceClient mDpConServiceClient;

    private final ContentProviderClientWrapper mContentProviderClientWrapper;

    /**
     * @param context
     * @param dpConServiceClient
     * @param contentProviderClientWrapper param contentProviderClientWrapper
     */
    public DpConSyncCommandSource(Context context, DpConServiceClient dpConServiceClient,
            ContentProviderClientWrapper contentProviderClientWrapper) {
        mContext = context;
        mMessageQueue = new ArrayDeque<>();
        mDpConServiceClient = dpConServiceClient;
        mContentProviderClientWrapper = contentProviderClientWrapper;
    }

    @Override
    public CommandMessage getMessage() {
        // Queue.remove throws NoSuchElementException when the queue is empty, so isEmpty should be
        // checked first.
        return mMessageQueue.remove();
    }

    @Override
    public void addMessage(CommandMessage message) {
        mMessageQueue.add(message);
    }

    @Override
    public boolean isEmpty() {
        return mMessageQueue.isEmpty();
    }

    @Override
    public boolean update(Account account, SyncType syncType) {
        // Without an account nothing is sent, no flags change, and false is returned.
        if (account == null) {
            Log.v(TAG, "update: Account is null");
            return false;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // Start time for the sync duration metric recorded after the network calls.
        long startTime = System.nanoTime();
        boolean syncRequestFound = false;
        CommandMessage commandMessage = null;

        try
        {
            if (syncType == SyncType.FullSync){
                Log.v(TAG, "We will perform a full sync");
               // Local changes are sent before remote changes are fetched.
               mDpConServiceClient.sendLocalChanges(account);
               commandMessage = mDpConServiceClient.getRemoteChangeMessages(mContentProviderClientWrapper.getContentProviderClient(), account);
               AmazonMetricsUtil.recordSyncTime(TAG, startTime);
                // Remove sync requests
               sharedPreferencesEditor.remove(LIMITED_SYNC_KEY);
               sharedPreferencesEditor.remove(FULL_SYNC_KEY);
               sharedPreferencesEditor.commit();

               // A null result leaves the queue untouched and update returns false.
               if (commandMessage != null) {
                   mMessageQueue.add(commandMessage);
                   syncRequestFound = true;
               }
            } else if (syncType == SyncType.LimitedSync) {
                Log.v(TAG, "We will perform a limited sync and add a 'full sync next time we have wifi' request");
                // This branch returns false even on success, because nothing is queued.
                mDpConServiceClient.sendNewContacts(account);
                AmazonMetricsUtil.recordSyncTime(TAG, startTime);
                // Remove the limited sync request and request a full sync
                sharedPreferencesEditor.remove(LIMITED_SYNC_KEY);
                // A full sync is still owed, so its flag is set while the limited one is cleared.
                sharedPreferencesEditor.putString(FULL_SYNC_KEY, FULL_SYNC_REQUESTED);
                sharedPreferencesEditor.commit();
            } else {
                // Reached for NoSync and also for a null syncType, since neither comparison
                // matches; both flags are set so both kinds of sync are owed later.
                Log.v(TAG, "No network connectivity, we will add a 'sync next time we have network' request");
                sharedPreferencesEditor.putString(LIMITED_SYNC_KEY, LIMITED_SYNC_REQUESTED);
                sharedPreferencesEditor.putString(FULL_SYNC_KEY, FULL_SYNC_REQUESTED);
                sharedPreferencesEditor.commit();
            }
        }
        catch (UnsupportedEncodingException e)
        {
           // Every failure caught here is logged and swallowed, so update returns false instead of
           // throwing; only some kinds are also recorded as metrics.
           Log.e(TAG, e.toString());
        }
        catch(IllegalStateException e)
        {
           Log.e(TAG, e.toString());
        }
        catch (IOException e)
        {
           AmazonMetricsUtil.recordException(TAG, e);
           Log.e(TAG, e.toString());
        }
        catch (IllegalArgumentException e)
        {
           AmazonMetricsUtil.recordException(TAG, e);
           Log.e(TAG, e.toString() + Log.getStackTraceString(e));
        }
        catch (IllegalAccessException e)
        {
           Log.e(TAG, e.toString());
        }
        catch(TimeoutException e)
        {
           AmazonMetricsUtil.recordException(TAG, e);
           Log.e(TAG, e.toString());
        }
        catch (RequestFailedException e)
        {
                AmazonMetricsUtil.recordException(TAG, e);
                Log.e(TAG, e.toString());
        }
        catch (RemoteException e)
        {
                    AmazonMetricsUtil.recordException(TAG, e);
                    Log.e(TAG, e.toString());
        }
        catch (OperationApplicationException e)
        {
                        Log.e(TAG, e.toString());
        }

        // True only when a full sync queued a non-null message.
        return syncRequestFound;
    }
}
