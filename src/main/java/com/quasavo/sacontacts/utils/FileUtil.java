/*
 * Static helpers for local file work: recursive deletion, folder creation, copying a path or a
 * Uri's content into a local file, naming a Uri, and turning sizes and names into text. The copy
 * methods share copyStream, catch their own exceptions, log through LogUtil and return false.
 * clearDir and deleteDir call each other to walk a folder tree depth first.
 */
package com.quasavo.sacontacts.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File and folder helpers. Failures are reported by the return value, never thrown.
 */
public class FileUtil {

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void clearDir(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir isn't a directory or can't be read, so there is nothing to
        // clear.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteDir(child);
            } else {
                child.delete();
            }
        }
    }

    /**
     * Deletes dir with everything inside it.
     */
    public static void deleteDir(File dir) {
        clearDir(dir);
        // This runs after clearDir because File.delete fails on a folder that still has entries.
        dir.delete();
    }

    public static boolean createDir(File dir) {
        // True when dir already exists as a folder; mkdirs also creates missing parents and fails
        // when a plain file holds the name.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        // The source is opened first, so a missing source fails before the destination is created
        // or truncated; both streams are closed on every path.
        try (InputStream in = new FileInputStream(srcPath);
             OutputStream out = new FileOutputStream(dstPath)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            LogUtil.d("FileUtil", "copyFile failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the content behind uri (content: or file:) into destPath.
     */
    public static boolean copyFileUriToLocal(Context context, Uri uri, String destPath) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // openInputStream may return null instead of throwing, and that counts as a failure.
            if (in == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(destPath)) {
                copyStream(in, out);
            }
            return true;
        } catch (IOException | SecurityException e) {
            LogUtil.d("FileUtil", "copyFileUriToLocal failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The display name the provider gives, or the last path segment; null when neither is known.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        String name = null;
        // Only content Uris are queried; a file Uri goes straight to its last path segment.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                LogUtil.d("FileUtil", "getFileNameFromUri failed: " + e.getMessage());
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * For example 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
     */
    public static String getFileSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // The check runs before rounding, so 1048575 bytes is 1023.99 KB and prints as "1024.0
        // KB"; TB is the last unit, so any larger size stays in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The name without characters a file name can't hold, trimmed and cut to at most maxLength
     * characters.
     */
    public static String getPrefixFromName(String name, int maxLength) {
        if (name == null) {
            return "";
        }
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // bar and control characters.
        String prefix = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        // The length is counted in code points, so a surrogate pair is never split; the trim after
        // cutting drops a trailing space, e.g. "Ann Lee" with maxLength 4 gives "Ann " and then
        // "Ann".
        if (prefix.codePointCount(0, prefix.length()) > maxLength) {
            prefix = prefix.substring(0, prefix.offsetByCodePoints(0, maxLength)).trim();
        }
        return prefix;
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
