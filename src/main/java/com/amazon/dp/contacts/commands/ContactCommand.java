/*
 * Contract for contact changes expressed as batches of content provider operations.
 */
package com.amazon.dp.contacts.commands;

import android.content.ContentProviderOperation;
import android.os.RemoteException;

import java.util.ArrayList;

public interface ContactCommand {

    ArrayList<ContentProviderOperation> generate() throws RemoteException;
}
