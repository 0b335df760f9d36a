/*
 * Queues ContentProviderOperation updates into a list owned by the caller. Each update resets one
 * column, either "dirty" to 0 or "sync1" to "", on the row whose _id is read from the cursor's
 * current position. Nothing is applied here; the caller must apply the batch.
 */
package com.amazon.dp.contacts.utils;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class OperationsUtility {

    private static String TAG = OperationsUtility.class.getSimpleName();

    /**
     * Both methods require the row's _id to be in the cursor's first column.
     */
    private static final int COLUMN_ID = 0;

    public static void addOperationToClearDirtyFlag(final Uri uri, final Cursor c,
                                                    final List<ContentProviderOperation> operationList) {
        // The id is read at the cursor's current position, so the caller must position the cursor
        // on the intended row before calling.
        final Integer id = c.getInt(COLUMN_ID);
        operationList.add(ContentProviderOperation.newUpdate(uri)
                .withSelection("_id=?", new String[] {String.valueOf(id)})
                .withValue("dirty", 0)
                .build());
    }

    public static void addOperationToClearSync1Field(final Uri uri, final Cursor c,
                                                     final List<ContentProviderOperation> operationList) {
        final Integer id = c.getInt(COLUMN_ID);
        Log.d(TAG, "Clearing sync1 field for the contact id - " + id);
        operationList.add(ContentProviderOperation.newUpdate(uri)
                .withSelection("_id=?", new String[] {String.valueOf(id)})
                .withValue("sync1", "")
                .build());
    }
}
