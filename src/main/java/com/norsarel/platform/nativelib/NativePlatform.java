/*
 * Exposes the native calls as static methods that pass each argument unchanged to
 * NativePlatformJNI and return its result. MsriFindDevice is the one exception: it also passes the
 * native address of its info object, taken through getCPtr.
 */
package com.norsarel.platform.nativelib;

public class NativePlatform implements NativePlatformConstants {
  /**
   * A null info is passed as address 0 along with the null reference.
   */
  public static int MsriFindDevice(int deviceType, NCRMSRInfo info) {
    return NativePlatformJNI.MsriFindDevice(deviceType, NCRMSRInfo.getCPtr(info), info);
  }

  public static long CfrOpen(String path) {
    return NativePlatformJNI.CfrOpen(path);
  }

  public static int CfrClose(long deviceHandle) {
    return NativePlatformJNI.CfrClose(deviceHandle);
  }

  public static int CfrRead(long deviceHandle, byte[] deviceData, int timeoutInMilliseconds) {
    return NativePlatformJNI.CfrRead(deviceHandle, deviceData, timeoutInMilliseconds);
  }

  public static int CfrCancelRead(long deviceHandle) {
    return NativePlatformJNI.CfrCancelRead(deviceHandle);
  }

  public static int MsrMDecode(byte[] deviceData, int deviceDataLength, byte[] cardData, int cardDataLength, byte[] version, int versionLength) {
    return NativePlatformJNI.MsrMDecode(deviceData, deviceDataLength, cardData, cardDataLength, version, versionLength);
  }

}
