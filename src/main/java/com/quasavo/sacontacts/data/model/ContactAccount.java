/*
 * Plain record of an account's identifier, name, type and count, all public mutable fields set by
 * the constructor.
 */
package com.quasavo.sacontacts.data.model;

public class ContactAccount
{
    public String identifier;
    public String name;
    public String type;
    public int count;

    public ContactAccount(String identifier, String name, String type, int count)
    {
        this.identifier = identifier;
        this.name = name;
        this.type = type;
        this.count = count;
    }
}
