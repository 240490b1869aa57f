package com.norsarel.platform;

import android.util.Log;

import com.norsarel.platform.nativelib.NativePlatform;
import com.norsarel.platform.nativelib.NativePlatformConstants;

/**
 * parsed track data of a single MSR swipe
 * 
 */
public class MSRTrackData {
	private static final String TAG = "MSRTrackData";
	/**
	 * MAGTEK1 raw data must be exactly 887 bytes. Any other length leaves the tracks empty and the
	 * KSN null.
	 */
	private static final int MAGTEK1_DATA_STRUCT_SIZE = 887;
	/**
	 * The three status bits are tested in the order exhausted, injected, enabled. The first
	 * failing test stops parsing.
	 */
	private static final int MAGTEK1_READER_ENCRYPTION_STATUS_LSB_INDEX = 494;
	private static final int MAGTEK1_ENCRYPTION_STATUS_DUKPT_KEYS_EXHAUSTED = 0x01;
	private static final int MAGTEK1_ENCRYPTION_STATUS_INITIAL_DUKPT_KEY_INJECTED = 0x02;
	private static final int MAGTEK1_ENCRYPTION_STATUS_ENCRYPTION_ENABLED = 0x04;
	
	/**
	 * The end index is exclusive, so the KSN is bytes 495 to 504, which is 10 bytes.
	 */
	private static final int MAGTEK1_DUKPT_SERIAL_NUMBER_INDEX = 495;
	private static final int MAGTEK1_DUKPT_SERIAL_NUMBER_INDEX_END = 505;
	
	/**
	 * Each track's masked data follows the previous one by 112 bytes (508, 620, 732). The last
	 * area ends at 844, inside the 887-byte struct.
	 */
	private static final int MAGTEK1_T1_MASKED_DATA_INDEX = 508;
	/**
	 * The encrypted track areas are also 112 bytes apart (7, 119, 231).
	 */
	private static final int MAGTEK1_T1_ENCRYPTED_DATA_INDEX = 7;
	/**
	 * The masked length bytes sit at 505 to 507, directly after the KSN.
	 */
	private static final int MAGTEK1_T1_MASKED_DATA_LENGTH_INDEX = 505;
	/**
	 * Each encrypted length byte precedes the encrypted data areas, at indexes 3 to 5.
	 */
	private static final int MAGTEK1_T1_ENCRYPTED_DATA_LENGTH_INDEX = 3;
	
	private static final int MAGTEK1_T2_MASKED_DATA_INDEX = 620;
	private static final int MAGTEK1_T2_ENCRYPTED_DATA_INDEX = 119;
	private static final int MAGTEK1_T2_MASKED_DATA_LENGTH_INDEX = 506;
	private static final int MAGTEK1_T2_ENCRYPTED_DATA_LENGTH_INDEX = 4;
	
	private static final int MAGTEK1_T3_MASKED_DATA_INDEX = 732;
	private static final int MAGTEK1_T3_ENCRYPTED_DATA_INDEX = 231;
	private static final int MAGTEK1_T3_MASKED_DATA_LENGTH_INDEX = 507;
	private static final int MAGTEK1_T3_ENCRYPTED_DATA_LENGTH_INDEX = 5;
	
    static {
        // Unlike in MSR, a load failure here is not caught, so the first use of this class fails
        // with the link error.
        System.loadLibrary("ncr_native_platform_interface");
    }

	private MSR.MSRType mMsrType;

	private byte[] mRawData;
	private byte[] mEncryptedTrack1;
	private byte[] mEncryptedTrack2;
	private byte[] mEncryptedTrack3;
	
	private String mDecodedTrack1;
	private String mDecodedTrack2;
	private String mDecodedTrack3;
	private byte[] mKsn;
	
	/**
	 * getKsn
	 * 
	 * returns a copy of the ksn read from a Magtek1 swipe, or null if none was read.
	 */
	public byte[] getKsn() { return (mKsn != null) ? mKsn.clone() : null;};
	
	/**
	 * getRawData
	 * 
	 * returns a copy of the raw data as read from the MSR and passed into this class.
	 * 
	 */
	public byte[] getRawData() { return mRawData != null ? mRawData.clone() : null; }
	

	/**
	 * getEncryptedTrack1
	 * 
	 * This is the Encrypted Data from Magtek 
	 * IDTech will not populate this data. 
	 * 
	 */
	public byte[] getEncryptedTrack1() { return mEncryptedTrack1; }


	/**
	 * getEncryptedTrack2
	 * 
	 * This is the Encrypted Data from Magtek 
	 * IDTech will not populate this data. 
	 * 
	 */
	public byte[] getEncryptedTrack2() { return mEncryptedTrack2; }


	/**
	 * getEncryptedTrack3
	 * 
	 * This is the Encrypted Data from Magtek 
	 * IDTech will not populate this data. 
	 * 
	 */
	public byte[] getEncryptedTrack3() { return mEncryptedTrack3; }


	/**
	 * getDecodedTrack1
	 * 
	 * the decrypted track data if the ksn is supported, otherwise the
	 * masked track data. empty if none was found.
	 */
	public String getDecodedTrack1() { return mDecodedTrack1; }
	
	/**
	 * getDecodedTrack2
	 * 
	 * the decrypted track data if the ksn is supported, otherwise the
	 * masked track data. empty if none was found.
	 */
	public String getDecodedTrack2() { return mDecodedTrack2; }
	
	/**
	 * getDecodedTrack3
	 * 
	 * the decrypted track data if the ksn is supported, otherwise the
	 * masked track data. empty if none was found.
	 */
	public String getDecodedTrack3() { return mDecodedTrack3; }
	
	/**
	 * getMSRType
	 * 
	 * indicates the MSR Type currently connected.
	 */
	public MSR.MSRType getMSRType() { return mMsrType;};
	
	/**
	 * isDecryptOnTermKsid
	 * 
	 * determines if the ksid is supported.
	 * @throws IllegalArgumentException
	 */
	private boolean isDecryptOnTermKsid(byte[] ksid) {
		// Only the first three bytes and the high four bits of the fourth are compared. Later
		// bytes and the low four bits of byte 3 are ignored.
		final byte[] kSNValidBase = new byte[] { (byte) 0x90, 0x13, 0x31, 0x00 };
		
		//check parameters
		if ((ksid == null) || (ksid.length < kSNValidBase.length)) { 
			// The KSN taken in parseMagtek1Data is 10 bytes long, so this check does not fire from
			// there.
			throw new IllegalArgumentException(String.format("either ksid null or ksid not long enough"));
		}
		
		return (	
				(kSNValidBase[0] == ksid[0]) &&
				(kSNValidBase[1] == ksid[1]) &&
				(kSNValidBase[2] == ksid[2]) &&
				((kSNValidBase[3] & 0xF0) ==  (ksid[3] & 0xF0))
			   );
	}
	
	/**
	 * convertByteArrayToString
	 * 
	 * This method converts a byte array to a string. 
	 * 
	 * @param rawData - the data to be converted to a string 
	 * @return String the converted byte array as a string
	 * 
	 * @throws IllegalArgumentException
	 */
	private String convertByteArrayToString(byte[] rawData) {
		//check parameters
		if (rawData == null) {
			throw new IllegalArgumentException(String.format("null parameter passed in"));
		}
		
		try {
			// UTF-8 support is required on every Java platform, so the empty-string fallback is
			// not expected to be reached.
			return new String(rawData, 0, rawData.length, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
        	Log.e(TAG, String.format("byte array to UTF8 string conversion failed [%s]", e.getMessage()));
        }
        
        return "";
	}
		
	/**
	 * decryptMagtek1Data
	 * 
	 * decrypts Magtek1 track data in native code using the given serial number.
	 * 
	 * @param encryptedTrackData
	 * @param serialNumber
	 * @return decrypted byte array or null if unsuccessful
	 * @throws IllegalArgumentException if parameters are null
	 */
	private byte[] decryptMagtek1Data(byte[] encryptedTrackData, byte[] serialNumber) {
		if ((encryptedTrackData == null) || (serialNumber == null)) {
			throw new IllegalArgumentException(String.format("invalid argument passed in"));
		}
		
		// The output is sized to the input, so the decoded bytes, and the string made from them,
		// always have the encrypted length.
		byte[] decodedTrackData = new byte[encryptedTrackData.length];
		
		int rv = NativePlatform.MsrMDecode(encryptedTrackData, encryptedTrackData.length, serialNumber, serialNumber.length, decodedTrackData, decodedTrackData.length);
		
		if (NativePlatformConstants.NPI_ERROR_SUCCESS != rv) {
			Log.e(TAG, String.format("failed to decrypt track data, error = %d", rv));
			return null;
		}
		
		return decodedTrackData;
	}
	
	private void parseMagtek1Data() {
		// This length check is what keeps every fixed index read below inside the array.
		if (mRawData.length != MAGTEK1_DATA_STRUCT_SIZE) {
			//log and return rather than throwing
			Log.e(TAG, String.format("Invalid struct data length %d", mRawData.length));
			return;
		}
		
		byte readerEncryptionStatusLsb = mRawData[MAGTEK1_READER_ENCRYPTION_STATUS_LSB_INDEX];
	
		if ((readerEncryptionStatusLsb & MAGTEK1_ENCRYPTION_STATUS_DUKPT_KEYS_EXHAUSTED) != 0) {
			Log.e(TAG, String.format("the MSR key has been exhausted"));
			return;
		}
		
		if ((readerEncryptionStatusLsb & MAGTEK1_ENCRYPTION_STATUS_INITIAL_DUKPT_KEY_INJECTED) == 0) {
			Log.e(TAG, String.format("the MSR key is missing"));
			return;
		}
		
		if ((readerEncryptionStatusLsb & MAGTEK1_ENCRYPTION_STATUS_ENCRYPTION_ENABLED) == 0) {
			Log.e(TAG, String.format("encryption hasn't been enabled on head"));
			return;
		}

		//pull in the serial number from here so we can do lookup later.
		mKsn = java.util.Arrays.copyOfRange(mRawData, MAGTEK1_DUKPT_SERIAL_NUMBER_INDEX, MAGTEK1_DUKPT_SERIAL_NUMBER_INDEX_END);
		// The KSN is checked once, and the result decides between decrypting and using masked data
		// for all three tracks.
		boolean isKsnValidForSystem = isDecryptOnTermKsid(mKsn);
		
		byte encT1Len = mRawData[MAGTEK1_T1_ENCRYPTED_DATA_LENGTH_INDEX];
		byte maskedT1Len = mRawData[MAGTEK1_T1_MASKED_DATA_LENGTH_INDEX];

		//arrays get created based on the length of the data. adjust if found
		if (encT1Len != 0) {
			// The encrypted copy is kept whether or not it is later decrypted.
			mEncryptedTrack1 = java.util.Arrays.copyOfRange(mRawData, MAGTEK1_T1_ENCRYPTED_DATA_INDEX, MAGTEK1_T1_ENCRYPTED_DATA_INDEX + encT1Len);
		}
		
		//only decrypt if we have a kSid that is valid
		if (isKsnValidForSystem && (encT1Len != 0)) {
			byte[] strTrackData = decryptMagtek1Data(mEncryptedTrack1, mKsn);

			if (strTrackData == null) {
				Log.e(TAG, String.format("t1 decryption failed"));
			} else {
				mDecodedTrack1 = convertByteArrayToString(strTrackData);
			}
		} else if (maskedT1Len != 0) {
			mDecodedTrack1 = convertByteArrayToString(java.util.Arrays.copyOfRange(mRawData, MAGTEK1_T1_MASKED_DATA_INDEX, MAGTEK1_T1_MASKED_DATA_INDEX + maskedT1Len));
		}
		
		byte encT2Len = mRawData[MAGTEK1_T2_ENCRYPTED_DATA_LENGTH_INDEX];
		byte maskedT2Len = mRawData[MAGTEK1_T2_MASKED_DATA_LENGTH_INDEX];

		//arrays get created based on the length of the data. adjust if found
		if (encT2Len != 0) {
			mEncryptedTrack2 = java.util.Arrays.copyOfRange(mRawData, MAGTEK1_T2_ENCRYPTED_DATA_INDEX, MAGTEK1_T2_ENCRYPTED_DATA_INDEX + encT2Len);
		}
		
		//only decrypt if we have a kSid that is valid
		if (isKsnValidForSystem &&  (encT2Len != 0)) {
			byte[] strTrackData = decryptMagtek1Data(mEncryptedTrack2, mKsn);

			if (strTrackData == null) {
				Log.e(TAG, String.format("t2 decryption failed"));
			} else {
				mDecodedTrack2 = convertByteArrayToString(strTrackData);
			}
		} else if (maskedT2Len != 0) {
			mDecodedTrack2 = convertByteArrayToString(java.util.Arrays.copyOfRange(mRawData, MAGTEK1_T2_MASKED_DATA_INDEX, MAGTEK1_T2_MASKED_DATA_INDEX + maskedT2Len));
		}
		
		byte encT3Len = mRawData[MAGTEK1_T3_ENCRYPTED_DATA_LENGTH_INDEX];
		byte maskedT3Len = mRawData[MAGTEK1_T3_MASKED_DATA_LENGTH_INDEX];

		//arrays get created based on the length of the data. adjust if found
		if (encT3Len != 0) {
			mEncryptedTrack3 = java.util.Arrays.copyOfRange(mRawData, MAGTEK1_T3_ENCRYPTED_DATA_INDEX, MAGTEK1_T3_ENCRYPTED_DATA_INDEX + encT3Len);
		}
		
		//only decrypt if we have a kSid that is valid
		if (isKsnValidForSystem &&  (encT3Len != 0)) {
			byte[] strTrackData = decryptMagtek1Data(mEncryptedTrack3, mKsn);

			if (strTrackData == null) {
				Log.e(TAG, String.format("t3 decryption failed"));
			} else {
				mDecodedTrack3 = convertByteArrayToString(strTrackData);
			}
		} else if (maskedT3Len != 0) {
			mDecodedTrack3 = convertByteArrayToString(java.util.Arrays.copyOfRange(mRawData, MAGTEK1_T3_MASKED_DATA_INDEX, MAGTEK1_T3_MASKED_DATA_INDEX + maskedT3Len));
		}
	}
	
	private void parseIdTechData() {
		
	}
	
	/** 
	 * constructor
	 * 
	 * @param msrType - indicates the type of MSR Used.
	 * @param rawData - raw data passed from MSR, with format indicated by msrType.
	 * 
	 * A function will auto parse the raw track data into encrypted / decrypted data, And parse out
	 * serialnumber if present.
	 * 
	 */
	public MSRTrackData(MSR.MSRType msrType, byte[] rawData) {
		if (rawData == null) {
			throw new IllegalArgumentException(String.format("null parameter passed in"));
		}
	
		mMsrType = msrType;
		// The cloned buffer means later changes to the caller's array cannot alter the parsed
		// result.
		mRawData = rawData.clone();
		
		// Decoded tracks start as empty strings, so getters never return null for them.
		mDecodedTrack1 = "";
		mDecodedTrack2 = "";
		mDecodedTrack3 = "";
		mKsn = null;
		
		// A null msrType throws NullPointerException here. Only MAGTEK1 fills the track fields;
		// other types keep the raw data only.
		switch (msrType) {
		case MAGTEK1: parseMagtek1Data();
		break;
		
		case IDTECH: parseIdTechData();
		break;
		
		}
	}
}
