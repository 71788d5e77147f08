/*
 * Wraps a native contact store built on a SACLocalDB and passes each call through to a native
 * method. Object arguments are unwrapped to their long handles before the call, and returned
 * handles are wrapped in new Java objects in the order the native side gives them. Single-object
 * lookups fill a NativeObjectLong out-parameter and return an object only when the native call
 * returns 1, otherwise null. The findContactIdWithDevContactId and findDifferentDevContacts calls
 * return only an int, and the no-argument getters that share their name prefix take no input, so
 * the arrays those getters return come from state held inside the native manager.
 */
package com.quasavo.sacontacts.csdk;

import java.util.Date;

public class SACContactManager {
    /**
     * The Java code of this class never assigns this field, so its value is whatever the native
     * initialise stores.
     */
    private long nativeHandle;
    /**
     * The constructor sets this to false, so finalize disposes the native manager unless
     * setWeakReference(true) is called.
     */
    private boolean weakReference;

    public void setWeakReference(boolean weakReference) {
        this.weakReference = weakReference;
    }

    public long getInstanceHandle() {
        return nativeHandle;
    }

    /**
     * Runs at garbage collection and releases the native manager through dispose, unless the
     * object is marked weak.
     */
    @Override
    protected void finalize() {
        if (weakReference) return;
        dispose();
    }

    /**
     * The database must be non-null because its handle is read before the native call.
     * weakReference is set only after initialise returns.
     */
    public SACContactManager(SACLocalDB db) {
        initialise(db.getInstanceHandle());
        weakReference = false;
    }
    public native void dispose();

    protected native void initialise(long db);
    protected native long saErrorHandle();

    /**
     * A zero handle means there is no error and gives null. Any other handle is wrapped and marked
     * weak, so collecting the returned SACError does not dispose the native error object this
     * manager handed out.
     */
    public SACError saError() {
        long handle = saErrorHandle();
        if (handle == 0) {
            return null;
        } else {
            SACError error = new SACError(handle);
            error.setWeakReference(true);
            return error;
        }
    }

    /**
     * This and the other handle-based wrappers read the argument's handle before the native call,
     * so a null argument throws NullPointerException and the native method is not reached.
     */
    protected native int addContactSourceHandle(long source);
    public int addContactSource(SACContactSource source) {
        return addContactSourceHandle(source.getInstanceHandle());
    }
    protected native int deleteContactSourceHandle(long source);
    public int deleteContactSource(SACContactSource source) {
        return deleteContactSourceHandle(source.getInstanceHandle());
    }
    protected native int addContactHandle(String sourceId, long contact);
    public int addContact(String sourceId, SACContact contact) {
        return addContactHandle(sourceId, contact.getInstanceHandle());
    }
    public native int deleteContact(String id, String sourceId);
    protected native int updateContactHandle(String sourceId, long contact);
    public int updateContact(String sourceId, SACContact contact) {
        return updateContactHandle(sourceId, contact.getInstanceHandle());
    }
    public native String[] searchSourceContacts(String sourceId, String keyword, int nameOrder, int mode);

    protected native int addContactGroupHandle(String sourceId, long contactGroup);
    public int addContactGroup(String sourceId, SACContactGroup contactGroup) {
        return addContactGroupHandle(sourceId, contactGroup.getInstanceHandle());
    }
    public native int deleteContactGroup(String id, String sourceId);
    protected native int updateContactGroupHandle(String sourceId, long contactGroup);
    public int updateContactGroup(String sourceId, SACContactGroup group) {
        return updateContactGroupHandle(sourceId, group.getInstanceHandle());
    }
    public native String[] getGroupContactDevIds(String id);
    /**
     * Returns only a status. The two getters below take no parameters, so the source ids and
     * contact ids they return come from the native manager's own state.
     */
    public native int findContactIdWithDevContactId(String contactIdWithDevContactId);
    public native String[] findContactIdWithDevContactIdSourceIds();
    public native String[] findContactIdWithDevContactIdContactIds();
    /**
     * Both arrays are passed unchanged. The five getters that follow have no parameters and return
     * the delete, update and insert id lists and their versions held by the native side.
     */
    public native int findDifferentDevContacts(String sourceId, String[] devContactIDs, String[] modifiedDates);
    public native String[] findDifferentDevContactsNeedDeleteIds();
    public native String[] findDifferentDevContactsNeedUpdateIds();
    public native String[] findDifferentDevContactsNeedUpdateIdVersions();
    public native String[] findDifferentDevContactsNeedInsertIds();
    public native String[] findDifferentDevContactsNeedInsertIdVersions();
    public native int updateContactGroups(String id, String sourceId, String[] groupIds);
    public native int addContactGroupMember(String groupId, String contactId, String sourceId);
    public native int deleteBackupSchedule(String id);
    public native int deleteBackupScheduleLog(String id);
    public native int updateContactsOrderNo(String sourceId, String[] groupIds);
    public native int updateGroupContactsWithDevId(String sourceId, String groupDevId, String[] contactDevIds);
    public native int updateContactGroupsWithDevId(String contactDevId, String sourceId, String[] groupDevIds);
    public native int updateContactSourceTitle(String sourceId, String newTitle);

    protected native int addSourceContainerHandle(long container);
    public int addSourceContainer(SACSourceContainer container) {
        return addSourceContainerHandle(container.getInstanceHandle());
    }
    protected native int rewriteSourceContainerHandle(long container);
    public int rewriteSourceContainer(SACSourceContainer container) {
        return rewriteSourceContainerHandle(container.getInstanceHandle());
    }
    protected native long[] getAllContactSourceHandles();
    /**
     * Each handle becomes a new SACContactSource built with weakReference false, so each one
     * disposes its native source when closed or collected. An empty handle array gives an empty
     * result, not null.
     */
    public SACContactSource[] getAllContactSources() {
        long[] handles = getAllContactSourceHandles();
        int count = handles.length;
        SACContactSource[] sources = new SACContactSource[count];
        for (int i = 0; i < count; i++) {
            SACContactSource dest = new SACContactSource(handles[i]);
            sources[i] = dest;
        }
        return sources;
    }

    protected native int getContactSourceHandle(String id, NativeObjectLong source);
    /**
     * The native call writes the found handle into source.value. Only a return of exactly 1 builds
     * a wrapper; 0 or any other value gives null.
     */
    public SACContactSource getContactSource(String id) {
        NativeObjectLong source = new NativeObjectLong();
        if (getContactSourceHandle(id, source) == 1) {
            return new SACContactSource(source.value);
        } else {
            return null;
        }
    }

    protected native int getContactHandle(String id, NativeObjectString sourceId, NativeObjectLong contact);
    /**
     * sourceId is the caller's own out-holder and is passed straight to the native call, which can
     * fill it. Only the contact handle is wrapped here.
     */
    public SACContact getContact(String id, NativeObjectString sourceId) {
        NativeObjectLong contact = new NativeObjectLong();
        if (getContactHandle(id, sourceId, contact) == 1) {
            return new SACContact(contact.value);
        } else {
            return null;
        }
    }
    protected native int loadSourceContainerHandle(String folderPath, NativeObjectLong container);
    /**
     * Same pattern as getContactSource: a return of 1 wraps container.value, and anything else
     * gives null.
     */
    public SACSourceContainer loadSourceContainer(String folderPath) {
        NativeObjectLong container = new NativeObjectLong();
        if (loadSourceContainerHandle(folderPath, container) == 1) {
            return new SACSourceContainer(container.value);
        } else {
            return null;
        }
    }
    protected native int reloadSourceContainerHandle(String folderPath, long container);
    /**
     * Reuses the existing container's handle instead of creating a new wrapper, so the caller
     * keeps the same SACSourceContainer object.
     */
    public int reloadSourceContainer(String folderPath, SACSourceContainer container) {
        return  reloadSourceContainerHandle(folderPath, container.getInstanceHandle());
    }
    protected native long[] searchAllContactHandles(String keyword);
    /**
     * Searches across all sources and wraps each hit as a SACSkeletonSource. No hits give an empty
     * array.
     */
    public SACSkeletonSource[] searchAllContacts(String keyword) {
        long[] handles = searchAllContactHandles(keyword);
        int count = handles.length;
        SACSkeletonSource[] results = new SACSkeletonSource[count];
        for (int i = 0; i < count; i++) {
            SACSkeletonSource result = new SACSkeletonSource(handles[i]);
            results[i] = result;
        }
        return results;
    }
    protected native long[] getAllBackupScheduleHandles();
    /**
     * Builds one SACBackupSchedule per native handle, keeping native order.
     */
    public SACBackupSchedule[] getAllBackupSchedules() {
        long[] handles = getAllBackupScheduleHandles();
        int count = handles.length;
        SACBackupSchedule[] schedules = new SACBackupSchedule[count];
        for (int i = 0; i < count; i++) {
            SACBackupSchedule schedule = new SACBackupSchedule(handles[i]);
            schedules[i] = schedule;
        }
        return schedules;
    }
    protected native long[] getSourceBackupScheduleHandles(String sourceId);
    /**
     * Like getAllBackupSchedules, but only for schedules whose handles the native side returns for
     * sourceId.
     */
    public SACBackupSchedule[] getSourceBackupSchedules(String sourceId) {
        long[] handles = getSourceBackupScheduleHandles(sourceId);
        int count = handles.length;
        SACBackupSchedule[] schedules = new SACBackupSchedule[count];
        for (int i = 0; i < count; i++) {
            SACBackupSchedule schedule = new SACBackupSchedule(handles[i]);
            schedules[i] = schedule;
        }
        return schedules;
    }
    protected native int getBackupScheduleHandle(String id, NativeObjectLong schedule);
    /**
     * A return of 1 wraps schedule.value; any other value gives null.
     */
    public SACBackupSchedule getBackupSchedule(String id) {
        NativeObjectLong schedule = new NativeObjectLong();
        if (getBackupScheduleHandle(id, schedule) == 1) {
            return new SACBackupSchedule(schedule.value);
        } else {
            return null;
        }
    }
    protected native long[] getSourceBackupScheduleLogHandles(String sourceId);
    /**
     * Wraps each log handle for the given source. No logs give an empty array.
     */
    public SACBackupScheduleLog[] getSourceBackupScheduleLogs(String sourceId) {
        long[] handles = getSourceBackupScheduleLogHandles(sourceId);
        int count = handles.length;
        SACBackupScheduleLog[] logs = new SACBackupScheduleLog[count];
        for (int i = 0; i < count; i++) {
            SACBackupScheduleLog log = new SACBackupScheduleLog(handles[i]);
            logs[i] = log;
        }
        return logs;
    }
    protected native int addBackupScheduleHandle(long schedule);
    public int addBackupSchedule(SACBackupSchedule schedule) {
        return addBackupScheduleHandle(schedule.getInstanceHandle());
    }
    protected native int updateBackupScheduleHandle(long schedule);
    public int updateBackupSchedule(SACBackupSchedule schedule) {
        return updateBackupScheduleHandle(schedule.getInstanceHandle());
    }
    protected native int addBackupScheduleLogHandle(long log);
    public int addBackupScheduleLog(SACBackupScheduleLog log) {
        return addBackupScheduleLogHandle(log.getInstanceHandle());
    }
    protected native int updateBackupScheduleLogHandle(long log);
    public int updateBackupScheduleLog(SACBackupScheduleLog log) {
        return updateBackupScheduleLogHandle(log.getInstanceHandle());
    }
    /**
     * The native overload is protected and takes seconds. The public overload below differs only
     * in the parameter type, Date against long, which selects between them.
     */
    protected native int deleteBackupScheduleLogs(String sourceId, long cutOffTime);
    /**
     * Converts milliseconds to whole seconds by integer division, so the sub-second part is
     * dropped: 1,500,999 ms becomes 1500 s. A null date throws before the native call.
     */
    public int deleteBackupScheduleLogs(String sourceId, Date cutOffDate) {
        return deleteBackupScheduleLogs(sourceId, cutOffDate.getTime() / 1000);
    }
    protected native long[] getAllContactGroupHandles(String sourceId);
    /**
     * Wraps each group handle for sourceId in a new SACContactGroup, in native order.
     */
    public SACContactGroup[] getAllContactGroups(String sourceId) {
        long[] handles = getAllContactGroupHandles(sourceId);
        int count = handles.length;
        SACContactGroup[] groups = new SACContactGroup[count];
        for (int i = 0; i < count; i++) {
            SACContactGroup group = new SACContactGroup(handles[i]);
            groups[i] = group;
        }
        return groups;
    }
}
