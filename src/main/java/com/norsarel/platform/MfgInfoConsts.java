/*
 * Shared constants for reading manufacturing data: the board MAC address range, the OTP file
 * paths, the store name, the date pattern and the value names looked up in that store.
 */
package com.norsarel.platform;

public class MfgInfoConsts {
	/**
	 * base MAC address range, OTP file locations and value names used when
	 * reading the manufacturing data.
	 */
	 
	public static final long MAC_ADDRESS_BASE_7744 = 0xe00dee0000l;	//962,306,375,680
	/**
	 * With the base, this inclusive range spans 0x1FFFF + 1 values, so zero-based serials run 0 to
	 * 131,071.
	 */
	public static final long MAC_ADDRESS_MAX_7744 = 0xe00defffffl;	//962,306,506,751
	public static final int MAX_7744_BOARD_SERIAL_NUM = 0x2ffff;	//196,607
	public static final String MAC_ADDRESS_FILE_LSB="/sys/fsl_otp/HW_OCOTP_MAC0";
	public static final String MAC_ADDRESS_FILE_MSB="/sys/fsl_otp/HW_OCOTP_MAC1";
	
	public static final String MFGINFO_STORE="mfginfo";
	/**
	 * A stored date that does not match this pattern makes the date lookup throw.
	 */
	public static final String MFG_DATE_FORMAT="yyyy-MM-dd HH:mm:ss z";
	public static final String VERSION_VALUE_NAME="Version";
	public static final String BA_PART_NUMBER_VALUE_NAME="BaPartNumber";
	public static final String BA_REVISION_VALUE_NAME="BaRevision";
	public static final String UNIT_SERIAL_NUMBER_VALUE_NAME="UnitSerialNumber";
	public static final String MFG_DATE_VALUE_NAME="MfgDate";
	

}
