/*
 * Keeps all contacts data in one SQLite database owned by a Helper made in onCreate, so a provider
 * instance must exist (install creates one) before any call. Each URI goes through the matcher to
 * a table name. insert, update and delete add the dirty and account bookkeeping before touching
 * that table. applyBatch wraps the inherited per-operation dispatch in a single transaction.
 * openAssetFile reads a raw contact's Photo blob, writes it to a cache file named after the raw
 * contact id and hands out a read-only descriptor on that file.
 */
package com.amazon.dp.contacts.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.robolectric.Robolectric;

/**
 * Stands for the device's contacts provider (authority com.android.contacts) on the host: a
 * ContentProvider over SQLite serving the URIs, columns and selections the app uses.
 * <ul>
 * <li>raw_contacts: _id, account_name, account_type, deleted, dirty, custom_ringtone,
 * sync1..sync4; queries also give display_name (the name row's data1).</li>
 * <li>data: _id, raw_contact_id, mimetype, data1..data15 (data15 a blob), data_sync1..4.</li>
 * <li>syncstate: account_name, account_type, data (blob); an insert replaces the account's row.</li>
 * <li>accounts: account_name, account_type, first_sync_done; a row is added with the first raw
 * contact of an account.</li>
 * <li>raw_contacts/#/display_photo (read): the bytes of the raw contact's Photo row (data15).</li>
 * </ul>
 * Rules of the device's provider: with caller_is_syncadapter=true writes leave dirty as given and
 * a raw contact delete removes the row and its data. Otherwise a raw contact insert or update, or
 * a data insert, update or delete, sets the raw contact's dirty to 1, and a raw contact delete
 * only sets deleted and dirty to 1. A batch is applied in one transaction.
 */
public class ContactsProviderStub extends ContentProvider {

    /** Keys the app's Photo insert carries for the device provider (AddContactDataCommand). */
    private static final String SKIP_COMPRESSION_KEY = "skip_compression";
    private static final String CREATE_SMALL_DISPLAY_PHOTO = "create_small_display_photo";

    private static final String RAW_CONTACTS_TABLE = "raw_contacts";
    private static final String RAW_CONTACTS_VIEW = "view_raw_contacts";
    private static final String DATA_TABLE = "data";
    private static final String SYNCSTATE_TABLE = "syncstate";
    private static final String ACCOUNTS_TABLE = "accounts";

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_DISPLAY_PHOTO = 2;
    private static final int DATA = 3;
    private static final int SYNCSTATE = 4;
    private static final int ACCOUNTS = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, RAW_CONTACTS_TABLE, RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/"
                + RawContacts.DisplayPhoto.CONTENT_DIRECTORY, RAW_CONTACT_DISPLAY_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, DATA_TABLE, DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, SYNCSTATE_TABLE, SYNCSTATE);
        MATCHER.addURI(ContactsContract.AUTHORITY, ACCOUNTS_TABLE, ACCOUNTS);
    }

    private SQLiteOpenHelper mHelper;

    /** Registers a new provider for com.android.contacts with Robolectric's ContentResolver. */
    public static ContactsProviderStub install() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final String table = MATCHER.match(uri) == RAW_CONTACTS ? RAW_CONTACTS_VIEW : table(uri);
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues(initialValues);
        final String table = table(uri);
        final long id;
        switch (MATCHER.match(uri)) {
            // Unlike Android's contacts provider, a raw contact insert here creates no aggregate
            // contact and sets no contact_id, since this database has no contacts table.
            case RAW_CONTACTS:
                if (!isSyncAdapter(uri)) {
                    values.put(RawContacts.DIRTY, 1);
                }
                id = db.insertOrThrow(table, null, values);
                db.execSQL("INSERT INTO " + ACCOUNTS_TABLE + " (account_name, account_type)"
                        + " SELECT ?1, ?2 WHERE NOT EXISTS (SELECT 1 FROM " + ACCOUNTS_TABLE
                        + " WHERE account_name IS ?1 AND account_type IS ?2)",
                        new Object[] { values.getAsString(RawContacts.ACCOUNT_NAME),
                                values.getAsString(RawContacts.ACCOUNT_TYPE) });
                break;
            case DATA:
                // No scaling or compression here: the display photo is the Photo row's bytes.
                values.remove(SKIP_COMPRESSION_KEY);
                values.remove(CREATE_SMALL_DISPLAY_PHOTO);
                id = db.insertOrThrow(table, null, values);
                if (!isSyncAdapter(uri)) {
                    markDirty(db, Data._ID + " = ?", new String[] { String.valueOf(id) });
                }
                break;
            case SYNCSTATE:
                id = db.replaceOrThrow(table, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unsupported insert " + uri);
        }
        return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table), id);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final ContentValues values = new ContentValues(initialValues);
        final int match = MATCHER.match(uri);
        if (match == RAW_CONTACTS && !isSyncAdapter(uri)) {
            values.put(RawContacts.DIRTY, 1);
        } else if (match == DATA && !isSyncAdapter(uri)) {
            markDirty(db, selection, selectionArgs);
        }
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        final int match = MATCHER.match(uri);
        if (match == RAW_CONTACTS && !isSyncAdapter(uri)) {
            // Kept, flagged for the sync adapter, until it deletes the row itself.
            final ContentValues values = new ContentValues();
            values.put(RawContacts.DELETED, 1);
            values.put(RawContacts.DIRTY, 1);
            return db.update(RAW_CONTACTS_TABLE, values, selection, selectionArgs);
        } else if (match == RAW_CONTACTS) {
            db.delete(DATA_TABLE, Data.RAW_CONTACT_ID + " IN (SELECT _id FROM " + RAW_CONTACTS_TABLE
                    + where(selection) + ")", selectionArgs);
        } else if (match == DATA && !isSyncAdapter(uri)) {
            markDirty(db, selection, selectionArgs);
        }
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * raw_contacts/#/display_photo for reading; the smallDisplayPhoto parameter gives the same
     * bytes, as this provider keeps one size.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is never read, so a write mode still gets a read-only copy of the
        // stored bytes; Android's contacts provider accepts a write mode on this URI to store a
        // new display photo.
        if (MATCHER.match(uri) != RAW_CONTACT_DISPLAY_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        final String rawContactId = uri.getPathSegments().get(1);
        final byte[] photo;
        try (Cursor c = mHelper.getReadableDatabase().query(DATA_TABLE, new String[] { Photo.PHOTO },
                Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Photo.PHOTO
                        + " IS NOT NULL", new String[] { rawContactId, Photo.CONTENT_ITEM_TYPE },
                null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No photo for " + uri);
            }
            photo = c.getBlob(0);
        }
        final File file = new File(getContext().getCacheDir(), "display_photo_" + rawContactId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** Not asked by the app; ContentProvider requires it. */
    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android's contacts provider, which returns the
        // directory or item MIME type for raw_contacts, data and its other URIs.
        return null;
    }

    /** Sets dirty on the raw contacts owning the data rows the selection matches. */
    private static void markDirty(SQLiteDatabase db, String selection, String[] selectionArgs) {
        final ContentValues dirty = new ContentValues();
        dirty.put(RawContacts.DIRTY, 1);
        db.update(RAW_CONTACTS_TABLE, dirty, RawContacts._ID + " IN (SELECT " + Data.RAW_CONTACT_ID
                + " FROM " + DATA_TABLE + where(selection) + ")", selectionArgs);
    }

    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " WHERE " + selection;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return RAW_CONTACTS_TABLE;
            case DATA:
                return DATA_TABLE;
            case SYNCSTATE:
                return SYNCSTATE_TABLE;
            case ACCOUNTS:
                return ACCOUNTS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** One in-memory database per provider instance. */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + RAW_CONTACTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " custom_ringtone TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
            db.execSQL("CREATE TABLE " + DATA_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                    + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
                    + " data13 TEXT, data14 TEXT, data15 BLOB,"
                    + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
            db.execSQL("CREATE TABLE " + SYNCSTATE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT, data BLOB,"
                    + " UNIQUE (account_name, account_type))");
            db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name TEXT, account_type TEXT,"
                    + " first_sync_done INTEGER NOT NULL DEFAULT 0)");
            // display_name as the provider derives it: the raw contact's structured name.
            db.execSQL("CREATE VIEW " + RAW_CONTACTS_VIEW + " AS SELECT *, (SELECT data1 FROM "
                    + DATA_TABLE + " WHERE raw_contact_id = " + RAW_CONTACTS_TABLE + "._id AND mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    + "') AS display_name FROM " + RAW_CONTACTS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
