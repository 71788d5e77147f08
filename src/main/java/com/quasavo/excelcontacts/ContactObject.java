/*
 * Holds one contact's names, organisation, dates, photo bytes and arrays of labelled entries,
 * along with integer type codes for each kind of entry. For each kind, a label-to-type method and
 * a type-to-label method round-trip text labels. A label outside the fixed list maps to that
 * kind's None code, and the reverse method then returns the caller's custom label. Matching is
 * case-insensitive, but the returned labels use a fixed spelling. A null label maps to the kind's
 * Other code, except for relations and IM protocols, which map to None.
 */
package com.quasavo.excelcontacts;

import java.util.Date;

public class ContactObject {
	
	long rowContactId;
	long contactId;
	long modifiedTimeStamp = 0;
	Date modified = null;
	Date birthday = null;

	String department;
	String prefix;
	String middleName;
	String suffix;
	String nickName;
	String firstNamePhonetic;
	String lastNamePhonetic;
	String middleNamePhonetic;
	String company;
	String note;

	String firstName;
	String lastName;

	String fullName;
	String cellValue;

	String[] groupNames;
	byte [] imageData;
	String jobTitle;
	
	LabelValueObject[] phoneNumbers;
	LabelValueObject[] emailAddresses;
	LabelValueObject[] addresses;
	LabelValueObject[] IMIDs;
	LabelValueObject[] websiteURLs;
	LabelValueObject[] associatedDates;
	LabelValueObject[] relatedNames;
	LabelValueObject[] socialProfiles;
	
	/**
	 * The phone codes are not declared in numeric order and leave 8 and 11 unnamed.
	 * phoneNumberType2Label also handles the bare numbers 9, 10, 12 and 13.
	 */
	public static final int phoneType_None = 0;
	public static final int phoneType_Mobile = 2;
	public static final int phoneType_WorkPhone = 3;
	public static final int phoneType_HomePhone = 1;
	public static final int phoneType_Workfax = 4;
	public static final int phoneType_Homefax = 5;
	public static final int phoneType_Pager = 6;
	public static final int phoneType_OtherPhone = 7;

	public static final int emailType_None = 0;
	public static final int emailType_Home = 1;
	public static final int emailType_Work = 2;	
	public static final int emailType_Other = 3;
	public static final int emailType_Mobile = 4;
	
	public static final int addressType_None = 0;
	public static final int addressType_Home = 1;
	public static final int addressType_Work = 2;
	public static final int addressType_Other = 3;

	/**
	 * None is -1 here rather than 0, because 0 is AIM.
	 */
	public static final int IMProtocol_None = -1;
	public static final int IMProtocol_AIM = 0;
	public static final int IMProtocol_MSN = 1;
	public static final int IMProtocol_Yahoo = 2;
	public static final int IMProtocol_Skype = 3;
	public static final int IMProtocol_QQ = 4;
	
	public static final int IMProtocol_GoogleTalk = 5;	
	public static final int IMProtocol_ICQ = 6;
	public static final int IMProtocol_Jabber = 7;
	public static final int IMProtocol_NetMeeting = 8;

	public static final int dateType_None = 0;
	public static final int dateType_Anniversary = 1;
	public static final int dateType_Other = 2;
	public static final int dateType_Birthday = 3;
	
	public static final int websiteType_None = 0;
	public static final int websiteType_Homepage = 1;
	public static final int websiteType_Blog = 2;
	public static final int websiteType_Profile = 3;
	public static final int websiteType_Home = 4;
	public static final int websiteType_Work = 5;
	
	public static final int websiteType_Ftp = 6;	
	public static final int websiteType_Other = 7;	
	
	public static final int IMType_None = 0;
	public static final int IMType_Home = 1;
	public static final int IMType_Work = 2;
	public static final int IMType_Other = 3;
	
	/**
	 * Relation codes skip 4, 11 and 12, so relationType2Label turns those values into Other.
	 */
	public static final int relationType_None = 0;
	public static final int relationType_Assistant = 1;
	public static final int relationType_Brother = 2;
	public static final int relationType_Child = 3;
	
	public static final int relationType_Father = 5;
	public static final int relationType_Friend = 6;
	public static final int relationType_Manager = 7;
	public static final int relationType_Mother = 8;
	public static final int relationType_Parent = 9;
	public static final int relationType_Partner = 10;
	public static final int relationType_Sister = 13;
	public static final int relationType_Spouse = 14;
	
	/**
	 * Named and numbered codes map to fixed labels: 10 and 12 both give Main, and 13 gives Other.
	 * Any other unlisted code, such as 8, gives Other. Only phoneType_None with a non-null
	 * customLabel keeps the custom text, and any spacing or case of iPhone is normalised to
	 * exactly iPhone. Examples: (0, " iphone ") gives iPhone, (0, "Boat") gives Boat, and (8,
	 * "Boat") gives Other.
	 */
	public static final String phoneNumberType2Label(int type, String customLabel)
	{
		
		switch(type)
		{
		case ContactObject.phoneType_Mobile:
			return "Mobile";
			
		case ContactObject.phoneType_WorkPhone:
			return "Work";
		
		case ContactObject.phoneType_HomePhone:
			return "Home";

		case ContactObject.phoneType_Workfax:
			return "Workfax";

		case ContactObject.phoneType_Homefax:
			return "Homefax";

		case ContactObject.phoneType_Pager:
			return "Pager";	

		case ContactObject.phoneType_OtherPhone:
			return "Other";

		// Breaks out of the switch so the custom-label check below runs.
		case ContactObject.phoneType_None:
			break;
			
		case 9:
			return "Car";
			
		case 10:
			return "Main";
			
		case 12:
			return "Main";
			
		case 13:
			return "Other";							
			
		}
		
		// Only the custom type carries its own label
		if (type != ContactObject.phoneType_None || customLabel == null)
			return "Other";
		else if (customLabel.trim().equalsIgnoreCase("iPhone"))
			return "iPhone";
		else
			return customLabel;
		
	}
	
	/**
	 * Reverse of phoneNumberType2Label: null gives 7, Main gives 12 and Car gives 9. iPhone and
	 * every unknown label give 0, so the caller must keep the original text to rebuild the label.
	 * For example, Boat gives 0, and phoneNumberType2Label(0, "Boat") returns Boat.
	 */
	public static final int phoneNumberLabel2Type(String label)
	{
		if (label == null)
			return 7;
		
		if (label.compareToIgnoreCase("Mobile") == 0)
		{
			return ContactObject.phoneType_Mobile;
		}
		else if (label.compareToIgnoreCase("Work") == 0)
		{
			return ContactObject.phoneType_WorkPhone;
		}
		else if (label.compareToIgnoreCase("Main") == 0)		
		{
			return 12;
		}
		else if (label.compareToIgnoreCase("Home") == 0)		
		{
			return ContactObject.phoneType_HomePhone;
		}
		else if (label.compareToIgnoreCase("Workfax") == 0)		
		{
			return ContactObject.phoneType_Workfax;
		}
		else if (label.compareToIgnoreCase("Homefax") == 0)		
		{
			return ContactObject.phoneType_Homefax;
		}		
		else if (label.compareToIgnoreCase("Pager") == 0)		
		{
			return ContactObject.phoneType_Pager;
		}		
		else if (label.compareToIgnoreCase("Other") == 0)		
		{
			return ContactObject.phoneType_OtherPhone;
		}	
		else if (label.compareToIgnoreCase("Car") == 0)		
		{
			return 9;
		}	
		else if (label.compareToIgnoreCase("iPhone") == 0)		
		{			
			return 0;
		}
		else
		{
			return ContactObject.phoneType_None;
		}
		
	}

	/**
	 * An unrecognised label gives None, which emailType2Label turns back into the custom text.
	 */
	public static final int emailLabel2Type(String label)
	{
		if (label == null)
			return ContactObject.emailType_Other;
		if (label.compareToIgnoreCase("Home") == 0)
		{
			return ContactObject.emailType_Home;
		}
		else if (label.compareToIgnoreCase("Work") == 0)
		{
			return ContactObject.emailType_Work;
		}
		else if (label.compareToIgnoreCase("Other") == 0)
		{
			return ContactObject.emailType_Other;
		}
		else if (label.compareToIgnoreCase("Mobile") == 0)
		{
			return ContactObject.emailType_Mobile;
		}
		else
		{
			return ContactObject.emailType_None;
		}
	}
	
	/**
	 * Only emailType_None with a non-null customLabel returns the custom text; any code outside
	 * 0–4 gives Other.
	 */
	public static final String emailType2Label(int type, String customLabel)
	{
		switch(type)
		{
		case ContactObject.emailType_Home:
			return "Home";
			
		case ContactObject.emailType_Work:
			return "Work";
			
		case ContactObject.emailType_Other:
			return "Other";
			
		case ContactObject.emailType_Mobile:
			return "Mobile";
		}
		
		if (type != ContactObject.emailType_None || customLabel == null)
			return "Other";
		else
			return customLabel;
	}	

	/**
	 * Null gives Other, unknown labels give None, and the seven names map to 1–7.
	 */
	public static final int websiteLabel2Type(String label)
	{
		if (label == null)
			return ContactObject.websiteType_Other;
		if (label.compareToIgnoreCase("Home") == 0)
		{
			return ContactObject.websiteType_Home;
		}
		else if (label.compareToIgnoreCase("Work") == 0)
		{
			return ContactObject.websiteType_Work;
		}
		else if (label.compareToIgnoreCase("Other") == 0)
		{
			return ContactObject.websiteType_Other;
		}
		else if (label.compareToIgnoreCase("Blog") == 0)
		{
			return ContactObject.websiteType_Blog;
		}		
		else if (label.compareToIgnoreCase("Ftp") == 0)
		{
			return ContactObject.websiteType_Ftp;
		}
		else if (label.compareToIgnoreCase("Homepage") == 0)
		{
			return ContactObject.websiteType_Homepage;
		}
		else if (label.compareToIgnoreCase("Profile") == 0)
		{
			return ContactObject.websiteType_Profile;
		}
		else
		{
			return ContactObject.websiteType_None;
		}
	}	
	
	/**
	 * Examples: (6, null) gives Ftp, (0, "Portfolio") gives Portfolio, and (9, "Portfolio") gives
	 * Other.
	 */
	public static final String websiteType2Label(int type, String customLabel)
	{
		switch(type)
		{
		case ContactObject.websiteType_Home:
			return "Home";
			
		case ContactObject.websiteType_Work:
			return "Work";
			
		case ContactObject.websiteType_Other:
			return "Other";
			
		case ContactObject.websiteType_Blog:
			return "Blog";
		
		case ContactObject.websiteType_Ftp:
			return "Ftp";
			
		case ContactObject.websiteType_Homepage:
			return "Homepage";
			
		case ContactObject.websiteType_Profile:
			return "Profile";
		}
		
		if (type != ContactObject.websiteType_None || customLabel == null)
			return "Other";
		else
			return customLabel;
	}
	
	/**
	 * Null gives Other, Home and Work give their own codes, and anything else gives None.
	 */
	public static final int addressLabel2Type(String label)
	{
		if (label == null)
			return ContactObject.addressType_Other;
		if (label.compareToIgnoreCase("Home") == 0)
		{
			return ContactObject.addressType_Home;
		}
		else if (label.compareToIgnoreCase("Work") == 0)
		{
			return ContactObject.addressType_Work;
		}
		else if (label.compareToIgnoreCase("Other") == 0)
		{
			return ContactObject.addressType_Other;
		}
		else
		{
			return ContactObject.addressType_None;
		}
	}	

	public static final String addressType2Label(int type, String customLabel)
	{
		switch(type)
		{
		case ContactObject.addressType_Home:
			return "Home";
			
		case ContactObject.addressType_Work:
			return "Work";
			
		case ContactObject.addressType_Other:
			return "Other";
		}
		
		if (type != ContactObject.addressType_None || customLabel == null)
			return "Other";
		else
			return customLabel;
	}
	
	/**
	 * IM types follow the address pattern: Home, Work or Other, with anything else giving None.
	 */
	public static final int imLabel2Type(String label)
	{
		if (label == null)
			return ContactObject.IMType_Other;
		if (label.compareToIgnoreCase("Home") == 0)
		{
			return ContactObject.IMType_Home;
		}
		else if (label.compareToIgnoreCase("Work") == 0)
		{
			return ContactObject.IMType_Work;
		}
		else if (label.compareToIgnoreCase("Other") == 0)
		{
			return ContactObject.IMType_Other;
		}
		else
		{
			return ContactObject.IMType_None;
		}
	}
	
	public static final String imType2Label(int type, String customLabel)
	{
		switch(type)
		{
		case ContactObject.IMType_Home:
			return "Home";
			
		case ContactObject.IMType_Work:
			return "Work";
			
		case ContactObject.IMType_Other:
			return "Other";
		}
		
		if (type != ContactObject.IMType_None || customLabel == null)
			return "Other";
		else
			return customLabel;
	}
	
	/**
	 * Protocols 0–8 return fixed service names. IMProtocol_None returns the custom label, or an
	 * empty string if that is null. Any other value, such as 9, returns an empty string rather
	 * than Other.
	 */
	public static final String imProtocol2ServiceLabel(int protocol, String customLabel)
	{
		switch(protocol)
		{
		case ContactObject.IMProtocol_AIM:
			return "AIM";
			
		case ContactObject.IMProtocol_QQ:
			return "QQ";
			
		case ContactObject.IMProtocol_Yahoo:
			return "Yahoo";
			
		case ContactObject.IMProtocol_Skype:
			return "Skype";
			
		case ContactObject.IMProtocol_MSN:
			return "Msn";
			
		case ContactObject.IMProtocol_GoogleTalk:
			return "GoogleTalk";	
			
		case ContactObject.IMProtocol_ICQ:
			return "ICQ";
			
		case ContactObject.IMProtocol_Jabber:
			return "Jabber";
			
		case ContactObject.IMProtocol_NetMeeting:
			return "Netmeeting";			
		}
		
		if (protocol == ContactObject.IMProtocol_None)
		{
			if (customLabel == null)
				return "";
			else
				return customLabel;
		}
		
		return "";
	}
	
	/**
	 * MSN and msn both give IMProtocol_MSN. Null and unknown names give IMProtocol_None, leaving
	 * the caller to keep the name as a custom label.
	 */
	public static final int imServiceLabel2Protocol(String label)
	{
		
		if (label == null)
			return IMProtocol_None;
		else if (label.compareToIgnoreCase("AIM") == 0)
			return IMProtocol_AIM;
		else if (label.compareToIgnoreCase("GoogleTalk") == 0)
			return IMProtocol_GoogleTalk;
		else if (label.compareToIgnoreCase("ICQ") == 0)		
			return IMProtocol_ICQ;
		else if (label.compareToIgnoreCase("Jabber") == 0)		
			return IMProtocol_Jabber;
		else if (label.compareToIgnoreCase("Msn") == 0)		
			return IMProtocol_MSN;
		else if (label.compareToIgnoreCase("Netmeeting") == 0)		
			return IMProtocol_NetMeeting;
		else if (label.compareToIgnoreCase("QQ") == 0)		
			return IMProtocol_QQ;
		else if (label.compareToIgnoreCase("Skype") == 0)		
			return IMProtocol_Skype;
		else if (label.compareToIgnoreCase("Yahoo") == 0)		
			return IMProtocol_Yahoo;
		else
			return IMProtocol_None;
	}
	
	/**
	 * A label such as Graduation gives None, so dateType2Label can return it as custom text.
	 */
	public static final int dateLabel2Type(String label)
	{
		if (label == null)
			return ContactObject.dateType_Other;
		if (label.compareToIgnoreCase("Anniversary") == 0)
		{
			return ContactObject.dateType_Anniversary;
		}
		else if (label.compareToIgnoreCase("Birthday") == 0)
		{
			return ContactObject.dateType_Birthday;
		}
		else if (label.compareToIgnoreCase("Other") == 0)
		{
			return ContactObject.dateType_Other;
		}
		else
		{
			return ContactObject.dateType_None;
		}
	}
	
	public static final String dateType2Label(int type, String customLabel)
	{
		switch(type)
		{
		case ContactObject.dateType_Anniversary:
			return "Anniversary";
			
		case ContactObject.dateType_Birthday:
			return "Birthday";
			
		case ContactObject.dateType_Other:
			return "Other";
		}
		
		if (type != ContactObject.dateType_None || customLabel == null)
			return "Other";
		else
			return customLabel;
	}

	/**
	 * Unlike most kinds, a null label gives None rather than Other; relationType2Label(None, null)
	 * still yields Other.
	 */
	public static final int relationLabel2Type(String label)
	{
		
		if (label == null)
			return ContactObject.relationType_None;
		else if (label.compareToIgnoreCase("Assistant") == 0)
			return ContactObject.relationType_Assistant;
		else if (label.compareToIgnoreCase("Brother") == 0)
			return ContactObject.relationType_Brother;
		else if (label.compareToIgnoreCase("Child") == 0)			
			return ContactObject.relationType_Child;
		else if (label.compareToIgnoreCase("Father") == 0)	
			return ContactObject.relationType_Father;
		else if (label.compareToIgnoreCase("Friend") == 0)	
			return ContactObject.relationType_Friend;
		else if (label.compareToIgnoreCase("Manager") == 0)	
			return ContactObject.relationType_Manager;		
		else if (label.compareToIgnoreCase("Mother") == 0)	
			return ContactObject.relationType_Mother;
		else if (label.compareToIgnoreCase("Parent") == 0)	
			return ContactObject.relationType_Parent;
		else if (label.compareToIgnoreCase("Partner") == 0)	
			return ContactObject.relationType_Partner;
		else if (label.compareToIgnoreCase("Sister") == 0)	
			return ContactObject.relationType_Sister;
		else if (label.compareToIgnoreCase("Spouse") == 0)	
			return ContactObject.relationType_Spouse;
		else			
			return ContactObject.relationType_None;
	}
	
	/**
	 * Codes 4, 11, 12 and any other unlisted value give Other, as does None without a custom
	 * label.
	 */
	public static final String relationType2Label(int type, String customLabel)
	{
		
		switch(type)
		{
		case ContactObject.relationType_Assistant:
			return "Assistant";
			
		case ContactObject.relationType_Brother:
			return "Brother";
			
		case ContactObject.relationType_Child:
			return "Child";
			
		case ContactObject.relationType_Father:
			return "Father";
			
		case ContactObject.relationType_Friend:
			return "Friend";
			
		case ContactObject.relationType_Manager:
			return "Manager";
			
		case ContactObject.relationType_Mother:
			return "Mother";

		case ContactObject.relationType_Parent:
			return "Parent";
			
		case ContactObject.relationType_Partner:
			return "Partner";
			
		case ContactObject.relationType_Sister:
			return "Sister";
			
		case ContactObject.relationType_Spouse:
			return "Spouse";
		}	
		
		if (type != ContactObject.relationType_None || customLabel == null)
			return "Other";
		else
			return customLabel;
	}	
	
}
