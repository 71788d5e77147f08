/*
 * Wraps a native merge of several contacts and groups. The list and array constructors collect the
 * instance handles of the source contacts and groups and pass them to the native initialise. The
 * merged result is then read back through native calls. Single-valued fields come as candidate
 * strings with a selected index, and list fields come as handle arrays that the Java methods wrap
 * in new SACContact, SACContactGroup or field objects. The original contacts stay on the Java side
 * so the merged contact can take the first one's device id. Serialization writes the raw handle
 * and flags, and finalize disposes only when the instance is not weak, not saved state and not
 * zero.
 */
package com.quasavo.sacontacts.csdk;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SACMergedContact implements Serializable{
    /**
     * Native address. The one-argument constructor assigns it directly; the list and array
     * constructors never assign it in Java. Zero means finalize has nothing to release.
     */
    private long nativeHandle;
    /**
     * When true, finalize returns before dispose. It is set through setIsSavedInstanceState and
     * carried across serialization by writeObject and readObject.
     */
    private boolean isSavedInstanceState = false;

	/**
	 * Originals in the order given. Only element 0 is read by getMergedContact, and
	 * getOrigContacts hands out this same list, not a copy.
	 */
	private ArrayList<SACContact> mOrigContacts = new ArrayList<SACContact>();
	
	/**
	 * Adopts an existing handle without calling initialise. With the default flags, finalize will
	 * dispose it unless setWeakReference(true) or setIsSavedInstanceState(true) is called first.
	 */
	public SACMergedContact(long nativeHandle) {
		super();
   		this.nativeHandle = nativeHandle;
   		weakReference = false;
   		isSavedInstanceState = false;
	}
	
    public SACMergedContact(ArrayList<SACContact> contacts, ArrayList<SACContactGroup> groups) {

    	// The caller's list itself is stored, not a copy, so later changes to that list show up in
    	// getOrigContacts and getMergedContact.
    	this.mOrigContacts = contacts;
    	// Handles keep the input order, so contacts.get(0) becomes arrContactHandles[0]. An empty
    	// list gives a zero-length array, which is still passed to initialise.
    	long[] arrContactHandles = new long[contacts.size()];
    	for (int i=0; i< contacts.size(); i++) {
    		arrContactHandles[i] = contacts.get(i).getInstanceHandle();
    	}
    	long[] arrGroupsHandles = new long[groups.size()];
    	for (int i=0; i< groups.size(); i++) {
    		arrGroupsHandles[i] = groups.get(i).getInstanceHandle();
    	}
    	// The native merge starts here, only after both handle arrays are complete.
    	initialise(arrContactHandles, arrGroupsHandles);
    	weakReference = false;

    }

   /**
    * Same steps as the list constructor, but the elements are copied into a new list, so later
    * changes to the caller's array are not seen here.
    */
   public SACMergedContact(SACContact[] contacts, SACContactGroup[] groups) {
	   this.mOrigContacts = new ArrayList<SACContact>();
	   
	   this.mOrigContacts = new ArrayList<SACContact>();
	   for (int i=0; i<contacts.length; i++)
		   this.mOrigContacts.add(contacts[i]);
	   
    	// Array order decides handle order, exactly as in the list constructor.
    	long[] arrContactHandles = new long[contacts.length];
    	for (int i=0; i< contacts.length; i++) {
    		arrContactHandles[i] = contacts[i].getInstanceHandle();
    	}
    	long[] arrGroupsHandles = new long[groups.length];
    	for (int i=0; i< groups.length; i++) {
    		arrGroupsHandles[i] = groups[i].getInstanceHandle();
    	}
    	initialise(arrContactHandles, arrGroupsHandles);
    	weakReference = false;
    } 

    /**
     * Field initializers run before each constructor body. The constructors then set it false
     * explicitly, and setWeakReference can flip it later.
     */
    private boolean weakReference =false; 
    public void setWeakReference(boolean value){
   	weakReference = value;
   }

	public long getInstanceHandle() {
		return nativeHandle;
	}

	// Only the owning, live instance releases the native object.
	@Override 
	protected void finalize() {
	    if (weakReference) {return;}
        if (isSavedInstanceState) {
            return;
        }
	    // Guards wrappers built on a zero handle, such as new SACMergedContact(0), from calling
	    // dispose.
	    if (nativeHandle == 0) {return;}
	    dispose();
	   }

   public native void dispose();

    public void setIsSavedInstanceState(boolean isSavedInstanceState) {
        this.isSavedInstanceState = isSavedInstanceState;
    }

    /**
     * The handle, the two flags and the original list are written in a fixed order that readObject
     * must mirror. The handle is written as a plain number, so the restored object holds the same
     * native address, not a copy of the native state.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeLong(this.nativeHandle);
        out.writeBoolean(this.weakReference);
        out.writeBoolean(this.isSavedInstanceState);
        out.writeObject(this.mOrigContacts);
    }

    /**
     * Reads the values back in exactly the order writeObject wrote them. Reordering either method
     * breaks the other.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.nativeHandle = in.readLong();
        this.weakReference = in.readBoolean();
        this.isSavedInstanceState = in.readBoolean();
        this.mOrigContacts = (ArrayList<SACContact>) in.readObject();
    }

   public native void initialise(long[] contactHandles, long[] groupsHandles);
   protected native long[] getMergedGroupHandles();
   public native boolean hasConflict();

	public ArrayList<SACContact> getOrigContacts() {
		return mOrigContacts;
	}	      

   /**
    * A zero handle from native code becomes null. Otherwise the handle is wrapped in a new
    * SACContact, and if any originals exist it is given the first original's device contact id:
    * originals [A, B] yield a merged contact carrying A's id.
    */
   public SACContact getMergedContact() {
   	long mergedHandle= getMergedContactHandle();
   	if (mergedHandle ==0) return null;
   	SACContact contact = new SACContact (mergedHandle); 
	if (mOrigContacts != null && mOrigContacts.size() > 0) {
		contact.setDevContactId(mOrigContacts.get(0).devContactId());
	}       	
   	return contact;
   }

   /**
    * Builds a new list on every call. A null handle array from native code yields an empty list
    * rather than null.
    */
   public ArrayList<SACContactGroup> getMergedGroups() {
   	ArrayList<SACContactGroup> groups = new ArrayList<SACContactGroup>();
   	long[] handles = getMergedGroupHandles();
   	for (int i=0; handles != null && i< handles.length; i++) {
   		SACContactGroup group = new SACContactGroup (handles[i]); 
   		groups.add(group);
   	}
   	return groups;
   }

   /**
    * The same pattern holds for each field accessor down to groups(). It fetches handles from
    * native code, wraps each one in a new object in native order, and returns an empty list when
    * the array is null or empty.
    */
   public ArrayList<SACBirthday> birthdays() {
       ArrayList<SACBirthday> aFields = new ArrayList<SACBirthday>();
       long[] handles = birthdayHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACBirthday field = new SACBirthday(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledString> phoneNumbers() {
       ArrayList<SACLabeledString> aFields = new ArrayList<SACLabeledString>();
       long[] handles = phoneNumberHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledString field = new SACLabeledString(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledString> emailAddresses() {
       ArrayList<SACLabeledString> aFields = new ArrayList<SACLabeledString>();
       long[] handles = emailAddressHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledString field = new SACLabeledString(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledPostalAddress> postalAddresses() {
       ArrayList<SACLabeledPostalAddress> aFields = new ArrayList<SACLabeledPostalAddress>();
       long[] handles = postalAddressHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledPostalAddress field = new SACLabeledPostalAddress(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledString> urlAddresses() {
       ArrayList<SACLabeledString> aFields = new ArrayList<SACLabeledString>();
       long[] handles = urlAddressHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledString field = new SACLabeledString(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledString> contactRelations() {
       ArrayList<SACLabeledString> aFields = new ArrayList<SACLabeledString>();
       long[] handles = contactRelationHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledString field = new SACLabeledString(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledIMAddress> imAddresses() {
       ArrayList<SACLabeledIMAddress> aFields = new ArrayList<SACLabeledIMAddress>();
       long[] handles = imAddressHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledIMAddress field = new SACLabeledIMAddress(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledSocialProfile> socialProfiles() {
       ArrayList<SACLabeledSocialProfile> aFields = new ArrayList<SACLabeledSocialProfile>();
       long[] handles = socialProfileHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledSocialProfile field = new SACLabeledSocialProfile(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   public ArrayList<SACLabeledDay> dates() {
       ArrayList<SACLabeledDay> aFields = new ArrayList<SACLabeledDay>();
       long[] handles = dateHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACLabeledDay field = new SACLabeledDay(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }
   /**
    * Reads groupHandles, a different native call from the getMergedGroupHandles used by
    * getMergedGroups.
    */
   public ArrayList<SACContactGroup> groups() {
       ArrayList<SACContactGroup> aFields = new ArrayList<SACContactGroup>();
       long[] handles = groupHandles();
       for (int i = 0; handles != null && i < handles.length; i++) {
           SACContactGroup field = new SACContactGroup(handles[i]);
           aFields.add(field);
       }
       return aFields;
   }

   /**
    * For each scalar field, the native methods pair a candidate string array with a getter and
    * setter of a selection index. Each list field pairs a handle array with per-index selected
    * flags.
    */
   public native String[] fullNames();
   public native int fullNameSelIdx();
   public native void setFullNameSelIdx(int idx);
   public native String[] nickNames();
   public native int nickNameSelIdx();
   public native  void setNickNameSelIdx(int idx);
   public native String[] jobTitles();
   public native int jobTitleSelIdx();
   public native void setJobTitleSelIdx(int idx);
   public native String[] departmentNames();
   public native int departmentNameSelIdx();
   public native void setDepartmentNameSelIdx(int idx);
   public native String[] organizationNames();
   public native int organizationNameSelIdx();
   public native void setOrganizationNameSelIdx(int idx);
   public native String[] notes();
   public native int noteSelIdx();
   public native void setNoteSelIdx(int idx);
   public native String[] imageFilePaths();
   public native int imageSelIdx();
   public native void setImageSelIdx(int idx);
   public native int birthdaySelIdx();
   public native void setBirthdaySelIdx(int idx);
   protected native long[] birthdayHandles();
   protected native long[] phoneNumberHandles();
   public native boolean getPhoneNumberSelectedAt(int idx);
   public native void setPhoneNumberSelected(boolean isSelected, int idx);
   protected native long[] emailAddressHandles();
   public native boolean getEmailAddressSelectedAt(int idx);
   public native void setEmailAddressSelected(boolean isSelected, int idx);
   protected native long[] postalAddressHandles();
   public native boolean getPostalAddressSelectedAt(int idx);
   public native void setPostalAddressSelected(boolean isSelected, int idx);
   protected native long[] urlAddressHandles();
   public native boolean getUrlAddressSelectedAt(int idx);
   public native void setUrlAddressSelected(boolean isSelected, int idx);
   protected native long[] contactRelationHandles();
   public native boolean getContactRelationSelectedAt(int idx);
   public native void setContactRelationSelected(boolean isSelected, int idx);
   protected native long[] imAddressHandles();
   public native boolean getIMAddressSelectedAt(int idx);
   public native void setIMAddressSelected(boolean isSelected, int idx);
   protected native long[] socialProfileHandles();
   public native boolean getSocialProfileSelectedAt(int idx);
   public native void setSocialProfileSelected(boolean isSelected, int idx);
   protected native long[] dateHandles();
   public native boolean getDateSelectedAt(int idx);
   public native void setDateSelected(boolean isSelected, int idx);
   protected native long[] groupHandles();
   public native boolean getGroupSelectedAt(int idx);
   public native void setGroupSelected(boolean isSelected, int idx);
   /**
    * Read only by getMergedContact, which maps 0 to null.
    */
   protected native long getMergedContactHandle();
}
