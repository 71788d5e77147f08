package com.quasavo.sacontacts.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quasavo.sacontacts.data.model.ContactAccount;
import com.quasavo.sacontacts.data.model.IdVersion;
import com.quasavo.sacontacts.utils.NativeContactUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** NativeContactUtil's reads and writes of the phone's contacts, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandInsTest {
    /**
     * Gives each test a new folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void accountsGroupsAndDeletes() throws Exception {
        File contacts = folder.newFile("contacts.vcf");
        // Both cards carry the same account name and type, so they form one account; only Anna has
        // a phone and the category Family.
        Files.write(contacts.toPath(), String.join("\n",
                "BEGIN:VCARD", "VERSION:3.0", "X-ACCOUNT-NAME:me@example.com", "X-ACCOUNT-TYPE:com.google",
                "N:Walker;Anna;;;", "FN:Anna Walker", "TEL;TYPE=CELL:555 0101", "CATEGORIES:Family", "END:VCARD",
                "BEGIN:VCARD", "VERSION:3.0", "X-ACCOUNT-NAME:me@example.com", "X-ACCOUNT-TYPE:com.google",
                "N:Brooks;Dan;;;", "FN:Dan Brooks", "END:VCARD").getBytes(StandardCharsets.UTF_8));
        DeviceStandIns.install(contacts.getPath());
        Context context = RuntimeEnvironment.getApplication();

        ContactAccount[] accounts = NativeContactUtil.getAllContactAccounts(context);
        assertEquals(1, accounts.length);
        assertEquals("me@example.com", accounts[0].name);
        assertEquals("com.google", accounts[0].type);
        // Two, because both cards belong to that single account.
        assertEquals(2, accounts[0].count);

        ArrayList<IdVersion> before = NativeContactUtil.loadDevContactIdVersions(context, "me@example.com", "com.google");
        assertEquals(2, before.size());
        // The test takes raw contact ids to follow card order from 1: Anna is "1" and Dan is "2".
        String anna = "1";
        String dan = "2";
        // Anna's CATEGORIES:Family line is expected to make her a member of group "1".
        assertArrayEquals(new String[]{"1"}, NativeContactUtil.getContactGroupDevIds(context, anna));

        // a membership change raises the raw contact's version, so a sync sees it
        int danVersion = versionOf(before, dan);
        // The list passed replaces Dan's memberships, which were empty, with group "1".
        assertTrue(NativeContactUtil.setContactGroups(context, dan, new ArrayList<>(Arrays.asList("1"))).success);
        assertArrayEquals(new String[]{"1"}, NativeContactUtil.getContactGroupDevIds(context, dan));
        assertTrue(versionOf(NativeContactUtil.loadDevContactIdVersions(context, "me@example.com", "com.google"), dan) > danVersion);
        assertTrue(NativeContactUtil.removeGroupMember(context, "1", dan).success);
        assertEquals(0, NativeContactUtil.getContactGroupDevIds(context, dan).length);

        // a deleted raw contact of an account stays, marked deleted: it no longer counts
        assertTrue(NativeContactUtil.getRawContactUri(context, dan).success);
        assertTrue(NativeContactUtil.deleteContact(context, dan).success);
        assertEquals(1, NativeContactUtil.loadDevContactIdVersions(context, "me@example.com", "com.google").size());
        assertEquals(1, NativeContactUtil.getAllContactAccounts(context)[0].count);
    }

    /**
     * Searches the list by id and fails the test, rather than returning a default, when the id is
     * absent.
     */
    private static int versionOf(ArrayList<IdVersion> list, String id) {
        for (IdVersion item : list) {
            if (item.id.equals(id)) {
                return item.version;
            }
        }
        throw new AssertionError("no raw contact " + id);
    }
}
