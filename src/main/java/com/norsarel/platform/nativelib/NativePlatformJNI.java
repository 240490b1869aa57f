/*
 * Declares native entry points: the device and decode calls wrapped by NativePlatform, the create,
 * free and field getters used by NCRMSRInfo, and then getters for error code values. A native
 * method called before its library is loaded throws UnsatisfiedLinkError.
 */
package com.norsarel.platform.nativelib;

public class NativePlatformJNI {
  /**
   * jarg2 is the native address from NCRMSRInfo.getCPtr, and jarg2_ is the same object passed as a
   * Java reference beside that raw pointer.
   */
  public final static native int MsriFindDevice(int jarg1, long jarg2, NCRMSRInfo jarg2_);
  public final static native long CfrOpen(String jarg1);
  public final static native int CfrClose(long jarg1);
  public final static native int CfrRead(long jarg1, byte[] jarg2, int jarg3);
  public final static native int CfrCancelRead(long jarg1);
  public final static native int MsrMDecode(byte[] jarg1, int jarg2, byte[] jarg3, int jarg4, byte[] jarg5, int jarg6);
  public final static native String NCRMSRInfo_name_get(long jarg1, NCRMSRInfo jarg1_);
  public final static native int NCRMSRInfo_type_get(long jarg1, NCRMSRInfo jarg1_);
  /**
   * delete_NCRMSRInfo and new_NCRMSRInfo form a pair: NCRMSRInfo allocates through new and frees
   * through delete only while it still owns the memory.
   */
  public final static native void delete_NCRMSRInfo(long jarg1);
  public final static native long new_NCRMSRInfo();

  // NCR NPI error codes
  public final static native int LIMIT_NPI_ERROR_get();
  
  /**
   * Each getter fetches one code value from native code when called, so the numbers are not fixed
   * in this class.
   */
  public final static native int NPI_ERROR_SUCCESS_get();
  public final static native int NPI_ERROR_GENERAL_FAILURE_get();
  public final static native int NPI_ERROR_DEVICE_OPEN_FAILED_get();
  public final static native int NPI_ERROR_INVALID_HANDLE_get();
  public final static native int NPI_ERROR_PARAMETER_INVALID_get();
  public final static native int NPI_ERROR_INVALID_FLAGS_get();
  public final static native int NPI_ERROR_MAPPING_FAILURE_get();
  public final static native int NPI_ERROR_READ_FILE_FAILED_get();
  public final static native int NPI_ERROR_WRITE_FILE_FAILED_get();
  public final static native int NPI_ERROR_READ_CANCELLED_get();
  public final static native int NPI_ERROR_SET_COM_SETTINGS_FAILED_get();
  public final static native int NPI_ERROR_ALLOC_FAILED_get();
  public final static native int NPI_ERROR_CORRUPT_HANDLE_get();
  public final static native int NPI_ERROR_NOT_SUPPORTED_get();
  public final static native int NPI_ERROR_DEVICE_IOCTL_FAILED_get();
  public final static native int NPI_ERROR_NOT_READY_get();
  public final static native int NPI_ERROR_JNI_ARRAY_LENGTH_INVALID_get();
  public final static native int NPI_ERROR_JNI_ARRAY_CONVERSION_FAILED_get();
  public final static native int NPI_ERROR_FAILED_TO_DECRYPT_HRPK_get();
  public final static native int NPI_ERROR_FAILED_TO_QUERY_HRPK_get();
  public final static native int NPI_ERROR_FAILED_TO_DECRYPT_SWIPE_DATA_get();
}
