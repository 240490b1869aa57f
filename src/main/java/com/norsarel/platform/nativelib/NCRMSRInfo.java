/*
 * Wraps a native NCRMSRInfo object held by its address: swigCPtr points to it and swigCMemOwn says
 * whether this object must free it.
 */
package com.norsarel.platform.nativelib;

public class NCRMSRInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected NCRMSRInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(NCRMSRInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Clearing the ownership flag before the native free and zeroing the pointer after make repeated
   * calls, including the one from finalize, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        NativePlatformJNI.delete_NCRMSRInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public NCRMSRInfo() {
    this(NativePlatformJNI.new_NCRMSRInfo(), true);
  }
  
  public String getName() {
		return NativePlatformJNI.NCRMSRInfo_name_get(swigCPtr, this);
	}

	public int getType() 
	{
		return NativePlatformJNI.NCRMSRInfo_type_get(swigCPtr, this);
	}


}
