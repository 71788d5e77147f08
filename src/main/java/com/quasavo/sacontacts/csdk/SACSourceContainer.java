/*
 * Wraps a native container of contacts and groups held by handle. Most methods forward to native
 * calls. Methods returning handle arrays or filling an out-parameter wrap each handle in a new
 * SACContact or SACContactGroup flagged weak. sortContacts reads the contacts, sorts them by full
 * name with the default locale's collator, and pushes the resulting id order back to native code
 * and optionally to the contact manager. Disposal goes through close or finalize, both skipped for
 * weak, saved-state or zero-handle instances. Serialization carries only the handle and flags.
 */
package com.quasavo.sacontacts.csdk;

import android.util.Log;

import com.quasavo.sacontacts.Globals;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SACSourceContainer implements AutoCloseable, Serializable {
    /**
     * Only the long constructor assigns this in Java; the other constructors leave it to their
     * native initialise calls.
     */
    private long nativeHandle;
    private boolean isSavedInstanceState = false;

    private boolean weakReference = false;
    /**
     * Set only after close actually calls dispose, so repeated close calls return early. An early
     * return for a weak, saved-state or zero handle leaves it false.
     */
    private boolean isClosed = false;
    
    public void setWeakReference(boolean value){
    	weakReference = value;
    }

   	public long getInstanceHandle() {
   		return nativeHandle;
   	}

    @Override 
    protected void finalize() {
    	// The same three skips as close, in the same order, but without the isClosed check.
    	if (weakReference) {return;}
        if (isSavedInstanceState) {
            return;
        }
        if (nativeHandle == 0) {return;}
        Log.d("TAG0530", "SACSourceContainer finalize handle = " + nativeHandle + " dispose");
        dispose();
    }

    public void setIsSavedInstanceState(boolean isSavedInstanceState) {
        this.isSavedInstanceState = isSavedInstanceState;
    }

    public native void dispose();
    @Override
    public void close() {
        if (isClosed) {
            return;
        }
        if (weakReference) {return;}
        if (isSavedInstanceState) {
            return;
        }
        if (nativeHandle == 0) {return;}
        Log.d("TAG0530", "SACSourceContainer close handle = " + nativeHandle + " dispose");
        dispose();
        isClosed = true;
    }

    /**
     * Saves the raw handle and the two flags but none of the native contacts or groups. The write
     * order must match readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeLong(this.nativeHandle);
        out.writeBoolean(this.weakReference);
        out.writeBoolean(this.isSavedInstanceState);
    }

    /**
     * Restores the fields in the order writeObject wrote them, so the object again points at the
     * stored native address.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.nativeHandle = in.readLong();
        this.weakReference = in.readBoolean();
        this.isSavedInstanceState = in.readBoolean();
    }

   /**
    * Adopts an existing handle. With the default flags, both close and finalize will dispose it.
    */
   public SACSourceContainer(long nativeHandle) {
		super();
   		this.nativeHandle = nativeHandle;
   		weakReference = false;
   		isSavedInstanceState = false;
	}

   /**
    * Builds native state from the source's handle. The SACContactSource object itself is not
    * stored.
    */
   public SACSourceContainer(SACContactSource source) {
		super();
   		initialiseWithContactSource(source.getInstanceHandle());
   		weakReference = false;
	}

   public SACSourceContainer() {
        initialise();
        weakReference = false;
  }
 
  public native void initialise();
  public native void initialiseWithContactSource(long srcHandle);
  protected native long sourceHandle();
  protected native void importFromContainerHandle(long fromHandle);
  public native void setDataChanged(boolean value);
  public native boolean dataChanged();

   /**
    * Passes only the other container's handle; that container keeps its own native object and
    * flags.
    */
   public void importFrom(SACSourceContainer container) {
      importFromContainerHandle(container.getInstanceHandle());
   }


    /**
     * Sorts by fullName using a PRIMARY-strength collator for the default locale, so names
     * differing only in case or accents compare equal, for example "Émile" and "emile".
     * Collections.sort is stable, so such ties keep their current order. The sorted devContactId
     * list then drives reorderContactsByContactId, so the new order is given by ids, not
     * positions.
     */
    public void sortContacts(boolean isSaveOnDB) {
       Collator collator = Collator.getInstance(Locale.getDefault());
       collator.setStrength(Collator.PRIMARY);

       // Called with an empty filter key. If no contacts come back, the method returns with
       // nothing reordered or saved.
       SACContact contacts[] = getAllContacts("");
       if (contacts == null || contacts.length == 0) {return;}
        List<SACContact> list = new ArrayList<SACContact>();
        for (int i = 0; i < contacts.length; i++) {
           list.add(contacts[i]);
        }
        Collections.sort(list, new Comparator<SACContact>() {

                    @Override
                    public int compare(SACContact lhs, SACContact rhs) {

                       return collator.compare(lhs.fullName(), rhs.fullName());
                    }
        });


       // orderIds[0] is the id of the alphabetically first contact. The same array feeds both the
       // native reorder and the database update.
       String orderIds[] = new String[list.size()];
       for (int i = 0; i < list.size(); i++) {
          orderIds[i] = list.get(i).devContactId();
        }
        reorderContactsByContactId(orderIds);

        // The database is updated only when isSaveOnDB is true and the source identifier is
        // non-empty.
        if (isSaveOnDB) {
            if (!this.source().identifier().isEmpty()) {
                Globals.contactManager().updateContactsOrderNo(this.source().identifier(), orderIds);
            }
        }
    }

   /**
    * Returns a new wrapper on each call, flagged weak, or null when the native source handle is
    * zero.
    */
   public SACContactSource source() {
       long handle = sourceHandle();
       if (handle == 0) {return null;}
       SACContactSource source = new SACContactSource(handle);
       source.setWeakReference(true);
       return source;

    }

   protected native void addContactHandle(long handle);
   /**
    * Only the contact's handle reaches native code; this container keeps no reference to the Java
    * wrapper.
    */
   public void addContact(SACContact contact ) {
	   addContactHandle(contact.getInstanceHandle());
   }
   protected native void deleteContactWithIndex(int index);
   public void deleteContact(int index) {
       deleteContactWithIndex(index);
   }


   /**
    * Adds contacts one by one in array order. A null element throws when it is reached, after the
    * earlier ones were already added.
    */
   public void addContacts(SACContact[] contacts) {
       for (SACContact contact : contacts) {
           addContact(contact);
       }
   }

   protected native void addGroupHandle(long handle);
   public void addGroup(SACContactGroup group) {
	   addGroupHandle(group.getInstanceHandle());
   }
   protected native void deleteGroupWithIndex(int index);
   public void deleteGroup(int index) {
       deleteGroupWithIndex(index);
   }

   /**
    * Same one-by-one behaviour as addContacts, for groups.
    */
   public void addGroups(SACContactGroup[] groups) {
      for (SACContactGroup group : groups) {
        addGroup(group);
      }
   }

   public native void clearAll();
   protected native  long[] getAllContactHandles(String filterKey);
   /**
    * Wraps each returned handle, in array order, in a new SACContact flagged weak. An empty native
    * result gives a zero-length array, not null.
    */
   public SACContact[] getAllContacts (String filterKey) {
       long[] contactHandles = getAllContactHandles(filterKey);
       int count = contactHandles.length;
       SACContact[] contacts = new SACContact[count];
       for (int i = 0; i < count; i++) {
		 SACContact contact = new SACContact(contactHandles[i]);
		 contact.setWeakReference(true);
	 	 contacts[i] = contact;
      }

       return contacts;
   }


   protected native  long[] getAllGroupHandles(String filterKey); 
   /**
    * Same wrapping as getAllContacts, applied to group handles.
    */
   public SACContactGroup[] getAllGroups (String filterKey) {
       long[] groupHandles = getAllGroupHandles(filterKey);
       int count = groupHandles.length;
       SACContactGroup[] groups = new SACContactGroup[count];
       for (int i = 0; i < count; i++) {
			SACContactGroup group = new SACContactGroup(groupHandles[i]);
			group.setWeakReference(true);
	 		groups[i] = group;
      }
       return groups;
   }


    protected native  long[] getAllGroupContactHandles(int index, String filterKey);

    /**
     * Contacts of the group at index that pass filterKey, each wrapped weak in native order.
     */
    public SACContact[] getAlllGroupContacts(int index, String filterKey) {
        long[] groupContactHandles = getAllGroupContactHandles(index, filterKey);
        int count = groupContactHandles.length;
        SACContact[] groupContacts = new SACContact[count];
        for (int i = 0; i < count; i++) {
            SACContact contact = new SACContact(groupContactHandles[i]);
            contact.setWeakReference(true);
            groupContacts[i] = contact;
        }
        return groupContacts;
    }


    protected native long[] getContactGroupHandles(int index);

    /**
     * Groups of the contact at index, each wrapped weak.
     */
    public SACContactGroup[] getContactGroups(int index) {
        long[] groupHandles = getContactGroupHandles(index);
        int count = groupHandles.length;
        SACContactGroup[] groups = new SACContactGroup[count];
        for (int i = 0; i < count; i++) {
            SACContactGroup group = new SACContactGroup(groupHandles[i]);
            group.setWeakReference(true);
            groups[i] = group;
        }
        return groups;
    }

    protected native long[] getContactsGroupHandles(long[] contactHandles);

    /**
     * Converts the contacts to their handles in order, asks native code for their groups, and
     * wraps each group handle weak. For example, two contacts give a two-element handle array
     * whatever number of groups comes back.
     */
    public SACContactGroup[] getContactsGroups(SACContact[] aContacts) {
        int count = aContacts.length;
        long[] idList = new long[count];
        for (int i = 0; i < count; i++) {
            idList[i] = aContacts[i].getInstanceHandle();
        }


        long[] groupHandles = getContactsGroupHandles(idList);
        count = groupHandles.length;
        SACContactGroup[] groups = new SACContactGroup[count];
        for (int i = 0; i < count; i++) {
            SACContactGroup group = new SACContactGroup(groupHandles[i]);
            group.setWeakReference(true);
            groups[i] = group;
        }

        return groups;
    }


    /**
     * List overload that follows the same steps as the array version.
     */
    public SACContactGroup[] getContactsGroups(List<SACContact> aContacts) {
        int count = aContacts.size();
        long[] idList = new long[count];
        for (int i = 0; i < count; i++) {
            idList[i] = aContacts.get(i).getInstanceHandle();
        }


        long[] groupHandles = getContactsGroupHandles(idList);
        count = groupHandles.length;
        SACContactGroup[] groups = new SACContactGroup[count];
        for (int i = 0; i < count; i++) {
            SACContactGroup group = new SACContactGroup(groupHandles[i]);
            group.setWeakReference(true);
            groups[i] = group;
        }

        return groups;
    }


    public native boolean contactHasGroups(int index);


   protected native int  getContactHandleByIndex(int index, NativeObjectLong nativeObject); 
   /**
    * Native code returns a status and writes the handle into nativeObject.value. Only status 1
    * with a non-zero handle yields a contact, so status 1 with value 0 still returns null.
    */
   public SACContact getContactByIndex(int index) {
       NativeObjectLong nativeObject = new NativeObjectLong();
       int errorCode = getContactHandleByIndex(index, nativeObject);
	if (errorCode != 1) {return null;}
	if (nativeObject.value==0) {return null;}
	SACContact contact = new SACContact (nativeObject.value);
	contact.setWeakReference(true);
	return contact;
   }


   protected native  int getContactHandleByNo(int no, NativeObjectLong nativeObject); 
   /**
    * Same status-and-handle protocol as getContactByIndex, but looked up by contact number.
    */
   public SACContact getContactByNo(int contactNo) {
       NativeObjectLong nativeObject = new NativeObjectLong();
       int errorCode = getContactHandleByNo(contactNo, nativeObject);
	if (errorCode != 1) {return null;}
	if (nativeObject.value==0) {return null;}
	SACContact contact = new SACContact (nativeObject.value);
	contact.setWeakReference(true);
	return contact;
    }


    protected native long[] getDupContactContactHandles(int index);

    /**
     * Duplicate-group contacts for index, wrapped weak in native order.
     */
    public SACContact[] getDupContactContacts(int index) {
        long[] dupContactHandles = getDupContactContactHandles(index);
        int count = dupContactHandles.length;
        SACContact[] dupContacts = new SACContact[count];
        for (int i = 0; i < count; i++) {
            SACContact contact = new SACContact(dupContactHandles[i]);
            contact.setWeakReference(true);
            dupContacts[i] = contact;
        }
        return dupContacts;
    }

    protected native long[] getMissingFieldContactHandles(int index, String orderBy);

    /**
     * orderBy is passed through to native code unchanged, and each result is wrapped weak.
     */
    public SACContact[] getMissingFieldContacts(int index, String orderBy) {
        long[] contactHandles = getMissingFieldContactHandles(index, orderBy);
        int count = contactHandles.length;
        SACContact[] missingFieldContacts = new SACContact[count];
        for (int i = 0; i < count; i++) {
            SACContact contact = new SACContact(contactHandles[i]);
            contact.setWeakReference(true);
            missingFieldContacts[i] = contact;
        }
        return missingFieldContacts;
    }

   protected native  long[] getContactHandlesByFullName(String fullName); 
   /**
    * Every contact native code matches to fullName, wrapped weak. An empty result gives a
    * zero-length array.
    */
   public SACContact[] getContactsByFullName (String fullName) {
       long[] contactHandles = getContactHandlesByFullName(fullName);
       int count = contactHandles.length;
       SACContact[] contacts = new SACContact[count];
       for (int i = 0; i < count; i++) {
		 SACContact contact = new SACContact(contactHandles[i]);
		 contact.setWeakReference(true);
	 	 contacts[i] = contact;
      }
       return contacts;
   }

   protected native  long[] getGroupHandlesByName(String name); 
   /**
    * Same wrapping as getGroupsByName's siblings: one weak SACContactGroup per returned handle.
    */
   public SACContactGroup[] getGroupsByName(String name) {
       long[] groupHandles = getGroupHandlesByName(name);
       int count = groupHandles.length;
       SACContactGroup[] groups = new SACContactGroup[count];
       for (int i = 0; i < count; i++) {
			SACContactGroup group = new SACContactGroup(groupHandles[i]);
			group.setWeakReference(true);
	 		groups[i] = group;
      }
       return groups;
   }


   protected native  long[] getSelectedContactHandles();
   /**
    * Wraps the currently selected contacts weak, in native order.
    */
   public SACContact[] getSelectedContacts(){
       long[] contactHandles = getSelectedContactHandles();
       int count = contactHandles.length;
       SACContact[] contacts = new SACContact[count];
       for (int i = 0; i < count; i++) {
		 SACContact contact = new SACContact(contactHandles[i]);
		 contact.setWeakReference(true);
	 	 contacts[i] = contact;
      }
       return contacts;
   }

   public native void reorderContactsByContactIndex(int[] orderIndices );

   /**
    * sortContacts passes devContactId values here in their sorted order.
    */
   public native void reorderContactsByContactId(String[] orderIds );


   public native int getContactsCount();
    public native int getSelectedContactsCount();
    public native void setContactSelected(int index, boolean isSelected);
    public native boolean isContactSelected(int index);
   public native void setAllContactsSelected(boolean isSelected);


    public native int getGroupsCount();
    public native int getGroupContactsCount(int groupIndex);
    public native int getSelectedGroupContactsCount(int groupIndex);
    public native void setAllGroupContactsSelected(int groupIndex, boolean isSelected);
    public native int getSelectedNoGroupContactsCount();
    public native void setAllNoGroupContactsSelected(boolean isSelected);

    public native int getMissingFieldContactsCount(int index);

    public native void regenDupNoContacts();
    public native int getDupContactsCount(int index);
    public native String[] getDupContactTitles(int index, String orderBy);
    public native void addGroupMember(int groupIndex, int contactId);
    public native void deleteGroupMember(int groupIndex, int contactId);

    public native int getIndexByContactId(String contactId);
    public native int getIndexByDevContactId(String devContactId);
}
