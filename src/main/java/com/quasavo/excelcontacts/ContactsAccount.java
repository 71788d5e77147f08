/*
 * Holds an account's name and type, with a count that starts at zero.
 */
package com.quasavo.excelcontacts;

public class ContactsAccount {
	
	String name;
	String type;
	long count;
	
	public ContactsAccount(String name, String type)
	{
		this.name = name;
		this.type = type;
		this.count = 0;
	}

}
