/*
 * Connects Android's contacts provider with the app's contact manager, in both directions. It
 * reads accounts, raw contacts, groups and group memberships into SACSourceContainer snapshots,
 * and keeps the manager's Phone-type sources in step with the device by comparing raw contact
 * versions. It also writes contacts, groups and memberships back as provider rows. Accounts are
 * matched by name and type throughout, with a null column compared as "" through IFNULL, so an
 * account-less raw contact belongs to the account whose name and type are both empty. Contact data
 * rows are written one by one or, between batchInsertBegin and a forced batchInsert, queued in a
 * static list and bulk-inserted. Failures are returned as SAOperationResult values rather than
 * thrown, except where noted on a method.
 */
package com.quasavo.sacontacts.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.csdk.NativeObjectLong;
import com.quasavo.sacontacts.csdk.NativeObjectString;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContactGroup;
import com.quasavo.sacontacts.csdk.SACContactSource;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabeledDay;
import com.quasavo.sacontacts.csdk.SACLabeledIMAddress;
import com.quasavo.sacontacts.csdk.SACLabeledPostalAddress;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.csdk.SACLocalDB;
import com.quasavo.sacontacts.csdk.SACMergedContact;
import com.quasavo.sacontacts.csdk.SACSourceContainer;
import com.quasavo.sacontacts.data.model.ContactAccount;
import com.quasavo.sacontacts.data.model.IdVersion;
import com.quasavo.sacontacts.data.model.SAOperationResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class NativeContactUtil
{
    /**
     * Data rows queued while batch mode is on. The list is null until batchInsertBegin runs, and
     * batchInsert replaces it with a fresh list after each flush. Queued ContentValues are held by
     * reference until the flush, so a row object must not be reused after it is queued.
     */
    private static ArrayList<ContentValues> mBatchContentValues = null;
    /**
     * When true, addContactWithRawContactId and addGroupMember append to mBatchContentValues
     * instead of inserting. batchInsertBegin sets it, and only batchInsert with force set to true
     * clears it.
     */
    private static boolean mIsBatchInsert = false;

    /**
     * Builds the account list in first-seen order and gives each account a sequential identifier.
     * The provider's raw contacts are read first, sorted by name then type, and AccountManager
     * accounts not already seen are appended. Example: raw contacts with a null account and with
     * ("a","t"), plus an added account ("b","t2") that has no contacts. SQLite sorts NULL first,
     * so ("","") gets "1", ("a","t") gets "2", and ("b","t2") gets "3" with a count of 0.
     */
    public static ContactAccount[] getAllContactAccounts(Context context)
    {
        // Pre-incremented in both loops, so identifiers start at "1" and stay unique across the
        // two sources.
        int orderId = 0;
        // LinkedHashMap keeps insertion order for the returned array. The "name|type" key stops an
        // account that has many raw contacts, or that also appears in AccountManager, from being
        // listed twice.
        Map<String, ContactAccount> accountMap = new LinkedHashMap<>();

        // 从 ContactsContract.RawContacts 收集所有账号（不过滤 deleted）
        Cursor c = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts.ACCOUNT_NAME,
                              ContactsContract.RawContacts.ACCOUNT_TYPE},
                null,
                null,
                ContactsContract.RawContacts.ACCOUNT_NAME + ", " + ContactsContract.RawContacts.ACCOUNT_TYPE);

        if (c != null) {
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow(
                        ContactsContract.RawContacts.ACCOUNT_NAME));
                String type = c.getString(c.getColumnIndexOrThrow(
                        ContactsContract.RawContacts.ACCOUNT_TYPE));
                // Null is folded into "" so that a null account and an empty account share one
                // key, matching the IFNULL(..., '') comparison the count and load queries use for
                // this account.
                if (name == null) name = "";
                if (type == null) type = "";
                String key = name + "|" + type;
                if (!accountMap.containsKey(key)) {
                    // The count starts at 0 and is filled in by the per-account counting loop
                    // below.
                    accountMap.put(key, new ContactAccount(
                            String.valueOf(++orderId), name, type, 0));
                }
            }
            c.close();
        }

        // 补充：确保已添加但暂无联系人的账号也能显示
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccounts()) {
            // Same null-to-"" folding as for provider rows, so an AccountManager account already
            // seen through its raw contacts hits the existing key.
            String name = account.name != null ? account.name : "";
            String type = account.type != null ? account.type : "";
            String key = name + "|" + type;
            if (!accountMap.containsKey(key)) {
                accountMap.put(key, new ContactAccount(
                        String.valueOf(++orderId), name, type, 0));
            }
        }

        // 统计每个账号的联系人数量
        for (ContactAccount ca : accountMap.values()) {
            // One query per account. The count is the number of raw contact rows with DELETED = 0
            // for that exact name and type. A null name or type is compared as "", so rows with a
            // null account are counted under the empty account.
            Cursor countCursor = context.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts.DELETED + "=? AND IFNULL("
                            + ContactsContract.RawContacts.ACCOUNT_NAME + ", '')=? AND IFNULL("
                            + ContactsContract.RawContacts.ACCOUNT_TYPE + ", '')=?",
                    new String[]{"0", ca.name, ca.type},
                    null);
            // If the count query returns no cursor, the account keeps a count of 0.
            if (countCursor != null) {
                ca.count = countCursor.getCount();
                countCursor.close();
            }
        }

        // An empty map gives an empty array, not null, when there are no raw contacts and no
        // accounts.
        return accountMap.values().toArray(new ContactAccount[0]);
    }

    /**
     * Loads one account from the provider into a new container, in a fixed order. Raw contact ids
     * and versions are collected and the cursor is closed, then SACContact objects are built. Next
     * each group is read and added to the container, and only then are memberships linked, because
     * addGroupMember takes the group's index. Finally regenDupNoContacts runs over the filled
     * container. A query that returns no cursor just leaves that part of the container empty.
     */
    public static SACSourceContainer loadContactAccount(Context context, SACContactSource source)
    {
        SACSourceContainer srcContainer = new SACSourceContainer(source);
        srcContainer.source().setIdentifier("");

        // These two lists are parallel: entry i of each describes the same raw contact.
        ArrayList<String> contactIds = new ArrayList<>();
        ArrayList<String> contactVersions = new ArrayList<>();

        // Only raw contacts with DELETED = 0 are read. Through IFNULL, a source whose account name
        // and type are both empty also picks up raw contacts whose account columns are null, such
        // as those made by createVirtualContact.
        final Cursor cursorContact = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.VERSION},
                "IFNULL(" + ContactsContract.RawContacts.ACCOUNT_NAME + ", '') = ? and IFNULL(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ", '') = ? and " + ContactsContract.RawContacts.DELETED + " =? ",
                new String[]{source.devAccountName(), source.devAccountType(), String.valueOf(0)},
                null);

        // moveToFirst guards the do/while, so an empty cursor adds nothing.
        if (cursorContact != null && cursorContact.moveToFirst()) {
            do {
                String contactId = cursorContact.getString(
                        cursorContact.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
                int version = cursorContact.getInt(
                        cursorContact.getColumnIndexOrThrow(ContactsContract.RawContacts.VERSION));

                contactIds.add(contactId);
                contactVersions.add(String.valueOf(version));
            } while (cursorContact.moveToNext());
        }

        if (cursorContact != null) {
            cursorContact.close();
        }

        // Each contact is built from its raw contact id, its version as a decimal string and the
        // source's image folder. This runs only after the raw contact cursor has been closed.
        for (int i = 0; i < contactIds.size(); i++) {
            SACContact contact = new SACContact(context, contactIds.get(i), contactVersions.get(i), source.imageFolder());
            srcContainer.addContact(contact);
        }

        final Cursor cursorGroup = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.VERSION},
                "IFNULL(" + ContactsContract.Groups.ACCOUNT_NAME + ", '') = ? and IFNULL(" + ContactsContract.Groups.ACCOUNT_TYPE + ", '') = ? and " + ContactsContract.Groups.DELETED + " =? ",
                new String[]{source.devAccountName(), source.devAccountType(), String.valueOf(0)},
                null);

        ArrayList<SACContactGroup> groupList = new ArrayList<>();
        // The provider's group _ID becomes the group's dev id and VERSION is kept as a string.
        // Each group goes into the container and also into groupList for the membership pass.
        if (cursorGroup != null && cursorGroup.moveToFirst()) {
            do {
                String devGroupId = cursorGroup.getString(cursorGroup.getColumnIndexOrThrow(ContactsContract.Groups._ID));
                String devGroupName = cursorGroup.getString(cursorGroup.getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
                int devVersion = cursorGroup.getInt(cursorGroup.getColumnIndexOrThrow(ContactsContract.Groups.VERSION));
                SACContactGroup clGroup = new SACContactGroup(devGroupName);
                clGroup.setDevGroupId(devGroupId);
                clGroup.setDevVersion(String.valueOf(devVersion));
                srcContainer.addGroup(clGroup);
                groupList.add(clGroup);
            } while (cursorGroup.moveToNext());
        }
        if (cursorGroup != null) {
            cursorGroup.close();
        }

        // One Data query per group selects membership rows whose DATA1 equals the group's dev id.
        // Each RAW_CONTACT_ID is mapped to a container index. A raw contact not loaded above, for
        // example one of another account or one with DELETED set, gives a negative index and is
        // skipped.
        for (SACContactGroup group : groupList) {
            final Cursor cursorContactsInGroup = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.DATA1, ContactsContract.Data.RAW_CONTACT_ID},
                    ContactsContract.Data.DATA1 + " = ? and " + ContactsContract.Data.MIMETYPE + " = ? ",
                    new String[]{group.devGroupId(), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                    null);

            if (cursorContactsInGroup != null && cursorContactsInGroup.moveToFirst()) {
                do {
                    int index = srcContainer.getIndexByDevContactId(cursorContactsInGroup.getString(cursorContactsInGroup.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID)));
                    if (index >= 0) {
                        srcContainer.addGroupMember(group.index(), index);
                    }

                } while (cursorContactsInGroup.moveToNext());
            }
            if (cursorContactsInGroup != null) {
                cursorContactsInGroup.close();
            }
        }

        // Called last, once contacts, groups and memberships are all in the container.
        srcContainer.regenDupNoContacts();

        return srcContainer;
    }


    /**
     * Returns id and version pairs for the non-deleted raw contacts of one account, highest
     * VERSION first. The list is empty when the query returns no cursor or no rows. Both sync
     * methods turn this list into the parallel arrays they pass to findDifferentDevContacts.
     */
    public static ArrayList<IdVersion> loadDevContactIdVersions(
            Context context, String devAccountName, String devAccountType) {
        ArrayList<IdVersion> list = new ArrayList<>();

        final Cursor cursorContact = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID,
                        ContactsContract.RawContacts.VERSION},
                "IFNULL(" + ContactsContract.RawContacts.ACCOUNT_NAME + ", '') = ? and IFNULL(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ", '') = ? and " + ContactsContract.RawContacts.DELETED + " =? ",
                new String[]{devAccountName, devAccountType, String.valueOf(0)},
                ContactsContract.RawContacts.VERSION + " DESC");

        if (cursorContact != null && cursorContact.moveToFirst()) {
            do {
                String contactId = cursorContact.getString(
                        cursorContact.getColumnIndexOrThrow(ContactsContract.RawContacts._ID));
                int version = cursorContact.getInt(
                        cursorContact.getColumnIndexOrThrow(ContactsContract.RawContacts.VERSION));
                IdVersion item = new IdVersion(contactId, version);
                list.add(item);
            } while (cursorContact.moveToNext());
        }

        if (cursorContact != null) {
            cursorContact.close();
        }

        return list;
    }

    /**
     * Reads the account's non-deleted groups as standalone SACContactGroup objects that are not
     * added to any container. syncSourceContact compares them with the stored groups by dev id and
     * version, and marks them touched while doing so.
     */
    public static ArrayList<SACContactGroup> loadDevGroups(
            Context context, String devAccountName, String devAccountType)
    {
        ArrayList<SACContactGroup> list = new ArrayList<>();

        final Cursor cursorGroup = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.VERSION},
                "IFNULL(" + ContactsContract.Groups.ACCOUNT_NAME + ", '') = ? and IFNULL(" + ContactsContract.Groups.ACCOUNT_TYPE + ", '') = ? and " + ContactsContract.Groups.DELETED + " =? ",
                new String[]{devAccountName, devAccountType, String.valueOf(0)},
                null);

        if (cursorGroup != null && cursorGroup.moveToFirst()) {
            do {
                String devGroupId = cursorGroup.getString(cursorGroup.getColumnIndexOrThrow(ContactsContract.Groups._ID));
                String devGroupName = cursorGroup.getString(cursorGroup.getColumnIndexOrThrow(ContactsContract.Groups.TITLE));
                int devVersion = cursorGroup.getInt(cursorGroup.getColumnIndexOrThrow(ContactsContract.Groups.VERSION));
                SACContactGroup group = new SACContactGroup(devGroupName);
                group.setDevGroupId(devGroupId);
                group.setDevVersion(String.valueOf(devVersion));
                list.add(group);
            } while (cursorGroup.moveToNext());
        }
        if (cursorGroup != null) {
            cursorGroup.close();
        }

        return list;
    }

    /**
     * Returns the DATA1 value of each group membership row of one raw contact, which is the id of
     * a provider group row. The array is empty when the contact has no memberships or the query
     * returns no cursor.
     */
    public static String[] getContactGroupDevIds(Context context, String contactDevId)
    {
        ArrayList<String> groupIds = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DATA1},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = ? ",
                new String[]{contactDevId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String groupId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1));
                groupIds.add(groupId);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return groupIds.toArray(new String[groupIds.size()]);
    }

    /**
     * Deletes one raw contact through its id URI. A non-numeric id fails in parseLong, and the
     * exception is returned as an error. When no row was affected, for example for an unknown id,
     * an operation-fail error with the file and line is returned.
     */
    public static SAOperationResult deleteContact(Context context, String devContactId) {
        try {
            long id = Long.parseLong(devContactId);
            Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            int deletedNum = context.getContentResolver().delete(uri, null, null);
            if (deletedNum > 0) {
                return SAOperationResult.success();
            }else {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }
        } catch (Exception e) {
            return SAOperationResult.error(e);
        }
    }

    /**
     * Rebuilds every Phone-type source from scratch. It first removes each such source from the
     * manager, then loads and registers one new source per device account. The first failure
     * returns at once, and the deletions and additions made before it stay in place. Sources of
     * other types are not touched.
     */
    public static SAOperationResult recreatePhoneContactsCopy(Context context)
    {
        // The accounts are read before anything is deleted, so the rebuild uses the account list
        // as it was on entry.
        ContactAccount[] accounts = getAllContactAccounts(context);
        SACContactSource[] srcs = Globals.contactManager().getAllContactSources();

        for (int i = 0; srcs != null && i < srcs.length; i++) {
            SACContactSource source = srcs[i];
            if (source.sourceType() != SACContants.SACContactSourceType_Phone)
                continue;

            if (Globals.contactManager().deleteContactSource(source) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
        }

        if (accounts != null && accounts.length > 0) {
            for (ContactAccount acc : accounts) {
                // The folder is looked up by the account's identifier, which is the order-based
                // number given by getAllContactAccounts. The folder therefore follows the
                // account's position in that list.
                String imgFolder = SACLocalDB.getInstance().getDevContactsImageFolder(acc.identifier);
                SACContactSource source = new SACContactSource(context, acc, imgFolder);
                SACSourceContainer srcContainer = loadContactAccount(context, source);
                if (Globals.contactManager().addSourceContainer(srcContainer) != 0) {
                    return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
                }

                // Sorting happens only after addSourceContainer has succeeded. A failed add
                // returns before this line.
                srcContainer.sortContacts(true);
            }
        }

        return SAOperationResult.success();
    }

    /**
     * Removes every Phone-type source from the manager and leaves sources of other types alone. A
     * null source array means nothing is done and success is returned.
     */
    public static SAOperationResult deletePhoneContactsCopy()
    {
        SACContactSource[] srcs = Globals.contactManager().getAllContactSources();

        for (int i = 0; srcs != null && i < srcs.length; i++) {
            SACContactSource source = srcs[i];
            if (source.sourceType() != SACContants.SACContactSourceType_Phone)
                continue;

            if (Globals.contactManager().deleteContactSource(source) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
        }

        return SAOperationResult.success();
    }

    /**
     * Reconciles the manager's Phone-type sources with the device accounts in three cases. A
     * source whose account still exists is synced through syncSourceContactV2. A source with no
     * matching account is deleted. An account with no matching source gets a newly loaded source.
     * Example: sources for accounts A and B, with device accounts B and C: A's source is deleted,
     * B's is synced, and a source for C is created.
     */
    public static SAOperationResult syncPhoneContacts(Context context) {
        SACContactSource[] srcs = Globals.contactManager().getAllContactSources();
        ContactAccount[] accounts = getAllContactAccounts(context);

        for (int i = 0; srcs != null && i < srcs.length; i++) {
            SACContactSource source = srcs[i];
            if (source.sourceType() != SACContants.SACContactSourceType_Phone)
                continue;

            boolean exist = false;
            for (int j = 0; accounts != null && j < accounts.length; j++) {
                // A source matches an account only when both name and type are equal, compared
                // with compareTo.
                if (source.devAccountName().compareTo(accounts[j].name) == 0 &&
                        source.devAccountType().compareTo(accounts[j].type) == 0) {
                    exist = true;
                    // The sync runs with the application context held in
                    // SAContactsApplication.sContext, not the context passed in. A failed sync
                    // ends the whole reconciliation.
                    SAOperationResult result = syncSourceContactV2(SAContactsApplication.sContext, srcs[i]);
                    if (!result.success) {
                        return result;
                    }
                    break;
                }
            }

            if (exist == false) {
                if (Globals.contactManager().deleteContactSource(source) != 0) {
                    return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
                }
            }
        }

        // This pass uses the source array read at the start. A source deleted in the first pass
        // had no matching account, so it cannot match any account here either.
        for (int i = 0; accounts != null && i < accounts.length; i++) {
            boolean exist = false;
            for (int j = 0; srcs != null && j < srcs.length; j++) {
                SACContactSource source = srcs[j];
                if (source.sourceType() != SACContants.SACContactSourceType_Phone)
                    continue;

                if (accounts[i].name.compareTo(source.devAccountName()) == 0 &&
                        accounts[i].type.compareTo(source.devAccountType()) == 0) {
                    exist = true;
                    break;
                }
            }

            if (exist)
                continue;

            // Builds and registers the new source the same way recreatePhoneContactsCopy does.
            String imgFolder = SACLocalDB.getInstance().getDevContactsImageFolder(accounts[i].identifier);
            SACContactSource source = new SACContactSource(context, accounts[i], imgFolder);
            SACSourceContainer srcContainer = loadContactAccount(context, source);
            if (Globals.contactManager().addSourceContainer(srcContainer) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
            srcContainer.sortContacts(true);
        }

        return SAOperationResult.success();
    }

    /**
     * Incremental sync of one Phone-type source; any other source type returns success at once.
     * Groups are reconciled first, so groups newly found on the device are in the local store
     * before contacts are added or updated and given group dev ids. Contacts are then diffed by
     * the manager, and the differences are applied in order: inserts, then updates, then deletes.
     * The first failing step returns its error, and changes made before it are kept.
     */
    public static SAOperationResult syncSourceContact(Context context, SACContactSource source)
    {
        if (source.sourceType() != SACContants.SACContactSourceType_Phone) {
            return SAOperationResult.success();
        }

        LogUtil.d("TAG0530", "syncSourceContact 开始，source.title = " + source.title());

        LogUtil.d("TAG0530", "syncSourceContact 对比群组");

        ArrayList<SACContactGroup> devGroups = NativeContactUtil.loadDevGroups(context, source.devAccountName(), source.devAccountType());
        SACContactGroup[] localGroups = Globals.contactManager().getAllContactGroups(source.identifier());

        LogUtil.d("TAG0530", "syncSourceContact 对比群组的版本号，找出要修改的群组");
        // Pairs each stored group with the device group that has the same dev id, and marks both
        // as touched. When their version strings differ, the stored group takes the device version
        // and is saved through updateContactGroup. Example: stored dev ids {5, 7} and device ids
        // {7, 9}: 7 is paired and its versions compared, 9 is added below, and 5 is deleted below.
        for (int j = 0; localGroups != null && j < localGroups.length; j++) {
            String localGroupDevId = localGroups[j].devGroupId();
            String localVersion = localGroups[j].devVersion();

            for (int i = 0; devGroups != null && i < devGroups.size(); i++) {
                SACContactGroup group = devGroups.get(i);
                if (localGroupDevId.compareTo(group.devGroupId()) != 0)
                    continue;

                localGroups[j].setTouched(true);
                group.setTouched(true);

                if (localVersion.compareTo(group.devVersion()) != 0) {
                    localGroups[j].setDevVersion(group.devVersion());
                    if (Globals.contactManager().updateContactGroup(source.identifier(), localGroups[j]) != 0) {
                        return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
                    }
                }

                break;
            }
        }

        // A device group left untouched had no stored counterpart, so it is added to the source.
        for (int i = 0; devGroups != null && i < devGroups.size(); i++) {
            SACContactGroup group = devGroups.get(i);
            if (group.touched() == false) {
                if (Globals.contactManager().addContactGroup(source.identifier(), group) != 0) {
                    return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
                }
            }
        }

        // A stored group left untouched no longer exists on the device, so it is deleted by its
        // local identifier.
        for (int i = 0; localGroups != null && i < localGroups.length; i++) {
            if (localGroups[i].touched() == false) {
                if (Globals.contactManager().deleteContactGroup(source.identifier(), localGroups[i].identifier()) != 0) {
                    return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
                }
            }
        }

        LogUtil.d("TAG0530", "syncSourceContact 对比联系人");
        ArrayList<IdVersion> deviceIdVersionList = loadDevContactIdVersions(context, source.devAccountName(), source.devAccountType());

        // These arrays are parallel: index i holds one raw contact's id and its version as a
        // decimal string.
        String[] deviceIds = new String[deviceIdVersionList.size()];
        String[] deviceVersions = new String[deviceIdVersionList.size()];
        for (int i = 0; i < deviceIdVersionList.size(); i++) {
            deviceIds[i] = deviceIdVersionList.get(i).id;
            deviceVersions[i] = String.valueOf(deviceIdVersionList.get(i).version);
        }

        LogUtil.d("TAG0530", "syncSourceContact 找有变化的联系人 devContactIds.length = " + deviceIds.length);
        // The getters below take no arguments, so they read results the manager keeps from this
        // call. They must therefore run after a successful diff and before the next one. The
        // insert and update id arrays each come with a version array of the same order.
        if (Globals.contactManager().findDifferentDevContacts(source.identifier(), deviceIds, deviceVersions) != 0) {
            return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
        }

        String[] insertIds = Globals.contactManager().findDifferentDevContactsNeedInsertIds();
        String[] insertVersions = Globals.contactManager().findDifferentDevContactsNeedInsertIdVersions();
        String[] updateIds = Globals.contactManager().findDifferentDevContactsNeedUpdateIds();
        String[] updateVersions = Globals.contactManager().findDifferentDevContactsNeedUpdateIdVersions();
        String[] deleteIds = Globals.contactManager().findDifferentDevContactsNeedDeleteIds();

        LogUtil.d("TAG0530", "syncSourceContact 需要增加的联系人数 = " + insertIds.length);
        for (int i = 0; i < insertIds.length; i++) {
            // The new contact is built from its raw contact id and version and added to the
            // source. Its group memberships are then read from the device by raw contact id and
            // handed to the manager together with the contact's local identifier.
            SACContact contact = new SACContact(context, insertIds[i], insertVersions[i], source.imageFolder());

            Globals.contactManager().addContact(source.identifier(), contact);

            String[] groupIds = NativeContactUtil.getContactGroupDevIds(context, contact.devContactId());
            if (Globals.contactManager().updateContactGroupsWithDevId(source.identifier(), contact.identifier(), groupIds) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
        }

        LogUtil.d("TAG0530", "syncSourceContact 需要修改的联系人数 = " + updateIds.length);
        for (int i = 0; i < updateIds.length; i++) {
            NativeObjectString sourceIdHolder = new NativeObjectString();
            // A contact the manager cannot find for this id is skipped, and the sync goes on.
            SACContact contact = Globals.contactManager().getContact(updateIds[i], sourceIdHolder);
            if (contact == null)
                continue;

            String devId = contact.devContactId();
            // The raw contact id is read before clear() and passed back in, so the reload uses the
            // id the contact had before it was cleared.
            contact.clear();
            // If the id, the new version or the image folder is null, the whole sync stops with an
            // operation-fail error.
            if (devId != null && updateVersions[i] != null && source.imageFolder() != null) {
                contact.loadFromDeviceV2(context, devId, updateVersions[i], source.imageFolder());
            } else {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }

            if (Globals.contactManager().updateContact(source.identifier(), contact) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }

            String[] groupIds = NativeContactUtil.getContactGroupDevIds(context, contact.devContactId());
            if (Globals.contactManager().updateContactGroupsWithDevId(source.identifier(), contact.identifier(), groupIds) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
        }

        LogUtil.d("TAG0530", "syncSourceContact 需要删除的联系人数 = " + deleteIds.length);
        // Deletions run last, with the identifiers taken straight from the diff.
        for (int i = 0; i < deleteIds.length; i++) {
            if (Globals.contactManager().deleteContact(source.identifier(), deleteIds[i]) != 0) {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
        }

        LogUtil.d("TAG0530", "syncSourceContact 结束");

        return SAOperationResult.success();
    }

    /**
     * Decides between incremental and full sync of one Phone-type source. It runs the diff once
     * and counts inserts, updates and deletes. When none of the counts is above 200, it hands over
     * to syncSourceContact, which runs the diff again and also syncs groups. Otherwise the stored
     * container is replaced with a fresh device snapshot. Example: 150 inserts, 300 updates and 0
     * deletes take the full path; 200 of each stays incremental.
     */
    public static SAOperationResult syncSourceContactV2(Context context, SACContactSource source)
    {
        if (source.sourceType() != SACContants.SACContactSourceType_Phone) {
            return SAOperationResult.success();
        }

        LogUtil.d("TAG0530", "syncSourceContact 对比联系人");
        ArrayList<IdVersion> deviceIdVersionList = loadDevContactIdVersions(context, source.devAccountName(), source.devAccountType());

        String[] deviceIds = new String[deviceIdVersionList.size()];
        String[] deviceVersions = new String[deviceIdVersionList.size()];
        for (int i = 0; i < deviceIdVersionList.size(); i++) {
            deviceIds[i] = deviceIdVersionList.get(i).id;
            deviceVersions[i] = String.valueOf(deviceIdVersionList.get(i).version);
        }

        LogUtil.d("TAG0530", "syncSourceContact 找有变化的联系人 devContactIds.length = " + deviceIds.length);
        if (Globals.contactManager().findDifferentDevContacts(source.identifier(), deviceIds, deviceVersions) != 0) {
            return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
        }

        String[] insertIds = Globals.contactManager().findDifferentDevContactsNeedInsertIds();
        Globals.contactManager().findDifferentDevContactsNeedInsertIdVersions();
        String[] updateIds = Globals.contactManager().findDifferentDevContactsNeedUpdateIds();
        Globals.contactManager().findDifferentDevContactsNeedUpdateIdVersions();
        String[] deleteIds = Globals.contactManager().findDifferentDevContactsNeedDeleteIds();

        LogUtil.d("TAG0530", "syncSourceContact 新增联系人 = " + insertIds.length);
        LogUtil.d("TAG0530", "syncSourceContact 修改联系人 = " + updateIds.length);
        LogUtil.d("TAG0530", "syncSourceContact 删除联系人 = " + deleteIds.length);

        // Each count is checked on its own, so a single list with more than 200 entries is enough
        // to switch to the full reload.
        if (insertIds.length <= 200 && updateIds.length <= 200 && deleteIds.length <= 200) {
            LogUtil.d("TAG0530", "有变化的联系人 少于 200");

            return syncSourceContact(context, source);
        }
        else {
            LogUtil.d("TAG0530", "有变化的联系人 多于 200 loadSourceContainer");

            // Full path: the stored container for this source is loaded and emptied with clearAll.
            // The device snapshot is then copied in with importFrom, and the result is saved with
            // rewriteSourceContainer.
            SACSourceContainer localSrcContainer = Globals.contactManager().loadSourceContainer(source.identifier());

            LogUtil.d("TAG0530", "有变化的联系人 多于 200 loadContactAccount");
            // The snapshot is loaded with the application context, not the context passed in.
            SACSourceContainer devSrcContainer = NativeContactUtil.loadContactAccount(SAContactsApplication.sContext, source);

            localSrcContainer.clearAll();
            LogUtil.d("TAG0530", "有变化的联系人 多于 200 importFrom");
            localSrcContainer.importFrom(devSrcContainer);

            LogUtil.d("TAG0530", "有变化的联系人 多于 200 rewriteSourceContainer");
            if (Globals.contactManager().rewriteSourceContainer(localSrcContainer) != 0)
            {
                return SAOperationResult.error(Globals.contactManager().saError().localizedMessage(), FileAndLineUtil.getFileAbbrAndLine());
            }
        }

        LogUtil.d("TAG0530", "syncSourceContact 结束");


        return SAOperationResult.success();
    }

    /**
     * Writes one membership row: RAW_CONTACT_ID is the contact, DATA1 is the group row id, and
     * MIMETYPE is GroupMembership. In batch mode the row is only queued and success is returned
     * without touching the provider. Otherwise a null insert result is reported as an
     * operation-fail error. Exceptions are logged and returned as errors.
     */
    public static SAOperationResult addGroupMember(Context context,
                                                   String devGroupId, String devContactId)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
            values.put(ContactsContract.Data.DATA1, devGroupId);
            values.put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            if (mIsBatchInsert) {
                mBatchContentValues.add(values);
            }
            else {
                Uri result = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                if (result == null) {
                    return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                }
            }

            return SAOperationResult.success();

        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "addGroupMemebr failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }

    /**
     * Replaces the whole member list of one group. Every membership row of the group is deleted,
     * then one row is inserted per contact id. A null list leaves the group with no members. These
     * rows always go straight to the provider, even while batch mode is on.
     */
    public static SAOperationResult setGroupMembers(Context context,
                                                    String devGroupId, ArrayList<String> devContactIds)
    {
        try {
            // 1. 删除群组中所有联系人
            context.getContentResolver().delete(
                    ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.DATA1 + "=? AND " +
                            ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{devGroupId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}
            );

            // 2. 逐个插入新的群组成员
            if (devContactIds != null) {
                // One membership row is written per entry, in list order, with no check for
                // repeated ids.
                for (String contactId : devContactIds) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.Data.DATA1, devGroupId);
                    context.getContentResolver().insert(
                            ContactsContract.Data.CONTENT_URI, values);
                }
            }

            return SAOperationResult.success();

        } catch (Exception e) {
            return SAOperationResult.error(e);
        }
    }

    /**
     * Replaces all group memberships of one raw contact: its membership rows are deleted, then one
     * row is written per group id. A null list leaves the contact in no group. Like
     * setGroupMembers, it writes directly even in batch mode.
     */
    public static SAOperationResult setContactGroups(Context context,
                                                     String rawContactId, ArrayList<String> devGroupIds)
    {
        try {
            // 1. 删除联系人所有群组关系
            context.getContentResolver().delete(
                    ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                            ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{rawContactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}
            );

            // 2. 逐个插入新的群组关系
            if (devGroupIds != null) {
                for (String groupId : devGroupIds) {
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.Data.DATA1, groupId);

                    context.getContentResolver().insert(
                            ContactsContract.Data.CONTENT_URI, values);
                }
            }

            return SAOperationResult.success();

        } catch (Exception e) {
            return SAOperationResult.error(e);
        }
    }


    /**
     * Deletes the membership row that links this contact to this group. When no row matched, which
     * includes a contact that was not a member, an operation-fail error is returned.
     */
    public static SAOperationResult removeGroupMember(Context context, String devGroupId, String devContactId)
    {
        try {
            String whereClause =
                    ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                            ContactsContract.Data.DATA1 + "=? AND " +
                            ContactsContract.Data.MIMETYPE + "=?";

            String[] whereArgs = {
                    devContactId,
                    devGroupId,
                    ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
            };

            int deleted = context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, whereClause, whereArgs);
            if (deleted > 0) {
                return SAOperationResult.success();
            }
            else {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }
        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "removeGroupMemebr failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }

    /**
     * Creates a group in the account unless a non-deleted group with the same title already exists
     * there. In that case it returns an error that carries the group name. On success the new
     * row's id is written into group as its dev id, so the caller's object changes. That is what
     * later addGroupMember calls rely on.
     */
    public static SAOperationResult addGroup(Context context, String accountName, String accountType, SACContactGroup group)
    {
        try {
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID},
                    "IFNULL(" + ContactsContract.Groups.ACCOUNT_NAME + ", '')=? AND " +
                            "IFNULL(" + ContactsContract.Groups.ACCOUNT_TYPE + ", '')=? AND " +
                            ContactsContract.Groups.TITLE + "=? AND " +
                            ContactsContract.Groups.DELETED + "=?",
                    new String[]{accountName, accountType, group.name(), "0"},
                    null);

            // A single matching row is enough to refuse. The cursor is closed before the error is
            // returned.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                return SAOperationResult.error(String.format(Globals.getString(R.string.group_exists_with_param), group.name()));
            }

            if (cursor != null)
                cursor.close();

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
            values.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
            values.put(ContactsContract.Groups.TITLE, group.name());
            // The new group is created with SHOULD_SYNC and GROUP_VISIBLE both set to 1.
            values.put(ContactsContract.Groups.SHOULD_SYNC, 1);
            values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);

            Uri uri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
            if (uri == null) {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }

            // parseId gives -1 when the URI has no path. A last segment that is not a number
            // throws, and the catch below returns that as an error.
            long group_id = ContentUris.parseId(uri);
            if (group_id < 0) {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }

            group.setDevGroupId(String.valueOf(group_id));

            return SAOperationResult.success();

        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "addGroup failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }

    /**
     * Renames a group by its _ID. When no row was updated, for example for an unknown id, an
     * operation-fail error is returned.
     */
    public static SAOperationResult updateGroupName(Context context, String devGroupId, String newName)
    {
        try {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Groups.TITLE, newName);

            int rows = context.getContentResolver().update(
                    ContactsContract.Groups.CONTENT_URI,
                    values,
                    ContactsContract.Groups._ID + "=?",
                    new String[]{devGroupId}
            );

            if (rows > 0) {
                return SAOperationResult.success();
            }
            else {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }
        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "updateGroupName failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }

    /**
     * Deletes a group in up to three steps. Memberships go first, and their count is ignored, so a
     * group with no members is fine. Then the group row is deleted. If nothing was deleted,
     * DELETED is set to 1 instead. If that also changes no row, the row is read back, and success
     * is returned only when it exists with DELETED = 1.
     */
    public static SAOperationResult deleteGroup(Context context, String devGroupId)
    {
        try {
            // 方法1：先删除所有群组成员，然后删除群组
            // 首先删除所有属于该群组的成员关系
            context.getContentResolver().delete(
                    ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.MIMETYPE + "=? AND " +
                            ContactsContract.Data.DATA1 + "=?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            devGroupId}
            );

            // 然后删除群组
            int rows = context.getContentResolver().delete(
                    ContactsContract.Groups.CONTENT_URI,
                    ContactsContract.Groups._ID + "=?",
                    new String[]{devGroupId}
            );

            if (rows > 0) {
                return SAOperationResult.success();
            }
            else {
                // 如果删除失败，尝试方法2：将群组标记为删除
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Groups.DELETED, 1);
                rows = context.getContentResolver().update(
                        ContactsContract.Groups.CONTENT_URI,
                        values,
                        ContactsContract.Groups._ID + "=?",
                        new String[]{devGroupId}
                );
                if (rows > 0) {
                    return SAOperationResult.success();
                }
                else {
                    // Final check: a missing row, or one with DELETED other than 1, falls through
                    // to the operation-fail error.
                    Cursor cursor = context.getContentResolver().query(
                            ContactsContract.Groups.CONTENT_URI,
                            new String[]{ ContactsContract.Groups.DELETED},
                            ContactsContract.Groups._ID + "=?",
                            new String[]{devGroupId},
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int deleted = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Groups.DELETED));
                        cursor.close();
                        if (deleted == 1)
                            return SAOperationResult.success();
                    }

                    return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
                }
            }
        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "deleteGroup failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }


    /**
     * Confirms that a raw contact row exists and returns its id URI as the success payload. The id
     * is parsed outside the try, so a non-numeric id throws NumberFormatException to the caller
     * instead of returning an error. The query does not filter on DELETED.
     */
    public static SAOperationResult getRawContactUri(Context context, String devContactId)
    {
        long id = Long.parseLong(devContactId);
        Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { ContactsContract.RawContacts._ID },
                    null, null, null);

            // Any row returned counts as existing; only the _ID column is fetched.
            if (cursor != null && cursor.moveToFirst()) {
                return SAOperationResult.success(uri);
            }

            return SAOperationResult.error(Globals.getString(R.string.msg_raw_contact_not_exist), FileAndLineUtil.getFileAbbrAndLine());
        } catch (Exception e) {
            return SAOperationResult.error(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates a raw contact with null account name and type, then writes the contact's data rows
     * under it. The new id goes out through rawContactId, and success carries the raw contact URI.
     * Unlike addContact, it does not set devContactId on the contact. If writing the data rows
     * fails, the raw contact already exists and stays.
     */
    public static SAOperationResult createVirtualContact(Context context, SACContact contact, NativeObjectLong rawContactId)
    {
        long id;

        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);

        Uri rawContactUri;
        try {
            rawContactUri = context.getContentResolver().insert(
                    ContactsContract.RawContacts.CONTENT_URI, values);

            // A null URI from insert raises an exception in parseId, and it is returned as an
            // error.
            id = ContentUris.parseId(rawContactUri);
            if (id < 0) {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }
        } catch (Exception e) {
            return SAOperationResult.error(e);
        }

        // The id is published before the data rows are written, so the caller holds it even when
        // the next step fails.
        rawContactId.value = id;

        SAOperationResult result = addContactWithRawContactId(context, null, null, contact, String.valueOf(id));
        if (!result.success)
            return result;

        return SAOperationResult.success(rawContactUri);
    }

    /**
     * Creates a raw contact in the given account and writes the contact's data rows under it. The
     * new id is stored on the contact before the rows are written. That lets callers such as
     * saveContactFromContainer use devContactId() for memberships right after this returns.
     * Success carries the raw contact URI.
     */
    public static SAOperationResult addContact(Context context, String accountName, String accountType, SACContact contact)
    {
        long id;

        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);

        Uri rawContactUri;
        try {
            rawContactUri = context.getContentResolver().insert(
                    ContactsContract.RawContacts.CONTENT_URI, values);

            id = ContentUris.parseId(rawContactUri);
            if (id < 0) {
                return SAOperationResult.error(Globals.getString(R.string.error_operation_fail), FileAndLineUtil.getFileAbbrAndLine());
            }
        } catch (Exception e) {
            return SAOperationResult.error(e);
        }

        contact.setDevContactId(String.valueOf(id));

        SAOperationResult result = addContactWithRawContactId(context, accountName, accountType, contact, String.valueOf(id));
        if (!result.success)
            return result;

        return SAOperationResult.success(rawContactUri);
    }

    /**
     * Rewrites a contact by deleting every Data row of its raw contact and writing them again from
     * contact. This also removes group membership and photo rows, so callers must add memberships
     * again afterwards, as saveContactFromContainer does. In batch mode the delete runs at once
     * but the new rows wait for the next flush.
     */
    public static SAOperationResult updateContact(Context context, String accountName, String accountType, SACContact contact)
    {
        String devContactId = contact.devContactId();

        try {
            context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID + "=?",
                    new String[] { devContactId });
        } catch (Exception e) {
            return SAOperationResult.error(e);
        }

        return addContactWithRawContactId(context, accountName, accountType, contact, devContactId);
    }

    /**
     * Starts batch mode with a new, empty queue. Any rows still queued from an earlier batch are
     * dropped.
     */
    public static SAOperationResult batchInsertBegin(Context context)
    {
        mBatchContentValues = new ArrayList<ContentValues>();
        mIsBatchInsert = true;

        return SAOperationResult.success();
    }

    /**
     * Flushes the queue through bulkInsert when it holds more than 200 rows or force is true;
     * force also ends batch mode. Example: 150 queued with force false does nothing, while 201
     * queued writes all 201 and starts a new list. If bulkInsert throws, the error returns before
     * the queue is replaced or batch mode ends, so the rows stay queued.
     */
    public static SAOperationResult batchInsert(Context context, boolean force)
    {
        if (mBatchContentValues.size() > 200 || force) {
            ContentValues[] values = new ContentValues[mBatchContentValues.size()];
            values = mBatchContentValues.toArray(values);
            if (values != null) {
                try {
                    context.getContentResolver().bulkInsert(ContactsContract.Data.CONTENT_URI, values);
                } catch (Exception e) {
                    return SAOperationResult.error(e);
                }
            }

            mBatchContentValues = new ArrayList<ContentValues>();
        }

        if (force) {
            mIsBatchInsert = false;
        }

        return SAOperationResult.success();
    }

    /**
     * Writes one Data row per field kind for the raw contact devContactId. The structured name row
     * is written for every contact, nickname, organization, note and birthday only when non-empty,
     * and labeled lists one row per entry. Each row is queued or inserted according to
     * mIsBatchInsert, except the photo, which is inserted directly. The first exception ends the
     * method, and rows already written stay.
     */
    private static SAOperationResult addContactWithRawContactId(Context context, String accountName,
                                                                String accountType, SACContact contact,
                                                                String devContactId)
    {
        try {
            ContentValues values = new ContentValues();

            // name
            values.clear();
            // The name row is written even when every name part is null.
            values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName());
            values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName());
            values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.middleName());
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.phoneticLastName());
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.phoneticFirstName());
            values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contact.phoneticMiddleName());
            values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.namePrefix());
            values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contact.nameSuffix());
            if (mIsBatchInsert) {
                mBatchContentValues.add(values);
            }
            else {
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }

            // nickname
            if (contact.nickName() != null && contact.nickName().isEmpty() == false) {
                // A new ContentValues for each row matters in batch mode. The queue keeps
                // references, so reusing one object would make all queued rows carry the last
                // row's values.
                values = new ContentValues();
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Nickname.NAME, contact.nickName());
                if (mIsBatchInsert) {
                    mBatchContentValues.add(values);
                }
                else {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            // organization
            if ((contact.organizationName() != null && contact.organizationName().isEmpty() == false) ||
                    (contact.departmentName() != null && contact.departmentName().isEmpty() == false) ||
                    (contact.jobTitle() != null && contact.jobTitle().isEmpty() == false)) {
                // One organization row is written when any of company, department or title is
                // non-empty. Only the non-empty columns are set.
                values = new ContentValues();
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                if (contact.organizationName() != null && contact.organizationName().isEmpty() == false) {
                    values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.organizationName());
                }
                if (contact.departmentName() != null && contact.departmentName().isEmpty() == false)
                    values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.departmentName());
                if (contact.jobTitle() != null && contact.jobTitle().isEmpty() == false)
                    values.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle());
                if (mIsBatchInsert) {
                    mBatchContentValues.add(values);
                }
                else {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            // note
            if (contact.note() != null && contact.note().isEmpty() == false) {
                values = new ContentValues();
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Note.NOTE, contact.note());
                if (mIsBatchInsert) {
                    mBatchContentValues.add(values);
                }
                else {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            // birthday event
            if (contact.birthday() != null && contact.birthday().isEmpty() == false) {
                values = new ContentValues();
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                values.put(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
                // The birthday becomes an Event row of TYPE_BIRTHDAY, with its date text taken
                // from getContactFormatDate.
                values.put(ContactsContract.CommonDataKinds.Event.START_DATE, contact.birthday().getContactFormatDate());
                if (mIsBatchInsert) {
                    mBatchContentValues.add(values);
                }
                else {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

            // events
            SACLabeledDay[] labeledDates = contact.associatedDates();
            if (labeledDates != null && labeledDates.length > 0) {
                for (SACLabeledDay lbDate : labeledDates) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

                    NativeObjectString eventLabel = new NativeObjectString();
                    // The converter returns a provider type and may fill eventLabel. For
                    // TYPE_CUSTOM, LABEL takes the converter's text if that is non-empty,
                    // otherwise the contact's own label, and is left out when both are empty.
                    // Example: an unmapped label "Graduation" with an empty holder gives
                    // TYPE_CUSTOM with LABEL "Graduation". Phones, emails, IM addresses, postal
                    // addresses, websites and relations below follow the same rule.
                    int eventType = SACContact.sacLabel2DateLabelType(lbDate.label().label(), eventLabel);
                    values.put(ContactsContract.CommonDataKinds.Event.TYPE, eventType);
                    if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                        if (!eventLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Event.LABEL, eventLabel.value);
                        }
                        else if (!lbDate.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Event.LABEL, lbDate.label().label());
                        }
                    }
                    values.put(ContactsContract.CommonDataKinds.Event.START_DATE, lbDate.date().getContactFormatDate());

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // phones
            SACLabeledString[] phoneNumbers = contact.phoneNumbers();
            if (phoneNumbers != null && phoneNumbers.length > 0) {
                for (SACLabeledString lbPhone : phoneNumbers) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    // The phone number is stored exactly as given; the label then sets TYPE and
                    // possibly LABEL.
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, lbPhone.value());

                    NativeObjectString phoneLabel = new NativeObjectString();
                    int phoneType = SACContact.sacLabel2PhoneLabelType(lbPhone.label().label(), phoneLabel);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
                    if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        if (!phoneLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, phoneLabel.value);
                        }
                        else if (!lbPhone.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, lbPhone.label().label());
                        }
                    }

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // emails
            SACLabeledString[] emails = contact.emailAddresses();
            if (emails != null && emails.length > 0) {
                for (SACLabeledString lbEmail : emails) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    // The address goes into Email.DATA; TYPE and LABEL follow the converter rule.
                    values.put(ContactsContract.CommonDataKinds.Email.DATA, lbEmail.value());

                    NativeObjectString emailLabel = new NativeObjectString();
                    int emailType = SACContact.sacLabel2EmailAddressLabelType(lbEmail.label().label(), emailLabel);
                    values.put(ContactsContract.CommonDataKinds.Email.TYPE, emailType);
                    if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                        if (!emailLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Email.LABEL, emailLabel.value);
                        }
                        else if (!lbEmail.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Email.LABEL, lbEmail.label().label());
                        }
                    }

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // instant messengers
            SACLabeledIMAddress[] imAddrs = contact.imAddresses();
            if (imAddrs != null && imAddrs.length > 0) {
                for (SACLabeledIMAddress imAddr : imAddrs) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                    // The username is stored as Im.DATA; the row's label and service are mapped
                    // separately.
                    values.put(ContactsContract.CommonDataKinds.Im.DATA, imAddr.username());

                    NativeObjectString imAddrLabel = new NativeObjectString();
                    int imAddrType = SACContact.sacLabel2IMAddressLabelType(imAddr.label().label(), imAddrLabel);
                    values.put(ContactsContract.CommonDataKinds.Im.TYPE, imAddrType);
                    if (imAddrType == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
                        if (!imAddrLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Im.LABEL, imAddrLabel.value);
                        }
                        else if (!imAddr.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Im.LABEL, imAddr.label().label());
                        }
                    }

                    String imServiceName = imAddr.service();
                    // -1 is the value of Im.PROTOCOL_CUSTOM. For that protocol the service name is
                    // kept in CUSTOM_PROTOCOL when it is non-empty. A service that maps to a
                    // built-in protocol stores only the protocol number.
                    int protocol = SACContact.imServiceLabel2Protocol(imServiceName);
                    values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, protocol);
                    if (protocol == -1 && imServiceName != null && !imServiceName.isEmpty()) {
                        values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, imServiceName);
                    }

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // addresses
            SACLabeledPostalAddress[] postalAddrs = contact.postalAddresses();
            if (postalAddrs != null && postalAddrs.length > 0) {
                for (SACLabeledPostalAddress addr : postalAddrs) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                    NativeObjectString addrLabel = new NativeObjectString();
                    int addrType = SACContact.sacLabel2AddressLabelType(addr.label().label(), addrLabel);
                    values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addrType);
                    if (addrType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                        if (!addrLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addrLabel.value);
                        }
                        else if (!addr.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addr.label().label());
                        }
                    }
                    // Each address part is stored only when TextUtils finds it non-empty, and the
                    // state goes into REGION.
                    if (!TextUtils.isEmpty(addr.street()))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.street());
                    if (!TextUtils.isEmpty(addr.city()))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.city());
                    if (!TextUtils.isEmpty(addr.state()))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.state());
                    if (!TextUtils.isEmpty(addr.postalCode()))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.postalCode());
                    if (!TextUtils.isEmpty(addr.country()))
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.country());

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // websites
            SACLabeledString[] urlAddrs = contact.urlAddresses();
            if (urlAddrs != null && urlAddrs.length > 0) {
                for (SACLabeledString urlAddr : urlAddrs) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    // The URL is stored as given; TYPE and LABEL follow the converter rule.
                    values.put(ContactsContract.CommonDataKinds.Website.URL, urlAddr.value());

                    NativeObjectString urlAddrLabel = new NativeObjectString();
                    int urlAddrType = SACContact.sacLabel2UrlAddressLabelType(urlAddr.label().label(), urlAddrLabel);
                    values.put(ContactsContract.CommonDataKinds.Website.TYPE, urlAddrType);
                    if (urlAddrType == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                        if (!urlAddrLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Website.LABEL, urlAddrLabel.value);
                        }
                        else if (!urlAddr.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Website.LABEL, urlAddr.label().label());
                        }
                    }

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // relations
            SACLabeledString[] relations = contact.contactRelations();
            if (relations != null && relations.length > 0) {
                for (SACLabeledString lbRelation : relations) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
                    // The related person's name goes into Relation.NAME; TYPE and LABEL follow the
                    // converter rule.
                    values.put(ContactsContract.CommonDataKinds.Relation.NAME, lbRelation.value());

                    NativeObjectString relationLabel = new NativeObjectString();
                    int relationType = SACContact.sacLabel2RelationLabelType(lbRelation.label().label(), relationLabel);
                    values.put(ContactsContract.CommonDataKinds.Relation.TYPE, relationType);
                    if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
                        if (!relationLabel.value.isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Relation.LABEL, relationLabel.value);
                        }
                        else if (!lbRelation.label().label().isEmpty()) {
                            values.put(ContactsContract.CommonDataKinds.Relation.LABEL, lbRelation.label().label());
                        }
                    }

                    if (mIsBatchInsert) {
                        mBatchContentValues.add(values);
                    }
                    else {
                        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    }
                }
            }

            // pictures
            if (contact.hasImage()) {
                File file = new File(contact.imageFilePath());
                byte[] photo = null;
                // Only files larger than 262144 bytes go through decodeImageFileWithStorageLimit.
                // Files of that size or smaller are read byte for byte. A missing file has length
                // 0, so it takes the read branch, whose FileNotFoundException leaves photo null.
                if (file.length() > 262144L) {
                    // 图片过大时压缩到存储上限以内
                    photo = ImageUtil.decodeImageFileWithStorageLimit(
                            file, 1024, 262144);
                } else {
                    FileInputStream fileInputStream = null;
                    ByteArrayOutputStream stream = null;
                    try {
                        fileInputStream = new FileInputStream(file);
                        // Copies the file in 1024-byte chunks until read returns -1.
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        stream = new ByteArrayOutputStream();
                        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                            stream.write(buffer, 0, bytesRead);
                        }
                        photo = stream.toByteArray();
                        fileInputStream.close();
                    } catch (IOException e) {
                        // A read failure drops only the photo; the other rows and the overall
                        // success are unaffected.
                        photo = null;
                    }
                }
                if (photo != null) {
                    values = new ContentValues();
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, devContactId);
                    values.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                    // 图片总是直接插入，不进入批量列表
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
            }

        } catch (Exception e) {
            return SAOperationResult.error(e);
        }

        return SAOperationResult.success();
    }

    /**
     * Deletes the raw contact only when both its id and its account match, with null account
     * columns compared as "". Success is returned even when nothing matched, unlike the
     * two-argument deleteContact, which reports that case as an error.
     */
    public static SAOperationResult deleteContact(Context context, String accountName, String accountType, String devContactId)
    {
        try {
            context.getContentResolver().delete(
                    ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts._ID + "=? AND " +
                            "IFNULL(" + ContactsContract.RawContacts.ACCOUNT_NAME + ", '')=? AND " +
                            "IFNULL(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ", '')=?",
                    new String[]{devContactId, accountName, accountType}
            );

            return SAOperationResult.success();

        } catch (Exception e) {
            return SAOperationResult.error(e);
        }
    }

    /**
     * Deletes every raw contact of the account that has DELETED = 0 and returns success whatever
     * the row count. Only exceptions are logged and reported as errors.
     */
    public static SAOperationResult deleteAllContacts(Context context, String accountName, String accountType)
    {
        try {
            context.getContentResolver().delete(
                    ContactsContract.RawContacts.CONTENT_URI,
                    "IFNULL(" + ContactsContract.RawContacts.ACCOUNT_NAME + ", '')=? AND " +
                            "IFNULL(" + ContactsContract.RawContacts.ACCOUNT_TYPE + ", '')=? AND " +
                            ContactsContract.RawContacts.DELETED + "=?",
                    new String[]{accountName, accountType, String.valueOf(0)}
            );
            return SAOperationResult.success();

        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "deleteAllContacts failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }

    /**
     * Deletes every group of the account that has DELETED = 0 and returns success whatever the row
     * count. Membership rows are not deleted here.
     */
    public static SAOperationResult deleteAllGroups(Context context, String accountName, String accountType)
    {
        try {
            context.getContentResolver().delete(
                    ContactsContract.Groups.CONTENT_URI,
                    "IFNULL(" + ContactsContract.Groups.ACCOUNT_NAME + ", '')=? AND " +
                            "IFNULL(" + ContactsContract.Groups.ACCOUNT_TYPE + ", '')=? AND " +
                            ContactsContract.Groups.DELETED + "=?",
                    new String[]{accountName, accountType, String.valueOf(0)}
            );
            return SAOperationResult.success();

        } catch (Exception e) {
            LogUtil.d("NativeContactUtil", "deleteAllGroups failed: " + e.getMessage());
            return SAOperationResult.error(e);
        }
    }

    /**
     * Imports the contact at contactIndex of otherContainer into localContainer and onto the
     * device. A local contact with the same full name counts as a duplicate. dupAction 0 skips it,
     * 1 overwrites the first local duplicate, and any other value merges. A merge with conflicts
     * writes nothing and returns the SACMergedContact as the payload, for the caller to resolve
     * and pass to the other overload.
     */
    public static SAOperationResult saveContactFromContainer(
            Context context, SACSourceContainer otherContainer, int contactIndex,
            SACSourceContainer localContainer, int dupAction)
    {
        SACMergedContact mergedContact = null;
        SACContact addContact = null;
        ArrayList<SACContact> mergedContacts = new ArrayList<SACContact>();
        ArrayList<SACContactGroup> addGroups = new ArrayList<SACContactGroup>();

        addContact = otherContainer.getContactByIndex(contactIndex);
        SACContactGroup[] otherContactGroups = otherContainer.getContactGroups(contactIndex);
        // Equal full name is the only duplicate test; all local contacts with that name are
        // collected.
        SACContact[] localContacts = localContainer.getContactsByFullName(addContact.fullName());
        SACContactGroup[] localContactGroups = null;
        if (localContacts != null && localContacts.length > 0) {
            //同名时认为是同一个人
            if (dupAction == 0) {
                //Skip
                return SAOperationResult.success();
            }
            else {
                // Merge only: the groups of every local duplicate go into addGroups, so the merged
                // contact keeps them.
                if (dupAction != 1) {
                    //Merge, 需要把本地的特殊群组加入到addGroups
                    localContactGroups = localContainer.getContactsGroups(localContacts);
                    for (int i = 0; localContactGroups != null && i < localContactGroups.length; i++) {
                        addGroups.add(localContactGroups[i]);
                    }
                }
            }

            //两边的群组都加入
            for (int i = 0; otherContactGroups != null && i < otherContactGroups.length; i++) {
                SACContactGroup otherGroup = otherContactGroups[i];

                // Each group of the incoming contact is looked up in the local container by name.
                // On a match, the first local group is reused, and only once, because the check
                // compares indexes with those already collected. With no match, the incoming group
                // object itself is used and gets created on the device later. Example: incoming
                // "Work" and "Friends", with local "Work" at index 3, gives the index-3 group plus
                // the incoming "Friends".
                SACContactGroup[] localGroups = localContainer.getGroupsByName(otherGroup.name());
                if (localGroups == null || localGroups.length == 0) {
                    addGroups.add(otherGroup);
                }
                else {
                    SACContactGroup localGroup = localGroups[0];
                    boolean exist = false;
                    for (int j = 0; j < addGroups.size(); j++) {
                        if (addGroups.get(j).index() == localGroup.index()) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist)
                        addGroups.add(localGroup);
                }
            }

            // For merge, the local duplicates come first and the incoming contact last, together
            // with the collected groups. Replace builds no merged contact.
            if (dupAction != 1) {
                //Merge，Replace 直接处理，不用创建SACMergedContact
                for (int i = 0; localContacts != null && i < localContacts.length; i++) {
                    mergedContacts.add(localContacts[i]);
                }

                mergedContacts.add(addContact);

                mergedContact = new SACMergedContact(mergedContacts, addGroups);
            }
        }
        else {
            // Without a duplicate, the same name-based group resolution runs, with no local groups
            // added first.
            for (int i = 0; otherContactGroups != null && i < otherContactGroups.length; i++) {
                SACContactGroup otherGroup = otherContactGroups[i];
                SACContactGroup[] localGroups = localContainer.getGroupsByName(otherGroup.name());
                if (localGroups == null || localGroups.length == 0) {
                    addGroups.add(otherGroup);
                }
                else {
                    SACContactGroup localGroup = localGroups[0];
                    boolean exist = false;
                    for (int j = 0; j < addGroups.size(); j++) {
                        if (addGroups.get(j).index() == localGroup.index()) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist)
                        addGroups.add(localGroup);
                }
            }
        }

        // No duplicate: the contact is added to the device, which sets its raw contact id, then to
        // the container. After that each group is linked on both sides.
        if (localContacts == null || localContacts.length == 0) {
            //不同名时，都加进去
            SAOperationResult result = addContact(context, localContainer.source().devAccountName(),
                    localContainer.source().devAccountType(), addContact);
            if (!result.success)
                return result;

            localContainer.addContact(addContact);

            for (int j = 0; j < addGroups.size(); j++) {
                SACContactGroup group = addGroups.get(j);
                // A group with no dev id exists only in memory, so it is created in the account
                // first. That gives it the dev id the membership row needs, and it is added to the
                // container.
                if (TextUtils.isEmpty(group.devGroupId())) {
                    NativeContactUtil.addGroup(context,
                            localContainer.source().devAccountName(),
                            localContainer.source().devAccountType(),
                            group);
                    localContainer.addGroup(group);
                }

                result = NativeContactUtil.addGroupMember(context, group.devGroupId(),
                        addContact.devContactId());
                if (!result.success)
                    return result;

                // The container link uses the indexes the container gave the group and the
                // contact.
                localContainer.addGroupMember(group.index(), addContact.index());
            }

            return SAOperationResult.success();
        }

        //同名时
        SACContact localContact = localContacts[0];

        //Replace，直接复制过去
        if (dupAction == 1) {
            // Replace: the first local duplicate takes the incoming fields, is cleaned with
            // clearEmptyAndDupValues and is rewritten. updateContact removes its memberships, so
            // every collected group is linked again below. Other duplicates are left untouched.
            localContact.copyFromContact(addContact);
            localContact.clearEmptyAndDupValues();

            SAOperationResult result = updateContact(context, localContainer.source().devAccountName(),
                    localContainer.source().devAccountType(), localContact);
            if (!result.success)
                return result;

            for (int j = 0; j < addGroups.size(); j++) {
                SACContactGroup group = addGroups.get(j);
                if (TextUtils.isEmpty(group.devGroupId())) {
                    result = NativeContactUtil.addGroup(context,
                            localContainer.source().devAccountName(),
                            localContainer.source().devAccountType(),
                            group);
                    if (!result.success)
                        return result;

                    localContainer.addGroup(group);
                }

                result = NativeContactUtil.addGroupMember(context, group.devGroupId(),
                        localContact.devContactId());
                if (!result.success)
                    return result;

                localContainer.addGroupMember(group.index(), localContact.index());
            }

            return SAOperationResult.success();
        }

        // A conflict stops here with nothing written on the device or in the container.
        if (mergedContact.hasConflict()) {
            return SAOperationResult.success(mergedContact);
        }

        // With no conflict, the first local duplicate takes the merged fields and groups. The
        // other duplicates are removed, and the survivor is linked to every merged group.
        SACContact contact = mergedContact.getMergedContact();
        ArrayList<SACContactGroup> groups = mergedContact.getMergedGroups();
        localContact.copyFromContact(contact);
        localContact.clearEmptyAndDupValues();

        SAOperationResult result = updateContact(context, localContainer.source().devAccountName(),
                localContainer.source().devAccountType(), localContact);
        if (!result.success)
            return result;

        // Starts at 1 because index 0 is the survivor. A duplicate with no raw contact id is
        // skipped on both the device and the container.
        for (int i = 1; i < localContacts.length; i++) {
            SACContact subContact = localContacts[i];
            if (TextUtils.isEmpty(subContact.devContactId()))
                continue;

            result = deleteContact(context, subContact.devContactId());
            if (!result.success)
                return result;

            localContainer.deleteContact(subContact.index());
        }

        for (int j = 0; j < groups.size(); j++) {
            SACContactGroup group = groups.get(j);
            if (TextUtils.isEmpty(group.devGroupId())) {
                result = NativeContactUtil.addGroup(context,
                        localContainer.source().devAccountName(),
                        localContainer.source().devAccountType(),
                        group);
                if (!result.success)
                    return result;

                localContainer.addGroup(group);
            }

            result = NativeContactUtil.addGroupMember(context, group.devGroupId(),
                    localContact.devContactId());
            if (!result.success)
                return result;

            localContainer.addGroupMember(group.index(), localContact.index());
        }

        return SAOperationResult.success();
    }


    /**
     * Finishes a merge after the caller has resolved its conflicts, using the chosen field values
     * newContact and group list groups. With one or no original contacts nothing is written.
     * Otherwise the first original is rewritten, the others are deleted from the device and the
     * container, and the survivor is linked to each group.
     */
    public static SAOperationResult saveContactFromContainer(
            Context context, SACSourceContainer otherContainer, int contactIndex,
            SACSourceContainer localContainer, SACMergedContact mergedContact,
            SACContact newContact, ArrayList<SACContactGroup> groups)
    {
        ArrayList<SACContact> localContacts = mergedContact.getOrigContacts();
        if (localContacts.size() <= 1)
            return SAOperationResult.success();

        // The first original contact is the one that is kept and rewritten.
        SACContact localContact = localContacts.get(0);
        localContact.copyFromContact(newContact);
        localContact.clearEmptyAndDupValues();

        SAOperationResult result = updateContact(context, localContainer.source().devAccountName(),
                localContainer.source().devAccountType(), localContact);
        if (!result.success)
            return result;

        // Index 0 is the survivor; originals with no raw contact id are skipped on both sides.
        for (int i = 1; i < localContacts.size(); i++) {
            SACContact subContact = localContacts.get(i);
            if (TextUtils.isEmpty(subContact.devContactId()))
                continue;

            result = deleteContact(context, subContact.devContactId());
            if (!result.success)
                return result;

            localContainer.deleteContact(subContact.index());
        }

        for (int j = 0; j < groups.size(); j++) {
            SACContactGroup group = groups.get(j);
            // Groups without a dev id are created in the account first, so the membership row
            // below has a group id to point at.
            if (TextUtils.isEmpty(group.devGroupId())) {
                result = NativeContactUtil.addGroup(context,
                        localContainer.source().devAccountName(),
                        localContainer.source().devAccountType(),
                        group);
                if (!result.success)
                    return result;

                localContainer.addGroup(group);
            }

            result = NativeContactUtil.addGroupMember(context, group.devGroupId(),
                    localContact.devContactId());
            if (!result.success)
                return result;

            localContainer.addGroupMember(group.index(), localContact.index());
        }

        return SAOperationResult.success();
    }
}
