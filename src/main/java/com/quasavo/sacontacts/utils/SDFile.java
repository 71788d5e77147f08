/*
 * Serializable wrapper around a File that gives a file listing the name, folder flag, formatted
 * modification time and size.
 */
package com.quasavo.sacontacts.utils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public
class  SDFile implements Serializable {
    
    File mFile;

    public SDFile(File f) {
        mFile = f;
    }

    public SDFile(String filename) {
        mFile = new File(filename);
    }

    public File file() {
        return mFile;
    }

    public boolean isFolder() {
        return mFile.isDirectory();
    }

    public String name() {
        return mFile.getName();
    }

    public String modified() {
        // Formats in the default locale and time zone; a missing file reports lastModified 0,
        // which shows as the epoch.
        return new Date(mFile.lastModified()).toLocaleString();
    }

    public String size() {
        return FileUtil.getFileSizeString(mFile.length());
    }

    /**
     * Writes the default fields and then mFile once more; readObject must read in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(mFile);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mFile = (File) in.readObject();
    }
}
