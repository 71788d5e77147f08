/*
 * Abstract callback type with a single no-argument method, endAuthentication, for subclasses.
 */
package com.quasavo.sacontacts.cloudstorage;

public abstract class CloudStorageEndAuthListener {
    public abstract void endAuthentication();
}
