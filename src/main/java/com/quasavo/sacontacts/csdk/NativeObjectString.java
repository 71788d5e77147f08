/*
 * Mutable holder for one String, empty at first, updated in place.
 */
package com.quasavo.sacontacts.csdk;

public class NativeObjectString {
    public String value;

    public NativeObjectString() {
        value = "";
    }
}
