/*
 * Stands in for a contacts app on the phone: a package registered with Robolectric's package manager whose
 * editor activity answers Insert.ACTION, ACTION_EDIT and ACTION_VIEW for contacts, so that the app's
 * ContactAppSelector lists it. Nothing runs that activity; answer() plays it for an intent the app started.
 */
package com.quasavo.sacontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class ContactsAppStandIn {
    public static final String PACKAGE = "com.example.contacts";
    public static final String EDITOR = PACKAGE + ".ContactEditorActivity";

    static void install(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());

        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PACKAGE;
        appInfo.nonLocalizedLabel = "Contacts";
        appInfo.flags = ApplicationInfo.FLAG_INSTALLED;

        ActivityInfo editor = new ActivityInfo();
        editor.packageName = PACKAGE;
        editor.name = EDITOR;
        editor.exported = true;
        editor.applicationInfo = appInfo;

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = appInfo;
        pm.installPackage(packageInfo);
        // Placeholder icon: one solid colour.
        pm.setApplicationIcon(PACKAGE, new ColorDrawable(Color.rgb(0x1E, 0x88, 0xE5)));

        pm.addOrUpdateActivity(editor);
        ComponentName component = new ComponentName(PACKAGE, EDITOR);
        pm.addIntentFilterForActivity(component, filter(ContactsContract.Intents.Insert.ACTION,
                ContactsContract.Contacts.CONTENT_TYPE, ContactsContract.RawContacts.CONTENT_TYPE));
        pm.addIntentFilterForActivity(component, filter(Intent.ACTION_EDIT,
                ContactsContract.Contacts.CONTENT_ITEM_TYPE, ContactsContract.RawContacts.CONTENT_ITEM_TYPE));
        pm.addIntentFilterForActivity(component, filter(Intent.ACTION_VIEW,
                ContactsContract.Contacts.CONTENT_ITEM_TYPE, ContactsContract.RawContacts.CONTENT_ITEM_TYPE));
    }

    private static IntentFilter filter(String action, String... types) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return filter;
    }

    /**
     * Plays this app for the next activity the given activity started for a result. ACTION_EDIT writes the
     * rows into the raw contact of the intent's uri (each row replaces the raw contact's rows of its
     * mimetype) and answers RESULT_OK; any other action only answers RESULT_CANCELED, like pressing back.
     * Returns the intent that was answered.
     */
    public static Intent answer(Activity activity, ContentValues... rows) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("The app started no activity for a result");
        }
        Intent intent = started.intent;
        int resultCode = Activity.RESULT_CANCELED;
        // Insert.ACTION here only answers RESULT_CANCELED and creates no contact, as if the user
        // backed out; a contacts app's editor saves a new contact when the user saves.
        if (Intent.ACTION_EDIT.equals(intent.getAction())) {
            String rawContactId = String.valueOf(ContentUris.parseId(intent.getData()));
            for (ContentValues row : rows) {
                activity.getContentResolver().delete(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                        new String[]{rawContactId, row.getAsString(Data.MIMETYPE)});
                ContentValues values = new ContentValues(row);
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                activity.getContentResolver().insert(Data.CONTENT_URI, values);
            }
            resultCode = Activity.RESULT_OK;
        }
        shadowOf(activity).receiveResult(intent, resultCode, null);
        return intent;
    }

    /** A name row for answer(). */
    public static ContentValues name(String given, String family) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        row.put(StructuredName.GIVEN_NAME, given);
        row.put(StructuredName.FAMILY_NAME, family);
        return row;
    }

    /** A mobile phone row for answer(). */
    public static ContentValues phone(String number) {
        ContentValues row = new ContentValues();
        row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        row.put(Phone.NUMBER, number);
        row.put(Phone.TYPE, Phone.TYPE_MOBILE);
        return row;
    }
}
