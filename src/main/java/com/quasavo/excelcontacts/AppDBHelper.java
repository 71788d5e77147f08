/*
 * Stores scheduled tasks in one SQLite table of a private app database and maps rows to and from
 * ScheduleObject. Callers normally use the lazily built shared instance, which opens the database
 * and creates the table; close releases it and clears that reference so the next call reopens.
 * Start dates and times are stored as strings produced and parsed by ScheduleObject. Each insert
 * or update stamps the modified time, in epoch milliseconds, both in the row and on the passed
 * object.
 */
package com.quasavo.excelcontacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppDBHelper {
    private static final String DATABASE_NAME = "ExcelContactsDB";
    private static final int DATABASE_VERSION = 1;
    private static final String TASK_TABLE = "Task";

    /**
     * The table is created only if missing, so reopening an existing database keeps its rows;
     * autoincrement on _id also makes SQLite keep the sqlite_sequence row that getLastInsertId
     * reads.
     */
    private static final String CREATE_TASK_TABLE =
            "create table if not exists " + TASK_TABLE + "(" +
                    "_id integer primary key autoincrement, " +
                    "taskname varchar(255) not null," +
                    "status integer," +
                    "modified long," +
                    "description text," +
                    "errormessage text," +
                    "startdate varchar(8)," +
                    "starttime varchar(6));";

    private static AppDBHelper shared;

    /**
     * Not synchronized; the first caller's context is kept, and later contexts are ignored until
     * close clears the instance.
     */
    public static AppDBHelper Shared(Context context) {
        if(shared==null)shared=new AppDBHelper(context);
        return  shared;
    }

    private Context context;
    private SQLiteDatabase db;
    private ArrayList<ContentValues> _multiContentValues;

    public AppDBHelper(Context ctx) {
        context = ctx;

        _multiContentValues = new ArrayList<>();

        try {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }catch (SQLiteException ex){
            db = null;
        }

        try {
            db.execSQL(CREATE_TASK_TABLE);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Clearing shared makes Shared build a new helper, since this instance's handle is closed.
     */
    public void close(){
        db.close();
        shared = null;
    }


    /**
     * After a successful insert, returns the table's autoincrement counter, which equals the new
     * _id; returns -1 when insert reports a negative row id.
     */
    public long createTask(ScheduleObject task){

        task.mModified = new Date();

        ContentValues initialValues = new ContentValues();
        initialValues.put("taskname", task.mTaskName);
        initialValues.put("status", task.mStatus);
        initialValues.put("modified", task.mModified.getTime());
        initialValues.put("startdate", task.dateToString(task.mStartDate));
        initialValues.put("starttime", task.timeToString(task.mStartTime));
        initialValues.put("description", task.mDescription);
        initialValues.put("errormessage", task.mErrorMessage);

        long rowId = db.insert(TASK_TABLE, null, initialValues);
        if(rowId >= 0){
            return getLastInsertId(TASK_TABLE);
        }
        return -1;
    }

    public void deleteTask(long taskId) {
        db.delete(TASK_TABLE, "_id="+taskId, null);
    }


    /**
     * A taskId of -1 selects every row, and any other value matches that _id only. Rows are
     * ordered by the startdate string and then the starttime string, both descending. SQL errors
     * are swallowed, so the result may be empty.
     */
    public List<ScheduleObject> fetchTasks(long taskId) {

        List<ScheduleObject> list = new ArrayList<>();

        try{

            Cursor cursor;

            if(taskId == -1){
                cursor =  db.query(
                        TASK_TABLE, new String[]{
                                "_id","taskname", "status","startdate", "starttime", "description", "errormessage", "modified"},
                        null,null,null,null,"startdate desc, starttime desc");
            }else {
                cursor = db.query(
                        TASK_TABLE,
                        new String[]{"_id", "taskname", "status", "startdate", "starttime", "description", "errormessage", "modified"},
                        "_id=" + taskId, null, null, null, "startdate desc, starttime desc");
            }
            // Cursor indexes 0 to 7 follow the projection order above, so reordering or adding
            // columns there needs the same change here.
            if(cursor != null && cursor.moveToFirst()){
                do{
                    ScheduleObject task = new ScheduleObject();

                    task.mTaskId = cursor.getLong(0);
                    task.mTaskName = cursor.getString(1);
                    task.mStatus = cursor.getInt(2);
                    task.mStartDate = task.dateFromString(cursor.getString(3));
                    task.mStartTime = task.timeFromString(cursor.getString(4));
                    task.mDescription = cursor.getString(5);
                    task.mErrorMessage = cursor.getString(6);
                    task.mModified = new Date(cursor.getLong(7));

                    list.add(task);
                }while (cursor.moveToNext());
            }

        }catch (SQLException e){

        }

        return list;
    }

    public List<ScheduleObject> fetchAllTasks() {
        return fetchTasks(-1);
    }

    /**
     * Returns null unless exactly one row matches, so callers must check for null.
     */
    public ScheduleObject fetchTask(long taskId) {
        List<ScheduleObject> list =  fetchTasks(taskId);
        if(list == null)return null;
        if(list.size() != 1)return null;
        return list.get(0);
    }

    /**
     * A result of -2 means no row was found or the query failed; otherwise the stored status is
     * returned.
     */
    public int getTaskStatus(long taskId){
        int status = -2;
        try{

            Cursor cursor = db.query(
                    TASK_TABLE, new String[]{
                            "_id", "status"},"_id="+taskId,
                    null,null,null,null);
            if(cursor != null && cursor.moveToFirst()){
                status = cursor.getInt(1);
            }
        }catch (SQLException e){

        }
        return status;

    }


    /**
     * Reads the per-table autoincrement counter, which is the largest _id ever issued, not the row
     * count; returns -1 when no counter row exists yet.
     */
    public long getLastInsertId(String tableName) {
        Cursor cursor = db.query("sqlite_sequence", new String[]{"seq"}, "name = ?", new String[]{tableName}, null, null, null, null);
        long insertId = -1;
        if (cursor.moveToFirst()) {
            int rowIdColumnIndex = cursor.getColumnIndex("seq");
            insertId = cursor.getLong(rowIdColumnIndex);
        }
        cursor.close();

        return insertId;
    }

    /**
     * Overwrites every editable column of the row whose _id is task.mTaskId; an unmatched id
     * changes nothing and raises no error.
     */
    public void updateTask(ScheduleObject task){

        task.mModified = new Date();

        ContentValues values = new ContentValues();
        values.put("taskname", task.mTaskName);
        values.put("status", task.mStatus);
        values.put("modified", task.mModified.getTime());
        values.put("description", task.mDescription);
        values.put("errormessage", task.mErrorMessage);

        values.put("startdate", task.dateToString(task.mStartDate));
        values.put("starttime", task.timeToString(task.mStartTime));

        db.update(TASK_TABLE,values,"_id="+task.mTaskId, null);
    }

    /**
     * Leaves taskname, startdate and starttime untouched in the row.
     */
    public void updateTaskStatus(ScheduleObject task){

        task.mModified = new Date();

        ContentValues values = new ContentValues();
        values.put("status", task.mStatus);
        values.put("modified", task.mModified.getTime());
        values.put("description", task.mDescription);
        values.put("errormessage", task.mErrorMessage);

        db.update(TASK_TABLE,values,"_id="+task.mTaskId, null);
    }


}
