/*
 * Holds one cloud listing entry, with a comparator that puts directories before files and orders
 * files by modification time.
 */
package com.quasavo.sacontacts.cloudstorage;

import java.util.Comparator;
import java.util.Date;

public class CloudStorageFile {
    public String fileName, fileId, fileUrl, parentId;
    public long fileBytes;
    public Date modified;
    public Boolean isDir;

    public static class CompareModified implements Comparator<CloudStorageFile>
    {
        /**
         * Sign applied to time comparisons: isAsc true sets 1, which sorts newer files first; the
         * default -1 sorts older files first.
         */
        private int mod = -1;

        public CompareModified(boolean isAsc) {
            if (isAsc)
                mod = 1;
        }

        @Override
        public int compare(CloudStorageFile file1, CloudStorageFile file2)
        {
            int c = 0;
            try {
                if (file1.isDir == true && file2.isDir == false)
                    c = -1;
                else if (file1.isDir == false && file2.isDir == true)
                    c = 1;
                else if (file1.isDir == true && file2.isDir == true) {
                    // Among directories ".." always comes first, then names compare
                    // case-insensitively.
                    if (file1.fileName.compareTo("..") == 0)
                        c = -1;
                    else if (file2.fileName.compareTo("..") == 0)
                        c = 1;
                    else {
                        c = file1.fileName.compareToIgnoreCase(file2.fileName);
                    }
                } else if (file2.modified.getTime() > file1.modified.getTime())
                    c = mod;
                else if (file2.modified.getTime() < file1.modified.getTime())
                    c = -1 * mod;
            }
            catch (Exception e) { }
            // Any exception, such as from a null isDir or modified date, leaves c at 0, so the
            // pair counts as equal.
            return c;
        }
    };
}
