/*
 * Mutable holder for one long, 0 at first, updated in place.
 */
package com.quasavo.sacontacts.csdk;

public class NativeObjectLong {
    public long value;

    public NativeObjectLong() {
        value = 0;
    }
}
