/*
 * Mutable holder for one boolean, false at first, updated in place.
 */
package com.quasavo.sacontacts.csdk;

public class NativeObjectBoolean {
    public boolean value;

    public NativeObjectBoolean() {
        value = false;
    }
}
