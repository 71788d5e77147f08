/*
 * Wraps a native source object by handle, either adopting an existing handle or creating one
 * through native initialise. Its title, type, identifier and contact ids are read through native
 * calls, and finalize disposes the native object unless setWeakReference(true) was called.
 */
package com.quasavo.sacontacts.csdk;

public class SACSkeletonSource {
 
    private long nativeHandle;

    public SACSkeletonSource(long nativeHandle) {
 		super();
    		this.nativeHandle = nativeHandle;
    		weakReference = false;
  }

    private boolean weakReference =false; 
    public void setWeakReference(boolean value){
    	weakReference = value;
    }

   	public long getInstanceHandle() {
   		return nativeHandle;
   	}

    @Override 
    protected void finalize() {
    	if (weakReference) {return;}
    	dispose();
    }

    public native void dispose();

    public SACSkeletonSource() {
        initialise();
        weakReference = false;
    }

   public native void initialise( );

   public native String title();
   public native int sourceType();
   public native String identifier();
   public native int getContactsCount();
   public native String getContactId(int index);
  
}
