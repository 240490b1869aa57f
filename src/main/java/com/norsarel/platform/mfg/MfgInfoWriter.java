package com.norsarel.platform.mfg;

import com.norsarel.platform.MfgInfo;
import com.norsarel.platform.MfgInfoConsts;
import com.norsarel.platform.PlatformException;
import com.norsarel.platform.internal.FileAccess;
import com.norsarel.platform.internal.VendorDataList;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class writes the manufacturing information of the system: the board
 * assembly serial number goes into the mac address fuses, and the unit data
 * is written as an xml file to the mfginfo vendor store. The serial number
 * can only be written once.
 * 
 */
public class MfgInfoWriter 
{
	/**
	 * Fixed parts of the mac address written along with the serial number.
	 */
	private final static int MINIMUM_BASELINE_MAC_ADDRESS_OCTET_0 = 0x0D;
	/**
	 * The top octets of the value written to MAC0 are OCTET_0 and OCTET_1, and OCTET_2 is written
	 * alone to MAC1.
	 */
	private final static int MINIMUM_BASELINE_MAC_ADDRESS_OCTET_1 = 0xEE;
	private final static int MINIMUM_BASELINE_MAC_ADDRESS_OCTET_2 = 0xE0;
	
	/**
	 * Write the board assembly serial number into the mac address fuses.
	 * Fails if a serial number can already be read back.
	 *      
	 * @param newSerialNum must be non zero and <= MfgInfoConsts.MAX_7744_BOARD_SERIAL_NUM
	 * @throws PlatformException 
	 */
	public void setBaSerialNumber(int newSerialNum) throws PlatformException
	{
		// The upper bound prevents a carry into the top byte: 0xEE0000 + MAX_7744_BOARD_SERIAL_NUM
		// = 0xF0FFFF, so the top byte stays 0x0D.
		if (newSerialNum > MfgInfoConsts.MAX_7744_BOARD_SERIAL_NUM || newSerialNum == 0)
		{
			throw new IllegalArgumentException(String.format("Invalid serial number %d, must be non zero and <= %d", newSerialNum, MfgInfoConsts.MAX_7744_BOARD_SERIAL_NUM));
		}
		
		//a serial number that can already be read means the fuses were written before
		int currentSerialNumber = 0;
		
		// If a serial number can be read back, the fuses are taken as written. Any
		// PlatformException from the read is taken to mean they are not.
		boolean areAlreadyInfused = true;
		try {currentSerialNumber = new MfgInfo().getBaSerialNumber();}
		catch (PlatformException e) {areAlreadyInfused = false;}
		if (areAlreadyInfused) {throw new PlatformException(String.format("serial number %d already infused", currentSerialNumber));}
		
		// Example: serial 0x12345 gives 0x0D000000 + 0xEE0000 + 0x12345 = 0x0DEF2345.
		int value = (MINIMUM_BASELINE_MAC_ADDRESS_OCTET_0 << 24) + (MINIMUM_BASELINE_MAC_ADDRESS_OCTET_1 << 16) + newSerialNum;

		// MAC0 is written before MAC1, so a failure on MAC1 leaves MAC0 already written.
		try {FileAccess.write(MfgInfoConsts.MAC_ADDRESS_FILE_LSB, String.format("0x%x",value));}
		catch (PlatformException pe) 
		{
			throw new PlatformException(String.format("failed to write mac address lsb : %s", pe.getMessage()), pe);
		}
		
		// MAC1 receives octet 2 alone, with all higher bits zero.
		value = (MINIMUM_BASELINE_MAC_ADDRESS_OCTET_2);

		try {FileAccess.write(MfgInfoConsts.MAC_ADDRESS_FILE_MSB, String.format("0x%x",value));}
		catch (PlatformException pe) 
		{
			throw new PlatformException(String.format("failed to write mac address msb : %s", pe.getMessage()), pe);
		}
	}
	
	/**
	 * Write the unit data to the mfginfo vendor store.
	 * 
	 * @param unitSerialNumber must not be null
	 * @param baPartNumber must not be null
	 * @param baRevision must be between A and Z both inclusive 
	 * @param mfgDate must not be null
	 * @throws IllegalArgumentException
	 * @throws PlatformException
	 */
	public void infuse(String unitSerialNumber, String baPartNumber, char baRevision, Calendar mfgDate) throws PlatformException
	{
		String mfginfoName = MfgInfoConsts.MFGINFO_STORE;
		
		if (unitSerialNumber == null || baPartNumber == null || mfgDate == null) 
		{
			throw new IllegalArgumentException(String.format("null argument(s) passed in"));
		}
		
		if (baRevision < 'A' || baRevision > 'Z')
		{
			throw new IllegalArgumentException(String.format("board assembly revision level [%c] out of range, must be capital A - Z", baRevision));
		}
		
		//we want to display the date for human readability so get the individual elements of the date formatted according to the pattern 
		VendorDataList vdl = new VendorDataList();
		SimpleDateFormat sdf = new SimpleDateFormat(MfgInfoConsts.MFG_DATE_FORMAT);
 		
		//write the values out as an xml formatted file in the vendor folder with name of mfginfo
		try 
		{
			// The set order is the element order in the file.
			vdl.set(MfgInfoConsts.VERSION_VALUE_NAME, "1");
			vdl.set(MfgInfoConsts.UNIT_SERIAL_NUMBER_VALUE_NAME, unitSerialNumber);
			vdl.set(MfgInfoConsts.BA_PART_NUMBER_VALUE_NAME, baPartNumber);
			// %C prints the character in upper case; baRevision is already limited to A–Z.
			vdl.set(MfgInfoConsts.BA_REVISION_VALUE_NAME, String.format("%C", baRevision));
			vdl.set(MfgInfoConsts.MFG_DATE_VALUE_NAME, sdf.format(mfgDate.getTime()));
			vdl.save(mfginfoName);
		} 
		catch (PlatformException pe) 
		{
			throw new PlatformException(String.format("failed to set/save mfg store %s : %s", mfginfoName, pe.getMessage()), pe);
		}
	}
}
