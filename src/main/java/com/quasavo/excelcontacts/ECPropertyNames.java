/*
 * Integer identifiers for every contact property. 0–12 are single name and organisation fields,
 * 13–20 are multi-valued collections, and 21–55 are individual phone, email, address, IM, website,
 * date, social-profile and relation entries. 56–58 are birthday, note and image. The values cover
 * 0 to 58 with each used once, so a new property can take 59 without clashing.
 */
package com.quasavo.excelcontacts;

public class ECPropertyNames
{
	public final static int GROUP_NAME  = 0;
	public final static int FIRST_NAME  = 1;
	public final static int MIDDLE_NAME = 2;
	public final static int LAST_NAME	= 3;
	public final static int FIRST_NAME_PHONETIC  = 4;
	public final static int MIDDLE_NAME_PHONETIC = 5;	
	public final static int LAST_NAME_PHONETIC	 = 6;
	
	public final static int NICK_NAME   = 7;
	public final static int PREFIX		= 8;
	public final static int SUFFIX      = 9;

	public final static int COMPANY 	 = 10;
	public final static int DEPARTMENT   = 11;
	public final static int JOBTITLE     = 12;
	
	/**
	 * The collection codes are not declared in numeric order: EMAILADDRESSES is 14, while
	 * PHONENUMBERS below it is 13.
	 */
	public final static int EMAILADDRESSES = 14;
	public final static int EMAILADDRESS_WORK  = 30;
	public final static int EMAILADDRESS_HOME  = 31;
	public final static int EMAILADDRESS_OTHER = 32;	
	
	public final static int PHONENUMBERS = 13;
	public final static int PHONE_MOBILE  = 21;
	public final static int PHONE_IPHONE  = 22;
	public final static int PHONE_WORKPHONE   = 23;
	public final static int PHONE_HOMEPHONE   = 24;
	public final static int PHONE_WORKFAX = 25;	
	public final static int PHONE_HOMEFAX = 26;
	public final static int PHONE_OTHERPHONE  = 27;
	public final static int PHONE_PAGER  = 28;
	public final static int PHONE_CUSTOM  = 29;	

	public final static int ADDRESSES			  = 15;
	public final static int ADDRESS_WORK		  = 33;
	/**
	 * Work address parts use 36–40, while ADDRESS_WORK itself is 33. The home and other parts
	 * follow at 41–45 and 46–50.
	 */
	public final static int ADDRESS_WORKSTREET    = 36;
	public final static int ADDRESS_WORKCITY      = 37;
	public final static int ADDRESS_WORKSTATE     = 38;
	public final static int ADDRESS_WORKZIP       = 39;
	public final static int ADDRESS_WORKCOUNTRY   = 40;
	
	public final static int ADDRESS_HOME		   = 34;    
	public final static int ADDRESS_HOMESTREET     = 41;
	public final static int ADDRESS_HOMECITY       = 42;
	public final static int ADDRESS_HOMESTATE      = 43;
	public final static int ADDRESS_HOMEZIP        = 44;
	public final static int ADDRESS_HOMECOUNTRY    = 45;

	public final static int ADDRESS_OTHER		   = 35;	
	public final static int ADDRESS_OTHERSTREET    = 46;
	public final static int ADDRESS_OTHERCITY       = 47;
	public final static int ADDRESS_OTHERSTATE      = 48;
	public final static int ADDRESS_OTHERZIP        = 49;
	public final static int ADDRESS_OTHERCOUNTRY    = 50;
	
	public final static int IMIDS = 16;
	public final static int IMID   = 51;
	
	public final static int WEBSITEURLS          = 17;
	public final static int WEBSITEURL = 52;

	public final static int ASSOCIATEDDATES          = 18;
	public final static int ASSOCIATEDDATE   = 53;

	public final static int RELATEDNAMES          = 19;
	/**
	 * The entry codes for relations and social profiles are swapped relative to their collections:
	 * RELATEDNAME is 55 although RELATEDNAMES is 19, and SOCIALPROFILE is 54 although
	 * SOCIALPROFILES is 20.
	 */
	public final static int RELATEDNAME  = 55;
	
	public final static int SOCIALPROFILES          = 20;
	public final static int SOCIALPROFILE  = 54;
	
	public final static int BIRTHDAY  		    = 56;
	public final static int NOTE                = 57;
	public final static int IMAGE  		        = 58;
}
