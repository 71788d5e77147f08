/*
 * Holds a display name and the list of contacts grouped as duplicates; the constructor keeps the
 * given list itself, so later changes to it show through getContacts.
 */
package com.quasavo.sacontacts.ui.mergecontacts;

import com.quasavo.sacontacts.csdk.SACContact;

import java.util.List;

public class DuplicateContactGroup {
    private final String groupName;
    private final List<SACContact> contacts;

    public DuplicateContactGroup(String groupName, List<SACContact> sacContacts) {
        this.groupName = groupName;
        this.contacts = sacContacts;
    }

    public List<SACContact> getContacts() {
        return contacts;
    }

    public String getGroupName() {
        return groupName;
    }
}
