/*
 * Immutable holder for an address book's id, name and contact count, set once in the constructor
 * and read through getters.
 */
package com.quasavo.sacontacts.data.model;

public class AddressBook
{
    private String id;
    private String name;
    private int contactsCount;

    public AddressBook(String id, String name, int contactsCount)
    {
        this.id = id;
        this.name = name;
        this.contactsCount = contactsCount;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return this.name;
    }
    
    public int getContactsCount()
    { return this.contactsCount; }
}
