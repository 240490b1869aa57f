// Stand-in for the NCR platform library's NativePlatformConstants (not served by any registry):
// the error codes, read from the native library through NativePlatformJNI (so using them needs
// libncr_native_platform_interface, which MSR and MSRTrackData load).
package com.norsarel.platform.nativelib;

public interface NativePlatformConstants {
    int NPI_ERROR_SUCCESS = NativePlatformJNI.NPI_ERROR_SUCCESS_get();
}
