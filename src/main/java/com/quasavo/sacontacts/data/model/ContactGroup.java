/*
 * Group record whose member count starts at zero and selection flag at false until callers change
 * the public fields.
 */
package com.quasavo.sacontacts.data.model;

public class ContactGroup
{
    public String id;
    public String name;
    public int membersCount;
    public boolean selected;

    public ContactGroup (String id, String name)
    {
        this.id = id;
        this.name = name;

        this.membersCount = 0;
        this.selected = false;
    }
}
