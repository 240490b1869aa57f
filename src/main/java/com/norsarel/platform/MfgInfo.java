package com.norsarel.platform;

import static com.norsarel.platform.MfgInfoConsts.BA_PART_NUMBER_VALUE_NAME;
import static com.norsarel.platform.MfgInfoConsts.BA_REVISION_VALUE_NAME;
import static com.norsarel.platform.MfgInfoConsts.MAC_ADDRESS_BASE_7744;
import static com.norsarel.platform.MfgInfoConsts.MAC_ADDRESS_FILE_LSB;
import static com.norsarel.platform.MfgInfoConsts.MAC_ADDRESS_FILE_MSB;
import static com.norsarel.platform.MfgInfoConsts.MAC_ADDRESS_MAX_7744;
import static com.norsarel.platform.MfgInfoConsts.MFGINFO_STORE;
import static com.norsarel.platform.MfgInfoConsts.MFG_DATE_FORMAT;
import static com.norsarel.platform.MfgInfoConsts.MFG_DATE_VALUE_NAME;
import static com.norsarel.platform.MfgInfoConsts.UNIT_SERIAL_NUMBER_VALUE_NAME;

import com.norsarel.platform.internal.FileAccess;
import com.norsarel.platform.internal.GpioAccess;
import com.norsarel.platform.internal.VendorDataList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Read the manufacturing information from the board, achieved by loading in
 * the data the first time a read request comes in, then fetching from memory the 
 * second and subsequent times.
 * 
 * Manufacturing data is stored in multiple file formats, and multiple locations
 * within the file system.
 * 
 * MAC address is read from the OTP section of the CPU.
 * Other mfginfo data is stored in the mfg store, as named value pairs.
 * 
 */
public class MfgInfo {
	
	/**
	 * Selected purely by the class GPIO levels in getHardwareClass.
	 */
	public enum HardwareClass {
		UNKNOWN,
		HC7744,
		};	
	
	//used to store the manufacturing data in memory, this will simply
	//stash all of the regualr key values. MAC address is computed on the
	//fly based on OTP parameters.
	private VendorDataList mList;
	/**
	 * This is only set after a successful load. A failed load therefore leaves it false, and the
	 * next read retries with a fresh list.
	 */
	private boolean mMfgDataLoaded;
		
	/**
	 * getValue of a named mfg item from the value/key file
	 * 
	 * @param key : name of item to return
	 * 
	 * @return value string of the item specified by key
	 * 
	 * @throws PlatformException : failure reading data from MFG store.
	 * @throws IllegalArgumentException : if key is null
	 */
	private String getFromList(String key) throws PlatformException {
		//check parameters for failure
		if (key == null) {
			throw new IllegalArgumentException("null parameter passed in");
		}

		//guarantee that the data is loaded
		try {
			loadMfgData();
		} catch (PlatformException e) {
			throw (e);
		}
		
		return mList.get(key);
	}
	
	/**
	 * load manufacturing data from the store if it has not already been loaded
	 * 
	 * @throw PlatformException if any file read operation fails. 
	 */
	private void loadMfgData() throws PlatformException {
		if (mMfgDataLoaded == true) {
			return;
		}

		// A fresh list is created on every attempt, so a partial load is never reused.
		mList = new VendorDataList();

		try {
			mList.load(MFGINFO_STORE);
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to load mfg data, system may not be infused : %s", e.getMessage()), e);
		}
		
		mMfgDataLoaded = true;
	}
	
	/**
	 * default class constructor for MfgInfo
	 * 
	 */
	public MfgInfo() {
		mList = null;
		mMfgDataLoaded = false;
	}
	
	/**
	 * getValue of Board MacAddress for a particular board type
	 * Mac address bit ranges are used to determine the
	 * type of Board. each family may have a different but
	 * unique range.
	 * 
	 * @return int zero based Mac address
	 * 
	 * @throws PlatformException on any failure 
	 */
	public int getBaSerialNumber() throws PlatformException {
		// Subtracting the base gives values 0 to 0x1FFFF (131,071), which always fits in an int.
		final long macAddressBase = MAC_ADDRESS_BASE_7744;
		final long macAddressMax = MAC_ADDRESS_MAX_7744;
		final String lsbPath = MAC_ADDRESS_FILE_LSB;
		final String msbPath = MAC_ADDRESS_FILE_MSB;
		
		String macAddressLsbStr;
		String macAddressMsbStr;
		long macAddressValue;
		
		//reads in the OTP locations for the mac address
		try {
			macAddressLsbStr = FileAccess.readFirstLine(lsbPath);
			macAddressMsbStr = FileAccess.readFirstLine(msbPath);
		} catch (PlatformException e) {
			throw new PlatformException(String.format("failed to read in board assembly serial number from otp area : %s", e.getMessage()), e);
		}
		
		//check to see if the strings are longer than 2 bytes...
		if ((macAddressLsbStr.length() < 3) || (macAddressMsbStr.length() < 3)) {
			throw new PlatformException(String.format("otp strings %s %s invalid", macAddressLsbStr, macAddressMsbStr));
		}
		
		//strip out the 0x portion of the strings...
		macAddressLsbStr = macAddressLsbStr.substring(2);
		macAddressMsbStr = macAddressMsbStr.substring(2);
		
		//splice the mac address together, by using the Long..
		try {
			// Integer.parseInt rejects values above 0x7FFFFFFF, so an LSB word with the top bit
			// set ends up as a PlatformException.
			macAddressValue = Integer.parseInt(macAddressLsbStr, 16);
			// The cast to long must come before the shift, because an int shifted by 32 is left
			// unchanged. Example: MSB 0xe0 and LSB 0x0dee0005 give 0xe00dee0005, which returns 5.
			macAddressValue += (long) Integer.parseInt(macAddressMsbStr, 16) << 32;
		} catch(NumberFormatException e) {
			throw new PlatformException(String.format("MAC values read %s %s not valid : %s", macAddressLsbStr, macAddressMsbStr, e.getMessage()), e);
		}

		//determine if the value falls with in the range if not then not a valid piece of hardware
		if ((macAddressValue < macAddressBase) || (macAddressValue > macAddressMax)) {
			throw new PlatformException(String.format("mac address value is out of range for this board assembly %016X", macAddressValue));
		}
		
		//subtract out the base of the address so that they start at zero.
		macAddressValue -= macAddressBase;
		//cast it down to an int and get out... as we will never overflow.
		return (int) macAddressValue;	
	}

	/**
	 * getValue of Unit Serial Number
	 * 
	 * @return String unit serial
	 * @throws PlatformException upon all failures
	 */
	public String getUnitSerialNumber() throws PlatformException {
		try {
			return getFromList(UNIT_SERIAL_NUMBER_VALUE_NAME);
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read in %s : %s", UNIT_SERIAL_NUMBER_VALUE_NAME, e.getMessage()), e);
		}
	}

	/**
	 * getValue of BaRevision in char format
	 * 
	 * @return char Revision of actual part
	 * @throws PlatformException upon all failures
	 */
	public char getBaRevision() throws PlatformException {
		String baRevision;
		
		try {
			baRevision = getFromList(BA_REVISION_VALUE_NAME);
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read in %s : %s", BA_REVISION_VALUE_NAME, e.getMessage()), e);
		}

		// The revision must be exactly one uppercase ASCII letter.
		if (baRevision.length() != 1 || baRevision.charAt(0) < 'A' || baRevision.charAt(0) > 'Z') {
			throw new PlatformException(String.format("corrupt ba revision, should be char between 'A' - 'Z', [%s] found", baRevision));
		}
		
		return baRevision.charAt(0);
	}

	/**
	 * get Board Assembly (BA) Part Number
	 * 
	 * @return pathStr String representing the part number of the Board
	 * @throws PlatformException upon all failures
	 */
	public String getBaPartNumber() throws PlatformException {
		try {
			return getFromList(BA_PART_NUMBER_VALUE_NAME);
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read in %s : %s", BA_PART_NUMBER_VALUE_NAME, e.getMessage()), e);
		}
	}

	/**
	 * getValue of Mfg Date
	 * 
	 * Date string is stored in following format
	 * <pre>
	 *      Format:  yyyy-MM-dd HH:mm:ss z
	 *              Tokens:
	 *              yyyy    year
	 *              MM      01-12
	 *              dd      01-31
	 *              HH      00-23
	 *              mm      00-59
	 *              ss      00-59
	 *              z       time zone
	 * </pre>
	 * 
	 * @return Calendar associated with the actual mfg date.
	 * @throws PlatformException upon all failures
	 */
	public Calendar getMfgDate() throws PlatformException {
		String mfgDateString = "";
		
		try {
			mfgDateString = getFromList(MFG_DATE_VALUE_NAME);
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read in %s : %s", MFG_DATE_VALUE_NAME, e.getMessage()), e);
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(MFG_DATE_FORMAT);

		//parse in the string we got from the mfg store
		Date mfgDate; 
		try {
			// The stored string must include the zone token required by MFG_DATE_FORMAT, or
			// parsing fails.
			mfgDate = dateFormat.parse(mfgDateString);
		} catch(ParseException e) {
			throw new PlatformException(String.format("failed to parse stored date field %s : %s", mfgDateString, e.getMessage()), e);
		}

		//setup a calendar interface for the user
		Calendar mfgCalendar = new GregorianCalendar();
		mfgCalendar.setTime(mfgDate);

		//return out of the function
		return mfgCalendar;
	}

	/**
	 * get class of hardware, based off of the GPIO's.
	 * 
	 * @return HardwareClass HC7744 if all class gpios are low, UNKNOWN otherwise
	 * @throws PlatformException : if one of the gpios can't be read
	 */
	public HardwareClass getHardwareClass() throws PlatformException {
		int result = 0;
		try {
			// Each GPIO sets one bit. Any high level makes the result nonzero and gives UNKNOWN.
			result |= GpioAccess.getValue(166) == GpioAccess.Value.HIGH ? 1 << 0 : 0; //GPIO-166	HC7744
			result |= GpioAccess.getValue(132) == GpioAccess.Value.HIGH ? 1 << 1 : 0; //GPIO-132	HC7744
			result |= GpioAccess.getValue(128) == GpioAccess.Value.HIGH ? 1 << 2 : 0; //GPIO-128	HC7744
			result |= GpioAccess.getValue(59) == GpioAccess.Value.HIGH ? 1 << 3 : 0;  //GPIO-59	HC7744
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read one of the board GPIOS : %s", e.getMessage()), e);
		}
		
		if (result == 0)  {
			return HardwareClass.HC7744;
		}
		
		return HardwareClass.UNKNOWN;
	}
	
	/**
	 * get PCB Rev, based off of the GPIO's.
	 * 
	 * @return char pcb rev assuming it is decoded correctly
	 * @throws PlatformException : if one of the gpios can't be read
	 */
	public char getPcbRevision() throws PlatformException {
		int result = 0;
		try {
			// The five GPIOs give 0 to 31. For example, GPIO-52 and GPIO-50 high give 5, which
			// maps to 'F'.
			result |= GpioAccess.getValue(52) == GpioAccess.Value.HIGH ? 1 << 0 : 0; //GPIO-52	00BA revision
			result |= GpioAccess.getValue(51) == GpioAccess.Value.HIGH ? 1 << 1 : 0; //GPIO-51	01BA revision
			result |= GpioAccess.getValue(50) == GpioAccess.Value.HIGH ? 1 << 2 : 0; //GPIO-50	02BA revision
			result |= GpioAccess.getValue(49) == GpioAccess.Value.HIGH ? 1 << 3 : 0; //GPIO-49	03BA revision
			result |= GpioAccess.getValue(48) == GpioAccess.Value.HIGH ? 1 << 4 : 0; //GPIO-48	04BA revision
		} catch(PlatformException e) {
			throw new PlatformException(String.format("failed to read one of the board GPIOS : %s", e.getMessage()), e);
		}
		
		result += 'A';
		
		// Codes 26 to 31 would run past 'Z', so all of them report 'Z'.
		if (result > 'Z') {
			result ='Z';
		}
		
		return (char) result;
	}
}
