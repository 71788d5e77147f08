/*
 * Stands in for the phone around the app: registers the contacts provider stand-in, grants the contacts and
 * accounts permissions the user would grant, adds the phone's accounts, fills the provider from a contacts
 * file and installs the contacts-app stand-in. The start and the tests call install().
 *
 * The contacts file is vCard 3.0 with two extra lines per card, X-ACCOUNT-NAME and X-ACCOUNT-TYPE (a card
 * without them has no account). Read fields: N, FN, TEL, EMAIL, ADR, ORG, TITLE, NOTE, BDAY, NICKNAME, URL,
 * and CATEGORIES as the account's groups.
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DeviceStandIns {
    /** Sets up the phone; contactsFile may be null for a phone with no contacts and no accounts. */
    public static void install(String contactsFile) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        ContactsAppStandIn.install(app);
        if (contactsFile != null) {
            try {
                load(app, Files.readAllLines(Paths.get(contactsFile), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read contacts file " + contactsFile, e);
            }
        }
    }

    /** Closes the contacts provider's database. */
    public static void uninstall() {
        try (ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY)) {
            client.getLocalContentProvider().shutdown();
        }
    }

    private static void load(Application app, List<String> lines) {
        Set<Account> accounts = new LinkedHashSet<>();
        Map<String, Long> groupIds = new HashMap<>();
        List<String[]> card = null;
        for (String line : unfold(lines)) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.equals("BEGIN:VCARD")) {
                card = new ArrayList<>();
            } else if (upper.equals("END:VCARD")) {
                if (card != null) {
                    addCard(app.getContentResolver(), card, accounts, groupIds);
                }
                card = null;
            } else if (card != null) {
                // The property name with its parameters ends at the first colon. A line with no
                // colon, or one starting with a colon, is dropped.
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // {property name with parameters, value}
                    card.add(new String[]{line.substring(0, colon).toUpperCase(Locale.ROOT), line.substring(colon + 1)});
                }
            }
        }
        AccountManager accountManager = AccountManager.get(app);
        for (Account account : accounts) {
            shadowOf(accountManager).addAccount(account);
        }
    }

    /** Joins folded lines (a line starting with a space or tab continues the one before). */
    private static List<String> unfold(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            if (!out.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
                out.set(out.size() - 1, out.get(out.size() - 1) + line.substring(1));
            } else if (!line.trim().isEmpty()) {
                // Lines are trimmed, so spaces at the end of a value are lost, and blank lines are
                // skipped.
                out.add(line.trim());
            }
        }
        return out;
    }

    private static void addCard(ContentResolver resolver, List<String[]> card, Set<Account> accounts,
                                Map<String, Long> groupIds) {
        String accountName = null;
        String accountType = null;
        for (String[] property : card) {
            if (property[0].equals("X-ACCOUNT-NAME")) {
                accountName = unescape(property[1]);
            } else if (property[0].equals("X-ACCOUNT-TYPE")) {
                accountType = unescape(property[1]);
            }
        }
        ContentValues rawContact = new ContentValues();
        rawContact.put(RawContacts.ACCOUNT_NAME, accountName);
        rawContact.put(RawContacts.ACCOUNT_TYPE, accountType);
        long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, rawContact));
        if (accountName != null && accountType != null) {
            accounts.add(new Account(accountName, accountType));
        }

        ContentValues name = row(StructuredName.CONTENT_ITEM_TYPE);
        ContentValues organization = null;
        List<ContentValues> rows = new ArrayList<>();
        for (String[] property : card) {
            String key = property[0];
            // Parameters are kept as plain text and matched with contains, so TYPE=CELL, a bare
            // CELL and a TYPE list all count. No parameter such as ENCODING or CHARSET changes how
            // the value is read, unlike in a full vCard 3.0 reader.
            String type = key.contains(";") ? key.substring(key.indexOf(';')) : "";
            key = key.contains(";") ? key.substring(0, key.indexOf(';')) : key;
            String value = property[1];
            String[] parts = split(value, ';');
            switch (key) {
                case "FN":
                    name.put(StructuredName.DISPLAY_NAME, unescape(value));
                    break;
                case "N":
                    name.put(StructuredName.FAMILY_NAME, part(parts, 0));
                    name.put(StructuredName.GIVEN_NAME, part(parts, 1));
                    name.put(StructuredName.MIDDLE_NAME, part(parts, 2));
                    name.put(StructuredName.PREFIX, part(parts, 3));
                    name.put(StructuredName.SUFFIX, part(parts, 4));
                    break;
                case "TEL": {
                    ContentValues phone = row(Phone.CONTENT_ITEM_TYPE);
                    phone.put(Phone.NUMBER, unescape(value));
                    phone.put(Phone.TYPE, type.contains("CELL") ? Phone.TYPE_MOBILE
                            : type.contains("WORK") ? Phone.TYPE_WORK
                            : type.contains("HOME") ? Phone.TYPE_HOME : Phone.TYPE_OTHER);
                    rows.add(phone);
                    break;
                }
                case "EMAIL": {
                    ContentValues email = row(Email.CONTENT_ITEM_TYPE);
                    email.put(Email.ADDRESS, unescape(value));
                    email.put(Email.TYPE, type.contains("WORK") ? Email.TYPE_WORK
                            : type.contains("HOME") ? Email.TYPE_HOME : Email.TYPE_OTHER);
                    rows.add(email);
                    break;
                }
                case "ADR": {
                    ContentValues address = row(StructuredPostal.CONTENT_ITEM_TYPE);
                    address.put(StructuredPostal.TYPE, type.contains("WORK") ? StructuredPostal.TYPE_WORK
                            : type.contains("HOME") ? StructuredPostal.TYPE_HOME : StructuredPostal.TYPE_OTHER);
                    // Components 0 and 1 of ADR, the post office box and the extended address in
                    // vCard 3.0, are not read, so an address keeps no PO box.
                    address.put(StructuredPostal.STREET, part(parts, 2));
                    address.put(StructuredPostal.CITY, part(parts, 3));
                    address.put(StructuredPostal.REGION, part(parts, 4));
                    address.put(StructuredPostal.POSTCODE, part(parts, 5));
                    address.put(StructuredPostal.COUNTRY, part(parts, 6));
                    rows.add(address);
                    break;
                }
                case "ORG":
                case "TITLE":
                    if (organization == null) {
                        organization = row(Organization.CONTENT_ITEM_TYPE);
                        organization.put(Organization.TYPE, Organization.TYPE_WORK);
                        rows.add(organization);
                    }
                    if (key.equals("ORG")) {
                        organization.put(Organization.COMPANY, part(parts, 0));
                        // Organizational units after the first are dropped, although vCard 3.0
                        // allows any number of them.
                        organization.put(Organization.DEPARTMENT, part(parts, 1));
                    } else {
                        organization.put(Organization.TITLE, unescape(value));
                    }
                    break;
                case "NOTE": {
                    ContentValues note = row(Note.CONTENT_ITEM_TYPE);
                    note.put(Note.NOTE, unescape(value));
                    rows.add(note);
                    break;
                }
                case "BDAY": {
                    ContentValues birthday = row(Event.CONTENT_ITEM_TYPE);
                    birthday.put(Event.START_DATE, unescape(value));
                    birthday.put(Event.TYPE, Event.TYPE_BIRTHDAY);
                    rows.add(birthday);
                    break;
                }
                case "NICKNAME": {
                    ContentValues nickname = row(Nickname.CONTENT_ITEM_TYPE);
                    nickname.put(Nickname.NAME, unescape(value));
                    nickname.put(Nickname.TYPE, Nickname.TYPE_DEFAULT);
                    rows.add(nickname);
                    break;
                }
                case "URL": {
                    ContentValues website = row(Website.CONTENT_ITEM_TYPE);
                    website.put(Website.URL, unescape(value));
                    website.put(Website.TYPE, type.contains("WORK") ? Website.TYPE_WORK
                            : type.contains("HOME") ? Website.TYPE_HOME : Website.TYPE_HOMEPAGE);
                    rows.add(website);
                    break;
                }
                case "CATEGORIES":
                    // Each comma-separated title becomes a membership row pointing at a group of
                    // the card's own account. A card without account gets groups with null account
                    // columns.
                    for (String title : split(value, ',')) {
                        title = unescape(title).trim();
                        if (title.isEmpty()) {
                            continue;
                        }
                        ContentValues member = row(GroupMembership.CONTENT_ITEM_TYPE);
                        member.put(GroupMembership.GROUP_ROW_ID,
                                groupId(resolver, groupIds, accountName, accountType, title));
                        rows.add(member);
                    }
                    break;
                default:
                    break;
            }
        }
        rows.add(0, name);
        for (ContentValues values : rows) {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            resolver.insert(Data.CONTENT_URI, values);
        }
    }

    private static long groupId(ContentResolver resolver, Map<String, Long> groupIds,
                                String accountName, String accountType, String title) {
        String key = accountName + "|" + accountType + "|" + title;
        Long id = groupIds.get(key);
        if (id == null) {
            ContentValues group = new ContentValues();
            group.put(Groups.ACCOUNT_NAME, accountName);
            group.put(Groups.ACCOUNT_TYPE, accountType);
            group.put(Groups.TITLE, title);
            group.put(Groups.GROUP_VISIBLE, 1);
            group.put(Groups.SHOULD_SYNC, 1);
            Uri uri = resolver.insert(Groups.CONTENT_URI, group);
            id = ContentUris.parseId(uri);
            groupIds.put(key, id);
        }
        return id;
    }

    private static ContentValues row(String mimeType) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        return values;
    }

    private static String part(String[] parts, int index) {
        if (index >= parts.length) {
            return null;
        }
        String value = unescape(parts[index]);
        return value.isEmpty() ? null : value;
    }

    /** Splits at separators that are not escaped with a backslash; the parts stay escaped. */
    private static String[] split(String value, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                part.append(c).append(value.charAt(++i));
            } else if (c == separator) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts.toArray(new String[0]);
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
