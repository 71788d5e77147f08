/*
 * Holds int codes passed to native setters such as setSourceFrom, setSourceType and setDevOSType,
 * plus codes for contact types, label types, field names, schedule status, duplicate kinds and
 * missing-field kinds. It also holds lower-case label strings. Two helpers turn duplicate and
 * missing-field codes into localized text through Globals.getString, and give an empty string for
 * any code they do not know.
 */
package com.quasavo.sacontacts.csdk;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;

public class SACContants {
    /**
     * Source type codes. The phone-account constructor of SACContactSource sets Phone.
     */
    public static final int SACContactSourceType_Local = 0;
    public static final int SACContactSourceType_Phone = 1;

    /**
     * Origin codes, set by the three SACContactSource constructors that create a native object:
     * Other, Device and File.
     */
    public static final int SACContactSourceFrom_Other = 0;
    public static final int SACContactSourceFrom_Device = 1;
    public static final int SACContactSourceFrom_File = 2;

    /**
     * OS type codes. Every creating constructor of SACContactSource passes Android.
     */
    public static final int SACDeviceOSType_iOS = 0;
    public static final int SACDeviceOSType_Android = 1;

    public static final int SACContactType_Person = 0;
    public static final int SACContactType_Organization = 1;

    /**
     * The declaration order gives ordinals 0 to 7, the same values as the SACLabelType_ ints
     * below; for example Date.ordinal() is 7, the same as SACLabelType_Date. Reordering the enum
     * or the ints breaks that match.
     */
    public enum SACLabelType {
        PhoneNumber,
        EmailAddress,
        PostalAddress,
        UrlAddress,
        ContactRelation,
        SocialProfile,
        IMAddress,
        Date,
    }

    public static final int SACLabelType_PhoneNumber = 0;
    public static final int SACLabelType_EmailAddress = 1;
    public static final int SACLabelType_PostalAddress = 2;
    public static final int SACLabelType_UrlAddress = 3;
    public static final int SACLabelType_ContactRelation = 4;
    public static final int SACLabelType_SocialProfile = 5;
    public static final int SACLabelType_IMAddresse = 6;
    public static final int SACLabelType_Date = 7;

    /**
     * All label strings are lower case, for example "homefax" and "workfax" as single words.
     */
    public static final String SAC_LABEL_MOBILE = "mobile";
    public static final String SAC_LABEL_IPHONE = "iphone";
    public static final String SAC_LABEL_ICLOUD = "icloud";
    public static final String SAC_LABEL_APPLEWATCH = "applewatch";
    public static final String SAC_LABEL_MAIN = "main";
    public static final String SAC_LABEL_HOMEFAX = "homefax";
    public static final String SAC_LABEL_WORKFAX = "workfax";
    public static final String SAC_LABEL_OTHER = "other";
    public static final String SAC_LABEL_PAGER = "pager";
    public static final String SAC_LABEL_WORK = "work";
    public static final String SAC_LABEL_HOME = "home";
    public static final String SAC_LABEL_CAR = "car";
    public static final String SAC_LABEL_SCHOOL = "school";
    public static final String SAC_LABEL_ANNIVERSARY = "anniversary";

    /**
     * Name order codes: LastName is 0 and FirstName is 1.
     */
    public static final int SACContactNameOrder_LastName = 0;
    public static final int SACContactNameOrder_FirstName = 1;

    /**
     * The only three codes localizedDuplicatesType recognizes.
     */
    public static final int SACSourceDuplicatesType_FullName = 0;
    public static final int SACSourceDuplicatesType_Phonenumber = 1;
    public static final int SACSourceDuplicatesType_Emailaddress = 2;

    /**
     * Field codes run from 0 (None) to 18 (Group) without gaps.
     */
    public static final int SACContactFieldName_None = 0;
    public static final int SACContactFieldName_Image = 1;
    public static final int SACContactFieldName_FullName = 2;
    public static final int SACContactFieldName_DisplayName = 3;
    public static final int SACContactFieldName_NickName = 4;
    public static final int SACContactFieldName_OrganizationName = 5;
    public static final int SACContactFieldName_DepartmentName = 6;
    public static final int SACContactFieldName_JobTitle = 7;
    public static final int SACContactFieldName_Note = 8;
    public static final int SACContactFieldName_Birthday = 9;
    public static final int SACContactFieldName_PhoneNumber = 10;
    public static final int SACContactFieldName_EmailAddress = 11;
    public static final int SACContactFieldName_PostalAddress = 12;
    public static final int SACContactFieldName_UrlAddress = 13;
    public static final int SACContactFieldName_ContactRelation = 14;
    public static final int SACContactFieldName_SocialProfile = 15;
    public static final int SACContactFieldName_IMAddress = 16;
    public static final int SACContactFieldName_Date = 17;
    public static final int SACContactFieldName_Group = 18;

    public static final int SACBackupScheduleStatus_Unstarted = 0;
    public static final int SACBackupScheduleStatus_Started = 1;
    public static final int SACBackupScheduleStatus_Paused = 2;

    /**
     * The only three codes localizedNoFieldType recognizes.
     */
    public static final int SACSourceMissingFieldType_NoName = 0;
    public static final int SACSourceMissingFieldType_NoPhone = 1;
    public static final int SACSourceMissingFieldType_NoGroup = 2;

    /**
     * Checks each code in turn, so 1 gives the duplicate_phone_number string. Any other value,
     * such as 3 or -1, falls through to "".
     */
    public static String localizedDuplicatesType(int type) {
        if (type == SACSourceDuplicatesType_FullName) {
            return Globals.getString(R.string.duplicate_name);
        } else if (type == SACSourceDuplicatesType_Phonenumber) {
            return Globals.getString(R.string.duplicate_phone_number);
        } else if (type == SACSourceDuplicatesType_Emailaddress) {
            return Globals.getString(R.string.duplicate_email_address);
        }

        return "";
    }
    /**
     * Same shape as localizedDuplicatesType: 0, 1 and 2 map to the missing name, phone and group
     * strings, and anything else returns "".
     */
    public static String localizedNoFieldType(int type) {
        if (type == SACSourceMissingFieldType_NoName) {
            return Globals.getString(R.string.missing_name);
        } else if (type == SACSourceMissingFieldType_NoPhone) {
            return Globals.getString(R.string.missing_phone_number);
        } else if (type == SACSourceMissingFieldType_NoGroup) {
            return Globals.getString(R.string.missing_group);
        }

        return "";
    }

}
