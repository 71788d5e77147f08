/*
 * Moves one Android contact between the platform contacts provider and a native contact object
 * reached through a long handle. Static tables translate provider type codes to lowercase text
 * labels and back. Loading reads a raw contact's data rows, either with one query per kind
 * (loadFromDevice) or with one grouped query (loadFromDeviceV2), and converts them with the label
 * mappers. It pushes the results into the native object through setters, saves any photo to a
 * file, then calls clearEmptyAndDupValues and updateContactTypeAndNameOrder. createVirtualContact
 * runs the other way: it inserts a new account-less raw contact plus one data row per native
 * value. Collection accessors move arrays of native handles wrapped in labeled value objects, and
 * finalize releases the native object unless the wrapper is marked weak or saved-instance-state.
 */
package com.quasavo.sacontacts.csdk;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.SACContants.SACLabelType;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.CountryUtil;
import com.quasavo.sacontacts.utils.FileAndLineUtil;
import com.quasavo.sacontacts.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// field:  nativeHandle, weakReference, isSavedInstanceState
public class SACContact implements Serializable {

    /**
     * Address of the native contact object; zero means there is none, and finalize then skips
     * dispose.
     */
    private long nativeHandle = 0;
    /**
     * When true, finalize leaves the native object alone because another owner is responsible for
     * it; the handle-wrapping constructor starts it as false.
     */
    private boolean weakReference = false;
    /**
     * A second switch that suppresses dispose in finalize; it is set through
     * setIsSavedInstanceState and carried through Java serialization together with the handle.
     */
    private boolean isSavedInstanceState = false;

    /**
     * Creates an owning wrapper: the handle is zeroed, initialise is called, and weakReference
     * stays false, so finalize disposes whatever non-zero handle the instance holds when it is
     * collected.
     */
    public SACContact() {
        this.nativeHandle = 0;
        initialise();
        this.weakReference = false;
    }

    /**
     * Same setup as the no-argument constructor, then fills the object from the provider through
     * loadFromDeviceV2. initialise is called before the load, whose setters all go through native
     * methods.
     */
    public SACContact(Context ctx, String devContactId, String devVersion, String imageFileFolder) {
        this.nativeHandle = 0;
        initialise();
        this.weakReference = false;
        loadFromDeviceV2(ctx, devContactId, devVersion, imageFileFolder);
    }

    /**
     * Wraps an existing native handle without calling initialise. weakReference stays false, so
     * this wrapper disposes the handle when finalized unless setWeakReference(true) or
     * setIsSavedInstanceState(true) is called first.
     */
    public SACContact(long nativeHandle) {
        this.nativeHandle = 0;
        this.weakReference = false;
        this.nativeHandle = nativeHandle;
        this.isSavedInstanceState = false;
    }

    public void setWeakReference(boolean weakReference) {
        this.weakReference = weakReference;
    }

    public long getInstanceHandle() {
        return this.nativeHandle;
    }

    /**
     * Releases the native object only for an owning, non-saved wrapper with a non-zero handle; any
     * one of the three early returns skips dispose.
     */
    @Override
    protected void finalize() {
        if (weakReference)
            return;
        if (isSavedInstanceState)
            return;
        if (nativeHandle == 0)
            return;
        dispose();
    }

    public void setIsSavedInstanceState(boolean b) {
        isSavedInstanceState = b;
    }

    /**
     * Appends the handle and both flags after the default field data. readObject reads them back
     * in exactly this order, so a value added here must be added at the same position there. Only
     * the numeric handle is written, never the native object's contents.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeLong(nativeHandle);
        out.writeBoolean(weakReference);
        out.writeBoolean(isSavedInstanceState);
    }

    /**
     * Mirrors writeObject: long first, then weakReference, then isSavedInstanceState. A restored
     * wrapper refers to the same native address as the wrapper that was written, and its restored
     * flags decide whether it disposes that address in finalize.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        nativeHandle = in.readLong();
        weakReference = in.readBoolean();
        isSavedInstanceState = in.readBoolean();
    }

    /**
     * Passes the other contact's handle to native code. The Java wrapper of the other contact
     * keeps its flags and therefore its own finalize behaviour.
     */
    public void copyFromContact(SACContact otherContact) {
        copyFromContactHandle(otherContact.getInstanceHandle());
    }

    /**
     * Compares in two stages: first the native strict comparison of the contact data, then photos.
     * Two contacts without images match. If exactly one has an image they differ. If both have
     * images, ImageUtil.areImagesSimilar decides, with 0.07 passed as its tolerance.
     */
    public boolean isSame(SACContact otherContact) {
        if (!isSameAnotherContactHandle(otherContact.getInstanceHandle(), true))
            return false;
        if (!hasImage() && !otherContact.hasImage())
            return true;
        if (hasImage() && otherContact.hasImage()) {
            if (ImageUtil.areImagesSimilar(imageFilePath(), otherContact.imageFilePath(), 0.07f))
                return true;
        }
        return false;
    }

    /**
     * A zero handle from native code means no birthday and yields null. Otherwise the returned
     * SACBirthday has its weak flag cleared, so it counts as owning the handle it wraps.
     */
    public SACBirthday birthday() {
        long handle = birthdayHandle();
        if (handle != 0) {
            SACBirthday member = new SACBirthday(handle);
            member.setWeakReference(false);
            return member;
        }
        return null;
    }

    /**
     * Only the handle crosses to native code. The argument must be non-null because
     * getInstanceHandle is called on it directly.
     */
    public void setBirthday(SACBirthday birthday) {
        setBirthdayHandle(birthday.getInstanceHandle());
    }

    /**
     * Same null-on-zero and ownership rule as birthday(), for the second birthday handle.
     */
    public SACBirthday nonGregorianBirthday() {
        long handle = nonGregorianBirthdayHandle();
        if (handle != 0) {
            SACBirthday member = new SACBirthday(handle);
            member.setWeakReference(false);
            return member;
        }
        return null;
    }

    /**
     * Like setBirthday, this needs a non-null argument.
     */
    public void setNonGregorianBirthday(SACBirthday birthday) {
        setNonGregorianBirthdayHandle(birthday.getInstanceHandle());
    }

    /**
     * Wraps each native handle in a new SACLabeledString in native order. The result has exactly
     * as many entries as handles, so no entries means an empty array.
     */
    public SACLabeledString[] phoneNumbers() {
        long[] handles = phoneNumberHandles();
        SACLabeledString[] results = new SACLabeledString[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledString(handles[i]);

        return results;
    }

    /**
     * Builds one handle per element in the same order and passes the array across. A zero-length
     * array is passed through as is; loadFromDevice does this for a contact whose phone query
     * returned no rows.
     */
    public void setPhoneNumbers(SACLabeledString[] phoneNumbers) {
        long[] handles = new long[phoneNumbers.length];
        for (int i = 0; i < phoneNumbers.length; i++)
            handles[i] = phoneNumbers[i].getInstanceHandle();

        setPhoneNumberHandles(handles);
    }

    /**
     * Same one-to-one handle wrapping as phoneNumbers, for email entries.
     */
    public SACLabeledString[] emailAddresses() {
        long[] handles = emailAddressHandles();
        SACLabeledString[] results = new SACLabeledString[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledString(handles[i]);

        return results;
    }

    /**
     * Element order becomes handle order; every element must be non-null.
     */
    public void setEmailAddresses(SACLabeledString[] emailAddresses) {
        long[] handles = new long[emailAddresses.length];
        for (int i = 0; i < emailAddresses.length; i++)
            handles[i] = emailAddresses[i].getInstanceHandle();

        setEmailAddressHandles(handles);
    }

    /**
     * Postal entries are wrapped as SACLabeledPostalAddress, which carries street, city, state,
     * postal code, country and ISO code.
     */
    public SACLabeledPostalAddress[] postalAddresses() {
        long[] handles = postalAddressHandles();
        SACLabeledPostalAddress[] results = new SACLabeledPostalAddress[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledPostalAddress(handles[i]);

        return results;
    }

    public void setPostalAddresses(SACLabeledPostalAddress[] postalAddresses) {
        long[] handles = new long[postalAddresses.length];
        for (int i = 0; i < postalAddresses.length; i++)
            handles[i] = postalAddresses[i].getInstanceHandle();

        setPostalAddressHandles(handles);
    }

    /**
     * URL entries use the same SACLabeledString wrapper as phone numbers and emails, so the label
     * type inside each SACLabel is what tells them apart.
     */
    public SACLabeledString[] urlAddresses() {
        long[] handles = urlAddressHandles();
        SACLabeledString[] results = new SACLabeledString[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledString(handles[i]);

        return results;
    }

    public void setUrlAddresses(SACLabeledString[] urlAddresses) {
        long[] handles = new long[urlAddresses.length];
        for (int i = 0; i < urlAddresses.length; i++)
            handles[i] = urlAddresses[i].getInstanceHandle();

        setUrlAddressHandles(handles);
    }

    /**
     * Relation entries store the related person's name as the string value.
     */
    public SACLabeledString[] contactRelations() {
        long[] handles = contactRelationHandles();
        SACLabeledString[] results = new SACLabeledString[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledString(handles[i]);

        return results;
    }

    public void setContactRelations(SACLabeledString[] contactRelations) {
        long[] handles = new long[contactRelations.length];
        for (int i = 0; i < contactRelations.length; i++)
            handles[i] = contactRelations[i].getInstanceHandle();

        setContactRelationHandles(handles);
    }

    /**
     * Same wrapping pattern, producing SACLabeledSocialProfile objects.
     */
    public SACLabeledSocialProfile[] socialProfiles() {
        long[] handles = socialProfileHandles();
        SACLabeledSocialProfile[] results = new SACLabeledSocialProfile[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledSocialProfile(handles[i]);

        return results;
    }

    public void setSocialProfiles(SACLabeledSocialProfile[] socialProfiles) {
        long[] handles = new long[socialProfiles.length];
        for (int i = 0; i < socialProfiles.length; i++)
            handles[i] = socialProfiles[i].getInstanceHandle();

        setSocialProfileHandles(handles);
    }

    /**
     * IM entries are wrapped as SACLabeledIMAddress, which carries a username and a service name
     * besides the label.
     */
    public SACLabeledIMAddress[] imAddresses() {
        long[] handles = imAddressHandles();
        SACLabeledIMAddress[] results = new SACLabeledIMAddress[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledIMAddress(handles[i]);

        return results;
    }

    public void setImAddresses(SACLabeledIMAddress[] imAddresses) {
        long[] handles = new long[imAddresses.length];
        for (int i = 0; i < imAddresses.length; i++)
            handles[i] = imAddresses[i].getInstanceHandle();

        setImAddressHandles(handles);
    }

    /**
     * Each associated date comes back as a SACLabeledDay, pairing a label with a SACBirthday date.
     */
    public SACLabeledDay[] associatedDates() {
        long[] handles = associatedDateHandles();
        SACLabeledDay[] results = new SACLabeledDay[handles.length];
        for (int i = 0; i < results.length; i++)
            results[i] = new SACLabeledDay(handles[i]);

        return results;
    }

    /**
     * Unlike the other collection setters it takes an ArrayList, which is what both event loaders
     * build while dropping rows whose date cannot be parsed. The list order becomes the handle
     * order.
     */
    public void setAssociatedDates(ArrayList<SACLabeledDay> associatedDates) {
        long[] handles = new long[associatedDates.size()];
        for (int i = 0; i < associatedDates.size(); i++)
            handles[i] = associatedDates.get(i).getInstanceHandle();

        setAssociatedDateHandles(handles);
    }

    /**
     * Maps a provider phone TYPE and its LABEL column to the lowercase vocabulary that
     * sacLabel2PhoneLabelType reads back. Types without a case, such as TYPE_ASSISTANT, keep the
     * initial "other". TYPE_COMPANY_MAIN collapses to "main" and TYPE_OTHER_FAX to "other", so a
     * round trip returns TYPE_MAIN and TYPE_OTHER for them.
     */
    public final static String phoneNumberLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";

        switch (iLabelType) {
            case (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE):
                strResultLabel = "mobile";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_WORK):
                strResultLabel = "work";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_MAIN):
            case (ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN):
                strResultLabel = "main";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_HOME):
                strResultLabel = "home";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK):
                strResultLabel = "workfax";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME):
                strResultLabel = "homefax";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_PAGER):
                strResultLabel = "pager";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_OTHER):
            case (ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX):
                strResultLabel = "other";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_CAR):
                strResultLabel = "car";
                break;
            case (ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM):
                // A custom label is kept verbatim unless its trimmed text equals iPhone in any
                // case; for example " IPHONE " becomes "iphone". A null custom label becomes
                // "other". A custom label such as "Home" passes through unchanged and later
                // compares equal to "home", so it is written back as TYPE_HOME.
                if (strCustomLabel != null) {
                    String temp = strCustomLabel.trim();
                    if (temp.equalsIgnoreCase("iPhone"))
                        strResultLabel = "iphone";
                    else
                        strResultLabel = strCustomLabel;
                } else {
                    strResultLabel = "other";
                }
                break;
        }

        return strResultLabel;
    }

    /**
     * Inverse of phoneNumberLabel2SACLabel, using case-insensitive comparisons. A null label
     * yields TYPE_OTHER. Any unmatched text yields TYPE_CUSTOM, and the caller stores the label
     * text itself in Phone.LABEL.
     */
    public final static int sacLabel2PhoneLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("mobile") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        else if (strLabel.compareToIgnoreCase("work") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        else if (strLabel.compareToIgnoreCase("main") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        else if (strLabel.compareToIgnoreCase("home") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        else if (strLabel.compareToIgnoreCase("workfax") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        else if (strLabel.compareToIgnoreCase("homefax") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
        else if (strLabel.compareToIgnoreCase("pager") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        else if (strLabel.compareToIgnoreCase("car") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
        else if (strLabel.compareToIgnoreCase("other") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("iphone") == 0) {
            // The only branch that writes the out-parameter, so strCustomLabel must be non-null
            // when the label is "iphone". The caller writes "iPhone" as the custom label instead
            // of the lowercase key.
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
            strCustomLabel.value = "iPhone";
        } else {
            iLabelType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        }

        return iLabelType;
    }

    /**
     * Email counterpart: home, work, other and mobile map directly. TYPE_CUSTOM keeps its label
     * text, or "other" when that text is null, and any other type code keeps the initial "other".
     */
    public final static String emailAddressLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";

        switch (iLabelType) {
            case (ContactsContract.CommonDataKinds.Email.TYPE_HOME):
                strResultLabel = "home";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_WORK):
                strResultLabel = "work";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_OTHER):
                strResultLabel = "other";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_MOBILE):
                strResultLabel = "mobile";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM):
                if (strCustomLabel != null)
                    strResultLabel = strCustomLabel;
                else
                    strResultLabel = "other";
                break;
        }

        return strResultLabel;
    }

    /**
     * Never writes strCustomLabel. For a TYPE_CUSTOM result the caller writes the SAC label text
     * into Email.LABEL, so "Personal" round-trips as a custom type labelled "Personal".
     */
    public final static int sacLabel2EmailAddressLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("home") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        else if (strLabel.compareToIgnoreCase("work") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        else if (strLabel.compareToIgnoreCase("other") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("mobile") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
        else
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;

        return iLabelType;
    }

    /**
     * Uses Email's type constants for IM types. Email's TYPE_HOME, TYPE_WORK, TYPE_OTHER and
     * TYPE_CUSTOM have the same values (1, 2, 3 and 0) as Im's, so Im.TYPE codes map correctly.
     * There is no mobile case here, so an IM type outside these four stays "other".
     */
    public final static String imAddressLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";

        switch (iLabelType) {
            case (ContactsContract.CommonDataKinds.Email.TYPE_HOME):
                strResultLabel = "home";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_WORK):
                strResultLabel = "work";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_OTHER):
                strResultLabel = "other";
                break;
            case (ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM):
                if (strCustomLabel != null)
                    strResultLabel = strCustomLabel;
                else
                    strResultLabel = "other";
                break;
        }

        return strResultLabel;
    }

    /**
     * Returns Email constants, which createVirtualContact writes into Im.TYPE and compares with
     * Im.TYPE_CUSTOM; both custom constants are 0. strCustomLabel is never written.
     */
    public final static int sacLabel2IMAddressLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("home") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        else if (strLabel.compareToIgnoreCase("work") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        else if (strLabel.compareToIgnoreCase("other") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        else
            iLabelType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;

        return iLabelType;
    }

    /**
     * Only home, work and other are named. Other Website types such as TYPE_BLOG, TYPE_HOMEPAGE or
     * TYPE_PROFILE keep the initial "other".
     */
    public final static String urlAddressLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";

        switch (iLabelType) {
            case (ContactsContract.CommonDataKinds.Website.TYPE_HOME):
                strResultLabel = "home";
                break;
            case (ContactsContract.CommonDataKinds.Website.TYPE_WORK):
                strResultLabel = "work";
                break;
            case (ContactsContract.CommonDataKinds.Website.TYPE_OTHER):
                strResultLabel = "other";
                break;
            case (ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM):
                if (strCustomLabel != null)
                    strResultLabel = strCustomLabel;
                else
                    strResultLabel = "other";
                break;
        }

        return strResultLabel;
    }

    /**
     * A null label yields TYPE_OTHER. Unmatched text yields TYPE_CUSTOM, and the caller stores
     * that text in Website.LABEL.
     */
    public final static int sacLabel2UrlAddressLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("home") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
        else if (strLabel.compareToIgnoreCase("work") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
        else if (strLabel.compareToIgnoreCase("other") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
        else
            iLabelType = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;

        return iLabelType;
    }

    /**
     * Postal types follow the same three named cases plus custom. A custom row with a null LABEL
     * becomes "other".
     */
    public final static String addressLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";

        switch (iLabelType) {
            case (ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME):
                strResultLabel = "home";
                break;
            case (ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK):
                strResultLabel = "work";
                break;
            case (ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER):
                strResultLabel = "other";
                break;
            case (ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM):
                if (strCustomLabel != null)
                    strResultLabel = strCustomLabel;
                else
                    strResultLabel = "other";
                break;
        }

        return strResultLabel;
    }

    /**
     * createVirtualContact compares this result with Email.TYPE_CUSTOM, which has the same value 0
     * as StructuredPostal.TYPE_CUSTOM.
     */
    public final static int sacLabel2AddressLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("home") == 0)
            iLabelType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        else if (strLabel.compareToIgnoreCase("work") == 0)
            iLabelType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        else if (strLabel.compareToIgnoreCase("other") == 0)
            iLabelType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
        else
            iLabelType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;

        return iLabelType;
    }

    /**
     * Named relations map one-to-one. TYPE_DOMESTIC_PARTNER, TYPE_RELATIVE and TYPE_REFERRED_BY
     * have no case and become "other". sacLabel2RelationLabelType has no "other" case, so such a
     * row is written back as TYPE_CUSTOM with the label text "other".
     */
    public final static String relationLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";

        switch (iLabelType) {
            case (ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT):
                strResultLabel = "assistant";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER):
                strResultLabel = "manager";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER):
                strResultLabel = "partner";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_FATHER):
                strResultLabel = "father";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER):
                strResultLabel = "mother";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_PARENT):
                strResultLabel = "parent";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER):
                strResultLabel = "brother";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_SISTER):
                strResultLabel = "sister";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_CHILD):
                strResultLabel = "child";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND):
                strResultLabel = "friend";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE):
                strResultLabel = "spouse";
                break;
            case (ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM):
                if (strCustomLabel != null)
                    strResultLabel = strCustomLabel;
                else
                    strResultLabel = "other";
                break;
        }

        return strResultLabel;
    }

    /**
     * Relation defines no TYPE_OTHER, so the default here is TYPE_CUSTOM, while a null label maps
     * to TYPE_RELATIVE. strCustomLabel is never written.
     */
    public final static int sacLabel2RelationLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE;
        else if (strLabel.compareToIgnoreCase("assistant") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT;
        else if (strLabel.compareToIgnoreCase("manager") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER;
        else if (strLabel.compareToIgnoreCase("partner") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER;
        else if (strLabel.compareToIgnoreCase("father") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_FATHER;
        else if (strLabel.compareToIgnoreCase("mother") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER;
        else if (strLabel.compareToIgnoreCase("parent") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_PARENT;
        else if (strLabel.compareToIgnoreCase("brother") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER;
        else if (strLabel.compareToIgnoreCase("sister") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_SISTER;
        else if (strLabel.compareToIgnoreCase("child") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_CHILD;
        else if (strLabel.compareToIgnoreCase("friend") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND;
        else if (strLabel.compareToIgnoreCase("spouse") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE;
        else
            iLabelType = ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;

        return iLabelType;
    }

    /**
     * Birthday rows never arrive here, because both loaders send TYPE_BIRTHDAY to setBirthday
     * first. Custom labels iCloud, School and AppleWatch, trimmed and in any case, are normalised
     * to lowercase keys. Other custom labels pass through unchanged, and a null one becomes
     * "other".
     */
    public final static String dateLabel2SACLabel(int iLabelType, String strCustomLabel) {
        String strResultLabel = "other";
        switch (iLabelType) {
            case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                strResultLabel = "anniversary";
                break;
            case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                strResultLabel = "other";
                break;
            case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                if (strCustomLabel != null) {
                    String temp = strCustomLabel.trim();
                    if (temp.equalsIgnoreCase("iCloud"))
                        strResultLabel = "icloud";
                    else if (temp.equalsIgnoreCase("School"))
                        strResultLabel = "school";
                    else if (temp.equalsIgnoreCase("AppleWatch"))
                        strResultLabel = "applewatch";
                    else
                        strResultLabel = strCustomLabel;
                } else {
                    strResultLabel = "other";
                }
                break;
        }

        return strResultLabel;
    }

    /**
     * Null, "other" and unmatched names follow the usual pattern: TYPE_OTHER, TYPE_OTHER and
     * TYPE_CUSTOM. The three normalised keys return TYPE_OTHER and write their display spelling
     * into strCustomLabel, so that argument must be non-null for them.
     */
    public final static int sacLabel2DateLabelType(String strLabel, NativeObjectString strCustomLabel) {
        int iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;

        if (strLabel == null)
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("anniversary") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY;
        else if (strLabel.compareToIgnoreCase("other") == 0)
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
        else if (strLabel.compareToIgnoreCase("icloud") == 0) {
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
            strCustomLabel.value = "iCloud";
        } else if (strLabel.compareToIgnoreCase("school") == 0) {
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
            strCustomLabel.value = "School";
        } else if (strLabel.compareToIgnoreCase("applewatch") == 0) {
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_OTHER;
            strCustomLabel.value = "AppleWatch";
        } else
            iLabelType = ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM;

        return iLabelType;
    }

    /**
     * Turns a provider Im.PROTOCOL code into a lowercase service name. PROTOCOL_CUSTOM takes the
     * CUSTOM_PROTOCOL text. An unknown code, or a custom protocol with null text, leaves the empty
     * string.
     */
    public static final String imProtocol2ServiceLabel(int iProtocol, String strCustomService) {
        String strService = "";
        if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM)
            strService = "aim";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
            if (strCustomService != null)
                strService = strCustomService;
        } else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK)
            strService = "googletalk";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ)
            strService = "icq";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER)
            strService = "jabber";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN)
            strService = "msn";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING)
            strService = "netmeeting";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ)
            strService = "qq";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE)
            strService = "skype";
        else if (iProtocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO)
            strService = "yahoo";

        return strService;
    }

    /**
     * Reverse mapping with case-insensitive matches, so "googletalk" from imProtocol2ServiceLabel
     * matches "GoogleTalk". Null and unmatched names, such as "mychat", return -1. That is the
     * value of Im.PROTOCOL_CUSTOM, which lets createVirtualContact store the name in
     * Im.CUSTOM_PROTOCOL.
     */
    public static final int imServiceLabel2Protocol(String strServiceLabel) {
        int iProtocol = -1;

        if (strServiceLabel == null)
            return -1;

        if (strServiceLabel.compareToIgnoreCase("AIM") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
        else if (strServiceLabel.compareToIgnoreCase("GoogleTalk") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
        else if (strServiceLabel.compareToIgnoreCase("ICQ") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
        else if (strServiceLabel.compareToIgnoreCase("Jabber") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
        else if (strServiceLabel.compareToIgnoreCase("Msn") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
        else if (strServiceLabel.compareToIgnoreCase("Netmeeting") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING;
        else if (strServiceLabel.compareToIgnoreCase("QQ") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
        else if (strServiceLabel.compareToIgnoreCase("Skype") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
        else if (strServiceLabel.compareToIgnoreCase("Yahoo") == 0)
            iProtocol = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;

        return iProtocol;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to filePath, creating or overwriting the file. Any
     * exception while opening the file or compressing returns false, including a null bitmap from
     * a failed decode. The stream is closed in finally either way, and a failed close is only
     * logged.
     */
    private static boolean saveBitmapToFile(Bitmap bmp, String filePath) {
        boolean result = true;
        FileOutputStream fileOutputStream = null;
        try {
            try {
                fileOutputStream = new FileOutputStream(new File(filePath));
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Per-kind loader: one provider query per data kind, each filtered by RAW_CONTACT_ID and
     * MIMETYPE, so devContactId must be a raw contact id. Each cursor is closed right after its
     * kind is pushed into the native object. Contact type is set to person after the name is read
     * and is recomputed at the end by updateContactTypeAndNameOrder.
     */
    public void loadFromDevice(Context ctx, String devContactId, String devVersion, String imageFileFolder) {
        setDevContactId(devContactId);
        setDevVersion(devVersion);

        Cursor crName = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
                        StructuredName.MIDDLE_NAME, StructuredName.PHONETIC_FAMILY_NAME,
                        StructuredName.PHONETIC_GIVEN_NAME,
                        StructuredName.PHONETIC_MIDDLE_NAME, StructuredName.PREFIX, StructuredName.SUFFIX},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, StructuredName.CONTENT_ITEM_TYPE},
                null);

        // Only the first name row is read. An absent column makes getColumnIndexOrThrow throw
        // IllegalArgumentException, which is logged; name parts set before the throw remain.
        if (crName != null) {
            if (crName.moveToFirst()) {
                try {
                    String strLastName = crName.getString(crName.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
                    String strMiddleName = crName.getString(crName.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
                    String strFirstName = crName.getString(crName.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
                    if (strLastName != null)
                        setLastName(strLastName);
                    if (strMiddleName != null)
                        setMiddleName(strMiddleName);
                    if (strFirstName != null)
                        setFirstName(strFirstName);

                    String strPhoneticLastName = crName.getString(crName.getColumnIndexOrThrow(StructuredName.PHONETIC_FAMILY_NAME));
                    String strPhoneticMiddleName = crName.getString(crName.getColumnIndexOrThrow(StructuredName.PHONETIC_MIDDLE_NAME));
                    String strPhoneticFirstName = crName.getString(crName.getColumnIndexOrThrow(StructuredName.PHONETIC_GIVEN_NAME));
                    if (strPhoneticLastName != null)
                        setPhoneticLastName(strPhoneticLastName);
                    if (strPhoneticMiddleName != null)
                        setPhoneticMiddleName(strPhoneticMiddleName);
                    if (strPhoneticFirstName != null)
                        setPhoneticFirstName(strPhoneticFirstName);

                    String strPrefix = crName.getString(crName.getColumnIndexOrThrow(StructuredName.PREFIX));
                    String strSuffix = crName.getString(crName.getColumnIndexOrThrow(StructuredName.SUFFIX));
                    if (strPrefix != null)
                        setNamePrefix(strPrefix);
                    if (strSuffix != null)
                        setNameSuffix(strSuffix);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (crName != null)
            crName.close();

        // phone numbers
        setContactType(SACContants.SACContactType_Person);

        Cursor crPhone = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Phone.TYPE, Phone.LABEL, Phone.NUMBER},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, Phone.CONTENT_ITEM_TYPE},
                null);

        // The array is sized from getCount before iterating, and moveToNext visits exactly that
        // many rows. With zero rows, setPhoneNumbers still runs with an empty array.
        if (crPhone != null) {
            int index = 0;
            SACLabeledString[] tempPhoneNumbers = new SACLabeledString[crPhone.getCount()];
            while (crPhone.moveToNext()) {
                int iLabelType = crPhone.getInt(crPhone.getColumnIndexOrThrow(Phone.TYPE));
                String strPhoneLabel = crPhone.getString(crPhone.getColumnIndexOrThrow(Phone.LABEL));
                String strPhoneNumber = crPhone.getString(crPhone.getColumnIndexOrThrow(Phone.NUMBER));
                SACLabel prl = new SACLabel(SACLabelType.PhoneNumber,
                        phoneNumberLabel2SACLabel(iLabelType, strPhoneLabel));
                tempPhoneNumbers[index] = new SACLabeledString(prl, strPhoneNumber);
                index++;
            }
            setPhoneNumbers(tempPhoneNumbers);
        }

        if (crPhone != null)
            crPhone.close();

        // email addresses
        Cursor crEmail = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Email.TYPE, Email.LABEL, Email.ADDRESS},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, Email.CONTENT_ITEM_TYPE},
                null);

        // Same shape as the phone block. The mapped label is tagged SACLabelType.EmailAddress so
        // the native side can tell these entries from phones.
        if (crEmail != null) {
            int index = 0;
            SACLabeledString[] tempEmailAddresses = new SACLabeledString[crEmail.getCount()];

            while (crEmail.moveToNext()) {
                int iLabelType = crEmail.getInt(crEmail.getColumnIndexOrThrow(Email.TYPE));
                String strEmailLabel = crEmail.getString(crEmail.getColumnIndexOrThrow(Email.LABEL));
                String strEmailAddress = crEmail.getString(crEmail.getColumnIndexOrThrow(Email.ADDRESS));
                SACLabel eal = new SACLabel(SACLabelType.EmailAddress,
                        emailAddressLabel2SACLabel(iLabelType, strEmailLabel));
                tempEmailAddresses[index] = new SACLabeledString(eal, strEmailAddress);
                index++;
            }
            setEmailAddresses(tempEmailAddresses);
        }

        if (crEmail != null)
            crEmail.close();

        Cursor crIM = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Im.PROTOCOL, Im.CUSTOM_PROTOCOL, Im.TYPE, Im.LABEL, Im.DATA},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, Im.CONTENT_ITEM_TYPE},
                null);

        // Protocol and type are translated independently. For example, PROTOCOL_CUSTOM with
        // CUSTOM_PROTOCOL "mychat" and TYPE_WORK yields the service "mychat" labelled "work".
        if (crIM != null) {
            int index = 0;
            SACLabeledIMAddress[] tempIMs = new SACLabeledIMAddress[crIM.getCount()];
            while (crIM.moveToNext()) {
                int iLabelType = crIM.getInt(crIM.getColumnIndexOrThrow(Im.TYPE));
                String strIMLabel = crIM.getString(crIM.getColumnIndexOrThrow(Im.LABEL));
                int iProtocol = crIM.getInt(crIM.getColumnIndexOrThrow(Im.PROTOCOL));
                String strCustomProtocol = crIM.getString(crIM.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL));
                String strUsername = crIM.getString(crIM.getColumnIndexOrThrow(Im.DATA));

                String strServiceLabel = imProtocol2ServiceLabel(iProtocol, strCustomProtocol);
                String strLabelText = imAddressLabel2SACLabel(iLabelType, strIMLabel);
                SACLabel IMLabelText = new SACLabel(SACLabelType.IMAddress, strLabelText);

                tempIMs[index] = new SACLabeledIMAddress(IMLabelText, strUsername, strServiceLabel);
                index++;
            }

            setImAddresses(tempIMs);
        }
        if (crIM != null)
            crIM.close();

        Cursor crWebsite = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Website.URL, Website.TYPE, Website.LABEL},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, Website.CONTENT_ITEM_TYPE},
                null);

        // Website rows carry their URL in Website.URL. The mapped label is tagged
        // SACLabelType.UrlAddress.
        if (crWebsite != null) {
            int index = 0;
            SACLabeledString[] tempURLAddresses = new SACLabeledString[crWebsite.getCount()];

            while (crWebsite.moveToNext()) {
                int iLabelType = crWebsite.getInt(crWebsite.getColumnIndexOrThrow(Website.TYPE));
                String strLabelText = crWebsite.getString(crWebsite.getColumnIndexOrThrow(Website.LABEL));
                String strURLText = crWebsite.getString(crWebsite.getColumnIndexOrThrow(Website.URL));

                String strService = urlAddressLabel2SACLabel(iLabelType, strLabelText);
                SACLabel adressLabel = new SACLabel(SACLabelType.UrlAddress, strService);

                tempURLAddresses[index] = new SACLabeledString(adressLabel, strURLText);
                index++;
            }
            setUrlAddresses(tempURLAddresses);
        }
        if (crWebsite != null)
            crWebsite.close();

        Cursor crRelation = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Relation.NAME, Relation.TYPE, Relation.LABEL},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, Relation.CONTENT_ITEM_TYPE},
                null);

        // The related person's name becomes the entry's value, and its relation type becomes the
        // label.
        if (crRelation != null) {
            int index = 0;
            SACLabeledString[] tempContactRelations = new SACLabeledString[crRelation.getCount()];

            while (crRelation.moveToNext()) {
                int iType = crRelation.getInt(crRelation.getColumnIndexOrThrow(Relation.TYPE));
                String strLabel = crRelation.getString(crRelation.getColumnIndexOrThrow(Relation.LABEL));
                String strName = crRelation.getString(crRelation.getColumnIndexOrThrow(Relation.NAME));

                String strRelationLabel = relationLabel2SACLabel(iType, strLabel);
                SACLabel relationLabel = new SACLabel(SACLabelType.ContactRelation, strRelationLabel);
                tempContactRelations[index] = new SACLabeledString(relationLabel, strName);
                index++;
            }
            setContactRelations(tempContactRelations);
        }
        if (crRelation != null)
            crRelation.close();

        // Queried through StructuredPostal.CONTENT_URI rather than Data, with the same raw-contact
        // and mimetype filter.
        Cursor crStructuredPostal = ctx.getContentResolver().query(
                StructuredPostal.CONTENT_URI,
                new String[]{StructuredPostal.TYPE, StructuredPostal.LABEL,
                        StructuredPostal.STREET, StructuredPostal.CITY,
                        StructuredPostal.REGION, StructuredPostal.POSTCODE,
                        StructuredPostal.COUNTRY},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, StructuredPostal.CONTENT_ITEM_TYPE},
                null);

        if (crStructuredPostal != null) {
            int index = 0;
            SACLabeledPostalAddress[] tempAddresses = new SACLabeledPostalAddress[crStructuredPostal.getCount()];

            while (crStructuredPostal.moveToNext()) {
                int iLabelType = crStructuredPostal.getInt(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.TYPE));
                String strLabel = crStructuredPostal.getString(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.LABEL));
                String strStreet = crStructuredPostal.getString(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.STREET));
                String strCity = crStructuredPostal.getString(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.CITY));
                String strState = crStructuredPostal.getString(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.REGION));
                String strPostalCode = crStructuredPostal.getString(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.POSTCODE));
                String strCountry = crStructuredPostal.getString(crStructuredPostal.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
                // The ISO code is derived from the free-text country name by CountryUtil. Country
                // and ISO code are set on the address only when non-null.
                String strISOCountryCode = CountryUtil.countryCodeFromName(strCountry);

                String strAddressLabel = addressLabel2SACLabel(iLabelType, strLabel);
                SACLabel addressLabel = new SACLabel(SACLabelType.PostalAddress, strAddressLabel);

                SACLabeledPostalAddress labelAddress = new SACLabeledPostalAddress(addressLabel, strStreet, strCity, strState, strPostalCode);
                if (strCountry != null)
                    labelAddress.setCountry(strCountry);
                if (strISOCountryCode != null)
                    labelAddress.setISOCountryCode(strISOCountryCode);
                tempAddresses[index] = labelAddress;
                index++;
            }
            setPostalAddresses(tempAddresses);
        }
        if (crStructuredPostal != null)
            crStructuredPostal.close();

        Cursor crOrganization = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Organization._ID,
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                        ContactsContract.CommonDataKinds.Organization.TITLE},
                ContactsContract.Data.RAW_CONTACT_ID + "=? " +
                        "AND " + ContactsContract.Data.MIMETYPE + "= ? ",
                new String[]{devContactId,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                null);

        // Every organization row is visited, and each non-empty company, department or title
        // overwrites the one before. With two rows, the last non-empty value of each field wins;
        // loadFromDeviceV2 keeps only the first row instead.
        if (crOrganization != null) {
            if (crOrganization.moveToFirst()) {
                do {
                    String strCompany = crOrganization.getString(crOrganization.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    if (strCompany != null && strCompany.length() > 0)
                        setOrganizationName(strCompany);
                    String strDepartment = crOrganization.getString(crOrganization.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                    if (strDepartment != null && strDepartment.length() > 0)
                        setDepartmentName(strDepartment);
                    String strTitle = crOrganization.getString(crOrganization.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TITLE));
                    if (strTitle != null && strTitle.length() > 0)
                        setJobTitle(strTitle);
                } while (crOrganization.moveToNext());
            }
        }

        if (crOrganization != null)
            crOrganization.close();

        Cursor crNote = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{Note.NOTE},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, Note.CONTENT_ITEM_TYPE},
                null);

        // Only the first note row is used. A null note leaves the native note untouched.
        if (crNote != null && crNote.moveToFirst()) {
            String strNote = crNote.getString(crNote.getColumnIndexOrThrow(Note.NOTE));
            if (strNote != null)
                setNote(strNote);
        }

        if (crNote != null)
            crNote.close();

        Cursor crNickname = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Nickname.NAME},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{devContactId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
                null);

        // Only the first nickname row is used, like the note.
        if (crNickname != null && crNickname.moveToFirst()) {
            String strNickname = crNickname.getString(crNickname.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Nickname.NAME));
            if (strNickname != null)
                setNickName(strNickname);
        }

        if (crNickname != null)
            crNickname.close();

        Cursor crEvent = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        Event.TYPE,
                        Event.LABEL,
                        Event.START_DATE
                },
                Event.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{
                        devContactId,
                        Event.CONTENT_ITEM_TYPE
                },
                null);

        // A parsable TYPE_BIRTHDAY row goes to setBirthday, and the last such row wins. Every
        // other parsable row becomes a labelled day. Rows whose date is empty or cannot be
        // converted by convertContactFormatDate are dropped.
        if (crEvent != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            ArrayList<SACLabeledDay> associatedDays = new ArrayList<SACLabeledDay>();
            while (crEvent.moveToNext()) {
                int iEventType = crEvent.getInt(crEvent
                        .getColumnIndexOrThrow(Event.TYPE));
                String strLabel = crEvent.getString(crEvent
                        .getColumnIndexOrThrow(Event.LABEL));
                String strDate = crEvent.getString(crEvent
                        .getColumnIndexOrThrow(Event.START_DATE));
                SACBirthday dateDay = null;
                if (!TextUtils.isEmpty(strDate)) {
                    Date date = SACBirthday.convertContactFormatDate(strDate);
                    if (date != null)
                        dateDay = new SACBirthday(date);
                }

                if (dateDay != null) {
                    if (iEventType == Event.TYPE_BIRTHDAY) {
                        setBirthday(dateDay);
                    } else {
                        String strLabelText = dateLabel2SACLabel(iEventType, strLabel);
                        SACLabel DateLabelText = new SACLabel(SACLabelType.Date, strLabelText);

                        SACLabeledDay labeledDay = new SACLabeledDay(DateLabelText, dateDay);
                        associatedDays.add(labeledDay);
                    }
                }
            }

            // setAssociatedDates runs only when at least one day was kept, so a contact without
            // dated events leaves the native list as it was.
            if (associatedDays.size() > 0) {
                setAssociatedDates(associatedDays);
            }
        }
        if (crEvent != null)
            crEvent.close();

        // fill image
        Cursor crPhoto = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        Photo.PHOTO},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{
                        devContactId,
                        Photo.CONTENT_ITEM_TYPE},
                null);
        // Only the first photo row is used. Its blob is decoded to a Bitmap and written by
        // saveBitmapToFile to <imageFileFolder>/<devContactId>.png; folder "/x/img" and id "42"
        // give "/x/img/42.png", and "/x/img/" gets no second separator. hasImage follows the save
        // result, and the path is stored only on success.
        if (crPhoto != null && crPhoto.moveToFirst()) {
            byte[] bytePhoto = crPhoto
                    .getBlob(crPhoto.getColumnIndexOrThrow(Photo.PHOTO));
            if (bytePhoto != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytePhoto, 0, bytePhoto.length);
                String strPhotoFile = imageFileFolder;
                if (!strPhotoFile.endsWith(File.separator))
                    strPhotoFile = strPhotoFile + File.separator;
                strPhotoFile = strPhotoFile + devContactId + ".png";
                boolean bSave = SACContact.saveBitmapToFile(bmp, strPhotoFile);
                setHasImage(bSave);
                if (bSave)
                    setImageFilePath(strPhotoFile);
            }
        }
        if (crPhoto != null) {
            crPhoto.close();
        }

        // Cleanup and derivation run last, after every kind has been pushed into the native
        // object.
        clearEmptyAndDupValues();
        updateContactTypeAndNameOrder();
    }

    /**
     * Single-query loader: fetches every data row of the raw contact through the generic
     * DATA1..DATA10 and DATA15 columns and groups the rows by MIMETYPE. Each group goes to a
     * process method that knows which DATAn column holds which field. A null cursor returns right
     * after id, version and type are set. An exception during grouping or processing is logged and
     * returns early. In both cases clearEmptyAndDupValues and updateContactTypeAndNameOrder are
     * skipped.
     */
    public void loadFromDeviceV2(Context ctx,
                                 String devContactId,
                                 String devVersion,
                                 String imageFileFolder) {
        // Set basic contact info
        setDevContactId(devContactId);
        setDevVersion(devVersion);
        setContactType(SACContants.SACContactType_Person);

        // Single query to get all contact data
        Cursor cursor = ctx.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2,
                        ContactsContract.Data.DATA3,
                        ContactsContract.Data.DATA4,
                        ContactsContract.Data.DATA5,
                        ContactsContract.Data.DATA6,
                        ContactsContract.Data.DATA7,
                        ContactsContract.Data.DATA8,
                        ContactsContract.Data.DATA9,
                        ContactsContract.Data.DATA10,
                        ContactsContract.Data.DATA15
                },
                ContactsContract.Data.RAW_CONTACT_ID + " = ?",
                new String[]{devContactId},
                null
        );

        if (cursor == null) {
            return;
        }

        // The finally block closes the cursor on every exit from this try, including the early
        // return in the catch.
        try {
            // Group results by mime type for processing
            Map<String, List<ContentValues>> contactData = new HashMap<>();

            // Each row becomes a ContentValues holding only its non-null columns, so getAsString
            // returns null for absent fields. Type columns arrive as text: a phone TYPE of 2 is
            // stored as "2" and turned back into 2 by getAsInteger.
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
                ContentValues values = new ContentValues();

                // Collect all data columns, keyed "DATA1".."DATA10" in upper case
                for (int i = 1; i <= 10; i++) { // DATA1-DATA10
                    // Keys are built as "DATA1" to "DATA10". The process methods read these exact
                    // upper-case strings, so both sides must change together.
                    String value = cursor.getString(cursor.getColumnIndexOrThrow("DATA" + i));
                    if (value != null) {
                        values.put("DATA" + i, value);
                    }
                }
                // Store photo data if exists
                byte[] photoData = cursor.getBlob(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA15));
                if (photoData != null) {
                    values.put("DATA15", photoData);
                }

                // Rows keep cursor order within each mimetype list. A kind with no rows has no
                // key, so get returns null and its process method returns at once.
                if (!contactData.containsKey(mimeType)) {
                    contactData.put(mimeType, new ArrayList<ContentValues>());
                }
                contactData.get(mimeType).add(values);
            }

            // Process each type of contact data
            processStructuredName(contactData.get(StructuredName.CONTENT_ITEM_TYPE));
            processPhoneNumbers(contactData.get(Phone.CONTENT_ITEM_TYPE));
            processEmailAddresses(contactData.get(Email.CONTENT_ITEM_TYPE));
            processImAddresses(contactData.get(Im.CONTENT_ITEM_TYPE));
            processUrlAddresses(contactData.get(Website.CONTENT_ITEM_TYPE));
            processRelations(contactData.get(Relation.CONTENT_ITEM_TYPE));
            processPostalAddresses(contactData.get(StructuredPostal.CONTENT_ITEM_TYPE));
            processOrganization(contactData.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
            processNote(contactData.get(Note.CONTENT_ITEM_TYPE));
            processNickname(contactData.get(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE));
            processEvents(contactData.get(Event.CONTENT_ITEM_TYPE));
            processPhoto(contactData.get(Photo.CONTENT_ITEM_TYPE), imageFileFolder);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            cursor.close();
        }

        clearEmptyAndDupValues();
        updateContactTypeAndNameOrder();
    }

    /**
     * Follows the provider's StructuredName layout: DATA2 given, DATA3 family, DATA4 prefix, DATA5
     * middle, DATA6 suffix, and DATA7, DATA8 and DATA9 for phonetic given, middle and family. Only
     * the first row counts, as in loadFromDevice.
     */
    private void processStructuredName(List<ContentValues> nameData) {
        if (nameData == null || nameData.isEmpty()) {
            return;
        }

        ContentValues values = nameData.get(0); // Only process first name entry
        String strLastName = values.getAsString("DATA3");
        String strMiddleName = values.getAsString("DATA5");
        String strFirstName = values.getAsString("DATA2");
        String strPhoneticLastName = values.getAsString("DATA9");
        String strPhoneticMiddleName = values.getAsString("DATA8");
        String strPhoneticFirstName = values.getAsString("DATA7");
        String strPrefix = values.getAsString("DATA4");
        String strSuffix = values.getAsString("DATA6");

        if (strLastName != null) setLastName(strLastName);
        if (strMiddleName != null) setMiddleName(strMiddleName);
        if (strFirstName != null) setFirstName(strFirstName);
        if (strPhoneticLastName != null) setPhoneticLastName(strPhoneticLastName);
        if (strPhoneticMiddleName != null) setPhoneticMiddleName(strPhoneticMiddleName);
        if (strPhoneticFirstName != null) setPhoneticFirstName(strPhoneticFirstName);
        if (strPrefix != null) setNamePrefix(strPrefix);
        if (strSuffix != null) setNameSuffix(strSuffix);
    }

    /**
     * Phone rows hold the number in DATA1, the type in DATA2 and the label in DATA3. getAsInteger
     * returns null when DATA2 is absent or not numeric. Unboxing that null into int throws, which
     * loadFromDeviceV2 catches, and no later kind is processed.
     */
    private void processPhoneNumbers(List<ContentValues> phoneData) {
        if (phoneData == null || phoneData.isEmpty()) {
            return;
        }

        SACLabeledString[] tempPhoneNumbers = new SACLabeledString[phoneData.size()];
        int index = 0;

        for (ContentValues values : phoneData) {
            int iLabelType = values.getAsInteger("DATA2");
            String strPhoneLabel = values.getAsString("DATA3");
            String strPhoneNumber = values.getAsString("DATA1");

            SACLabel prl = new SACLabel(SACLabelType.PhoneNumber,
                    phoneNumberLabel2SACLabel(iLabelType, strPhoneLabel));
            tempPhoneNumbers[index] = new SACLabeledString(prl, strPhoneNumber);
            index++;
        }

        setPhoneNumbers(tempPhoneNumbers);
    }

    /**
     * Email rows use DATA1 for the address, DATA2 for the type and DATA3 for the label. DATA2 is
     * unboxed into int as in processPhoneNumbers.
     */
    private void processEmailAddresses(List<ContentValues> emailData) {
        if (emailData == null || emailData.isEmpty()) {
            return;
        }

        SACLabeledString[] tempEmailAddresses = new SACLabeledString[emailData.size()];
        int index = 0;

        for (ContentValues values : emailData) {
            int iLabelType = values.getAsInteger("DATA2");
            String strEmailLabel = values.getAsString("DATA3");
            String strEmailAddress = values.getAsString("DATA1");

            SACLabel eal = new SACLabel(SACLabelType.EmailAddress,
                    emailAddressLabel2SACLabel(iLabelType, strEmailLabel));
            tempEmailAddresses[index] = new SACLabeledString(eal, strEmailAddress);
            index++;
        }

        setEmailAddresses(tempEmailAddresses);
    }

    /**
     * Im rows add DATA5 for the protocol and DATA6 for the custom protocol to the DATA1, DATA2,
     * DATA3 pattern. DATA5 is unboxed into int as well, so a row without it ends the load through
     * loadFromDeviceV2's catch.
     */
    private void processImAddresses(List<ContentValues> imData) {
        if (imData == null || imData.isEmpty()) {
            return;
        }

        SACLabeledIMAddress[] tempIMs = new SACLabeledIMAddress[imData.size()];
        int index = 0;

        for (ContentValues values : imData) {
            int iLabelType = values.getAsInteger("DATA2");
            String strIMLabel = values.getAsString("DATA3");
            int iProtocol = values.getAsInteger("DATA5");
            String strCustomProtocol = values.getAsString("DATA6");
            String strUsername = values.getAsString("DATA1");

            String strServiceLabel = imProtocol2ServiceLabel(iProtocol, strCustomProtocol);
            String strLabelText = imAddressLabel2SACLabel(iLabelType, strIMLabel);
            SACLabel IMLabelText = new SACLabel(SACLabelType.IMAddress, strLabelText);

            tempIMs[index] = new SACLabeledIMAddress(IMLabelText, strUsername, strServiceLabel);
            index++;
        }

        setImAddresses(tempIMs);
    }

    /**
     * Website rows use DATA1 for the URL, DATA2 for the type and DATA3 for the label.
     */
    private void processUrlAddresses(List<ContentValues> urlData) {
        if (urlData == null || urlData.isEmpty()) {
            return;
        }

        SACLabeledString[] tempURLAddresses = new SACLabeledString[urlData.size()];
        int index = 0;

        for (ContentValues values : urlData) {
            int iLabelType = values.getAsInteger("DATA2");
            String strLabelText = values.getAsString("DATA3");
            String strURLText = values.getAsString("DATA1");

            String strService = urlAddressLabel2SACLabel(iLabelType, strLabelText);
            SACLabel adressLabel = new SACLabel(SACLabelType.UrlAddress, strService);

            tempURLAddresses[index] = new SACLabeledString(adressLabel, strURLText);
            index++;
        }

        setUrlAddresses(tempURLAddresses);
    }

    /**
     * Relation rows use DATA1 for the name, DATA2 for the type and DATA3 for the label.
     */
    private void processRelations(List<ContentValues> relationData) {
        if (relationData == null || relationData.isEmpty()) {
            return;
        }

        SACLabeledString[] tempContactRelations = new SACLabeledString[relationData.size()];
        int index = 0;

        for (ContentValues values : relationData) {
            int iType = values.getAsInteger("DATA2");
            String strLabel = values.getAsString("DATA3");
            String strName = values.getAsString("DATA1");

            String strRelationLabel = relationLabel2SACLabel(iType, strLabel);
            SACLabel relationLabel = new SACLabel(SACLabelType.ContactRelation, strRelationLabel);
            tempContactRelations[index] = new SACLabeledString(relationLabel, strName);
            index++;
        }

        setContactRelations(tempContactRelations);
    }

    /**
     * Follows the StructuredPostal layout: DATA4 street, DATA7 city, DATA8 region, DATA9 postcode,
     * DATA10 country. The formatted address in DATA1 and the columns in between are not read.
     */
    private void processPostalAddresses(List<ContentValues> addressData) {
        if (addressData == null || addressData.isEmpty()) {
            return;
        }

        SACLabeledPostalAddress[] tempAddresses = new SACLabeledPostalAddress[addressData.size()];
        int index = 0;

        for (ContentValues values : addressData) {
            int iLabelType = values.getAsInteger("DATA2");
            String strLabel = values.getAsString("DATA3");
            String strStreet = values.getAsString("DATA4");
            String strCity = values.getAsString("DATA7");
            String strState = values.getAsString("DATA8");
            String strPostalCode = values.getAsString("DATA9");
            String strCountry = values.getAsString("DATA10");
            String strISOCountryCode = CountryUtil.countryCodeFromName(strCountry);

            String strAddressLabel = addressLabel2SACLabel(iLabelType, strLabel);
            SACLabel addressLabel = new SACLabel(SACLabelType.PostalAddress, strAddressLabel);

            SACLabeledPostalAddress labelAddress = new SACLabeledPostalAddress(addressLabel, strStreet, strCity, strState, strPostalCode);
            if (strCountry != null)
                labelAddress.setCountry(strCountry);
            if (strISOCountryCode != null)
                labelAddress.setISOCountryCode(strISOCountryCode);
            tempAddresses[index] = labelAddress;
            index++;
        }

        setPostalAddresses(tempAddresses);
    }

    /**
     * Follows the Organization layout: DATA1 company, DATA4 title, DATA5 department. Only the
     * first row counts, whereas loadFromDevice keeps the last non-empty value of each field.
     */
    private void processOrganization(List<ContentValues> orgData) {
        if (orgData == null || orgData.isEmpty()) {
            return;
        }

        ContentValues values = orgData.get(0); // Only process first organization
        String strCompany = values.getAsString("DATA1");
        String strDepartment = values.getAsString("DATA5");
        String strTitle = values.getAsString("DATA4");

        if (strCompany != null && !strCompany.isEmpty()) setOrganizationName(strCompany);
        if (strDepartment != null && !strDepartment.isEmpty()) setDepartmentName(strDepartment);
        if (strTitle != null && !strTitle.isEmpty()) setJobTitle(strTitle);
    }

    /**
     * The note text is DATA1 of the first note row.
     */
    private void processNote(List<ContentValues> noteData) {
        if (noteData == null || noteData.isEmpty()) {
            return;
        }

        String strNote = noteData.get(0).getAsString("DATA1");
        if (strNote != null) {
            setNote(strNote);
        }
    }

    /**
     * The nickname is DATA1 of the first nickname row.
     */
    private void processNickname(List<ContentValues> nicknameData) {
        if (nicknameData == null || nicknameData.isEmpty()) {
            return;
        }

        String strNickname = nicknameData.get(0).getAsString("DATA1");
        if (strNickname != null) {
            setNickName(strNickname);
        }
    }

    /**
     * Event rows use DATA1 for the start date, DATA2 for the type and DATA3 for the label. They
     * are split into a birthday and labelled days exactly as in the per-kind loader, and DATA2 is
     * unboxed into int as in processPhoneNumbers.
     */
    private void processEvents(List<ContentValues> eventData) {
        if (eventData == null || eventData.isEmpty()) {
            return;
        }

        ArrayList<SACLabeledDay> associatedDays = new ArrayList<>();

        for (ContentValues values : eventData) {
            int iEventType = values.getAsInteger("DATA2");
            String strLabel = values.getAsString("DATA3");
            String strDate = values.getAsString("DATA1");

            SACBirthday dateDay = null;
            if (!TextUtils.isEmpty(strDate)) {
                Date date = SACBirthday.convertContactFormatDate(strDate);
                if (date != null) {
                    dateDay = new SACBirthday(date);
                }
            }

            if (dateDay != null) {
                if (iEventType == Event.TYPE_BIRTHDAY) {
                    setBirthday(dateDay);
                } else {
                    String strLabelText = dateLabel2SACLabel(iEventType, strLabel);
                    SACLabel DateLabelText = new SACLabel(SACLabelType.Date, strLabelText);
                    SACLabeledDay labeledDay = new SACLabeledDay(DateLabelText, dateDay);
                    associatedDays.add(labeledDay);
                }
            }
        }

        if (!associatedDays.isEmpty()) {
            setAssociatedDates(associatedDays);
        }
    }

    /**
     * Writes the first photo row's bytes as they are, without decoding, to
     * <imageFileFolder>/<devContactId()>.jpg; folder "/x/img" and id "42" give "/x/img/42.jpg".
     * Success sets hasImage and the path. An IOException clears hasImage and leaves the path as it
     * was. A null blob changes neither.
     */
    private void processPhoto(List<ContentValues> photoData, String imageFileFolder) {
        if (photoData == null || photoData.isEmpty()) {
            return;
        }

        byte[] photoBytes = photoData.get(0).getAsByteArray("DATA15");
        if (photoBytes != null) {
            String strPhotoFile = imageFileFolder;
            if (!strPhotoFile.endsWith(File.separator))
                strPhotoFile = strPhotoFile + File.separator;
            strPhotoFile = strPhotoFile + devContactId() + ".jpg";

            try (FileOutputStream fos = new FileOutputStream(strPhotoFile)) {
                // Store raw photo bytes
                fos.write(photoBytes);
                fos.flush();
                fos.close();

                // Set image properties after successful save
                setHasImage(true);
                setImageFilePath(strPhotoFile);
            } catch (IOException e) {
                e.printStackTrace();
                setHasImage(false);
            }
        }
    }

    /**
     * Writes this contact into the provider as a new raw contact with no account, then inserts one
     * Data row per field or list entry against its id. The new id is returned to the caller
     * through rawContactId. Only the raw contact insert can produce an error result. The Data
     * inserts that follow do not change the result, whose success value carries the raw contact
     * URI.
     */
    public SAOperationResult createVirtualContact(Context context, NativeObjectLong rawContactId) {
        ContentValues values = new ContentValues();
        // insert a new raw contact in the table ContactsContract.RawContacts
        // Use null for device contact

        values.put(RawContacts.ACCOUNT_TYPE, (String) null);
        values.put(RawContacts.ACCOUNT_NAME, (String) null);
        Uri rawContactUri = null;


        // The do/while(false) runs once and only scopes the early returns. Any exception from the
        // insert or from parseId becomes an error result, and a negative id produces the
        // operation-fail error tagged with file and line.
        do {
            try {
                rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
                long contactId = ContentUris.parseId(rawContactUri);
                if (contactId < 0)
                    return SAOperationResult.error(Globals.getString(
                            R.string.error_operation_fail),
                            FileAndLineUtil.getFileAbbrAndLine());
                // Stored before any Data row is built, because every row below reads
                // rawContactId.value as its RAW_CONTACT_ID.
                rawContactId.value = contactId;
            } catch (Exception ex) {
                return SAOperationResult.error(ex);
            }
        } while (false);

        values.clear();

        // structure name
        values.clear();
        // The name row is always inserted, with every name part put even when empty.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.GIVEN_NAME, firstName());
        values.put(StructuredName.FAMILY_NAME, lastName());
        values.put(StructuredName.MIDDLE_NAME, middleName());

        values.put(StructuredName.PHONETIC_GIVEN_NAME, phoneticFirstName());
        values.put(StructuredName.PHONETIC_FAMILY_NAME, phoneticLastName());
        values.put(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName());

        values.put(StructuredName.PREFIX, namePrefix());
        values.put(StructuredName.SUFFIX, nameSuffix());
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        // nickName
        if (!nickName().isEmpty()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
            values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Nickname.NAME, nickName());
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
        // One Organization row carries whichever of company, department and title are non-empty;
        // the row is skipped only when all three are empty.
        if (!organizationName().isEmpty() || !departmentName().isEmpty() || !jobTitle().isEmpty()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
            values.put(ContactsContract.Data.MIMETYPE,
                    Organization.CONTENT_ITEM_TYPE);
            if (!organizationName().isEmpty())
                values.put(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        organizationName());
            if (!departmentName().isEmpty())
                values.put(Organization.DEPARTMENT,
                        departmentName());
            if (!jobTitle().isEmpty())
                values.put(Organization.TITLE,
                        jobTitle());
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // note
        if (!note().isEmpty()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
            values.put(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            values.put(Note.NOTE, note());
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // birthday
        if (!this.birthday().isEmpty()) {
            values.clear();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
            values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            values.put(Event.START_DATE, this.birthday().getContactFormatDate());
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }

        // others days
        SACLabeledDay days[] = this.associatedDates();
        if (days != null && days.length > 0) {
            for (int i = 0; i < days.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
                NativeObjectString labelText = new NativeObjectString();
                // The label text goes through sacLabel2DateLabelType. LABEL is written only for
                // TYPE_CUSTOM, and the out-parameter text takes precedence over the label itself.
                int iEventType = SACContact.sacLabel2DateLabelType(days[i].label().label(), labelText);
                values.put(Event.TYPE, iEventType);
                if (iEventType == Event.TYPE_CUSTOM) {
                    if (!labelText.value.isEmpty())
                        values.put(Event.LABEL, labelText.value);
                    else if (!days[i].label().label().isEmpty())
                        values.put(Event.LABEL, days[i].label().label());
                }
                // Each date is written as the text returned by getContactFormatDate on its
                // SACBirthday.
                values.put(Event.START_DATE, days[i].date().getContactFormatDate());

                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // phone numbers
        SACLabeledString phoneNumbers[] = this.phoneNumbers();
        if (phoneNumbers != null && phoneNumbers.length > 0) {
            for (int i = 0; i < phoneNumbers.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, phoneNumbers[i].value());
                NativeObjectString strCustomText = new NativeObjectString();
                // For the label "iphone" this yields TYPE_CUSTOM with the out-parameter set to
                // "iPhone", so LABEL is "iPhone". For "home" it yields TYPE_HOME and no LABEL is
                // put.
                int phoneType = SACContact.sacLabel2PhoneLabelType(phoneNumbers[i].label().label(), strCustomText);
                values.put(Phone.TYPE, phoneType);
                if (phoneType == Phone.TYPE_CUSTOM) {
                    if (!strCustomText.value.isEmpty())
                        values.put(Phone.LABEL, strCustomText.value);
                    else if (!phoneNumbers[i].label().label().isEmpty())
                        values.put(Phone.LABEL, phoneNumbers[i].label().label());
                }

                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // emailaddresses
        SACLabeledString emailAddresses[] = this.emailAddresses();
        if (emailAddresses != null && emailAddresses.length > 0) {
            for (int i = 0; i < emailAddresses.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                values.put(Email.ADDRESS, emailAddresses[i].value());
                NativeObjectString strCustomText = new NativeObjectString();
                // Mapping follows sacLabel2EmailAddressLabelType, which never fills the
                // out-parameter. LABEL is written only for TYPE_CUSTOM.
                int emailType = SACContact.sacLabel2EmailAddressLabelType(emailAddresses[i].label().label(), strCustomText);
                values.put(Email.TYPE, emailType);
                if (emailType == Email.TYPE_CUSTOM) {
                    if (!strCustomText.value.isEmpty())
                        values.put(Email.LABEL, strCustomText.value);
                    else if (!emailAddresses[i].label().label().isEmpty())
                        values.put(Email.LABEL, emailAddresses[i].label().label());
                }

                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // IM addresses
        SACLabeledIMAddress ims[] = this.imAddresses();
        if (ims != null && ims.length > 0) {
            for (int i = 0; i < ims.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                // Im.DATA receives the username.
                values.put(Im.DATA, ims[i].username());
                NativeObjectString strCustomText = new NativeObjectString();
                int iType = SACContact.sacLabel2IMAddressLabelType(ims[i].label().label(), strCustomText);
                values.put(Im.TYPE, iType);
                if (iType == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
                    if (!strCustomText.value.isEmpty())
                        values.put(Im.LABEL, strCustomText.value);
                    else if (!ims[i].label().label().isEmpty())
                        values.put(Im.LABEL, ims[i].label().label());
                }
                String serviceLabel = ims[i].service();
                // The service name maps to a protocol code. An unmatched or null name gives -1,
                // which equals Im.PROTOCOL_CUSTOM, so a non-empty name is written to
                // CUSTOM_PROTOCOL. The service "skype" writes PROTOCOL_SKYPE only.
                int protocl = SACContact.imServiceLabel2Protocol(serviceLabel);
                values.put(Im.PROTOCOL, protocl);
                if ((protocl == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM)) {
                    if (serviceLabel != null && !serviceLabel.isEmpty())
                        values.put(Im.CUSTOM_PROTOCOL, serviceLabel);
                }

                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // street addresses
        SACLabeledPostalAddress postalAddresses[] = this.postalAddresses();
        if (postalAddresses != null && postalAddresses.length > 0) {
            for (int i = 0; i < postalAddresses.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                NativeObjectString strCustomText = new NativeObjectString();
                int type = SACContact.sacLabel2AddressLabelType(postalAddresses[i].label().label(),
                        strCustomText);
                values.put(StructuredPostal.TYPE, type);
                // Email.TYPE_CUSTOM and StructuredPostal.TYPE_CUSTOM are both 0, so this test
                // matches custom postal types.
                if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                    if (!strCustomText.value.isEmpty())
                        values.put(StructuredPostal.LABEL, strCustomText.value);
                    else if (!postalAddresses[i].label().label().isEmpty())
                        values.put(StructuredPostal.LABEL, postalAddresses[i].label().label());
                }

                // Only non-empty address parts are put; TextUtils.isEmpty treats null and ""
                // alike.
                if (!TextUtils.isEmpty(postalAddresses[i].street()))
                    values.put(StructuredPostal.STREET, postalAddresses[i].street());
                if (!TextUtils.isEmpty(postalAddresses[i].city()))
                    values.put(StructuredPostal.CITY, postalAddresses[i].city());
                if (!TextUtils.isEmpty(postalAddresses[i].state()))
                    values.put(StructuredPostal.REGION, postalAddresses[i].state());
                if (!TextUtils.isEmpty(postalAddresses[i].postalCode()))
                    values.put(StructuredPostal.POSTCODE, postalAddresses[i].postalCode());
                if (!TextUtils.isEmpty(postalAddresses[i].country()))
                    values.put(StructuredPostal.COUNTRY, postalAddresses[i].country());

                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // url
        SACLabeledString urlAddresses[] = this.urlAddresses();
        if (urlAddresses != null && urlAddresses.length > 0) {
            for (int i = 0; i < urlAddresses.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                values.put(Website.URL, urlAddresses[i].value());
                NativeObjectString strCustomText = new NativeObjectString();
                // A custom URL type takes its LABEL from the SAC label, just as for emails.
                int type = SACContact.sacLabel2UrlAddressLabelType(urlAddresses[i].label().label(), strCustomText);
                values.put(Website.TYPE, type);
                if (type == Website.TYPE_CUSTOM) {
                    if (!strCustomText.value.isEmpty())
                        values.put(Website.LABEL, strCustomText.value);
                    else if (!urlAddresses[i].label().label().isEmpty())
                        values.put(Website.LABEL, urlAddresses[i].label().label());
                }
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // contactRelations
        SACLabeledString members[] = this.contactRelations();
        if (members != null && members.length > 0) {
            for (int i = 0; i < members.length; i++) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
                values.put(Relation.NAME, members[i].value());
                NativeObjectString strCustomText = new NativeObjectString();
                int type = SACContact.sacLabel2RelationLabelType(members[i].label().label(), strCustomText);
                values.put(Relation.TYPE, type);
                // Event.TYPE_CUSTOM and Event.LABEL have the same values as Relation.TYPE_CUSTOM
                // (0) and Relation.LABEL (data3), so the custom label lands in the relation row's
                // label column.
                if (type == Event.TYPE_CUSTOM) {
                    if (!strCustomText.value.isEmpty())
                        values.put(Event.LABEL, strCustomText.value);
                    else if (!members[i].label().label().isEmpty())
                        values.put(Event.LABEL, members[i].label().label());
                }
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // thumbnail image
        if (hasImage()) {
            // Photo bytes come from the file at imageFilePath. Files longer than 128 * 2 * 1024 =
            // 262,144 bytes go to ImageUtil.decodeImageFileWithStorageLimit with that byte limit.
            // Smaller files are read as they are in 1,024-byte chunks. A 300,000-byte file takes
            // the first path and a 100,000-byte file the second. A file that does not exist
            // reports length 0, takes the read path and fails there.
            File imageFile = new File(this.imageFilePath());
            byte[] photoBytes = null;
            if (imageFile.length() > (128 * 2 * 1024)) {
                int photoQuality = 1024;
                photoBytes = ImageUtil.decodeImageFileWithStorageLimit(imageFile, photoQuality, 128 * 2 * 1024);
            } else {
                try {
                    FileInputStream fs = new FileInputStream(imageFile);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = fs.read(b)) != -1) {
                        bos.write(b, 0, bytesRead);
                    }
                    photoBytes = bos.toByteArray();
                    fs.close();
                } catch (IOException ex) {
                    // A read failure leaves photoBytes null, so no Photo row is inserted.
                    photoBytes = null;
                }
            }

            // A null result from either path also skips the Photo row, leaving the new contact
            // without a picture.
            if (photoBytes != null) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId.value);
                values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
                values.put(Photo.PHOTO, photoBytes);
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }

        // The URI is that of the raw contact row, not of any Data row.
        return SAOperationResult.success(rawContactUri);
    }

    /**
     * Called by the no-argument and loading constructors; the handle-wrapping constructor does not
     * call it.
     */
    public native void initialise();

    /**
     * Invoked from finalize only for an owning, non-saved wrapper whose handle is non-zero.
     */
    public native void dispose();

    public native String identifier();

    public native String displayName();

    public native String fullName();

    public native String fullNameKey();

    public native int nameOrder();

    public native void setNameOrder(int n);

    public native String firstName();

    public native void setFirstName(String src);

    public native String middleName();

    public native void setMiddleName(String src);

    public native String lastName();

    public native void setLastName(String src);

    public native String phoneticFirstName();

    public native void setPhoneticFirstName(String src);

    public native String phoneticMiddleName();

    public native void setPhoneticMiddleName(String src);

    public native String phoneticLastName();

    public native void setPhoneticLastName(String src);

    public native String namePrefix();

    public native void setNamePrefix(String src);

    public native String nameSuffix();

    public native void setNameSuffix(String src);

    public native String nickName();

    public native void setNickName(String src);

    public native String organizationName();

    public native void setOrganizationName(String src);

    public native String departmentName();

    public native void setDepartmentName(String src);

    public native String jobTitle();

    public native void setJobTitle(String src);

    public native String phoneticOrganizationName();

    public native void setPhoneticOrganizationName(String src);

    public native String note();

    public native void setNote(String src);

    public native int contactType();

    public native void setContactType(int c);

    public native int index();

    /**
     * Returns its three results through the mutable holder objects passed in, so the caller
     * creates them before the call.
     */
    public native void getHighlightedField(String target,
                                           NativeObjectInteger matchField,
                                           NativeObjectString highlightedText,
                                           NativeObjectString prefixText);

    // whether the contact has a thumbnail image
    public native boolean hasImage();

    /**
     * Both loaders set it from the photo save outcome. isSame and createVirtualContact read it
     * back through hasImage.
     */
    public native void setHasImage(boolean has);

    // image file path, valid if hasImage
    public native String imageFilePath();

    public native void setImageFilePath(String path);

    /**
     * processPhoto reads it to name the photo file, so setDevContactId must come first, as it does
     * in loadFromDeviceV2.
     */
    public native String devContactId();

    public native void setDevContactId(String devId);

    public native String devVersion();

    public native void setDevVersion(String version);

    /**
     * Both loaders call it last, after clearEmptyAndDupValues, once every kind has been set.
     */
    public native void updateContactTypeAndNameOrder();

    public native void clear();

    /**
     * Both loaders run it on the complete contact, just before updateContactTypeAndNameOrder.
     */
    public native void clearEmptyAndDupValues();

    /**
     * isSame passes strict as true, and the image comparison runs only after this returns true.
     */
    protected native boolean isSameAnotherContactHandle(long anotherContactHandle, boolean strict);

    /**
     * copyFromContact calls it with the other wrapper's handle.
     */
    protected native void copyFromContactHandle(long anotherContactHandle);

    /**
     * Zero means no birthday, which birthday() turns into null.
     */
    protected native long birthdayHandle();

    protected native void setBirthdayHandle(long dayHandle);

    protected native long nonGregorianBirthdayHandle();

    protected native void setNonGregorianBirthdayHandle(long dayHandle);

    /**
     * The public collection getters wrap these handles one-to-one and in order. The matching
     * setters receive arrays built the same way from their wrapper objects.
     */
    protected native long[] phoneNumberHandles();

    protected native void setPhoneNumberHandles(long[] handles);

    protected native long[] emailAddressHandles();

    protected native void setEmailAddressHandles(long[] handles);

    protected native long[] imAddressHandles();

    protected native void setImAddressHandles(long[] handles);

    protected native long[] socialProfileHandles();

    protected native void setSocialProfileHandles(long[] handles);

    protected native long[] urlAddressHandles();

    protected native void setUrlAddressHandles(long[] handles);

    protected native long[] contactRelationHandles();

    protected native void setContactRelationHandles(long[] handles);

    /**
     * The setter receives handles taken in list order from the ArrayList given to
     * setAssociatedDates.
     */
    protected native long[] associatedDateHandles();

    protected native void setAssociatedDateHandles(long[] handles);

    protected native long[] postalAddressHandles();

    protected native void setPostalAddressHandles(long[] handles);
}
