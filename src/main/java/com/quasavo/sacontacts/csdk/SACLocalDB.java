/*
 * Singleton gateway to a native contacts database. open() derives a file root, a temp-file root
 * and the database path from the app's internal root. It sends the two roots to native code, then
 * opens the database file and returns the native status code.
 */
package com.quasavo.sacontacts.csdk;

import com.quasavo.sacontacts.Constants;

import java.io.File;

public class SACLocalDB {
    private static SACLocalDB inst;

    private long nativeHandle;

    static {
        System.loadLibrary("javaSAContactsAPI");
    }

    private SACLocalDB() {
        initialise();
    }

    public long getInstanceHandle()
    {
        return nativeHandle;
    }

    /**
     * Always builds a new instance and replaces the stored one. getInstance(), by contrast,
     * creates one only when none exists yet.
     */
    public synchronized static SACLocalDB createInstance() {
        inst = new SACLocalDB();
        inst.initialise();
        return inst;
    }
    public synchronized static SACLocalDB getInstance() {
        if (inst == null)
        {
            inst = new SACLocalDB();
            inst.initialise();
        }
        return inst;
    }


    public int open()
    {
        String appPath = Constants.getRootPathOnInternal();

        File dfs = new File(appPath, "files");
        setFileRootPath(dfs.getAbsolutePath());
        File dftmp = new File(appPath, "tempfiles");
        setTempFileRootPath(dftmp.getAbsolutePath());

        File dbfile = new File(appPath, "sacontacts.db");

        return open(dbfile.getAbsolutePath());
    }

    protected native int open(String databaseFilePath);
    protected native int setFileRootPath(String rootPath);
    protected native int setTempFileRootPath(String rootPath);
    /**
     * Calling this empty static method initialises the class, which runs the static block that
     * loads the native library.
     */
    public static void loadLibrary()
    {

    }

    public native void initialise();
    public native void close();

    public native String getLocalContactsImageFolder(String fileName);
    public native String getDevContactsImageFolder(String fileName);


}
