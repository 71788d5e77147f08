package com.quasavo.sacontacts.data.model;

/**
 * Id and version pair, with a flag telling whether it has been processed.
 */
public class IdVersion
{
    /**
     * The processed flag always starts false in the constructor.
     */
    public String id;
    public int version;
    public boolean processed;

    public IdVersion(String id, int version) {
        this.id = id;
        this.version = version;
        this.processed = false;
    }
}
