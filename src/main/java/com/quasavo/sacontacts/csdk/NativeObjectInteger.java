/*
 * Mutable holder for one int, 0 at first, updated in place.
 */
package com.quasavo.sacontacts.csdk;

public class NativeObjectInteger {
    public int value;

    public NativeObjectInteger() {
        value = 0;
    }
}
