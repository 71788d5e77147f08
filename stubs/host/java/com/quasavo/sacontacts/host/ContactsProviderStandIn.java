/*
 * Stands in for the phone's contacts provider (authority com.android.contacts): raw contacts, data rows and
 * groups kept in an in-memory SQLite database, for just the calls NativeContactUtil and SACContact make.
 * Column names are those of ContactsContract. Like the phone's provider, deleting a raw contact of an account
 * only marks it deleted (a raw contact without account is removed), deleting a group marks it deleted and
 * drops its membership rows, and every change of a raw contact or its data raises the raw contact's version.
 * When an account is removed from the AccountManager, its raw contacts, data rows and groups go with it.
 */
package com.quasavo.sacontacts.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The contacts uri is matched but never served: query() throws for it, whereas the phone's
 * provider returns its aggregated contacts there.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int DATA_POSTALS = 5;
    private static final int GROUPS = 6;
    private static final int GROUP_ID = 7;
    private static final int CONTACTS = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", DATA_POSTALS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    }

    private SQLiteOpenHelper mHelper;
    private Set<Account> mAccounts = new HashSet<>();
    private final OnAccountsUpdateListener mAccountsListener = accounts -> {
        Set<Account> now = new HashSet<>(Arrays.asList(accounts));
        for (Account account : mAccounts) {
            if (!now.contains(account)) {
                removeAccountRows(account);
            }
        }
        mAccounts = now;
    };

    @Override
    public void shutdown() {
        AccountManager.get(getContext()).removeOnAccountsUpdatedListener(mAccountsListener);
        mHelper.close();
    }

    @Override
    public boolean onCreate() {
        // No file name: the database lives in memory, so every install starts empty.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // raw_contacts holds only these columns, while the phone's RawContacts also offers
                // columns such as starred and display_name_primary; a projection naming one of
                // those fails here with an SQLiteException instead of returning a value.
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                data.append(", data15 BLOB)");
                db.execSQL(data.toString());
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                        + " title TEXT, notes TEXT, system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(mAccountsListener, null, false);
        return true;
    }

    /** What the phone's provider does when an account goes: its rows are removed, not marked deleted. */
    private void removeAccountRows(Account account) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] args = {account.name, account.type};
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + " WHERE account_name = ? AND account_type = ?)", args);
            db.execSQL("DELETE FROM raw_contacts WHERE account_name = ? AND account_type = ?", args);
            db.execSQL("DELETE FROM groups WHERE account_name = ? AND account_type = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyContactsChanged();
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACT_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case GROUPS:
                return Groups.CONTENT_TYPE;
            case GROUP_ID:
                return Groups.CONTENT_ITEM_TYPE;
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            // Data uris get null here, while the phone's provider reports Data.CONTENT_TYPE for
            // the data uri.
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        Where where = new Where(selection, selectionArgs);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACT_ID:
                where.and(RawContacts._ID + "=?", ContentUris.parseId(uri));
                // fall through
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case DATA_ID:
                where.and(Data._ID + "=?", ContentUris.parseId(uri));
                // fall through
            case DATA:
                // Data rows come from the data table alone; the phone's provider serves Data
                // queries from a view that also carries raw contact and contact columns such as
                // account_name and contact_id, which are not present here.
                table = "data";
                break;
            case DATA_POSTALS:
                where.and(Data.MIMETYPE + "=?", StructuredPostal.CONTENT_ITEM_TYPE);
                table = "data";
                break;
            case GROUP_ID:
                where.and(Groups._ID + "=?", ContentUris.parseId(uri));
                // fall through
            case GROUPS:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Cursor c = mHelper.getWritableDatabase().query(table, projection, where.selection, where.args(),
                null, null, sortOrder);
        try {
            return copy(c);
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                id = db.insert("raw_contacts", null, values);
                if (id < 0) {
                    return null;
                }
                // One contact per raw contact: the contact id is the raw contact id.
                ContentValues contact = new ContentValues();
                // The phone's provider instead aggregates matching raw contacts under one shared
                // contact id, so two raw contacts never share a contact here.
                contact.put(RawContacts.CONTACT_ID, id);
                db.update("raw_contacts", contact, RawContacts._ID + "=?", new String[]{String.valueOf(id)});
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
                break;
            case DATA:
                id = db.insert("data", null, values);
                if (id < 0) {
                    return null;
                }
                raiseVersions(db, Arrays.asList(values.getAsLong(Data.RAW_CONTACT_ID)));
                result = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                break;
            case GROUPS:
                id = db.insert("groups", null, values);
                if (id < 0) {
                    return null;
                }
                result = ContentUris.withAppendedId(Groups.CONTENT_URI, id);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        notifyContactsChanged();
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = super.bulkInsert(uri, values);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where where = new Where(selection, selectionArgs);
        switch (MATCHER.match(uri)) {
            case GROUP_ID:
                where.and(Groups._ID + "=?", ContentUris.parseId(uri));
                // fall through
            case GROUPS:
                break;
            default:
                throw new UnsupportedOperationException("Update not supported for " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            List<Long> ids = ids(db, "groups", "_id", where);
            for (long id : ids) {
                db.update("groups", values, Groups._ID + "=?", new String[]{String.valueOf(id)});
                db.execSQL("UPDATE groups SET version = version + 1 WHERE _id = ?", new Object[]{id});
            }
            db.setTransactionSuccessful();
            if (!ids.isEmpty()) {
                notifyContactsChanged();
            }
            return ids.size();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = new Where(selection, selectionArgs);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            switch (MATCHER.match(uri)) {
                case RAW_CONTACT_ID:
                    where.and(RawContacts._ID + "=?", ContentUris.parseId(uri));
                    // fall through
                case RAW_CONTACTS:
                    // The caller_is_syncadapter query parameter is not read, so even a sync
                    // adapter's delete only marks an account's raw contact and sets dirty; the
                    // phone's provider removes the raw contact and its data outright for such a
                    // caller.
                    count = deleteRawContacts(db, where);
                    break;
                case DATA_ID:
                    where.and(Data._ID + "=?", ContentUris.parseId(uri));
                    // fall through
                case DATA:
                    List<Long> rawContactIds = ids(db, "data", Data.RAW_CONTACT_ID, where);
                    count = db.delete("data", where.selection, where.args());
                    raiseVersions(db, rawContactIds);
                    break;
                case GROUP_ID:
                    where.and(Groups._ID + "=?", ContentUris.parseId(uri));
                    // fall through
                case GROUPS:
                    count = deleteGroups(db, where);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown uri " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyContactsChanged();
        }
        return count;
    }

    private int deleteRawContacts(SQLiteDatabase db, Where where) {
        List<Long> ids = ids(db, "raw_contacts", "_id", where);
        for (long id : ids) {
            String[] arg = {String.valueOf(id)};
            String account = DatabaseUtils.stringForQuery(db,
                    "SELECT IFNULL(account_name, '') FROM raw_contacts WHERE _id = ?", arg);
            if (account.isEmpty()) {
                // A raw contact of no account is removed at once.
                db.delete("data", Data.RAW_CONTACT_ID + "=?", arg);
                db.delete("raw_contacts", RawContacts._ID + "=?", arg);
            } else {
                // A raw contact of an account waits for its account's sync: it is only marked deleted.
                db.execSQL("UPDATE raw_contacts SET deleted = 1, dirty = 1, version = version + 1 WHERE _id = ?",
                        new Object[]{id});
            }
        }
        return ids.size();
    }

    private int deleteGroups(SQLiteDatabase db, Where where) {
        List<Long> ids = ids(db, "groups", "_id", where);
        for (long id : ids) {
            db.delete("data", Data.MIMETYPE + "=? AND " + Data.DATA1 + "=?", new String[]{
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id)});
            db.execSQL("UPDATE groups SET deleted = 1, dirty = 1, version = version + 1 WHERE _id = ?",
                    new Object[]{id});
        }
        return ids.size();
    }

    private static void raiseVersions(SQLiteDatabase db, List<Long> rawContactIds) {
        for (Long id : rawContactIds) {
            if (id != null) {
                db.execSQL("UPDATE raw_contacts SET version = version + 1, dirty = 1 WHERE _id = ?", new Object[]{id});
            }
        }
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String column, Where where) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query(true, table, new String[]{column}, where.selection, where.args(), null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Copies the rows into a MatrixCursor, as the phone hands rows across processes; its column lookup
     * ignores case like the phone's cursors do (SACContact looks up "DATA1" for "data1").
     */
    private static Cursor copy(Cursor c) {
        MatrixCursor out = new MatrixCursor(c.getColumnNames(), c.getCount());
        while (c.moveToNext()) {
            Object[] row = new Object[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row[i] = c.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row[i] = c.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row[i] = c.getBlob(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row[i] = c.getString(i);
                        break;
                    default:
                        row[i] = null;
                }
            }
            out.addRow(row);
        }
        return out;
    }

    /** The phone's provider notifies all contacts observers; the app observes Contacts.CONTENT_URI. */
    private void notifyContactsChanged() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
    }

    /** The caller's selection with the uri's own conditions added; values stay bound. */
    private static final class Where {
        String selection;
        final List<String> args = new ArrayList<>();

        Where(String selection, String[] selectionArgs) {
            this.selection = selection == null || selection.isEmpty() ? null : "(" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }

        void and(String condition, Object arg) {
            // The uri's condition comes first in the text, so its argument goes first too.
            selection = selection == null ? condition : condition + " AND " + selection;
            args.add(0, String.valueOf(arg));
        }

        String[] args() {
            return args.isEmpty() ? null : args.toArray(new String[0]);
        }
    }
}
