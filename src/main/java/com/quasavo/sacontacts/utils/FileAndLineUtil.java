package com.quasavo.sacontacts.utils;

/**
 * Builds a short error code naming the caller's source file and line.
 */
public class FileAndLineUtil {

    /**
     * The caller's file name without ".java" followed by its line, e.g. "BackupScheduleWorker101".
     */
    public static String getFileAbbrAndLine() {
        // stack[0] is this method and stack[1] its caller; a runtime may leave frames out, hence
        // the length check.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 2) {
            return "";
        }
        StackTraceElement caller = stack[1];
        String file = caller.getFileName();
        // Without debug info the file name is null, so the class name takes its place.
        if (file == null) {
            file = caller.getClassName();
        } else if (file.endsWith(".java")) {
            file = file.substring(0, file.length() - ".java".length());
        }
        return file + caller.getLineNumber();
    }
}
