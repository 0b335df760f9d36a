package com.amazon.dp.contacts.service.operations;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Static helpers for building ContentProvider batch operations.
 */
public class OperationsUtility
{
    /** Index of the column storing the row id in the cursor. */
    private static final int COLUMN_ID = 0;

    /**
     * Adds an operation to the provided CPO array that will clear the dirty flag within the
     * underlying CP, for the provided cursor.
     * 
     * @param uri
     *            Uri for the ContentProvider upon which the operation should be run.
     * @param c
     *            Cursor holding local Contact Data.
     * @param operations
     *            Array of operations to be run against the ContentProvider. A new operation is
     *            added to this array.
     */
    public static void addOperationToClearDirtyFlag(final Uri uri, final Cursor c,
            final ArrayList<ContentProviderOperation> operations)
    {
        // The cursor must be positioned on a row, and its first column must be the row id.
        Integer id = c.getInt(COLUMN_ID);

        // This only queues the update, which clears "dirty" on that single row. Nothing changes
        // until the caller applies the batch.
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withSelection("_id=?", new String[] { String.valueOf(id) })
                .withValue("dirty", Integer.valueOf(0)).build());
    }
}
