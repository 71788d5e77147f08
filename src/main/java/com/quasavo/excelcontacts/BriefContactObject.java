/*
 * Holds a contact's name parts, identifiers and modification stamp, and derives a sort key for
 * each of the group, first, middle and last names. genInitialLetter fills every ...InitLetter
 * field from its matching name through initialLetter, so it must run after the names are set and
 * again whenever they change.
 */
package com.quasavo.excelcontacts;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.Locale;

public class BriefContactObject{
	String groupName;
	String groupNameInitLetter;
	String firstName;
	String firstNameInitLetter;
	String middleName;
	String middleNameInitLetter;
	String lastName;
	String lastNameInitLetter;
	String fullName;
	String lookupKey;
	long contactId = 0;
	long rawContactId = 0;
	long modifiedTimeStamp = 0;
	
	/**
	 * Null or empty input gives "#". The whole string comes back upper-cased when its first
	 * character is a single UTF-8 byte, when the current language is not zh-Hans, or when that
	 * character is not three bytes long.
	 */
	private String initialLetter(String s) {
		String res = "#";
		if ( s==null ) return res;
		if ( s.length() == 0 ) return res;
    	String firstChar = s.substring(0, 1);
		byte[] len = null;
 		try {
			len = firstChar.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// won't happen
		}
 		
 		if ( len.length == 1) {
            res = s.toUpperCase();
	 		return res;
 	 	}
 		String lang = CommonUtil.getCurrentLanguage();
        if (lang.compareToIgnoreCase("zh-Hans") != 0) {
   		    res = s.toUpperCase();
   		    return res;
 	 	}
	    if (len.length != 3) {
	    	res = s.toUpperCase();
	    	return res;
	    } // not chinese, return UPPER CASE text
			
	    firstChar = s.substring(0, 1);
	    Collator collator;
        collator = Collator.getInstance(Locale.CHINA);

		  // Boundary characters compared with the China collator. Entry i pairs with engLetter[i],
		  // and a first character that sorts from chsHzLetter[i] up to but not including
		  // chsHzLetter[i+1] takes that letter.
		  String[] chsHzLetter = new String[] { 
		 		  "\u963F", "\u516B", "\u5693", "\u5491", "\u59B8", "\u53D1", "\u65EE", "\u54C8", "\u8BA5", "\u5494", 
		 		  "\u5783", "\u5452", "\u54EA", "\u5594", "\u5991", "\u4E03", "\u5465", "\u4EE8", "\u4ED6", "\u7A75",
 				  "\u5915", "\u4E2B", "\u5E00", "\u505A"};
		 String[] engLetter = new String[] { 
				  "A", "B", "C", "D", "E", "F", "G", "H", "J", "K", 
				  "L", "M", "N", "O", "P", "Q", "R", "S", "T", "W",
				  "X", "Y", "Z", "#" };
		 int i = 0;
		 for(i=0; i < 23; i++) {
			 String hs = chsHzLetter[i];
			 String ls = chsHzLetter[i+1];
			 boolean bFound;
			 bFound = collator.compare(firstChar.toLowerCase(), hs.toLowerCase()) >= 0 &&
					 collator.compare(firstChar.toLowerCase(), ls.toLowerCase()) < 0;
			 // The last pair is closed at both ends, so the final boundary itself maps to
			 // engLetter[22]. With no match the loop leaves i at 23, giving "#" + "#" = "##".
			 if ( i == 22) {
				 bFound = collator.compare(firstChar.toLowerCase(), hs.toLowerCase()) >= 0 &&
						 collator.compare(firstChar.toLowerCase(), ls.toLowerCase()) <= 0;		 
			 }
			 if (bFound) break;
		 }
		 
		 // Collated results keep a trailing "#"; a match at i = 0 yields "A#".
		 res = engLetter[i] + "#";
		 
		return res;
	}
	public void genInitialLetter(){
		groupNameInitLetter = initialLetter(groupName);
		firstNameInitLetter = initialLetter(firstName);
		middleNameInitLetter = initialLetter(middleName);
		lastNameInitLetter = initialLetter(lastName);		
	}
}
